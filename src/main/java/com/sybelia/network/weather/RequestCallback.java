/*
 * Callback that reports only whether a request succeeded or failed, with no data.
 */
package com.sybelia.network.weather;

public interface RequestCallback {
    void onSuccess();

    void onFail();
}
