package com.calrofen.lovehunter.models;

/**
 * One announcement of the board, stored in the Firebase announcement lists; the public fields and
 * the no-arg constructor let the database read it back.
 */
public class AnnouncementMessage {
    public String message;
    public String image;
    public int targetGender;
    public int ageStart;
    public int ageEnd;
    public String messageEng;

    /**
     * Empty, so that Firebase can create the object and then fill its public fields.
     */
    public AnnouncementMessage() {
    }

    /**
     * The age bounds are stored as given; nothing here keeps ageStart at or below ageEnd.
     */
    public AnnouncementMessage(String message, String image, int targetGender, int ageStart, int ageEnd, String messageEng) {
        this.message = message;
        this.image = image;
        this.targetGender = targetGender;
        this.ageStart = ageStart;
        this.ageEnd = ageEnd;
        this.messageEng = messageEng;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageEng() {
        return messageEng;
    }

    public String getImage() {
        return image;
    }
}
