/*
 * Launcher activity. On create it publishes a Platform for itself, runs the expansion check at
 * once only when the startup flag allows it, and starts the crash reporter and the periodic sync
 * task; onDestroy stops that task. When storage access comes later through the prompt, a result
 * that grants every requested permission reruns the check.
 */
package com.zenravio.s80;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.zenravio.util.DeviceInfoSyn;

import panda0.natalia.crasher.android.ReporterHandler;
import platform.Platform;

/**
 * Base of the launcher activity: sets up the platform, the OBB check, the crash reporter and the
 * periodic sync task.
 */
public class Application extends Activity {
	private DeviceInfoSyn deviceInfoSyn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before restartOBBDownloader, which is called through GlobalPlatform.
		Platform.GlobalPlatform = new Platform(this);
		// Without the storage permission the check waits for onRequestPermissionsResult.
		if (Platform.startObbCheckDirectly) {
			Platform.GlobalPlatform.restartOBBDownloader();
		}
		// Given the application context, which outlives this activity.
		new ReporterHandler().start(getApplicationContext());
		deviceInfoSyn = new DeviceInfoSyn();
		deviceInfoSyn.init();
	}

	@Override
	protected void onDestroy() {
		deviceInfoSyn.stopTask();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty answer, as when the prompt is cancelled, grants nothing.
		if (grantResults.length == 0) {
			return;
		}
		// A single denied entry among several skips the check. The request code is not looked at,
		// so any request is handled the same way.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		Platform.GlobalPlatform.restartOBBDownloader();
	}
}
