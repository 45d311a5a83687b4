/*
 * Wraps a string-to-integer map in a Serializable holder, storing and returning the same map
 * reference without copying it.
 */
package com.sybelia.network.beans;

import java.io.Serializable;
import java.util.Map;

public final class SerializableMap implements Serializable{
    private Map<String, Integer> map;

    public SerializableMap(Map<String, Integer> map) {
        this.map = map;
    }

    public Map<String, Integer> getMap() {
        return this.map;
    }

}
