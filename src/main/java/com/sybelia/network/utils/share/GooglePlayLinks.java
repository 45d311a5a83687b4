package com.sybelia.network.utils.share;

import android.net.Uri;

public final class GooglePlayLinks {
	/**
	 * Method that returns Google Play app link for the input package name.
	 *
	 * @param packageName a package name of app.
	 * @return the Google Play link if given package name not null otherwise null.
	 */
	public static Uri getGooglePlay(String packageName) {
		// A null package name yields null instead of a link containing the text "null".
		return packageName == null ? null : Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	}

}
