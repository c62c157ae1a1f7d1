package com.calrofen.lovehunter.models;

import android.os.Bundle;

/**
 * A chat message as a push delivers it: the extras "_id" (the sender's id), "name", "text" and
 * "photo" (a full URL).
 */
public class HLNotificationMessage {
    private String _id;
    private String name;
    private String text;
    private String photo;

    /**
     * A missing extra leaves its field null; extras itself must not be null.
     */
    public void initDataFromBundle(Bundle extras) {
        _id = extras.getString("_id");
        name = extras.getString("name");
        text = extras.getString("text");
        photo = extras.getString("photo");
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getPhoto() {
        return photo;
    }
}
