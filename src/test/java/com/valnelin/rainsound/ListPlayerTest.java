/*
 * Runs PlaylistActivity and PlayrainActivity under Robolectric with stubbed media. setUp gives
 * every asset a fixed duration and a distinct data source. It also clears the static screen list
 * and countdown timer that BaseActivity keeps, so no test sees another test's screens. The checks
 * cover locked rows, unlocking by a purchase result, the full-screen ad count, playback per row
 * and page, the play modes, the shared sleep timer and pausing for calls.
 */
package com.valnelin.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.rainsound.util.CommonUtil;

import java.time.Duration;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The sound list, the purchase and the player with its controls, timer and call handling.
 */
@RunWith(RobolectricTestRunner.class)
public class ListPlayerTest {

	@Before
	public void setUp() {
		ShadowChoreographer.setPaused(true);
		// Every source reports 4000 ms and prepares with no delay, so playback starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Names each asset source by its offset, so two sounds packed in the same file still give
		// different data sources.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		BaseActivity.appList.clear();
		BaseActivity.countTimer = null;
	}

	private void assertLocked(ListAdapter rows, int from, int to, boolean locked) {
		for (int i = from; i < to; i++) {
			View row = rows.getView(i, null, null);
			// A playable row's tag is true, a locked row's tag is false.
			assertEquals(!locked, row.getTag());
			assertEquals(row.getResources().getColor(locked ? R.color.text_lgray_alpar : R.color.non_color),
					((ColorDrawable) row.getBackground()).getColor());
			assertEquals(locked ? R.drawable.lock_icon_90 : R.drawable.bt_playstart,
					shadowOf(row.findViewById(R.id.bt_playmusic).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void listLocksAllButNineAndOpensThePlayerAtTheRow() {
		PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_rain);
		// Eighteen sounds: rows 0 to 8 play freely, and rows 9 to 17 stay locked until purchase.
		assertEquals(18, rows.getAdapter().getCount());
		assertLocked(rows.getAdapter(), 0, 9, false);
		assertLocked(rows.getAdapter(), 9, 18, true);

		// A free row opens the player with its row index as "position".
		list.onItemClick(rows, rows.getAdapter().getView(4, null, rows), 4, 4);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(PlayrainActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(4, play.getIntExtra("position", -1));
	}

	@Test
	public void purchaseIsUnpaidUntilAResultUnlocksEveryRow() {
		// Starts the home screen first and runs its posted work before opening the list.
		Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
		ListView rows = (ListView) list.findViewById(R.id.list_rain);
		// A locked row offers the purchase instead of opening the player.
		list.onItemClick(rows, rows.getAdapter().getView(12, null, rows), 12, 12);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.parchase_msg), shadowOf(offer).getMessage());
		// Without a working billing service the purchase cannot start, so the error shows and the
		// rows stay locked.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(list.getString(R.string.error_parchase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertLocked(rows.getAdapter(), 9, 18, true);

		// Feeding the matching result straight in unlocks all eighteen rows.
		list.onActivityResult(AmViewActivity.REQUEST_PARCHASE, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + AmViewActivity.PRODUCT_ID + "\"}"));
		assertLocked(rows.getAdapter(), 0, 18, false);
	}

	@Test
	@Config(qualifiers = "ko")
	public void everyFifthVisitShowsTheFullScreenAd() {
		// Visits one to four only raise FULLAD_COUNT; the fifth resets it to 0 and shows the ad
		// dialog.
		for (int visit = 1; visit <= 4; visit++) {
			PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
			assertEquals(visit, list.spf.getInt(BaseActivity.FULLAD_COUNT, -1));
			assertNull(ShadowDialog.getLatestDialog());
		}
		PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
		assertEquals(0, list.spf.getInt(BaseActivity.FULLAD_COUNT, -1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private PlayrainActivity player(int position) {
		return Robolectric.buildActivity(PlayrainActivity.class, new Intent().putExtra("position", position)).setup().get();
	}

	private void assertPlaying(PlayrainActivity player, int num) throws Exception {
		// The expected source is the asset named after the sound's title with ".ogg" added.
		AssetFileDescriptor asset = player.getAssets().openFd(player.getResources().getStringArray(R.array.rain_title)[num] + ".ogg");
		assertEquals(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				shadowOf(player.mPlayer).getDataSource());
		assertTrue(player.mPlayer.isPlaying());
		assertEquals(player.getResources().getStringArray(R.array.rain_list)[num],
				((TextView) player.findViewById(R.id.tv_title)).getText().toString());
	}

	@Test
	public void playerPlaysTheRowAndEachSelectedPage() throws Exception {
		PlayrainActivity player = player(3);
		assertPlaying(player, 3);
		ViewPager pager = (ViewPager) player.findViewById(R.id.view_paper);
		pager.setCurrentItem(5);
		assertPlaying(player, 5);
		// The pager's own index settles on 14 while sound 5 plays, so the page index is not the
		// sound index.
		assertEquals(14, pager.getCurrentItem());
	}

	@Test
	public void controlsPauseAndCyclePlayModes() throws Exception {
		PlayrainActivity player = player(8);
		player.findViewById(R.id.bt_music_state).performClick();
		assertFalse(player.mPlayer.isPlaying());
		player.findViewById(R.id.bt_music_state).performClick();
		assertTrue(player.mPlayer.isPlaying());
		// Playback loops before any mode is chosen.
		assertTrue(player.mPlayer.isLooping());

		// Each tap moves to the next mode and shows its toast; only repeat loops.
		int[] modes = { R.string.playorder_msg, R.string.random_msg, R.string.repeat_msg };
		for (int mode : modes) {
			player.findViewById(R.id.bt_playtype).performClick();
			assertEquals(player.getString(mode), ShadowToast.getTextOfLatestToast());
			assertEquals(mode == R.string.repeat_msg, player.mPlayer.isLooping());
			if (mode != R.string.repeat_msg) {
				final int[] draws = { 0, 5 };
				// Stub whose draws return 0 and then 5; it is replaced each round, so it always
				// starts at 0.
				CommonUtil.rnd = new Random() {
					int draw = 0;

					@Override
					public int nextInt(int bound) {
						return draws[draw++];
					}
				};
				// A finished track that is not looping moves on: to 0 after 8 in play order, and
				// to 5 from the stubbed draws in random mode.
				shadowOf(player.mPlayer).invokeCompletionListener();
				assertPlaying(player, mode == R.string.playorder_msg ? 0 : 5);
			}
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sleepTimerCountsDownAndFinishesEveryScreen() {
		PlaylistActivity list = Robolectric.setupActivity(PlaylistActivity.class);
		PlayrainActivity player = player(0);
		TextView countdown = (TextView) player.findViewById(R.id.tv_timer);
		// Choice 1 starts a countdown that stays visible; choice 0 leaves it hidden.
		for (int choice : new int[] { 1, 0, 1 }) {
			player.findViewById(R.id.bt_timer).performClick();
			AlertDialog timer = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(timer).clickOnItem(choice);
			timer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(choice == 1, countdown.isShown());
		}
		// Five minutes for choice 1, less the two seconds idled after it was last set.
		assertEquals("  |  00:04:58", countdown.getText().toString());
		PlayrainActivity later = player(2);
		TextView laterCountdown = (TextView) later.findViewById(R.id.tv_timer);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(laterCountdown.isShown());
		// A player opened later shows the same countdown, two seconds further on.
		assertEquals("  |  00:04:56", laterCountdown.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The countdown text fits on one line.
		assertEquals(1, laterCountdown.getLineCount());
		// When the five minutes run out, every open screen finishes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(list.isFinishing() && player.isFinishing() && later.isFinishing());
	}

	@Test
	public void ringingPausesAndIdleResumes() {
		PlayrainActivity player = player(0);
		TelephonyManager phone = (TelephonyManager) player.getSystemService(Activity.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player.mPlayer.isPlaying());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player.mPlayer.isPlaying());
	}

	@Test
	public void timerChoicesMapToTheirDurations() {
		long minute = 60 * 1000;
		// Choices 0 and 6 both give 240 minutes; choices 1 to 5 give 5, 10, 30, 60 and 120.
		long[] durations = { 240 * minute, 5 * minute, 10 * minute, 30 * minute, 60 * minute, 120 * minute, 240 * minute };
		for (int choice = 0; choice < durations.length; choice++) {
			assertEquals(durations[choice], BaseActivity.getTimerTime(choice));
		}
	}
}
