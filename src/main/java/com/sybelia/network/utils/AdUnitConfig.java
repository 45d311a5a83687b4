/*
 * Copies a placement's ad unit IDs, display name and per-network refresh intervals onto a
 * NativeAdLoader by assigning its public fields directly. The one static method changes the loader
 * in place and returns nothing, so it has to run before the loader reads those fields. If the key
 * matches no case, the loader keeps every value it already had.
 */
package com.sybelia.network.utils;

import com.sybelia.network.manager.NativeAdLoader;

public final class  AdUnitConfig {
    /**
     * A String switch throws NullPointerException when placementId is null, and case matching is
     * exact and case-sensitive. A case sets only the fields it names. Any field it skips keeps its
     * earlier value, whether that is the default or one left by an earlier call.
     */
    public static void setAdId(NativeAdLoader adLoader, String placementId) {
        switch (placementId) {
            // The AdMob interval is 3600000 ms, which is 60 minutes, and the Facebook interval is
            // 60000 ms, which is 1 minute. The eCPM-floor unit reuses the AdMob unit string, as it
            // does in every case that sets one.
            case "HOME": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_HOME";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_HOME";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_HOME";
                adLoader.adName = "HOME";
                adLoader.admobIntervalMs = 3600000;
                adLoader.fbIntervalMs = 60000;

                break;
            }

            // Only the Facebook placement, the name and a 600000 ms (10 minute) Facebook interval
            // are set here. admobUnitId, ecpmFloorUnitId and admobIntervalMs keep whatever the
            // loader already held.
            case "SPLASH": {
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SPLASH";
                adLoader.adName = "SPLASH";
                adLoader.fbIntervalMs = 600000;
                break;
            }

            // Both networks refresh every 600000 ms, which is 10 minutes.
            case "LOCK_SCREEN": {
                adLoader.adName = "LOCK_SCREEN";
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_LOCK_SCREEN";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_LOCK_SCREEN";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_LOCK_SCREEN";

                adLoader.admobIntervalMs = 600000;
                adLoader.fbIntervalMs = 600000;
                break;
            }

            // HOTSPOT, WIFI_CONNECT, DATA_USAGE, SPOOF_NET, DAILY_REPORT and DAILY_REPORT_DETAIL
            // all set the same shared IDs and the same intervals, so only adName tells them apart.
            // Changing a shared ID here changes it for one placement only, so the other five cases
            // must be edited too.
            case "HOTSPOT": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";

                // The usual pair used by most placements: 120000 ms (2 minutes) for AdMob and
                // 60000 ms (1 minute) for Facebook.
                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                adLoader.adName = "HOTSPOT";
                break;
            }

            case "WIFI_CONNECT": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";

                adLoader.adName = "WIFI_CONNECT";
                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            case "DATA_USAGE": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";

                adLoader.adName = "DATA_USAGE";
                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            case "NEWS": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_NEWS   ";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_NEWS   ";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_NEWS";
                adLoader.adName = "NEWS";

                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            // Each of RESULT, COLORFUL_EGG and REAL_SPEED has its own IDs but uses the same 2
            // minute and 1 minute intervals.
            case "RESULT": {
                adLoader.adName = "RESULT";
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_RESULT";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_RESULT";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_RESULT";

                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            case "COLORFUL_EGG": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_COLORFUL_EGG";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_COLORFUL_EGG";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_COLORFUL_EGG";
                adLoader.adName = "COLORFUL_EGG";
                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }
            case "REAL_SPEED": {
                adLoader.adName = "REAL_SPEED";
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_REAL_SPEED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_REAL_SPEED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_REAL_SPEED";

                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            case "SPOOF_NET": {
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";
                adLoader.adName = "SPOOF_NET";
                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            case "DAILY_REPORT": {
                adLoader.adName = "DAILY_REPORT";
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";

                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }

            // This case gets the same shared IDs as DAILY_REPORT, so the two differ only in
            // adName.
            case "DAILY_REPORT_DETAIL": {
                adLoader.adName = "DAILY_REPORT_DETAIL";
                adLoader.admobUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.ecpmFloorUnitId = "YOUR_ADMOB_UNIT_ID_SHARED";
                adLoader.fbPlacementId = "YOUR_FB_PLACEMENT_ID_SHARED";

                adLoader.admobIntervalMs = 120000;
                adLoader.fbIntervalMs = 60000;
                break;
            }
        }
    }
}
