/*
 * Serializable push notification record. Its ids, type, title, body, entity link, read flag and
 * both dates are filled through setters. Title, body, date, entity type and url are read back
 * through getters. Message, alert and id have no accessors, and dateLocal and read can be set but
 * not read in this class.
 */
package com.melmera.opinionapp.entity;

import java.io.Serializable;

public class PushNotification implements Serializable {

    private int id;
    private String userId;
    private String type;
    /**
     * date and dateLocal are plain longs, and this class fixes no unit or epoch for them.
     */
    private long date;
    private long dateLocal;
    private String title;
    private String message;
    private String body;
    /**
     * entityId stays 0 and entityType stays null until set.
     */
    private int entityId;
    private boolean read;
    private boolean alert;
    private String url;
    private String messageId;
    private String entityType;

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBody() {
        return body;
    }

    public long getDate() {
        return date;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setDateLocal(long dateLocal) {
        this.dateLocal = dateLocal;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
