/*
 * Dialog whose show() swallows any exception thrown while showing, leaving the dialog unshown.
 */
package com.sybelia.network.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 对话框基类，显示时忽略异常
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Exception e) {
		}
	}
}
