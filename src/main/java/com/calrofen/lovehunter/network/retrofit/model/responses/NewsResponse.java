/*
 * Gson model of one news item with read-only getters. visible is a primitive, so an item whose
 * JSON lacks the key reads as not visible (false).
 */
package com.calrofen.lovehunter.network.retrofit.model.responses;

import com.google.gson.annotations.SerializedName;

/**
 * One news item; slug is the link to the whole article.
 */
public class NewsResponse {

    @SerializedName("visible")
    private boolean visible;

    @SerializedName("title")
    private String title;

    @SerializedName("body")
    private String body;

    @SerializedName("slug")
    private String slug;

    public boolean isVisible() {
        return visible;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getSlug() {
        return slug;
    }
}
