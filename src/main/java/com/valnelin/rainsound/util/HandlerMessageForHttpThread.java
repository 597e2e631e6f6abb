/*
 * Receiver of the messages an HTTP worker's handler passes on.
 */
package com.valnelin.rainsound.util;

import android.os.Message;

public interface HandlerMessageForHttpThread {
	void handleMessageHttp(Message msg);
}
