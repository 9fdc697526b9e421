/*
 * Holds the network descriptor that reports carry under net. Both values are strings, and a null
 * one is left out of the JSON.
 */
package panda0.natalia.crasher.android.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The network's descriptor sent with each crash report. Its JSON keys: a its type, b whether it
 * is connected.
 */
public class NetInfo {
	private String type, connected;

	public void setType(String type) { this.type = type; }
	public void setConnected(String connected) { this.connected = connected; }

	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("a", type).put("b", connected);
	}
}
