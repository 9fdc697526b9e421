/*
 * Stores the crash server's register-time settings in the ReporterCrash preferences, the same file
 * that holds the device code. Every setter commits at once. The two getters default to 3 when
 * nothing is stored.
 */
package panda0.natalia.crasher.android.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings that the crash server hands out at register, kept in ReporterCrash.
 */
public class ParamPref {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("ReporterCrash", Context.MODE_PRIVATE);
	}

	private static void put(Context context, String key, int value) {
		// commit writes synchronously, so a value can be read as soon as the call returns.
		prefs(context).edit().putInt(key, value).commit();
	}

	public static void a(Context context, int po) {
		put(context, "po", po);
	}

	public static void setMaxCrashAnnalNum(Context context, int rc) {
		put(context, "rc", rc);
	}

	public static void c(Context context, int mc) {
		put(context, "mc", mc);
	}

	public static void d(Context context, int ep) {
		put(context, "ep", ep);
	}

	public static void setTimeout(Context context, int to) {
		put(context, "to", to);
	}

	/**
	 * lv and tag go in one edit, so both change together.
	 */
	public static void a(Context context, String lv, String tag) {
		prefs(context).edit().putString("lv", lv).putString("tag", tag).commit();
	}

	/**
	 * Reads what c(Context, int) stored under mc.
	 */
	public static int c(Context context) {
		return prefs(context).getInt("mc", 3);
	}

	/**
	 * Upload attempts after which a queued register is dropped.
	 */
	public static int maxCrashAnnalNum(Context context) {
		return prefs(context).getInt("rc", 3);
	}
}
