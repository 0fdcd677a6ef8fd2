package com.logentries.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the hosted log service's Android client, which no registry serves: it keeps the
 * calls the app makes and writes each message to the Android log. Nothing goes over the network.
 */
public class AndroidLogger {

	private final String tag;

	private AndroidLogger(String tag) {
		this.tag = tag;
	}

	public static AndroidLogger getLogger(Context context, String token, boolean debug) {
		return new AndroidLogger("AndroidLogger");
	}

	public void severe(String message) {
		Log.e(tag, message);
	}
}
