/*
 * Posts a JSON body to a URL, using one timeout for both connect and read, and returns the reply
 * text. Any failure, including a status other than 200, collapses to an empty string, which
 * CacheUploader's check reads as not accepted. action only labels the log lines.
 */
package panda0.natalia.crasher.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the crash server.
 */
public class HttpHandler {
	private static final String TAG = "HttpHandler";

	/**
	 * Returns the reply's body, or "" on any failure.
	 */
	public static String report(String url, String postData, String action, int timeout) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();
			// Only 200 counts, so a 201 or 204 also returns "".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				LogUtil.Info(TAG, action + " failed: HTTP " + conn.getResponseCode());
				return "";
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads the whole body in 4 KB chunks until end of stream, then decodes it as UTF-8
			// once, so a character split across two chunks stays whole.
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			String reply = body.toString("UTF-8");
			LogUtil.Info(TAG, action + " answered: " + reply);
			return reply;
		} catch (Exception e) {
			LogUtil.Info(TAG, action + " failed: " + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
