/*
 * Serializes any object to JSON text through one Gson instance, created with each JsonUtils object
 * and reused for every call.
 */
package com.sybelia.network.utils;

import com.google.gson.Gson;

/**
 * Objects to JSON text.
 */
public final class JsonUtils {

    private final Gson gson = new Gson();

    /**
     * The object's fields as JSON; "null" for null.
     */
    public String getJsonString(Object object) {
        return gson.toJson(object);
    }
}
