package com.my.evolution;

/**
 * What the game calls to save and load a named file of the signed-in Google account.
 */
public class UnityRequestsStub {
	private final GoogleGameSaver mSaver;

	UnityRequestsStub(GoogleGameSaver saver) {
		mSaver = saver;
	}

	/** False when no account is signed in, the name is not a plain file name or writing fails. */
	public boolean save(String name, String data) {
		return mSaver.write(name, data);
	}

	/** Null when no account is signed in or the file is not there. */
	public String load(String name) {
		return mSaver.read(name);
	}
}
