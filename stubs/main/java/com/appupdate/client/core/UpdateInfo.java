// Stand-in for the in-house self-update client (com.appupdate.client.core, not served): what an
// available update says about itself.
package com.appupdate.client.core;

public final class UpdateInfo {
    private final String title;
    private final String description;
    private final boolean forceUpdate;

    public UpdateInfo(String title, String description, boolean forceUpdate) {
        this.title = title;
        this.description = description;
        this.forceUpdate = forceUpdate;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
