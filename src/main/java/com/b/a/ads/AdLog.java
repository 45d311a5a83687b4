/*
 * Info logging that is gated by a private flag, which starts false.
 */
package com.b.a.ads;

import android.util.Log;

public final class AdLog {
	private static boolean enabled = false;

	public static void i(String tag, String s) {
		if (enabled)
			Log.i(tag, s);
	}
}
