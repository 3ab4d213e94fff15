package com.my.mcgc;

/**
 * Represents an identifier for a match participant
 */
public enum MCGCMatchParticipant {
	UNKNOWN, // Unknown participant or player index is not yet determined
	FIRST, // First participant of a match
	SECOND; // Second participant of a match

	/**
	 * FIRST is 1 and SECOND is 2, matching the 1-based player keys; UNKNOWN is 0.
	 */
	int toInt() {
		switch (this) {
			case FIRST: return 1;
			case SECOND: return 2;
		}
		return 0;
	}
}
