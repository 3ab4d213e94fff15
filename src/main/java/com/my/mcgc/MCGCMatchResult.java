package com.my.mcgc;

/**
 * Match result
 */
public enum MCGCMatchResult {
	/** Match is not finished or its result is not known */
	NONE,
	/** First participant won */
	FIRST_PLAYER_WON,
	/** Second participant won */
	SECOND_PLAYER_WON,
	/** Match ended in a draw */
	DRAW;

	/**
	 * Sent as "finish_status": NONE 0, FIRST_PLAYER_WON 1, SECOND_PLAYER_WON 2, DRAW 3.
	 */
	int toInt() {
		switch (this) {
			case FIRST_PLAYER_WON: return 1;
			case SECOND_PLAYER_WON: return 2;
			case DRAW: return 3;
		}
		return 0;
	}

	/**
	 * Zero and any unrecognised value map to NONE.
	 */
	static MCGCMatchResult fromInt(int n) {
		switch (n) {
			case 1: return FIRST_PLAYER_WON;
			case 2: return SECOND_PLAYER_WON;
			case 3: return DRAW;
		}
		return NONE;
	}
}
