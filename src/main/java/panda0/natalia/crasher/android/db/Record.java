package panda0.natalia.crasher.android.db;

import android.content.Context;
import android.os.Build;

import panda0.natalia.crasher.android.CrashUtil;

/**
 * The device and app that a crash dump names.
 */
public class Record {
	private Context context;

	public Record(Context context) {
		this.context = context;
	}

	public String getTAG() {
		return Build.BRAND + "/" + Build.MODEL;
	}

	public String b() {
		return CrashUtil.versionName(context);
	}

	public String d() {
		return context.getPackageName();
	}
}
