/*
 * Holds one public byte count, zero until set.
 */
package com.sybelia.network.beans;

public class TrafficInfo2 {
    public long bytes;

    public TrafficInfo2() {
    }
}
