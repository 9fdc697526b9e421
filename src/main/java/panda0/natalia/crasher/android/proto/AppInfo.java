/*
 * Holds the app descriptor that GlobalValue keeps and that CrashExceptionHandler adds under the
 * app key of each report, written out with single-letter keys.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's descriptor sent with each crash report. Its JSON keys: a device code, b version name,
 * c, d OS release, e device, f, g reporter versions, h package name.
 */
public class AppInfo {
	private String deviceCode, versionName, c, osVersion, device, f, g, packageName, channel;

	public void setDeviceCode(String deviceCode) { this.deviceCode = deviceCode; }
	public void setVersionName(String versionName) { this.versionName = versionName; }
	public void c(String c) { this.c = c; }
	public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
	public void setDevice(String device) { this.device = device; }
	public void f(String f) { this.f = f; }
	public void g(String g) { this.g = g; }
	public void setPackageName(String packageName) { this.packageName = packageName; }
	public void setChannel(String channel) { this.channel = channel; }

	/**
	 * org.json drops a field left null, so only set fields appear in the output. The crash test
	 * reads the package name back under h. channel keeps its full name as its key.
	 */
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("a", deviceCode).put("b", versionName).put("c", c)
				.put("d", osVersion).put("e", device).put("f", f).put("g", g).put("h", packageName)
				.put("channel", channel);
	}
}
