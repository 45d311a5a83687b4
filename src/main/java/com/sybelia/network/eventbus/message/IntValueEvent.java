/*
 * Wraps a single int value supplied at construction.
 */
package com.sybelia.network.eventbus.message;

public final class IntValueEvent {
    private int value;

    public IntValueEvent(int value) {
        this.value = value;
    }
}
