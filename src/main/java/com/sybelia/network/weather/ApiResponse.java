/*
 * Serializable reply envelope carrying a code, message, detail and a payload of any type.
 */
package com.sybelia.network.weather;

import java.io.Serializable;

public final class ApiResponse<T> implements Serializable {
    public int code;
    public String message;
    public String detail;
    public T data;
}
