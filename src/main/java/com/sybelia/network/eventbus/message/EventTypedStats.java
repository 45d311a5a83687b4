/*
 * Mutable counters of bytes in and out for one type and mode; setType returns this so calls can be
 * chained.
 */
package com.sybelia.network.eventbus.message;

public final class EventTypedStats {
    public int type;
    public int mode = 0;
    public long bytesIn = 0, bytesOut = 0;

    public final EventTypedStats setType(int pos) {
        this.type = pos;
        return this;
    }
}
