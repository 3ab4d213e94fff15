package com.my.mcgc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of a match turn (or a participant's start data)
 */
public class MCGCMatchTurn {

	private final String mData; // 'data'

	public MCGCMatchTurn(String data) {
		mData = data;
	}

	public String data() {
		return mData;
	}

	static MCGCMatchTurn fromJsonObject(JSONObject obj) {
		return new MCGCMatchTurn(obj.optString("data", ""));
	}

	/**
	 * A null array gives an empty list; a non-object element gives a turn with empty data.
	 */
	static List<MCGCMatchTurn> fromJsonArray(JSONArray arr) {
		List<MCGCMatchTurn> retval = new ArrayList<MCGCMatchTurn>();
		if (arr == null) return retval;
		for (int i = 0; i < arr.length(); ++i) {
			JSONObject obj = arr.optJSONObject(i);
			retval.add(obj != null ? fromJsonObject(obj) : new MCGCMatchTurn(""));
		}
		return retval;
	}
}
