/*
 * Keeps the current activity and its expansion helper, published through GlobalPlatform so the
 * activity's callbacks can rerun the OBB check.
 */
package platform;

import android.app.Activity;

import com.g02.expansionhelper.IExpansionHelper;
import com.g02.expansionhelper.SimpleExpansionHelper;

/**
 * The running activity's platform services: for now the OBB expansion check.
 */
public class Platform {
	/**
	 * Set before onCreate when the storage permission is already granted.
	 */
	public static boolean startObbCheckDirectly;
	public static Platform GlobalPlatform;

	private Activity mActivity;
	private IExpansionHelper mExpansionHelper;

	public Platform(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The first call makes the helper, which runs the check; each later call checks again.
	 */
	public void restartOBBDownloader() {
		if (mExpansionHelper == null) {
			// Later calls skip creation and rerun the check on the helper's downloader, which
			// returns at once if the file is already open.
			mExpansionHelper = SimpleExpansionHelper.getInstance(mActivity);
		} else {
			mExpansionHelper.getOBBDownloader().initializeDownloadUI();
		}
	}
}
