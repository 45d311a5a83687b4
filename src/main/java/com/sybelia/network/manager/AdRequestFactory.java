/*
 * Supplies a fresh ad-request builder for callers to configure and build.
 */
package com.sybelia.network.manager;

import com.google.android.gms.ads.AdRequest;

public final class AdRequestFactory {
	public static AdRequest.Builder getAdRequestBuilder(){
		return new AdRequest.Builder();
	}
}
