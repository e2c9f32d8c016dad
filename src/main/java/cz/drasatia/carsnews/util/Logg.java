/*
 * Wraps android.util.Log at the verbose, info and error levels, so that each call writes nothing
 * unless BuildConfig.DEBUG is true.
 */
package cz.drasatia.carsnews.util;

import android.util.Log;

import cz.drasatia.carsnews.BuildConfig;

/**
 * Logs only while {@link BuildConfig#DEBUG}.
 */
public final class Logg {

	private Logg() {
	}

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.v(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, msg);
		}
	}
}
