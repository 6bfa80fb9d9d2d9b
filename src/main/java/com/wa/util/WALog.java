/*
 * Each method passes its tag and message unchanged to the android.util.Log call of the same
 * letter, from verbose to error, and drops the int that Log returns.
 */
package com.wa.util;

import android.util.Log;

/**
 * The library's log calls, handed on to android.util.Log.
 */
public class WALog {

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
