package com.my.mcgc;

/**
 * 'game_request' status
 */
public enum MCGCMatchRequestStatus {
	/** Match request object was just created (not sent to server) */
	NOT_CREATED,
	/** Match request was created on server */
	CREATED,
	/** Match request is waiting for confirmation */
	WAITING_FOR_CONFIRM,
	/** Match request is ready to play */
	READY_TO_PLAY,
	/** Match request was deleted */
	DELETED;

	/**
	 * Server 0 is CREATED, not NOT_CREATED; every unlisted value maps to NOT_CREATED, and DELETED
	 * is never produced here, only set locally after a delete.
	 */
	static MCGCMatchRequestStatus fromInt(int n) {
		switch (n) {
			case 0: return CREATED;
			case 1: return WAITING_FOR_CONFIRM;
			case 2: return READY_TO_PLAY;
		}
		return NOT_CREATED;
	}
}
