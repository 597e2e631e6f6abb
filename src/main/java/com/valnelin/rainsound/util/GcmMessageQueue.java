/*
 * Plain holder that pairs a push message's text with the context it arrived in; it has no logic of
 * its own.
 */
package com.valnelin.rainsound.util;

import android.content.Context;

/**
 * One push message waiting for its notification.
 */
public class GcmMessageQueue {
	private String message;
	private Context context;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
