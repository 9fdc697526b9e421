/*
 * Gathers the facts that registers and crash reports carry: a per-install device code kept in the
 * ReporterCrash preferences, the app's version and package, the network type, storage and heap
 * sizes, the top activity and a CPU share. Each method returns a plain string, with an empty or
 * "{}" fallback where a lookup can fail, so callers can put it into JSON without checks.
 * addThreadMonitor ties a thread to the shared CrashExceptionHandler and needs GlobalValue's
 * context to be set first.
 */
package panda0.natalia.crasher.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;
import java.util.UUID;

import panda0.natalia.crasher.android.conf.NetConfig;

/**
 * The device, app and process facts that registers and crash dumps carry.
 */
public class CrashUtil {

	public static boolean permission(Context context, String name) {
		return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * A UUID made once and kept under uuidInfo.
	 */
	public static String uniqDeviceCode(Context context) {
		// The same preferences file also holds ParamPref's server settings.
		SharedPreferences sh = context.getSharedPreferences("ReporterCrash", Context.MODE_PRIVATE);
		String code = sh.getString("uuidInfo", "");
		// An empty stored value counts as absent, so a code is made only on the first call. commit
		// writes it at once, so later calls read the same code.
		if (TextUtils.isEmpty(code)) {
			code = UUID.randomUUID().toString();
			sh.edit().putString("uuidInfo", code).commit();
		}
		return code;
	}

	public static String versionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The register payload.
	 */
	public static String metaData(Context context) {
		try {
			// When no channel is set, org.json drops the null value, so the channel key is absent
			// rather than null.
			return new JSONObject().put("device", uniqDeviceCode(context))
					.put("version", versionName(context))
					.put("package", context.getPackageName())
					.put("os", Build.VERSION.RELEASE)
					.put("model", Build.BRAND + "/" + Build.MODEL)
					.put("net", NetConfig.netType(context))
					.put("channel", GlobalValue.get().channel).toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	/**
	 * The top task's activity, "" when there is none.
	 */
	public static String activityName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
			return "";
		}
		return tasks.get(0).topActivity.getClassName();
	}

	public static String ttldatasize() {
		// Sizes are byte counts written as decimal strings: internal data here, and external
		// storage in the two methods below.
		return "" + new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}

	public static String avldatasize() {
		return "" + new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
	}

	public static String ttlstorage() {
		return "" + new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
	}

	public static String avlstorage() {
		return "" + new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
	}

	/**
	 * This process's share of the CPUs since it started, as a fraction.
	 */
	public static String cpuStatu() {
		// Wall time since this process started. A zero or negative span returns "0" instead of
		// dividing by it.
		long wall = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
		if (wall <= 0) {
			return "0";
		}
		// The cast comes before the division so the fraction is kept. For example, 5000 ms of CPU
		// over 10000 ms of wall time on 4 processors gives 0.5 / 4 = 0.125.
		return "" + (float) Process.getElapsedCpuTime() / wall
				/ Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Heap bytes in use.
	 */
	public static String menStatu() {
		Runtime rt = Runtime.getRuntime();
		// Allocated Java heap minus its free part, so native memory is not counted.
		return "" + (rt.totalMemory() - rt.freeMemory());
	}

	/**
	 * Sets the crash handler on the thread, the main thread for null.
	 */
	public static void addThreadMonitor(Thread thread) {
		if (thread == null) {
			thread = Looper.getMainLooper().getThread();
		}
		// Sets a handler on this one thread only and leaves the process default alone. The handler
		// is the single CrashExceptionHandler, made with GlobalValue's context if this is the
		// first call to get.
		thread.setUncaughtExceptionHandler(CrashExceptionHandler.get(GlobalValue.get().context));
	}
}
