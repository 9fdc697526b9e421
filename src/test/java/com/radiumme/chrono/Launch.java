/*
 * Starts the app's launcher activity once under Robolectric and prints what it shows, for manual
 * runs rather than as a check. System properties set up the device: grant=true also grants
 * external storage, and obb names a file to copy into the expansion folder under the name expected
 * for the installed version code. The run then lets the main looper and other threads work for
 * about five seconds before printing any permission prompt and the visible dialog with its
 * buttons.
 */
package com.radiumme.chrono;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: does the device's part (install-time permissions, the expansion file where
 * the device keeps it), starts the manifest's launcher activity and prints what it shows.
 * mvn -q test -Dtest=Launch [-Dgrant=true] [-Dobb=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		// Sends all Android log output to the console, so the lines from the reporter and the sync
		// task show up.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
		for (String permission : info.requestedPermissions) {
			// Every requested permission except storage is granted. Boolean.getBoolean reads the
			// grant system property, which counts only when it is "true".
			if (Boolean.getBoolean("grant") || !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
				shadowOf(app).grantPermissions(permission);
			}
		}
		if (System.getProperty("obb") != null) {
			File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
			dir.mkdirs();
			// The name is main.<versionCode>.<package>.obb, matching what the check looks for as
			// this build's main file.
			Files.copy(new File(System.getProperty("obb")).toPath(),
					new File(dir, "main." + info.versionCode + "." + pkg + ".obb").toPath());
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
		System.out.println("launching " + intent.getComponent().getClassName());
		// The class comes from the manifest's launch intent, so this starts whatever activity is
		// the launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		for (int i = 0; i < 50; i++) {
			// Fifty rounds of 100 ms on the looper, each followed by 100 ms of real sleep, let
			// both posted tasks and other threads move forward.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		if (shadowOf(activity).getLastRequestedPermission() != null) {
			System.out.println("permission prompt: "
					+ String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + shadowOf(dialog).getMessage());
			for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
				System.out.println("button: " + dialog.getButton(button).getText());
			}
		}
	}
}
