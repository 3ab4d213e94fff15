package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to provide communication for rooms search system
 */
public class MCGCMatchRequest {

	/**
	 * Callback interface for room request modifying requests
	 */
	public interface RequestCallback {
		/**
		 * Called when flow request is complete
		 * @param request result object for success request, null otherwise
		 * @param error error exception object if request failed, null otherwise
		 */
		void onResult(MCGCMatchRequest request, MCGCException error);
	}

	/**
	 * Callback interface for requests list loading
	 */
	public interface ListCallback {
		/**
		 * Called when list loading is complete
		 * @param requestList loaded requests list
		 * @param error error exception object if request failed, null otherwise
		 */
		void onResult(List<MCGCMatchRequest> requestList, MCGCException error);
	}

	private String mKey; // 'key'
	private long mId; // 'req_id'
	private long mParam; // 'param'
	// Ids of Request offer creator and opponent
	private long mCreatorId; // 'user_id'
	private long mOpponentId; // 'opponent_id'
	private boolean mCreatorConfirmed; // 'confirm1'
	private boolean mOpponentConfirmed; // 'confirm2'
	private MCGCMatchRequestStatus mStatus; // 'req_status'
	// ID of Match started from this request
	private long mMatchId; // 'round_id'
	private long mCreateTime; // 'req_start_time'
	private long mEndTime; // 'req_end_time'
	private long mChangeTime; // 'req_edit_time'
	private int mTimeout;

	// Flags telling whether the optional parameters were set
	private boolean mParamIsSet;
	private boolean mTimeoutIsSet;

	/**
	 * Creator and opponent IDs start at -1, meaning not known, the same convention used after
	 * parsing a 0 from the server.
	 */
	public MCGCMatchRequest() {
		mKey = "";
		mStatus = MCGCMatchRequestStatus.NOT_CREATED;
		mCreatorId = mOpponentId = -1;
		mParamIsSet = mTimeoutIsSet = false;
	}

	public long requestId() {
		return mId;
	}

	/**
	 * Returns an opponent's rooms search request status
	 * @return request status
	 */
	public MCGCMatchRequestStatus status() {
		return mStatus;
	}

	public long creatorId() {
		return mCreatorId;
	}

	public long opponentId() {
		return mOpponentId;
	}

	public boolean isCreatorConfirmed() {
		return mCreatorConfirmed;
	}

	public boolean isOpponentConfirmed() {
		return mOpponentConfirmed;
	}

	/**
	 * Returns a search key for this request. Key is a string value
	 * up to 255 characters long.
	 * @return search key for this request
	 */
	public String searchKey() {
		return mKey;
	}

	/**
	 * Sets the search key of this request.
	 * @param key string key value
	 * @throws IllegalArgumentException key length is greater than 255
	 */
	public void setSearchKey(String key) {
		// Throws before assigning, so an over-long key leaves the previous key in place; a null
		// key throws NullPointerException here.
		if (key.length() > 255) {
			throw new IllegalArgumentException("Search key's length must be "
					+ "255 or less characters");
		}
		mKey = key;
	}

	/**
	 * Returns an opponent search parameter for this request.
	 * @return opponent search parameter for this request
	 */
	public long searchParam() {
		return mParam;
	}

	/**
	 * Sets the opponent search parameter of this request.
	 * @param param 64-bit long integer search parameter value
	 */
	public void setSearchParam(long param) {
		// The flag makes create() send "param" even when the value is 0, which an unset parameter
		// would not.
		mParam = param;
		mParamIsSet = true;
	}

	/**
	 * Returns a duration for this request.
	 * @return timeout value
	 */
	public int timeout() {
		return mTimeout;
	}

	/**
	 * Sets a duration for this request.
	 * @param timeout a timeout value for the request
	 */
	public void setTimeout(int timeout) {
		// As with the search parameter, the flag lets a timeout of 0 be sent explicitly.
		mTimeout = timeout;
		mTimeoutIsSet = true;
	}

	/**
	 * Returns a request creation timestamp. Returns 0 for unsent requests.
	 * @return request creation timestamp
	 */
	public long createTime() {
		return mCreateTime;
	}

	/**
	 * Returns a request expiration timestamp. Returns 0 for unsent requests.
	 * @return request expiration timestamp
	 */
	public long endTime() {
		return mEndTime;
	}

	/**
	 * Returns a request last change timestamp. Returns 0 for unsent requests.
	 * @return request last change timestamp
	 */
	public long changeTime() {
		return mChangeTime;
	}

	/**
	 * Returns a match ID for the request. It is present only if the
	 * request is already transformed into a match.
	 * @return match ID for request after it transforms into match
	 */
	long matchId() {
		return mMatchId;
	}

	/**
	 * Creates a new rooms search request on server from this object.
	 * @param cb callback for result processing
	 */
	public void create(final RequestCallback cb) {
		final RequestCallback userCallback = new RequestCallback() {
			@Override
			public void onResult(final MCGCMatchRequest request,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper())).post(
						new Runnable() {
							@Override
							public void run() {
								cb.onResult(request, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest("game_request_create");
		// key is always sent unless null, including the default empty string.
		if (mKey != null) req.putParam("key", mKey);
		if (mParamIsSet) req.putParam("param", String.valueOf(mParam));
		if (mTimeoutIsSet) req.putParam("timeout", String.valueOf(mTimeout));
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onResult(null, resp.getError());
					} else {
						// The response is not expected to name the creator, so the creator is
						// taken to be the current session player after the response is parsed.
						fillParamsFromJsonObject(resp.dataAsObject());
						mCreatorId =
								MCGCSession.currentSession().getCurrentPlayerId();
						userCallback.onResult(MCGCMatchRequest.this, null);
					}
				} else {
					userCallback.onResult(null, error);
				}
			}
		});
		MCGCSession.currentSession().performRequest(req);
	}

	public void delete(final RequestCallback cb) {
		final RequestCallback userCallback = new RequestCallback() {
			@Override
			public void onResult(final MCGCMatchRequest request,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper())).post(
						new Runnable() {
							@Override
							public void run() {
								cb.onResult(request, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest("game_request_delete");
		// Deletion only changes the local status to DELETED on success; other fields keep their
		// previous values.
		req.putParam("req_id", String.valueOf(mId));
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onResult(null, resp.getError());
					} else {
						mStatus = MCGCMatchRequestStatus.DELETED;
						userCallback.onResult(MCGCMatchRequest.this, null);
					}
				} else {
					userCallback.onResult(null, error);
				}
			}
		});
		MCGCSession.currentSession().performRequest(req);
	}

	/**
	 * Update an info about existing rooms search request or get status for
	 * a match request (if it was started from this one)
	 * @param cb callback for result processing
	 */
	public void update(RequestCallback cb) {
		performRequest("game_request_status", cb);
	}

	/**
	 * Mark an opponent's rooms search request as confirmed by this user
	 * @param cb callback for result processing
	 */
	public void confirm(final RequestCallback cb) {
		performRequest("game_request_confirm", cb);
	}

	/**
	 * Cancel an opponent's request or mark it as not confirmed
	 * @param cb callback for result processing
	 */
	public void decline(final RequestCallback cb) {
		performRequest("game_request_cancel", cb);
	}

	/**
	 * Searches for existing rooms search requests with specified search
	 * params and returns a list of found requests through provided callback.
	 * @param searchParams rooms search parameters
	 * @param cb callback for result processing
	 */
	public static void search(MCGCSearchParams searchParams,
									  final ListCallback cb) {
		final ListCallback userCallback = new ListCallback() {
			@Override
			public void onResult(final List<MCGCMatchRequest> requestList,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper())).post(
						new Runnable() {
							@Override
							public void run() {
								cb.onResult(requestList, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest("game_request_search");
		// A null searchParams sends the search with no filter parameters.
		if (searchParams != null) searchParams.putIntoRequest(req);
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onResult(null, resp.getError());
					} else {
						JSONArray respArr = resp.dataAsArray();
						userCallback.onResult(getListFromJsonArray(respArr), null);
					}
				} else {
					userCallback.onResult(null, error);
				}
			}
		});
		MCGCSession.currentSession().performRequest(req);
	}

	/**
	 * Retrieves a list of existing rooms search requests for current user
	 * and passes them to provided callback object.
	 * @param cb callback for result processing
	 */
	public static void load(final ListCallback cb) {
		final ListCallback userCallback = new ListCallback() {
			@Override
			public void onResult(final List<MCGCMatchRequest> requestList,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper())).post(
						new Runnable() {
							@Override
							public void run() {
								cb.onResult(requestList, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest("game_request_list");
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onResult(null, resp.getError());
					} else {
						JSONArray respArr = resp.dataAsArray();
						userCallback.onResult(getListFromJsonArray(respArr), null);
					}
				} else {
					userCallback.onResult(null, error);
				}
			}
		});
		MCGCSession.currentSession().performRequest(req);
	}

	// Builds a request for the specified method with this request's ID and
	// performs it in current MCGCSession.
	// If request succeeds, fills current request object with information from
	// response using fillParamsFromJsonObject(). Uses provided callback to
	// handle error or just inform about success in onResult().
	private void performRequest(String url, final RequestCallback cb) {
		final RequestCallback userCallback = new RequestCallback() {
			@Override
			public void onResult(final MCGCMatchRequest request,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper())).post(
						new Runnable() {
							@Override
							public void run() {
								cb.onResult(request, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest(url);
		// req_id is 0 for a request never created or loaded, since mId is not set in the
		// constructor.
		req.putParam("req_id", String.valueOf(mId));
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onResult(null, resp.getError());
					} else {
						fillParamsFromJsonObject(resp.dataAsObject());
						userCallback.onResult(MCGCMatchRequest.this, null);
					}
				} else {
					userCallback.onResult(null, error);
				}
			}
		});

		MCGCSession.currentSession().performRequest(req);
	}

	// Fills an object's attributes with data from supplied JSON object
	// Keeps old attribute values even if they were not included in response
	// Could produce inconsistent object, beware!
	private void fillParamsFromJsonObject(JSONObject obj) {
		// Each field falls back to its current value when absent, so a partial response merges
		// into existing state rather than replacing it.
		if (obj == null) return;

		mId = obj.optLong("req_id", mId);
		mCreatorId = obj.optLong("user_id", mCreatorId);
		// A server 0 for a user means none; it is stored as -1 to match the constructor default.
		if (mCreatorId == 0) mCreatorId = -1;
		mKey = obj.optString("key", mKey);
		mParam = obj.optLong("param", mParam);
		// Confirmation flags change only when the key is present; only the exact value 1 counts as
		// confirmed.
		if (obj.has("confirm1"))
			mCreatorConfirmed = obj.optInt("confirm1", 0) == 1;
		if (obj.has("confirm2"))
			mOpponentConfirmed = obj.optInt("confirm2", 0) == 1;
		mOpponentId = obj.optLong("opponent_id", mOpponentId);
		if (mOpponentId == 0) mOpponentId = -1;
		// A present but unrecognised req_status, including the -1 fallback, maps to NOT_CREATED.
		if (obj.has("req_status"))
			mStatus = MCGCMatchRequestStatus.fromInt(
					obj.optInt("req_status", -1));
		mMatchId = obj.optLong("round_id", mMatchId);
		mCreateTime = obj.optLong("req_start_time", mCreateTime);
		mEndTime = obj.optLong("req_end_time", mEndTime);
		mChangeTime = obj.optLong("req_edit_time", mChangeTime);
	}

	private static List<MCGCMatchRequest> getListFromJsonArray(JSONArray arr) {
		if (arr == null) return new ArrayList<MCGCMatchRequest>();

		List<MCGCMatchRequest> retval =
				new ArrayList<MCGCMatchRequest>(arr.length());
		for (int i = 0; i < arr.length(); ++i) {
			// A non-object array element produces a request with constructor defaults rather than
			// being skipped.
			retval.add(fromJsonObject(arr.optJSONObject(i)));
		}
		return retval;
	}

	private static MCGCMatchRequest fromJsonObject(JSONObject obj) {
		MCGCMatchRequest retval = new MCGCMatchRequest();
		retval.fillParamsFromJsonObject(obj);
		return retval;
	}
}
