/*
 * Carries one status-bar notification's title, text, id, key, tag, clearable flag and package
 * name, along with the platform objects needed to act on it. The class implements Serializable,
 * but the StatusBarNotification, PendingIntent and Bitmap fields are transient. A deserialized
 * copy therefore keeps only the plain fields, and those three come back null until they are set
 * again.
 */
package com.sybelia.network.beans;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import java.io.Serializable;

public final class NotificationInfo2 implements Serializable {

    private String notificationTitle;
    private String notificationContent;
    private int id;
    private transient StatusBarNotification statusBarNotification;
    private String key;
    private String tag;
    private boolean clearable;

    private String packageName;
    private transient PendingIntent pendingIntent;
    /**
     * Because this field is transient, Java serialization skips it and the icon has to be set
     * again on any deserialized copy.
     */
    private transient Bitmap notificationIcon;

    /**
     * Only this method writes the notification object. No getter here returns it.
     */
    public void setNotification(StatusBarNotification statusBarNotification){
        this.statusBarNotification = statusBarNotification;
    }
    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public boolean isClearable() {
        return clearable;
    }

    public void setIsClearable(boolean clearable) {
        this.clearable = clearable;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public void setNotificationContent(String notificationContent) {
        this.notificationContent = notificationContent;
    }

    public Bitmap getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(Bitmap notificationIcon){
        this.notificationIcon = notificationIcon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id

;
    }


    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }
}
