/*
 * Decides whether an integer time falls inside any of a list of inclusive ranges read from a JSON
 * array. The constructor parses the string once. If the string is null, empty or not valid JSON of
 * that shape, the list falls back to two default ranges, 10~12 and 20~23. isBetween then checks
 * the ranges in order and stops at the first match.
 */
package com.sybelia.network.beans;

import android.text.TextUtils;

import com.sybelia.network.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * e.g. [{"end_time":12,"start_time":10},{"end_time":23,"start_time":20}]
 */
public final class ScreenLockSchedule {
    private static final int DEFAULT_START_TIME = 10;
    private static final int DEFAULT_END_TIME = 12;
    private static final int DEFAULT_START_NIGHT_TIME = 20;
    private static final int DEFAULT_END_NIGHT_TIME = 23;

    final List<TimeRange> timeRanges = new ArrayList<>();

    public ScreenLockSchedule(String lockSchedule) {
        if (!TextUtils.isEmpty(lockSchedule)) {
            try {
                JSONArray jsonObj = new JSONArray(lockSchedule);
                int length = jsonObj.length();
                for (int i = 0; i < length; i++) {
                    TimeRange timeRange = new TimeRange(jsonObj.getJSONObject(i));
                    timeRanges.add(timeRange);
                }
                // Returning here skips the defaults. An empty array "[]" parses without error and
                // leaves no ranges, so isBetween then returns false for every time.
                return;
            } catch (JSONException e) {
                // Any ranges added before the failing element are cleared, so the defaults replace
                // a partial list instead of being appended to it.
                timeRanges.clear();
                e.printStackTrace();
            }
        }
        timeRanges.add(new TimeRange(DEFAULT_START_TIME, DEFAULT_END_TIME));
        timeRanges.add(new TimeRange(DEFAULT_START_NIGHT_TIME, DEFAULT_END_NIGHT_TIME));
    }

    public boolean isBetween(int time) {
        for (TimeRange timeRange : timeRanges) {
            if (timeRange.isBetween(time)) {
                LogUtil.logDebug("ScreenLock", time + " is between " + timeRange.toString());
                return true;
            }
        }
        LogUtil.logDebug("ScreenLock", time + " is out of ShowTimeDurings");
        return false;
    }

    public static final class TimeRange {

        int startTime = 0;
        int endTime = 0;

        public TimeRange(int start, int end) {
            this.startTime = start;
            this.endTime = end;
        }

        /**
         * Missing keys are only printed, not rethrown. For example, {"start_time":10} sets
         * startTime to 10 and leaves endTime at 0, giving a range that no time can match. A null
         * object leaves the range at 0~0.
         */
        public TimeRange(JSONObject obj) {
            if (obj != null) {
                try {
                    startTime = obj.getInt("start_time");
                    endTime = obj.getInt("end_time");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isBetween(int time) {
            // Both ends are inclusive, so 10~12 matches 10, 11 and 12. Ranges do not wrap past
            // midnight-style bounds: when start is greater than end, nothing matches.
            return time >= startTime && time <= endTime;
        }

        @Override
        public String toString() {
            return startTime + "~" + endTime;
        }
    }
}
