package com.sybelia.network.utils;

/**
 * Helper class to map a signal value onto a number of levels.
 */
public final class SignalLevelUtils {

    /**
     * Calculates the level of the signal: values up to 5 give 0, values of 80 and
     * above give maxLevels, values in between scale linearly.
     */
    public static int getSignalLevel(int rssi, int maxLevels) {
        // The cut-offs are 5 and 80. Inputs at or below 5, including negative ones, give 0, and
        // inputs at or above 80 give maxLevels. The linear branch therefore sees only rssi values
        // from 6 to 79.
        if (rssi <= 5) {
            return 0;
        } else if (rssi >= 80) {
            return maxLevels;
        } else {
            // The float division is truncated toward zero, so within this branch the result stays
            // below maxLevels. For example, with maxLevels 4 and rssi 42, 4 * 37 / 75 = 1.97,
            // which gives 1. With rssi 79, 4 * 74 / 75 = 3.95, which gives 3, so level 4 is
            // reached only at 80 or above.
            return (int) ((float) maxLevels * (rssi - 5) / 75);
        }
    }
}
