/*
 * Checks that the app's expansion file is in shared storage with the expected name and size, opens
 * it as a zip and hands out its entries as streams. setOBBinfos must run before
 * initializeDownloadUI, because the check reads the path and size that setOBBinfos stores.
 * getFileInputStreamFromOBB returns null until an open succeeds. The opened zip is kept for the
 * object's whole life, so later checks return at once.
 */
package com.g02.expansionhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import com.radiumme.chrono.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds the expansion (OBB) file where Google Play puts it and reads entries from it. Google Play,
 * which delivers the file, is not part of this program: when the file is missing, a dialog says so.
 */
public class SampleDownloader {
	private Activity mActivity;
	/**
	 * Null until setOBBinfos runs.
	 */
	private File mObbFile;
	private long mFileSize;
	private ZipFile mZipFile;

	public SampleDownloader(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Names the expected file as Google Play does: main|patch.<version>.<package>.obb. A size of 0
	 * is unknown and accepts any length.
	 */
	public void setOBBinfos(boolean isMain, int fileVersion, long fileSize) {
		String packageName = mActivity.getPackageName();
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
		// For example, isMain true, version 1 and package com.radiumme.chrono give
		// Android/obb/com.radiumme.chrono/main.1.com.radiumme.chrono.obb, the path the tests place
		// their file at.
		mObbFile = new File(obbDir, (isMain ? "main." : "patch.") + fileVersion + "." + packageName + ".obb");
		mFileSize = fileSize;
	}

	/**
	 * Opens the file when it is there whole; else shows the download screen.
	 */
	public void initializeDownloadUI() {
		// Once the zip is open, a repeated check from the Retry button or a later permission grant
		// keeps the same zip and shows nothing.
		if (mZipFile != null) {
			return;
		}
		// A file of the wrong length, such as 1000 bytes when 2000 were given, falls through to
		// the dialog. So does a file that exists but fails to open as a zip.
		if (mObbFile.exists() && (mFileSize == 0 || mObbFile.length() == mFileSize)) {
			try {
				mZipFile = new ZipFile(mObbFile);
				return;
			} catch (IOException e) {
			}
		}
		// Retry runs the whole check again, so a file placed while the dialog is up opens on the
		// next press. Close only dismisses the dialog.
		new AlertDialog.Builder(mActivity)
				.setMessage(mActivity.getString(R.string.obb_missing, mObbFile.getName()))
				.setPositiveButton(R.string.obb_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						initializeDownloadUI();
					}
				})
				.setNegativeButton(R.string.obb_close, null)
				.show();
	}

	/**
	 * Null when the file is not open or has no such entry.
	 */
	public InputStream getFileInputStreamFromOBB(String fileName) {
		if (mZipFile == null) {
			return null;
		}
		// The name is the entry's full path inside the zip, such as "data/hello.txt".
		ZipEntry entry = mZipFile.getEntry(fileName);
		try {
			// The stream reads from the shared zip, which stays open after the caller closes the
			// stream.
			return entry == null ? null : mZipFile.getInputStream(entry);
		} catch (IOException e) {
			return null;
		}
	}
}
