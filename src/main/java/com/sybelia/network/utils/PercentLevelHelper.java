/*
 * Maps a level from 5 to 95 to a frame rate clamped to 2..30, and any level outside that range to
 * 0.
 */
package com.sybelia.network.utils;

public final class PercentLevelHelper {
    public static int percentLevelImprove(int level) {
        int frameRate = 0;
        if (level >= 5 && level <= 95) {
            // Level 20 gives 75 / 3 = 25.
            int diff = (95 - level) / 3;
            if (diff < 2) {
                frameRate = 2;
            } else if (diff > 30) {
                frameRate = 30;
            } else {
                frameRate = diff;
            }
        }
        return frameRate;
    }
}
