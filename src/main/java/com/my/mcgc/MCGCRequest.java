package com.my.mcgc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call of a rooms server method. Params go into the URL, post params
 * into a POST body; the callback is called off the UI thread.
 */
public class MCGCRequest {

	/**
	 * Callback for a performed request
	 */
	public interface ResponseCallback {
		/**
		 * @param resp server answer (may itself be an error answer), null if there is none
		 * @param error reason of a missing answer, null otherwise
		 */
		void onResponse(MCGCResponse resp, MCGCException error);
	}

	final String mMethod;
	final Map<String, String> mParams = new LinkedHashMap<String, String>();
	final Map<String, String> mPostParams = new LinkedHashMap<String, String>();
	ResponseCallback mCallback;

	public MCGCRequest(String method) {
		mMethod = method;
	}

	public void putParam(String name, String value) {
		mParams.put(name, value);
	}

	public void putPostParam(String name, String value) {
		mPostParams.put(name, value);
	}

	public void setCallback(ResponseCallback cb) {
		mCallback = cb;
	}
}
