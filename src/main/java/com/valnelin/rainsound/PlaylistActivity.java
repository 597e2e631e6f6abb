/*
 * Shows the list of rain sounds and opens the player for an unlocked row or a purchase dialog for
 * a locked one. onCreate builds a PlaylistAdapter with the purchase state at that moment. It then
 * counts visits in shared preferences to decide on an interstitial and picks an ad path by store
 * code. A click reads the Boolean tag the adapter put on the row view. After a purchase,
 * setPayAfter pushes the new state into the adapter and redraws the rows.
 */
package com.valnelin.rainsound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.valnelin.rainsound.util.CommonUtil;

public class PlaylistActivity extends AmViewActivity implements
		AdapterView.OnItemClickListener {

	private ListView list_rain;
	private ImageButton bt_back;
	private PlaylistAdapter adapter;

	/**
	 * The same listener goes to the back button and to the adapter. Only the bt_back id is
	 * handled, so clicks from any other view do nothing.
	 */
	private View.OnClickListener btEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			}

		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets the sleep timer in PlayrainActivity finish this screen as well,
		// since its onFinish walks appList.
		appList.add(this);
		setContentView(R.layout.palylist);
		list_rain = (ListView) findViewById(R.id.list_rain);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_back.setOnClickListener(btEvent);
		// The adapter keeps its own copy of the purchase flag, so a later purchase only shows
		// after setPayAfter updates it.
		adapter = new PlaylistAdapter(this, btEvent, isParchase());
		list_rain.setAdapter(adapter);
		list_rain.setOnItemClickListener(this);

		setButtonSize(R.id.linear_title);
		setButtonSize(R.id.bt_back);
		if (!store_cd.equals("lg")) {
			// show a full-screen ad on every fifth visit
			int count = spf.getInt(FULLAD_COUNT, 0);
			// Trace: the stored count goes 0→1→2→3→4 over four visits. On the fifth visit count is
			// 4, so the else branch runs. The interstitial shows only when lang_cd equals
			// KOR_LANG_CD, but the counter is reset to 0 either way.
			if (count < 4) {
				CommonUtil.setSharedPreferences(spf, FULLAD_COUNT, ++count);
			} else {
				if (lang_cd.equals(KOR_LANG_CD)) {
					showInterstitialView();
				}
				CommonUtil.setSharedPreferences(spf, FULLAD_COUNT, 0);
			}
		}

		if (store_cd.equals("az")) {
			startAmazonAd();
		} else {
			setAdControl();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is set to true or false on every row by PlaylistAdapter.getView. The row index
		// is passed on unchanged, and PlayrainActivity uses it directly as the sound index.
		if ((Boolean) view.getTag()) {
			Intent intent = new Intent(this, PlayrainActivity.class);
			intent.putExtra("position", position);
			startActivity(intent);
		} else {
			showParchaseDialog();
		}
	}

	private void showParchaseDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.parchase_title));
		dialog.setMessage(getString(R.string.parchase_msg));
		// The cancel-labelled button has no listener, so it only dismisses the dialog; the
		// purchase is started from the other button.
		dialog.setPositiveButton(getString(R.string.parchase_cancle), null);
		dialog.setNegativeButton(getString(R.string.parchase),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPurchase();
					}
				});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void setPayAfter() {
		super.setPayAfter();
		// Rows are redrawn so the rows that were locked get the play icon and a true tag without
		// reopening the screen.
		adapter.isParchase = isParchase();
		adapter.notifyDataSetChanged();
	}

}
