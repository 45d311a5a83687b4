/*
 * Bare mutable holder for a package name, a previous value and two counts, kept in public fields.
 */
package com.sybelia.network.domain;

public final class TrafficSnapshot {
    public String pname;
    public long preValue;
    public int dotNum;
    public int hourNum;
}
