/*
 * Carries the other person of a chat through plain getters and setters: id, name, age as text and
 * chat id, with no checks or conversion.
 */
package com.calrofen.lovehunter.models;

/**
 * The other person of a chat, as handed to the chat screen through HLHelper.getBundleUser.
 */
public class HLSender {
    private String _id;
    private String name;
    /**
     * Age is kept as text, so any number formatting is done before it is set.
     */
    private String age;
    private String chatId;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }
}
