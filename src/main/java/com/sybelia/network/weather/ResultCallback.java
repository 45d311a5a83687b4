/*
 * Async outcome: onSuccess gets the value, onFailure a numeric code and message.
 */
package com.sybelia.network.weather;

public interface ResultCallback<T> {
	public void onSuccess(T obj);
	public void onFailure(int code, String mag);
}
