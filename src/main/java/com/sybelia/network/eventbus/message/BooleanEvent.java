/*
 * Carries a single public on/off flag, set through the constructor.
 */
package com.sybelia.network.eventbus.message;

public final class BooleanEvent {
    public boolean enabled = false;

    public BooleanEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
