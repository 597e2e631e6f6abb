package com.valnelin.rainsound.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Passes each message to its target while the target lives, without keeping it alive.
 */
public class ReferenceHandlerForHttpThread extends Handler {
	private WeakReference<HandlerMessageForHttpThread> mTarget;

	public ReferenceHandlerForHttpThread(HandlerMessageForHttpThread target) {
		mTarget = new WeakReference<HandlerMessageForHttpThread>(target);
	}

	@Override
	public void handleMessage(Message msg) {
		HandlerMessageForHttpThread target = mTarget.get();
		if (target != null) {
			target.handleMessageHttp(msg);
		}
	}
}
