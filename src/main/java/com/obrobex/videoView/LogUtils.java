/*
 * Writes info-level messages to logcat under one fixed tag.
 */
package com.obrobex.videoView;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "obrobex";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
