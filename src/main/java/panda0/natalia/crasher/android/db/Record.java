/*
 * Supplies the device, version and package that LogUtil prints in a crash dump, reading each one
 * when asked rather than when the object is built.
 */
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

	public String getDevice() {
		// Same brand/model form as the model field of CrashUtil.metaData.
		return Build.BRAND + "/" + Build.MODEL;
	}

	public String getVersionName() {
		return CrashUtil.versionName(context);
	}

	public String getPackageName() {
		return context.getPackageName();
	}
}
