/*
 * Static helpers for charge-time arithmetic in milliseconds.
 */
package com.sybelia.network.utils;

public final class TimeUtils {

  public static long getChargingTimeForOnePercent(boolean fastChargingEnabled) {
    long normalChargingHours;
    if (fastChargingEnabled)
      normalChargingHours = 9000000L;
    else
      normalChargingHours = 14400000L;
    // Gives 90000 with fast charging and 144000 without.
    return normalChargingHours / 100L;
  }

  public static long[] getHMStringByTime(long time) {
    long hours = time / 3600000L;
    // Minutes is one more than the whole minutes left over, so 5400000 gives 1 hour and 31
    // minutes.
    long minutes = 1L + time % 3600000L / 60000L;
    long[] result = new long[2];
    result[0] = hours;
    result[1] = minutes;
    return result;
  }

}
