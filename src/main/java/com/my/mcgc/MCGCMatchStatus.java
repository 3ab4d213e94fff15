package com.my.mcgc;

/**
 * Match status
 */
public enum MCGCMatchStatus {
	/** Match is created but no player's turn has started yet */
	CREATED,
	/** First player's turn */
	FIRST_PLAYER_TURN,
	/** Second player's turn */
	SECOND_PLAYER_TURN,
	/** Match is finished */
	FINISHED;

	/**
	 * Zero and any unrecognised value map to CREATED, so a missing round_status reads as a fresh
	 * match.
	 */
	static MCGCMatchStatus fromInt(int n) {
		switch (n) {
			case 1: return FIRST_PLAYER_TURN;
			case 2: return SECOND_PLAYER_TURN;
			case 3: return FINISHED;
		}
		return CREATED;
	}
}
