package com.my.mcgc;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rooms server answer: {"data":...} on success or {"error":code}.
 */
public class MCGCResponse {

	private final JSONObject mJson;

	MCGCResponse(JSONObject json) {
		mJson = json;
	}

	public boolean isError() {
		return mJson.has("error");
	}

	public MCGCException getError() {
		return isError() ? new MCGCException(mJson.optInt("error", -1)) : null;
	}

	public JSONObject dataAsObject() {
		return mJson.optJSONObject("data");
	}

	public JSONArray dataAsArray() {
		return mJson.optJSONArray("data");
	}
}
