/*
 * Carries one meeting as private fields with getters only, and nothing in the class assigns them.
 * They stay null or zero unless filled from outside by reflection, such as a JSON mapper, and
 * OwnerData nests the opener's details the same way.
 */
package com.calrofen.lovehunter;

import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;

/**
 * An open voice meeting of the list the socket sends, with the user who opened it.
 */
public class VideoChatListModel {
    private String id;
    private String sessionId;
    private OwnerData ownerData;

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public OwnerData getOwnerData() {
        return ownerData;
    }

    public static class OwnerData {
        private int gender;
        private String name;
        private int age;
        /**
         * Reuses the photo type from the profile response rather than a type of its own.
         */
        private ProfileResponse.Photo photo;

        public int getGender() {
            return gender;
        }

        public String getName() {
            return name;
        }

        public int getAge() {
            return age;
        }

        public ProfileResponse.Photo getPhoto() {
            return photo;
        }
    }
}
