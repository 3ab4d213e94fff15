package com.my.mcgc;

/**
 * Match list filtering options
 */
public enum MCGCMatchFilter {
	/** All matches */
	ALL,
	/** Matches that are not finished yet */
	NOT_FINISHED,
	/** Finished matches */
	FINISHED;

	/**
	 * 0 for ALL, 1 for NOT_FINISHED, 2 for FINISHED, sent as the "opened" parameter.
	 */
	int toInt() {
		switch (this) {
			case NOT_FINISHED: return 1;
			case FINISHED: return 2;
		}
		return 0;
	}
}
