/*
 * Drives MainActivity and AppsActivity under Robolectric against the stub server. Each test clicks
 * views or calls lifecycle methods, waits for the worker thread's reply, then checks dialogs,
 * started intents and stored preferences. Replies come back on worker threads, so awaitReply joins
 * the thread and then runs the main looper to deliver the posted result.
 */
package com.valnelin.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.valnelin.rainsound.model.AppsDTO;
import com.valnelin.rainsound.util.CommonUtil;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The home screen's buttons and exit dialog, the apps screen, the ad type and the network errors,
 * against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Store link of the first app the stub server returns, as the started intent's data.
	 */
	private static final String OCEAN = "https://play.google.com/store/apps/details?id=com.valnelin.oceansound";

	private MainActivity home;

	@Before
	public void setUp() {
		// Pauses frame callbacks so they run only when the main looper is advanced.
		ShadowChoreographer.setPaused(true);
		home = Robolectric.setupActivity(MainActivity.class);
	}

	private void awaitReply(Thread request) throws Exception {
		request.join();
		// One second of looper time delivers the reply the joined thread posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void shareOpensTheChooserWithMessageAndStoreLink() {
		home.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith(home.getString(R.string.kakao_message)));
		assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=com.valnelin.rainsound"));
	}

	@Test
	public void appsScreenListsTheServersAppsAndOpensTheirLink() throws Exception {
		home.findViewById(R.id.bt_apps).performClick();
		// Builds the apps screen from the intent the home screen just started.
		AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		awaitReply(apps.mhttp);
		GridView grid = (GridView) apps.findViewById(R.id.list_apps);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Ocean Waves", ((AppsDTO) grid.getAdapter().getItem(0)).getTitle());
		grid.performItemClick(null, 0, 0);
		assertEquals(OCEAN, shadowOf(apps).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitDialogShowsAppsCountsClicksAndKeepsTheWeek() throws Exception {
		home.onBackPressed();
		// The back press fetches the apps shown in the exit dialog.
		awaitReply(home.mhttp);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) shadowOf(exit).getView().findViewById(R.id.list_dialog_apps);
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(OCEAN, shadowOf(home).getNextStartedActivity().getDataString());
		// A tap on an app also reports a click, and the reply carries a click field.
		awaitReply(home.mhttp);
		assertTrue(home.mhttp.mresult.contains("\"click\":"));

		CheckBox week = (CheckBox) exit.findViewById(R.id.check_week);
		// Tapping the label also toggles the week checkbox.
		exit.findViewById(R.id.tv_week).performClick();
		assertTrue(week.isChecked());
		exit.findViewById(R.id.bt_exit).performClick();
		assertTrue(home.isFinishing());
		// Exiting with the week checked turns the apps dialog off and stamps the time.
		assertFalse(home.spf.getBoolean(BaseActivity.APPSDIALOG, true));
		assertTrue(home.spf.getLong(BaseActivity.WEEKTIME, 0) > 0);

		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		again.onBackPressed();
		// Within the week, the exit dialog has no apps view.
		assertNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
		// Eight days back is past the week, so the next home screen shows the apps again.
		CommonUtil.setSharedPreferences(again.spf, BaseActivity.WEEKTIME, System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
		Robolectric.setupActivity(MainActivity.class).onBackPressed();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null);
	}

	@Test
	public void adTypeComesFromTheServerAndZeroPicksEitherNetwork() throws Exception {
		// Passing true fetches the type from the server on the mAdType thread; the stub answers T
		// ad, which the list screen's banner then shows.
		home.getAd_type(true);
		home.mAdType.join();
		assertEquals(home.AD_TYPE_TAD, home.spf.getInt(home.AD_TYPE, -1));
		PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
		TextView banner = (TextView) ((android.view.ViewGroup) list.findViewById(R.id.linear_ad)).getChildAt(0);
		assertEquals("Ad: T ad", banner.getText().toString());

		CommonUtil.setSharedPreferences(home.spf, home.AD_TYPE, home.AD_TYPE_RANDOM);
		Set<Integer> types = new HashSet<Integer>();
		// With AD_TYPE_RANDOM stored, each call picks one of the two networks; forty calls must
		// yield both.
		for (int i = 0; i < 40; i++) {
			types.add(home.getAd_type(false));
		}
		assertEquals(new HashSet<Integer>(java.util.Arrays.asList(home.AD_TYPE_ADAM, home.AD_TYPE_TAD)), types);
	}

	@Test
	public void failedRequestsShowTheNetworkError() throws Exception {
		// A path the server does not know yields the error message but keeps the screen open.
		home.mhttp = home.new httpThread(BaseActivity.WHAT_APPS, BaseActivity.APPS_URL + "/unknown");
		home.mhttp.start();
		awaitReply(home.mhttp);
		assertEquals(home.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(home.isFinishing());

		// Nothing answers at this address, so the screen also finishes after showing the same
		// error.
		home.mhttp = home.new httpThread(BaseActivity.WHAT_APPS, "http://127.0.0.1:9/apps");
		home.mhttp.start();
		awaitReply(home.mhttp);
		assertTrue(home.isFinishing());
		assertEquals(home.getString(R.string.error_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
