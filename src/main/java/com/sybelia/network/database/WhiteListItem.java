/*
 * Mutable holder for one white_list row as WhiteListDao builds it: id, timestamp, type,
 * description, and a PackageInfo2 that carries the package name.
 */
package com.sybelia.network.database;

/**
 * White list item.
 * 白名单
 */
public final class WhiteListItem {
    /**
     * Filled in when a row is read but has no getter here, and saveItem does not write it.
     */
    private long id;
    private long timestamp;
    private int type;
    private PackageInfo2 packageinfo;
    private String description;

    public final void setId(long id) {
        this.id = id;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final PackageInfo2 getPackageinfo() {
        return this.packageinfo;
    }

    public final void setPackageinfo(PackageInfo2 packageinfo) {
        this.packageinfo = packageinfo;
    }

    public final String getDescription() {
        return this.description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }
}
