package com.my.mcgc;

/**
 * Error of an MCGC request: a code sent by the server in {"error":code},
 * or a library code (57349: match request not confirmed by both sides;
 * -1: the server could not be reached or gave no JSON answer).
 */
public class MCGCException extends Exception {

	private final int mCode;

	public MCGCException(int code) {
		super("MCGC error " + code);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}
}
