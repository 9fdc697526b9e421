/*
 * Drives the launcher activity under Robolectric through each path of its start. The paths are:
 * storage granted at install, the expansion file missing or of the wrong size, the permission
 * granted or denied at the prompt, and the return from the settings screen. Each test starts from
 * fresh static state, then looks at the dialog on screen, the requested permission, the folders
 * made and the log. The expansion file is placed at the path and name of main version 1 of this
 * package.
 */
package com.G20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.g02.expansionhelper.SimpleExpansionHelper;
import com.radiumme.chrono.R;
import com.zenravio.util.DeviceInfoSyn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Where the check looks for main version 1 of this package. obbDialogShown matches the
	 * dialog's message against the last part of this path.
	 */
	private static final String OBB = "Android/obb/com.radiumme.chrono/main.1.com.radiumme.chrono.obb";
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		// One process a start: the statics that an earlier start left go.
		Platform.startObbCheckDirectly = false;
		// Clears the helper's static instance so each test's launch builds its own helper and runs
		// the check again.
		Field helper = SimpleExpansionHelper.class.getDeclaredField("mSingleInstance");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	private ActivityController<Application> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Application.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the start's checks have already happened when
		// this returns.
		return Robolectric.buildActivity(Application.class, intent).setup();
	}

	private static File placeObb(String source) throws Exception {
		File obb = new File(Environment.getExternalStorageDirectory(), OBB);
		obb.getParentFile().mkdirs();
		// Files.copy fails if the target already exists, so a test that places a second file
		// deletes the first one beforehand.
		Files.copy(Paths.get(source), obb.toPath());
		return obb;
	}

	private static String shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog is up, so a test can assert that nothing is shown by comparing
		// with it.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : "";
	}

	private boolean obbDialogShown() {
		return shown().contains(new File(OBB).getName());
	}

	private boolean permissionDialogShown() {
		return shown().equals(app.getString(R.string.no_permission));
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper lets work posted by the click run before the test looks again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean foldersMade() {
		// The two folders under the shared storage root that a granted start makes.
		File root = new File(Environment.getExternalStorageDirectory(), "Chrono");
		return new File(root, "resource").isDirectory() && new File(root, "update").isDirectory();
	}

	@Test
	public void grantedStartReadsTheExpansionFile() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		placeObb("src/test/resources/expansion.obb");
		launch();

		// No dialog means the file was found whole and opened. The entry read back comes from the
		// test resources.
		assertEquals("", shown());
		BufferedReader entry = new BufferedReader(new InputStreamReader(
				SimpleExpansionHelper.getInstance(null).getOBBInputStream("data/hello.txt")));
		assertEquals("Hello from the expansion file.", entry.readLine());
		// A missing entry gives null rather than an exception.
		assertNull(SimpleExpansionHelper.getInstance(null).getOBBInputStream("data/none.txt"));
	}

	@Test
	public void missingOrWrongSizeFileShowsTheDownloadScreen() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		launch();
		assertTrue(obbDialogShown());
		// Nothing is open yet, so reads give null.
		assertNull(SimpleExpansionHelper.getInstance(null).getOBBInputStream("data/hello.txt"));
		// Close only dismisses the dialog, leaving nothing on screen.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", shown());

		// Not the size that obbSizeInfo.ini gives.
		File obb = placeObb("src/main/AndroidManifest.xml");
		// Reruns the check as a later grant would; the wrong length brings the dialog back.
		Platform.GlobalPlatform.restartOBBDownloader();
		assertTrue(obbDialogShown());

		obb.delete();
		placeObb("src/test/resources/expansion.obb");
		// Retry reruns the check, which now finds the right file, opens it and shows nothing.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", shown());
		assertTrue(SimpleExpansionHelper.getInstance(null).getOBBInputStream("data/hello.txt") != null);
	}

	@Test
	public void grantedAtThePromptMakesTheFoldersAndChecks() {
		Application activity = launch().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// A launch without the grant asks for storage with this request code and shows no dialog
		// while the prompt is up.
		assertEquals(37779, request.requestCode);
		assertEquals("", shown());

		shadowOf(app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(37779, request.requestedPermissions,
				new int[]{PackageManager.PERMISSION_GRANTED});
		// Answering granted makes the folders and runs the check, which finds no file and shows
		// the download screen.
		assertTrue(foldersMade());
		assertTrue(obbDialogShown());
	}

	@Test
	public void deniedOrCancelledPromptShowsThePermissionDialog() {
		Application activity = launch().get();
		activity.onRequestPermissionsResult(37779, new String[]{STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(permissionDialogShown());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// An empty answer, as from a cancelled prompt, is treated like a denial and makes no
		// folders.
		activity.onRequestPermissionsResult(37779, new String[0], new int[0]);
		assertTrue(permissionDialogShown());
		assertFalse(foldersMade());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// While storage is still denied, showTips shows the permission message rather than its own
		// text.
		activity.showTips("not shown");
		assertTrue(permissionDialogShown());
	}

	@Test
	public void afterAnEarlierDenialSettingsLeadBackToTheCheck() {
		// Marking an earlier denial makes the launch show the permission dialog at once instead of
		// the prompt, with its negative button labelled app_info_n.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		Application activity = launch().get();
		assertTrue(permissionDialogShown());
		assertEquals(app.getString(R.string.app_info_n), ShadowAlertDialog.getLatestAlertDialog()
				.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// The positive button opens this app's details screen in Settings, waiting for a result
		// with request code 47779.
		click(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(47779, settings.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.radiumme.chrono", settings.intent.getDataString());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Coming back without the grant shows the dialog again. After the grant, the same return
		// makes the folders and runs the check.
		activity.onActivityResult(47779, Activity.RESULT_CANCELED, null);
		assertTrue(permissionDialogShown());

		shadowOf(app).grantPermissions(STORAGE);
		activity.onActivityResult(47779, Activity.RESULT_CANCELED, null);
		assertTrue(foldersMade());
		assertTrue(obbDialogShown());
	}

	@Test
	public void startsTheCrashReporterAndTheSyncTask() throws Exception {
		ActivityController<Application> controller = launch();
		// The reporter's own thread stops at its permission check: the test grants none.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("SdkInvoker").size() < 2; i++) {
			Thread.sleep(50);
		}
		// The second SdkInvoker line is the reporter's failure message.
		assertEquals("CrashReporter init failed!", ShadowLog.getLogsForTag("SdkInvoker").get(1).msg);

		// After one sync period plus a margin, the task has logged three lines. After destroy, two
		// more periods add none, which shows that onDestroy stops the task.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceInfoSyn.synRate + 100));
		assertEquals(3, ShadowLog.getLogsForTag(DeviceInfoSyn.TAG).size());
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DeviceInfoSyn.synRate * 2));
		assertEquals(3, ShadowLog.getLogsForTag(DeviceInfoSyn.TAG).size());
	}
}
