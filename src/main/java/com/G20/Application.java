/*
 * Gates the activity's start on external-storage write permission, and once it is granted prepares
 * an app folder on storage. onCreate decides before super.onCreate: if the permission is held it
 * sets Platform.startObbCheckDirectly, and if not it asks at runtime or shows the
 * missing-permission dialog. The runtime answer reaches doNext through onRequestPermissionsResult.
 * The dialog's settings button opens the system app page, and on return onActivityResult checks
 * again, builds the folders and restarts the OBB downloader.
 */
package com.G20;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.radiumme.chrono.R;

import java.io.File;

import platform.Platform;

public class Application extends com.zenravio.s80.Application {
	/**
	 * The two request codes differ so that a runtime-prompt answer can be told apart from a return
	 * from the settings page.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 37779;

	private static final int OPEN_SETTING_ACTIVITY_CODE = 47779;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed right after the base context is attached, so classes in secondary dex files
		// can load before onCreate.
		MultiDex.install(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The check runs before super.onCreate, so when permission is already held the
		// startObbCheckDirectly flag is set before the base class's onCreate runs.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// This is true once the user has denied the permission without blocking further
			// prompts; in that case the explanatory dialog replaces the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showMissingPermissionDialog();
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
			}
		}else Platform.startObbCheckDirectly=true;
		super.onCreate(savedInstanceState);
	}

	/**
	 * 从权限设置界面返回后重新检查权限
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// If permission is still missing the dialog appears again, so the user cycles between it
		// and settings until granting or exiting.
		if (requestCode == OPEN_SETTING_ACTIVITY_CODE) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				showMissingPermissionDialog();
			} else {
				try {
					// The root folder is named by app_name_en at the top of external storage.
					// resource and update are made only when the root is absent, so an existing
					// root with a missing subfolder is left as it is.
					File saveRootDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
					if (!saveRootDir.exists()) {
						saveRootDir.mkdir();
						File resDir = new File(saveRootDir, "resource");
						resDir.mkdir();
						File upDir = new File(saveRootDir, "update");
						upDir.mkdir();
					}
					// The downloader is restarted here on this return path; after the runtime
					// prompt the base activity restarts it.
					Platform.GlobalPlatform.restartOBBDownloader();
				} catch (Exception ignored) {
				}
			}
		} else if (requestCode == OPEN_SETTING_ACTIVITY_CODE) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				showMissingPermissionDialog();
			} else {
				try {
					File saveRootDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
					if (!saveRootDir.exists()) {
						saveRootDir.mkdir();
						File resDir = new File(saveRootDir, "resource");
						resDir.mkdir();
						File upDir = new File(saveRootDir, "update");
						upDir.mkdir();
					}
					Platform.GlobalPlatform.restartOBBDownloader();
				} catch (Exception ignored) {
				}
			}
		}
		// Called after local handling so the base activity still receives every result.
		super.onActivityResult(requestCode, resultCode, data);
	}
 
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode, grantResults);
	}

	/**
	 * Only the storage request code is handled; other codes are ignored here.
	 */
	private void doNext(int requestCode, int[] grantResults) {
		if (requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
			// An empty result array, as when the prompt is cancelled, counts as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					File saveRootDir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
					if (!saveRootDir.exists()) {
						saveRootDir.mkdir();
						File resDir = new File(saveRootDir, "resource");
						resDir.mkdir();
						File upDir = new File(saveRootDir, "update");
						upDir.mkdir();
					}
				} catch (Exception ignored) {
				}
			} else {
				// Permission Denied
				showMissingPermissionDialog();
			}
		}
	}


	public void showTips(CharSequence Tips) {
		showMissingPermissionDialog();
	}

	/**
	 * The negative button ends the whole process. The positive button opens app settings, whose
	 * return is handled in onActivityResult.
	 */
	private void showMissingPermissionDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = builder.create();
		builder.setMessage(getString(R.string.no_permission));

		// 拒绝, 退出应用
		builder.setNegativeButton(getString(R.string.app_info_n),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog.dismiss();
						System.exit(0);
					}
				});

		builder.setPositiveButton(getString(com.example.sdk_lib.R.string.action_settings),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAppSettings();
					}
				});

		builder.show();
	}
	private void showRestartDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.create();
		builder.setMessage(getString(R.string.no_permission));
		builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Relaunches the app's launcher activity; FLAG_ACTIVITY_CLEAR_TOP clears
				// activities above it if it is already in the task.
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		builder.show();
	}

	public void startAppSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + getPackageName()));
		// Started for a result so that returning from settings triggers the permission check in
		// onActivityResult.
		startActivityForResult(intent, OPEN_SETTING_ACTIVITY_CODE);
	}

}
