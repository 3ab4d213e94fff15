package com.my.mcgc;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to provide communications for MCGC Rooms system
 */
public class MCGCMatch {

	/**
	 * Arrays are sized one larger than this so getParticipantIndex can map UNKNOWN to the extra
	 * slot at index MAX_PARTICIPANT_COUNT, which always keeps its constructor defaults.
	 */
	static int MAX_PARTICIPANT_COUNT = 2;

	/**
	 * Callback interface for all match related requests
	 */
	public interface MatchCallback {
		/**
		 * Called when match related request is complete
		 * @param match result object for success request, null otherwise
		 * @param error error exception object if request failed, null otherwise
		 */
		void onResult(MCGCMatch match, MCGCException error);
	}

	/**
	 * Callback interface for room list request
	 */
	public interface MatchListCallback {
		/**
		 * Called when room list is loaded
		 * @param roomList list of loaded rooms
		 * @param error error exception object if request failed, null otherwise
		 */
		void onLoaded(List<MCGCMatch> roomList, MCGCException error);
	}

	/**
	 * Callback interface for match turn list request
	 */
	public interface MatchTurnListCallback {
		/**
		 * Called when loading is complete
		 * @param turnList list of loaded turns
		 * @param error error exception object if request failed, null otherwise
		 */
		void onLoaded(List<MCGCMatchTurn> turnList, MCGCException error);
	}

	private long mMatchId;			// 'id'
	private final long[] mParticipantPlayerIds; // 'player<1/2>'
	private final String[] mParticipantStartData; // 'start_data<1/2>'
	private final boolean[] mParticipantReady; // 'player<1/2>_ready' (0 or 1)
	private MCGCMatchTurn mLastTurn; // 'last_turn' field of received JSON
	private int mFirstTurnPlayer; // 'first_turn_player'
	private MCGCMatchStatus mStatus; // 'round_status'
	private MCGCMatchResult mResult; // 'finish_status'
	private long mStartTime; // 'stime'
	private long mChangeTime; // 'atime'

	/**
	 * Every slot starts as -1 player ID, empty start data and not ready, so getters return these
	 * defaults until a response fills them.
	 */
	private MCGCMatch() {
		mParticipantPlayerIds = new long[MAX_PARTICIPANT_COUNT + 1];
		mParticipantStartData = new String[MAX_PARTICIPANT_COUNT + 1];
		mParticipantReady = new boolean[MAX_PARTICIPANT_COUNT + 1];
		for (int i = 0; i <= MAX_PARTICIPANT_COUNT; ++i) {
			mParticipantPlayerIds[i] = -1;
			mParticipantStartData[i] = "";
			mParticipantReady[i] = false;
		}
	}

	public long matchId() {
		return mMatchId;
	}

	/**
	 * Retrieves a player ID for the requested participant
	 * @param p participant
	 * @return player ID or -1 if it has not yet been determined
	 */
	public long getPlayerId(MCGCMatchParticipant p) {
		return mParticipantPlayerIds[getParticipantIndex(p)];
	}

	/**
	 * Retrieves a start data of the specified participant
	 * @param p requested participant
	 * @return current start data of the specified participant or empty
	 * string if participant has not sent the first request with start data yet
	 */
	public String getParticipantStartData(MCGCMatchParticipant p) {
		return mParticipantStartData[getParticipantIndex(p)];
	}

	/**
	 * Checks if the specified participant is ready to start the match
	 * @param p participant
	 * @return {@code true} if the participant is ready, {@code false} otherwise
	 */
	public boolean isParticipantReady(MCGCMatchParticipant p) {
		return mParticipantReady[getParticipantIndex(p)];
	}

	public MCGCMatchTurn lastTurn() {
		return mLastTurn;
	}

	public MCGCMatchParticipant firstTurnParticipant() {
		switch (mFirstTurnPlayer) {
			case 1: return MCGCMatchParticipant.FIRST;
			case 2: return MCGCMatchParticipant.SECOND;
			default: return MCGCMatchParticipant.UNKNOWN;
		}
	}

	public MCGCMatchParticipant currentTurnParticipant() {
		switch (mStatus) {
			case FIRST_PLAYER_TURN: return MCGCMatchParticipant.FIRST;
			case SECOND_PLAYER_TURN: return MCGCMatchParticipant.SECOND;
			default: return MCGCMatchParticipant.UNKNOWN;
		}
	}

	public MCGCMatchStatus status() {
		return mStatus;
	}

	public MCGCMatchResult result() {
		return mResult;
	}

	public long startTime() {
		return mStartTime;
	}

	public long changeTime() {
		return mChangeTime;
	}

	/**
	 * The finish_status value is the result's toInt() and the response refreshes this object
	 * before the callback runs on the main thread.
	 */
	public void finish(MCGCMatchResult result, final MatchCallback cb) {
		MCGCRequest req = new MCGCRequest("round_finish");
		req.putParam("finish_status", String.valueOf(result.toInt()));
		performMatchRequest(req, new MatchCallbackUiHelper(cb));
	}

	/**
	 * The callback receives the turn list on the main thread; a successful response also refreshes
	 * this match from the same data object before the list is parsed.
	 */
	public void loadTurns(final MatchTurnListCallback userCallback) {
		final MatchTurnListCallback cb = new MatchTurnListCallback() {
			@Override
			public void onLoaded(final List<MCGCMatchTurn> turnList,
								 final MCGCException error) {
				(new Handler(MCGC.appContext().getMainLooper()))
						.post(new Runnable() {
							@Override
							public void run() {
								userCallback.onLoaded(turnList, error);
							}
						});
			}
		};

		MCGCRequest req = new MCGCRequest("round_turn_history");
		req.putParam("round_id", String.valueOf(mMatchId));

		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				// A null response means a transport failure carried in error; a non-null error
				// response carries its own exception instead.
				if (resp != null) {
					if (resp.isError()) {
						cb.onLoaded(null, resp.getError());
					} else {
						fillWithJsonObject(resp.dataAsObject());
						List<MCGCMatchTurn> turnList =
								MCGCMatchTurn.fromJsonArray(
										resp.dataAsObject()
												.optJSONArray("turns"));
						cb.onLoaded(turnList, null);
					}
				} else {
					cb.onLoaded(null, error);
				}
			}
		});

		MCGCSession.currentSession().performRequest(req);
	}

	/**
	 * first_turn is 1 for FIRST, 2 for SECOND and 0 for UNKNOWN, by MCGCMatchParticipant.toInt().
	 */
	public void sendParticipantOrder(MCGCMatchParticipant following,
									 MatchCallback cb) {
		MCGCRequest req = new MCGCRequest("round_first_turn");
		req.putParam("first_turn", String.valueOf(following.toInt()));
		performMatchRequest(req, new MatchCallbackUiHelper(cb));
	}

	/**
	 * When startData or its data is null no start_data is posted and only the round_id goes to the
	 * server.
	 */
	public void sendReady(MCGCMatchTurn startData, MatchCallback cb) {
		MCGCRequest req = new MCGCRequest("round_ready");
		if (startData != null && startData.data() != null) {
			req.putPostParam("start_data", startData.data());
		}
		performMatchRequest(req, new MatchCallbackUiHelper(cb));
	}

	public void sendTurn(MCGCMatchTurn turn, MatchCallback cb) {
		MCGCRequest req = new MCGCRequest("round_turn");
		if (turn != null && turn.data() != null) {
			req.putPostParam("data", turn.data());
		}
		performMatchRequest(req, new MatchCallbackUiHelper(cb));
	}

	public void update(MatchCallback cb) {
		MCGCRequest req = new MCGCRequest("round_info");
		performMatchRequest(req, new MatchCallbackUiHelper(cb));
	}

	/**
	 * UNKNOWN comes from the spare slot, whose ID stays -1, so it matches only if the current
	 * player ID is -1; FIRST and SECOND are checked after it in enum order.
	 */
	public MCGCMatchParticipant getCurrentPlayerParticipant() {
		long myUserId = MCGCSession.currentSession().getCurrentPlayerId();
		for (MCGCMatchParticipant p : MCGCMatchParticipant.values()) {
			if (mParticipantPlayerIds[getParticipantIndex(p)] == myUserId) {
				return p;
			}
		}
		return MCGCMatchParticipant.UNKNOWN;
	}

	/**
	 * Load a match info from a match request object
	 * @param mreq match request
	 * @param callback callback object to handle result
	 */
	public static void createFromRequest(MCGCMatchRequest mreq,
										 MatchCallback callback) {
		MatchCallback cb = new MatchCallbackUiHelper(callback);

		// A match can only be built once the request has a round_id and both sides confirmed;
		// otherwise the error is posted without any network call.
		if (mreq.matchId() == 0 || !mreq.isCreatorConfirmed()
				|| !mreq.isOpponentConfirmed()) {
			cb.onResult(null, new MCGCException(57349));
			return;
		}

		// The match starts with only its ID; update() fills the rest from the round_info response
		// and hands this object to the callback.
		MCGCMatch retval = new MCGCMatch();
		retval.mMatchId = mreq.matchId();
		retval.update(cb);
	}

	/**
	 * Load all matches from server matching supplied filter criteria
	 * @param filter loading filter criteria
	 * @param cb callback for result processing
	 */
	public static void load(MCGCMatchFilter filter, final MatchListCallback cb) {
		final MatchListCallback userCallback = new MatchListCallback() {
			@Override
			public void onLoaded(final List<MCGCMatch> roomList,
								 final MCGCException error) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						cb.onLoaded(roomList, error);
					}
				};
				(new Handler(MCGC.appContext().getMainLooper())).post(r);
			}
		};

		MCGCRequest req = new MCGCRequest("rounds_list");
		req.putParam("opened", String.valueOf(filter.toInt()));
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						userCallback.onLoaded(null, resp.getError());
					} else {
						List<MCGCMatch> result;
						JSONArray respArr = resp.dataAsArray();
						if (respArr != null) {
							result = new ArrayList<MCGCMatch>(respArr.length());
							for (int i = 0; i < respArr.length(); ++i) {
								// Each array element becomes its own match; a non-object element
								// leaves that match with constructor defaults.
								MCGCMatch newRoom = new MCGCMatch();
								newRoom.fillWithJsonObject(
										respArr.optJSONObject(i));
								result.add(newRoom);
							}
						} else {
							result = new ArrayList<MCGCMatch>();
						}
						userCallback.onLoaded(result, null);
					}
				} else {
					userCallback.onLoaded(null, error);
				}
			}
		});
		MCGCSession.currentSession().performRequest(req);
	}

	// Adds this match's ID to the request and performs it in current
	// MCGCSession.
	// If request succeeds, fills current room object with information from
	// response using fillWithJsonObject(). Uses provided callback to handle
	// error or just inform about success in onResult(). Note that this allows
	// a new MCGCMatch to be created from a single ID parameter.
	private void performMatchRequest(MCGCRequest req,
									 final MatchCallbackUiHelper cb) {
		// round_id is added here, so every call through this method targets mMatchId, which is 0
		// for a match not yet loaded.
		req.putParam("round_id", String.valueOf(mMatchId));
		req.setCallback(new MCGCRequest.ResponseCallback() {
			@Override
			public void onResponse(MCGCResponse resp, MCGCException error) {
				if (resp != null) {
					if (resp.isError()) {
						cb.onResult(null, resp.getError());
					} else {
						fillWithJsonObject(resp.dataAsObject());
						cb.onResult(MCGCMatch.this, null);
					}
				} else {
					cb.onResult(null, error);
				}
			}
		});

		MCGCSession.currentSession().performRequest(req);
	}

	// Fills an object's attributes with data from supplied JSON object
	// Missing fields get default values, except the last turn, which is
	// kept if the response has none
	private void fillWithJsonObject(JSONObject obj) {
		if (obj == null) return;

		// Unlike MCGCMatchRequest, absent fields reset to defaults here rather than keeping old
		// values; a missing id becomes 0.
		mMatchId = obj.optLong("id");
		for (int i = 1; i <= MAX_PARTICIPANT_COUNT; ++i) {
			// JSON keys are 1-based ("player1", "player2") while the arrays are 0-based, so
			// player1 goes to index 0.
			mParticipantPlayerIds[i - 1] = obj.optLong("player" + i, -1);
			// The server's 0 means no player yet; it is stored as -1 so getPlayerId matches its
			// documented "not determined" value.
			if (mParticipantPlayerIds[i - 1] == 0) {
				mParticipantPlayerIds[i - 1] = -1;
			}
			mParticipantStartData[i - 1] = obj.optString("start_data"+i, "");
			// Only the exact value 1 counts as ready; any other number or a missing key is false.
			mParticipantReady[i - 1] = obj.optInt("player" + i
					+ "_ready", 0) == 1;
		}
		mFirstTurnPlayer = obj.optInt("first_turn_player", 0);
		mStatus = MCGCMatchStatus.fromInt(obj.optInt("round_status", 0));
		mResult = MCGCMatchResult.fromInt(obj.optInt("finish_status", 0));
		mStartTime = obj.optLong("stime");
		mChangeTime = obj.optLong("atime");

		JSONObject lastTurnJO = obj.optJSONObject("last_turn");
		// A response without last_turn keeps the previously loaded turn instead of clearing it.
		if (lastTurnJO != null) {
			mLastTurn = MCGCMatchTurn.fromJsonObject(lastTurnJO);
		}
	}


	// Returns an array index for specified participant
	private static int getParticipantIndex(MCGCMatchParticipant p) {
		// Any participant other than FIRST or SECOND, i.e. UNKNOWN, falls through to the spare
		// slot.
		switch(p) {
			case FIRST: return 0;
			case SECOND: return 1;
		}
		return MAX_PARTICIPANT_COUNT;
	}

	// Private helper class to simplify calling API callbacks on UI thread
	private static class MatchCallbackUiHelper implements MatchCallback {
		private final MatchCallback callback;
		private final Handler mainHandler;

		private MatchCallbackUiHelper(MatchCallback internalCallback) {
			callback = internalCallback;
			mainHandler =
					new Handler(MCGC.appContext().getMainLooper());
		}

		@Override
		public void onResult(final MCGCMatch room, final MCGCException error) {
			// A null user callback is dropped silently, so callers may pass null when they need no
			// result.
			if (callback == null) return;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					callback.onResult(room, error);
				}
			};
			// Posting to the main looper means the user callback never runs on the network
			// callback's thread.
			mainHandler.post(r);
		}
	}
}
