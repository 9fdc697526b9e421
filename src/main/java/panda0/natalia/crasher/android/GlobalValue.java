/*
 * Process-wide singleton holding the crash reporter's context, flags and descriptors, which the
 * handler, NetConfig and CrashUtil read. Its fields are plain and unsynchronized. context must be
 * set before any of those readers run.
 */
package panda0.natalia.crasher.android;

import android.content.Context;

import panda0.natalia.crasher.android.proto.AppInfo;
import panda0.natalia.crasher.android.proto.NetInfo;

/**
 * The crash reporter's shared state.
 */
public class GlobalValue {
	private static GlobalValue instance;

	/**
	 * Null until set. NetConfig.hostProtocol and reportException read it without checking.
	 */
	public Context context;
	/**
	 * Crash dumps go to the log while this is true.
	 */
	public boolean logCrashes = true;
	public String userinfo;
	public String channel;
	/**
	 * Null until set; reports then leave out the net and app keys.
	 */
	private NetInfo netInfo;
	private AppInfo appInfo;

	public static synchronized GlobalValue get() {
		if (instance == null) {
			instance = new GlobalValue();
		}
		return instance;
	}

	public NetInfo getNetInfo() {
		return netInfo;
	}

	public void setNetInfo(NetInfo netInfo) {
		this.netInfo = netInfo;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
