/*
 * Uncaught-exception handler that builds a report holding the type, statu and stack, plus the app
 * and network descriptors when GlobalValue has them. It logs the report through LogUtil and posts
 * it to CRASH_HOST/cpi/crash/submore. There is one instance per process. Crashes are passed on to
 * whatever default handler was in place when get first ran.
 */
package panda0.natalia.crasher.android;

import android.content.Context;

import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.db.Record;

/**
 * Reports Java crashes and handled exceptions to the crash server, then hands a crash on to the
 * handler it replaced.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final int TIMEOUT = 10000;
	private static CrashExceptionHandler instance;

	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;

	private CrashExceptionHandler(Context context) {
		this.context = context;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Later calls return the first instance and ignore their context.
	 */
	public static synchronized CrashExceptionHandler get(Context context) {
		if (instance == null) {
			instance = new CrashExceptionHandler(context);
		}
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Type 10 with statu 0 marks a Java crash; LogUtil logs it with that label.
		report(context, 10, 0, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * A handled exception: reported as type 11, statu 0. Never throws.
	 */
	public static void reportException(Exception e) {
		report(GlobalValue.get().context, 11, 0, e);
	}

	/**
	 * All the work sits inside one catch of Throwable, so a failure while reporting never reaches
	 * the caller or replaces the crash being reported.
	 */
	private static void report(Context context, int type, int statu, Throwable ex) {
		try {
			StringWriter stack = new StringWriter();
			ex.printStackTrace(new PrintWriter(stack));
			LogUtil.logRecord(context, statu, type, ex.toString(), stack.toString(), new Record(context));

			JSONObject json = new JSONObject().put("type", type).put("statu", statu)
					.put("stack", stack.toString());
			GlobalValue global = GlobalValue.get();
			if (global.getAppInfo() != null) {
				json.put("app", global.getAppInfo().toJson());
			}
			if (global.getNetInfo() != null) {
				json.put("net", global.getNetInfo().toJson());
			}
			final String post = json.toString();
			final String url = NetConfig.hostProtocol("/cpi/crash");
			// Off the calling thread, which may be the main one, but waited for: the process may
			// end right after.
			Thread sender = new Thread() {
				@Override
				public void run() {
					HttpHandler.report(url, post, "crash", TIMEOUT);
				}
			};
			sender.start();
			// join returns after 10 s even if the post is still running, since the post may take
			// up to 10 s to connect and 10 s more to read.
			sender.join(TIMEOUT);
		} catch (Throwable t) {
		}
	}
}
