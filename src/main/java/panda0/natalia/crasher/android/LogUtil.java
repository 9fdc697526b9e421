/*
 * Wraps android.util.Log behind one static switch, debug_, which every method checks before
 * writing anything, and formats a multi-line crash report for logcat. The simple methods pass a
 * tag and message to the matching log level, while Log always uses the fixed TAG. logRecord labels
 * a crash from type and statu, splits the stack trace into a reason and a trace, gathers device,
 * storage, CPU and memory figures from CrashUtil and the Record, and writes them as a block of
 * error-level lines. It reads shared settings from GlobalValue: logCrashes, userinfo, and the
 * context used for SharedPreferences.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import panda0.natalia.crasher.android.db.Record;

public class LogUtil {
	private static final String TAG = "SdkInvoker";
	/**
	 * Shared by every logging method; it starts true, so output is on until setDebug(false) is
	 * called.
	 */
	private static boolean debug_ = true;

	public static void setDebug(boolean debug_sw) {
		LogUtil.debug_ = debug_sw;
	}

	public static void Info(String tag, String msg) {
		if (debug_) {
			Log.i(tag, msg);
		}
	}

	public static void Debug(String tag, String msg) {
		if (debug_) {
			Log.d(tag, msg);
		}
	}

	public static void Err(String tag, String msg) {
		if (debug_) {
			Log.e(tag, msg);
		}
	}


	/**
	 * Logs at info level under the fixed TAG instead of a tag from the caller.
	 */
	public static void Log(String msg) {
		if (debug_) {
			Log.i(TAG, msg);
		}
	}

	/**
	 * Prints a formatted crash summary to logcat. It only runs when debug is on and
	 * GlobalValue.get().logCrashes is true. Any exception while gathering details is swallowed, so
	 * this never throws back into crash handling.
	 */
	public static void logRecord(Context context, int statu, int type,
			String msg, String stackTrace, Record record) {
		if (!debug_) {
			return;
		}

		try {

			// Only the NDK branch fills this, so the UUIDinfo line can appear only for that case.
			String user_id = "";

			if (GlobalValue.get().logCrashes) {
				String bug = "";
				String reason = "";

				// Type 11 uses the caller's msg as the reason and lets statu pick the label, while
				// type 10 takes the reason from stackTrace; any other type, or a statu not listed,
				// leaves bug and reason empty and the report is still printed.
				switch (type) {
				case 11:
					reason = msg;
					switch (statu) {
					case 0:
						bug = "user-handled exception";
						break;
					case 5:
						bug = "C# exception";
						break;
					case 3:
						bug = "Lua exception";
						break;
					case 4:
						bug = "JavaScript exception";
						break;
					}

					break;
				case 10:
					switch (statu) {
					case 0: {
						bug = "Java crash";
						// The first line of stackTrace becomes the reason, and the rest, starting
						// at the newline, stays the stack trace. If there is no newline, indexOf
						// gives -1, substring throws and the dump ends in the catch.
						int index = stackTrace.indexOf("\n");
						reason = stackTrace.substring(0, index);
						stackTrace = stackTrace.substring(index, stackTrace.length());

						break;
					}
					// Drops the first 15 characters and takes the next line as the first half of
					// reason, then drops 7 characters counting that line's newline and takes one
					// more line; for example "X\n123456Y\nZ" gives reason "X\nY" and trace "\nZ",
					// and a shorter string throws into the catch.
					case 1: {
						bug = "NDK crash";

						stackTrace = stackTrace.substring(15, stackTrace.length());

						int index1 = stackTrace.indexOf("\n");
						reason = stackTrace.substring(0, index1);
						stackTrace = stackTrace.substring(index1, stackTrace.length());

						stackTrace = stackTrace.substring(7, stackTrace.length());
						int index2 = stackTrace.indexOf("\n");
						reason = reason + "\n" + stackTrace.substring(0, index2);
						stackTrace = stackTrace.substring(index2, stackTrace.length());

             // Reads uuidInfo from the ReporterCrash preferences, defaulting to empty;
             // GlobalValue's context must already be set, as ReporterHandler.start does.
             SharedPreferences sh = GlobalValue
							 .get().context.getSharedPreferences("ReporterCrash",
									 Context.MODE_PRIVATE);
           user_id = sh.getString("uuidInfo", "");
					}
					}

					break;

				}

				String device = record.getDevice();
				String os = Build.VERSION.RELEASE;
				String package_version = record.getVersionName();
				String package_name = record.getPackageName();
				String activity = CrashUtil.activityName(context);

				// CrashUtil returns each size as a string that is parsed and integer-divided by
				// 1024*1024, so 5767168 prints as 5; a non-numeric string throws into the catch.
				String dataSize_all = Long
						.parseLong(CrashUtil.ttldatasize())
						/ (1024 * 1024) + "";
				String dataSize_avail = Long
						.parseLong(CrashUtil.avldatasize())
						/ (1024 * 1024) + "";
				String card_all = Long.parseLong(CrashUtil.ttlstorage())
						/ (1024 * 1024) + "";
				String card_avail = Long.parseLong(CrashUtil.avlstorage())
						/ (1024 * 1024) + "";

				// The CPU fraction is scaled by 100 for the percent label, so "0.25" prints as
				// 25.0.
				String cpu_usage = "" + Float.parseFloat(CrashUtil.cpuStatu())
						* 100;

				String men_usage = Long.parseLong(CrashUtil.menStatu())
						/ (1024 * 1024) + "";
				
				String userinfo = GlobalValue.get().userinfo;

				// Nothing is logged until every value above has been computed, so a parse failure
				// produces no partial report.
				Log.e(TAG, "****************************************\n");
				Log.e(TAG, "A " + bug + " caught by TestinAgent, pkg="
						+ package_name + " \n");
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "reason: " + reason + " \n");
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "stacktrace: \n" + stackTrace);
				Log.e(TAG, "----------------------------------------\n");
				Log.e(TAG, "deviceinfo: " + "\n" + "\tDevice: " + device + "\n"
						+ "\tOS: " + os + "\n" + "\tAppVersion: "
						+ package_version + "\n" + "\tPackageName: "
						+ package_name + "\n" + "\tActivity: " + activity + "\n"
						+ "\tTotal Disk Space: " + dataSize_all + " MB "
						+ "; Free Disk Space: " + dataSize_avail + " MB \n"
						+ "\tTotal SD Space: " + card_all + " MB "
						+ "; Free SD Space: " + card_avail + " MB \n"
						+ "\tCPU Usage: " + cpu_usage + " % " + "\n"
						+ "\tMemory Usage: " + men_usage + " MB\n" + "\tUserinfo: "
						+ userinfo + " \n");
				
				if (!TextUtils.isEmpty(user_id)) {
					Log.e(TAG, "\tUUIDinfo: " + user_id + "\n");
				}


				Log.e(TAG, "****************************************\n");
			}
		} catch (Exception e) {
		}
	}

}
