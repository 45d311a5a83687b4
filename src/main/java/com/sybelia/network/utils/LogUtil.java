/*
 * Static logging entry points with empty bodies, so each call ignores its arguments and does
 * nothing.
 */
package com.sybelia.network.utils;

/**
 * Logging Util; all calls are no-ops.
 */
public final class LogUtil {

    public static void d(String tag, String str) {}

    public static void e(String tag, String str) {}

    public static void js(String str) {}

    public static void logError(String tag, String str) {}

    public static void logDebug(String tag, String str) {}
}
