/*
 * Wraps one public, mutable string so it can be passed as an event object.
 */
package com.sybelia.network.eventbus.message;

public final class EventStringHolder {
    public String text;

    public EventStringHolder(String text) {
        this.text = text;
    }
}
