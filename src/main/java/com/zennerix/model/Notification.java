/*
 * A notification with its type, related id and sub id, text, sender and creation date. All fields
 * are read-only except IsRead, which can be changed after the object is built.
 */
package com.zennerix.model;

public class Notification {

    private String NotificationId;
    private int NotificationType;
    private String RelatedId;
    private String SubId;
    private String Text;
    private String CreateDate;
    private SimpleUser FromUser;
    private boolean IsRead;

    public String getNotificationId() {
        return NotificationId;
    }

    public int getNotificationType() {
        return NotificationType;
    }

    public String getRelatedId() {
        return RelatedId;
    }

    public String getSubId() {
        return SubId;
    }

    public String getText() {
        return Text;
    }

    public boolean isIsRead() {
        return IsRead;
    }

    public void setIsRead(boolean isRead) {
        this.IsRead = isRead;
    }

    public SimpleUser getFromUser() {
        return FromUser;
    }

    public String getCreateDate() {
        return CreateDate;
    }
}
