package com.sybelia.network.beans;

/**
 * Checkable key/value pair, for example for a list row.
 */
public final class ItemInfo {
    /** whether checked, default false */
    public boolean checked;

    public String key;

    public String value;
}
