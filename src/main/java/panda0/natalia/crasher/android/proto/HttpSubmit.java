/*
 * One queued submission from StartDB. CacheUploader posts postData and uses action only to label
 * the log.
 */
package panda0.natalia.crasher.android.proto;

/**
 * A queued submission: its action and the JSON it posts.
 */
public class HttpSubmit {
	private String action;
	private String postData;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getPostData() {
		return postData;
	}

	public void setPostData(String postData) {
		this.postData = postData;
	}
}
