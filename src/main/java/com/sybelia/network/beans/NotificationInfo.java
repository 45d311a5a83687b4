/*
 * Serializable key for one notification: package name, tag, id and key together identify it.
 */
package com.sybelia.network.beans;

import java.io.Serializable;

/**
 * The fields NotificationMonitorService needs to cancel one notification; sent as the
 * "delete_notification" extra of ACTION_DELETE_NOTIFICATION.
 */
public final class NotificationInfo implements Serializable {

    /**
     * A fixed version id, so a serialized instance still reads back after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public String packageName;
    public String tag;
    public int id;
    public String key;

    public NotificationInfo() {
    }

    public NotificationInfo(String packageName, String tag, int id, String key) {
        this.packageName = packageName;
        this.tag = tag;
        this.id = id;
        this.key = key;
    }
}
