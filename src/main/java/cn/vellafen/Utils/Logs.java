/*
 * Thin wrappers over android.util.Log, with a fixed default tag for d(msg).
 */
package cn.vellafen.Utils;

import android.util.Log;

public class Logs {
	private static String defaultTag = "vellafen";

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(defaultTag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Logs the whole stack trace as the message at error level.
	 */
	public static void e(String tag, Throwable tr) {
		Log.e(tag, Log.getStackTraceString(tr));
	}
}
