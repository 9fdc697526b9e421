package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's descriptor sent with each crash report: a device code, b version name, c, d OS
 * release, e device, f, g reporter versions, h package name.
 */
public class AppInfo {
	private String a, b, c, d, e, f, g, h, channel;

	public void a(String a) { this.a = a; }
	public void b(String b) { this.b = b; }
	public void c(String c) { this.c = c; }
	public void d(String d) { this.d = d; }
	public void e(String e) { this.e = e; }
	public void f(String f) { this.f = f; }
	public void g(String g) { this.g = g; }
	public void h(String h) { this.h = h; }
	public void setChannel(String channel) { this.channel = channel; }

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("a", a).put("b", b).put("c", c).put("d", d).put("e", e)
				.put("f", f).put("g", g).put("h", h).put("channel", channel);
	}
}
