package ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad networks' views (Adam, T ad, Amazon): a placeholder with the network's
 * name that loads nothing, as a banner or as a full-screen ad.
 */
public class AdBanner extends TextView {

	public AdBanner(Context context, String network) {
		super(context);
		setText("Ad: " + network);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(240, 200, 80));
		setMinHeight(50);
	}

	public static Dialog showFullScreen(Context context, String network) {
		Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(new AdBanner(context, network));
		dialog.show();
		return dialog;
	}
}
