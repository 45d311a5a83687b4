/*
 * Adds a name, time value and icon to BaseInfo's fields.
 */
package com.sybelia.network.beans;

import android.graphics.drawable.Drawable;

public class AppInfo extends BaseInfo {
    public String name = "";
    public long time = 0;
    public Drawable icon = null;
}
