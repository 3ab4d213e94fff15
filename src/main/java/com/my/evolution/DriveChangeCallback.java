package com.my.evolution;

/**
 * Told by GoogleGameSaver about a save file of the signed-in account that changed outside the
 * game.
 */
public interface DriveChangeCallback {
	void onFileChanged(String filename);
}
