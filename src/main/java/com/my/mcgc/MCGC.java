package com.my.mcgc;

import android.content.Context;

/**
 * Entry point of the MCGC rooms library: keeps the application context
 * the library posts its callbacks through.
 */
public class MCGC {

	private static Context sAppContext;

	/**
	 * Must be called once before any request is made.
	 * @param context any context of the application
	 */
	public static void init(Context context) {
		sAppContext = context.getApplicationContext();
	}

	public static Context appContext() {
		return sAppContext;
	}
}
