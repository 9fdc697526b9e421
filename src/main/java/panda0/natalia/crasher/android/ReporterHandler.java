/*
 * Starts the crash reporter on a background thread: it stores the context in GlobalValue, stops if
 * a required permission is missing, then registers with the server, installs CrashExceptionHandler
 * as the default uncaught-exception handler, fills network and app info into GlobalValue and
 * starts the cache uploader. register posts the app's metadata and applies settings from the reply
 * through ParamPref. When the network is down it returns without saving anything, while an empty
 * reply, a nonzero "en" or unparseable JSON stores the payload in StartDB for later.
 */
package panda0.natalia.crasher.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.conf.ParamPref;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;

public class ReporterHandler {

	private static final String TAG = "ReporterHandler";
	/**
	 * Every one of these must be granted, or start gives up before registering or installing the
	 * handler.
	 */
	private static final String[] checkPermissions = {
			"android.permission.INTERNET",
			"android.permission.ACCESS_NETWORK_STATE",
			"android.permission.ACCESS_WIFI_STATE",
			"android.permission.GET_TASKS" };
	/**
	 * Set by start and read by checkPermission, so checkPermission relies on start having run
	 * first.
	 */
	private Context context;

	public void start(final Context context) {
		this.context = context;
		// All setup, including register's blocking network call, runs off the caller's thread, so
		// start returns at once.
		new Thread() {
			@Override
			public void run() {
				GlobalValue.get().context = context;
				if (!checkPermission()) {
					LogUtil.Log("CrashReporter init failed!");
					return;
				}

				register(context);
				// Installed only after register returns, so an exception thrown before then goes
				// to whatever handler was set earlier.
				Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler
						.get(context));
				initData(context);
				startCacheUploader(context);

				LogUtil.Log("CrashReporter init Succeed!");
				super.run();
			}
		}.start();
	}

	public void startCacheUploader(Context context) {
		CacheUploader.getUploader(context).start();
	}

	public boolean checkPermission() {
		for (String permission : checkPermissions) {
			if (!CrashUtil.permission(context, permission)) {
				LogUtil.Log("permission...." + permission);
				return false;
			}
		}
		return true;
	}

	/**
	 * Each part is built only when GlobalValue holds none yet, so repeated calls keep the first
	 * values.
	 */
	public static void initData(Context context) {
		CrashUtil.addThreadMonitor(null);
		if (GlobalValue.get().getNetInfo() == null) {
			initNetInfo(context);
		}
		if (GlobalValue.get().getAppInfo() == null) {
			initAppInfo(context);
		}
	}

	public static void initNetInfo(Context context) {
		NetInfo netInfo = new NetInfo();
		netInfo.setType(NetConfig.netType(context));
		netInfo.setConnected("" + NetConfig.netConnected(context));
		GlobalValue.get().setNetInfo(netInfo);
	}

	public static void initAppInfo(Context context) {
		AppInfo appInfo = new AppInfo();
		appInfo.setDeviceCode(CrashUtil.uniqDeviceCode(context));
		appInfo.setVersionName(CrashUtil.versionName(context));
		appInfo.c("1");
		appInfo.setPackageName(context.getPackageName());
		appInfo.setOsVersion(Build.VERSION.RELEASE);
		appInfo.setDevice(Build.BRAND + "/" + Build.MODEL);
		appInfo.f("5.1");
		appInfo.g("1.7.4");
		appInfo.setChannel(GlobalValue.get().channel);
		GlobalValue.get().setAppInfo(appInfo);
	}

	public void register(Context context) {
		String action = "register";
		final String post_data = CrashUtil.metaData(context);
		StartDB start_db = new StartDB(context);

		// When offline it returns without storing post_data, so this registration is not queued.
		if (!NetConfig.netConnected(context)) {
			LogUtil.Info(TAG, "Current network is disconnected or disabled");
			return;
		}

		// replace changes the URL only where the hostProtocol result contains "submore".
		String result = HttpHandler.report(NetConfig.hostProtocol(
				"/cpi/crash").replace("submore",
				"register"), post_data, action, 30000);

		if (TextUtils.isEmpty(result)) {
			start_db.store(post_data);
			return;
		}

		try {
			JSONObject jsonobj = new JSONObject(result);
			// optInt gives 0 when "en" is missing or not a number, so that also counts as success;
			// "to" is multiplied by 1000 before saving, so 30 becomes 30000.
			if (jsonobj.optInt("en") == 0) {
				if (jsonobj.has("to")) {
					ParamPref.setTimeout(context, jsonobj.optInt("to") * 1000);
				}

				if (jsonobj.has("po")) {
					ParamPref.a(context, jsonobj.optInt("po"));
				}

				if (jsonobj.has("rc")) {
					ParamPref.setMaxCrashAnnalNum(context, jsonobj.optInt("rc"));
				}

				if (jsonobj.has("mc")) {
					ParamPref.c(context, jsonobj.optInt("mc"));
				}

				if (jsonobj.has("ep")) {
					ParamPref.d(context, jsonobj.optInt("ep"));
				}

				// lv and tag are saved together only when both keys exist; getString can throw
				// JSONException, which the catch below handles by storing the payload.
				if (jsonobj.has("tag") && jsonobj.has("lv")) {
					ParamPref.a(context, jsonobj.getString("lv"),
							jsonobj.getString("tag"));
				}
			} else {
				start_db.store(post_data);
				LogUtil.Info(TAG,
						"Regist failed " + jsonobj.optString("ms"));
			}
		} catch (JSONException e) {
			start_db.store(post_data);
			CrashExceptionHandler.reportException(e);
		}
	}
}
