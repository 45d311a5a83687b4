/*
 * Builds the Play Store web details URI for a package name, or returns null when the name is null.
 */
package com.sybelia.network.rating;

import android.net.Uri;

final class StoreUriBuilder {
    static Uri buildStoreUri(String packageName) {
        return packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
    }
}
