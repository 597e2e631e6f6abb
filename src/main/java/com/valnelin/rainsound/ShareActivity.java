package com.valnelin.rainsound;

import android.content.Intent;

/**
 * Base of the home screen: shares the app through the system's chooser.
 */
public class ShareActivity extends AmViewActivity {

	protected void doShare(String title, String message, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
		startActivity(Intent.createChooser(intent, title));
	}
}
