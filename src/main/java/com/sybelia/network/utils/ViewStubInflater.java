/*
 * Inflates a ViewStub at most once. Later calls to enable see the stored view and do nothing.
 */
package com.sybelia.network.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

public final class ViewStubInflater
{
    final Activity activity;

    final ViewStub stub;

    private View inflatedView;

    public ViewStubInflater(Activity activity ,ViewStub stub)
    {
        this.activity = activity;
        this.stub = stub;
    }

    final public void enable()
    {
        if(this.inflatedView == null)
            this.inflatedView = this.stub.inflate();
    }
}
