/*
 * Looks up the active network through ConnectivityManager, and builds crash server addresses from
 * the CRASH_HOST meta-data in the manifest. netConnected and netType share the same lookup, which
 * returns null when no network is active.
 */
package panda0.natalia.crasher.android.conf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import panda0.natalia.crasher.android.GlobalValue;

/**
 * The network's state and the crash server's addresses.
 */
public class NetConfig {

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean netConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	public static String netType(Context context) {
		NetworkInfo info = activeNetwork(context);
		// No active network gives "none"; otherwise the result is the platform's type name for the
		// network.
		return info == null ? "none" : info.getTypeName();
	}

	/**
	 * The crash upload address: the manifest's CRASH_HOST, then path, then "/submore".
	 */
	public static String hostProtocol(String path) {
		Context context = GlobalValue.get().context;
		// If the package lookup fails, the host stays empty and the result is the path alone, such
		// as "/cpi/crash/submore".
		String host = "";
		try {
			host = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("CRASH_HOST");
		} catch (PackageManager.NameNotFoundException e) {
		}
		return host + path + "/submore";
	}
}
