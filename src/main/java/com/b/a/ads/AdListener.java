/*
 * Callbacks that AdHandler invokes: the ad position on load, or the error text on failure.
 */
package com.b.a.ads;

public interface AdListener {
	void onAdLoaded(String position);
	void onAdError(String error);
}
