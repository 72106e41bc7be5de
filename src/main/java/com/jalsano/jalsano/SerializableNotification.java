/*
 * Holds one past notification. The constructor stores all six strings as given, and only title,
 * content, date and hour have getters.
 */
package com.jalsano.jalsano;

import java.io.Serializable;

/**
 * A past notification: shown in NotificationsActivity, stored as JSON (Gson) in Jalsano.notifsList.
 */
public class SerializableNotification implements Serializable {
    private String title;
    private String content;
    private String date;
    private String hour;
    /**
     * type and url have no getters; classes in this package read these fields directly.
     */
    String type;
    String url;

    public SerializableNotification(String title, String content, String date, String hour, String type, String url) {
        this.title = title;
        this.content = content;
        this.date = date;
        this.hour = hour;
        this.type = type;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }
}
