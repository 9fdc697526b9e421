package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network's descriptor sent with each crash report: a its type, b whether it is connected.
 */
public class NetInfo {
	private String a, b;

	public void a(String a) { this.a = a; }
	public void b(String b) { this.b = b; }

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("a", a).put("b", b);
	}
}
