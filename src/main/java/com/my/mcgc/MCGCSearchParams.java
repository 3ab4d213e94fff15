package com.my.mcgc;

/**
 * Rooms search parameters: requests are found by their search key and
 * search parameter (see MCGCMatchRequest.setSearchKey/setSearchParam).
 */
public class MCGCSearchParams {

	private final String mKey;
	private final long mParam;

	/**
	 * @param key search key to look for; null searches any key
	 * @param param search parameter to look for
	 */
	public MCGCSearchParams(String key, long param) {
		mKey = key;
		mParam = param;
	}

	void putIntoRequest(MCGCRequest req) {
		if (mKey != null) req.putParam("key", mKey);
		req.putParam("param", String.valueOf(mParam));
	}
}
