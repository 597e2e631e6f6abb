package com.valnelin.adms;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the maker's ad manager. There is no popup here: a start request is answered as
 * failed, and back is never taken by a popup.
 */
public class AdmsManager {
	private static AdmsManager instance;

	public static AdmsManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdmsManager();
		}
		return instance;
	}

	public void setApp_id(String appId, String lang) {
	}

	public void onStartPopup(AdmsPopupListener listener) {
		listener.onPopuoFailed();
	}

	public boolean onClosePopup(Activity activity) {
		return false;
	}

	public void onDestroy() {
	}
}
