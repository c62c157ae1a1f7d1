package com.calrofen.lovehunter.models;

import android.os.Bundle;

/**
 * The prey of a hunt as a push delivers it: the extras "name" and "photo" (a full URL).
 */
public class HLNotificationPrey {
    private String name;
    private String photo;

    /**
     * A missing extra leaves its field null; extras itself must not be null.
     */
    public void initDataFromBundle(Bundle extras) {
        name = extras.getString("name");
        photo = extras.getString("photo");
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }
}
