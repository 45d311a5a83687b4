/*
 * Event pairing a type and a label with a map from strings to long values; both setters return
 * this so they can be chained.
 */
package com.sybelia.network.eventbus.message;

import java.util.HashMap;

public final class TypedAppInfoEvent {
    public String label;
    public int type;
    public HashMap<String, Long> appInfo;

    public final TypedAppInfoEvent setType(int type) {
        this.type = type;
        return this;
    }

    public final TypedAppInfoEvent setAppInfo(HashMap<String, Long> appInfo) {
        this.appInfo = appInfo;
        return this;
    }
}
