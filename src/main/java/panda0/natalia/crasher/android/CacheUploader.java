/*
 * Drains the register queue kept in StartDB on a background thread, newest entry first. Each entry
 * is posted to the crash server's register address, and the reply's en field decides whether it
 * was accepted. A refusal ends the pass, so each start makes at most one failed post.
 */
package panda0.natalia.crasher.android;

import android.content.Context;

import org.json.JSONObject;

import panda0.natalia.crasher.android.conf.NetConfig;
import panda0.natalia.crasher.android.db.StartDB;
import panda0.natalia.crasher.android.proto.HttpSubmit;

/**
 * Sends the registers queued in StartDB again, newest first.
 */
public class CacheUploader {
	private Context context;

	private CacheUploader(Context context) {
		this.context = context;
	}

	public static CacheUploader getUploader(Context context) {
		return new CacheUploader(context);
	}

	/**
	 * One pass on a new thread: an accepted register leaves the queue and the pass goes on; any
	 * other reply counts an attempt and ends it.
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				StartDB start_db = new StartDB(context);
				HttpSubmit submit;
				// getLastToSubmit yields null once the queue is empty, which ends the thread.
				while ((submit = start_db.getLastToSubmit()) != null) {
					// hostProtocol ends in /submore, so the replace turns
					// CRASH_HOST/cpi/crash/submore into CRASH_HOST/cpi/crash/register. Each post
					// may wait up to 30 s to connect and 30 s more to read.
					String result = HttpHandler.report(NetConfig.hostProtocol("/cpi/crash")
							.replace("submore", "register"), submit.getPostData(), submit.getAction(), 30000);
					if (accepted(result)) {
						start_db.remove(-1);
					} else {
						start_db.incrUpdloadNumOf(-1);
						return;
					}
				}
			}
		}.start();
	}

	/**
	 * An empty reply, which HttpHandler gives on any failure, is not JSON and yields false. A
	 * reply without en reads as -1, and only {"en":0} yields true.
	 */
	private static boolean accepted(String result) {
		try {
			return new JSONObject(result).optInt("en", -1) == 0;
		} catch (Exception e) {
			return false;
		}
	}
}
