/*
 * Holds two strings in public, mutable fields; nulls are kept as given.
 */
package com.sybelia.network.domain;

public final class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
