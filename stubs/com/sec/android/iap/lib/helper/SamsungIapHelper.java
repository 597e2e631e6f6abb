package com.sec.android.iap.lib.helper;

/**
 * Stand-in for Samsung's in-app purchase helper (store "ss"), of which the app only releases.
 */
public class SamsungIapHelper {
	public void dispose() {
	}
}
