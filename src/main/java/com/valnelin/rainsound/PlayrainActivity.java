/*
 * Plays one rain sound from an .ogg asset while a ViewPager shows its picture, with play modes, a
 * sleep timer and pausing on incoming calls. The pager holds three copies of PAGERSIZE pages (9,
 * or 18 when purchased). A page index modulo PAGERSIZE is the sound index into rain_title (asset
 * base names) and rain_list (shown titles). After the first sound, which onCreate starts directly,
 * every change of sound goes through onPageSelected: swipes, and the completion listener moving
 * the pager, both end there. It recentres the pager and calls startMusic. startMusic replaces the
 * single shared mPlayer, which the buttons, the play-mode switch and the phone listener all act
 * on. The phone listener is registered in onCreate and removed in onDestroy.
 */
package com.valnelin.rainsound;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.rainsound.util.CommonUtil;
import com.valnelin.rainsound.util.ReferenceHandlerForHttpThread;

public class PlayrainActivity extends AmViewActivity implements View.OnClickListener {
	private static final String LOG = "PlayrainActivity";

	private ImageButton bt_music, bt_timer, bt_back, bt_playtype;
	private String[] rainTitle;
	private String[] rainMusic;
	private TextView tv_title, tv_timer;
	private ViewPager pager;

	private TelephonyManager telephonyManager;
	private MyPhoneStateListener phoneListener;

	/**
	 * The play modes cycle 0→1→2→0 through bt_playtype; the value decides looping and what the
	 * completion listener does.
	 */
	private final int PLAY_REPEAT = 0;
	private final int PLAY_ORDER = 1;
	private final int PLAY_RANDOM = 2;
	/**
	 * This starts as the list row index from the intent. After any page change it holds a raw
	 * pager index, which may lie in any of the three copies, so users take it modulo PAGERSIZE.
	 */
	private int position;

	public MediaPlayer mPlayer = null;
	public MediaPlayer mPlayer2 = null;

	/**
	 * This must be set before the pager adapter is attached, because getCount and the
	 * page-to-sound mapping both use it.
	 */
	private int PAGERSIZE = 9;

	/**
	 * This fires only when the player is not looping. Repeat mode sets looping, so its branch is
	 * empty.
	 */
	MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (playType == PLAY_REPEAT) {

			} else if (playType == PLAY_ORDER) {
				// Trace with PAGERSIZE 9: a middle-copy position of 17 becomes 18, and
				// onPageSelected(18) plays sound 0 and jumps back to 9. The equality branch
				// catches the small row index left from onCreate; position 8 becomes 0 and is
				// recentred to 9.
				if (position == PAGERSIZE-1) {
					position = 0;
				} else {
					position++;
				}
				pager.setCurrentItem(position);
			} else {// random
				while (true) {
					// Draws from 0 to PAGERSIZE-1, the first copy. onPageSelected then shifts the
					// pager into the middle copy. The draw is a sound, so it is compared with the
					// sound of the current page.
					int rndPositon = CommonUtil.rnd.nextInt(PAGERSIZE);
					// The loop retries until the draw differs from the current sound, so it ends
					// only when PAGERSIZE is at least 2.
					if (position % PAGERSIZE != rndPositon) {
						pager.setCurrentItem(rndPositon);
						break;
					}
				}
			}
			Log.e("", "mOnCompletionListener");
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appList.add(this);
		setContentView(R.layout.playrain);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The intent must carry a "position" extra, as PlaylistActivity supplies; getExtras is
		// used without a null check.
		position = getIntent().getExtras().getInt("position");

		if (isParchase()) {
			PAGERSIZE = 18;
		} else {
			PAGERSIZE = 9;
		}

		bt_music = (ImageButton) findViewById(R.id.bt_music_state);
		bt_timer = (ImageButton) findViewById(R.id.bt_timer);
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_playtype = (ImageButton) findViewById(R.id.bt_playtype);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_timer = (TextView) findViewById(R.id.tv_timer);
		pager = (ViewPager) findViewById(R.id.view_paper);
		pager.setAdapter(new PagerAdapterClass(this));
		// The page listener is attached only after this jump, so it does not fire for it. Playback
		// is started directly by startMusic below. The jump lands in the middle copy, so the pager
		// can wrap around either way from the first row.
		pager.setCurrentItem(position + PAGERSIZE);
		pager.setOnPageChangeListener(pageListener);

		// Both arrays are indexed by the sound index: one entry gives the asset file name without
		// ".ogg", the other the displayed title.
		rainMusic = getResources().getStringArray(R.array.rain_title);
		rainTitle = getResources().getStringArray(R.array.rain_list);
		tv_title.setText(rainTitle[position]);

		bt_music.setOnClickListener(this);
		bt_timer.setOnClickListener(this);
		bt_back.setOnClickListener(this);
		bt_playtype.setOnClickListener(this);

		// The selected state of bt_music means the user wants sound playing. onClick toggles it,
		// and the phone listener checks it before resuming.
		bt_music.setSelected(true);

		setButtonSize(R.id.linear_title);
		setButtonSize(R.id.bt_back);
		setButtonSize(R.id.bt_music_state);
		setButtonSize(R.id.bt_timer);
		setButtonSize(R.id.bt_playtype);
		startMusic(position);

		if (store_cd.equals("az")) {
			startAmazonAd();
		} else {
			setAdControl();
		}
		phoneListener = new MyPhoneStateListener();
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Call-state callbacks pause and resume mPlayer; the matching unregistration is in
		// onDestroy.
		telephonyManager.listen(phoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	@SuppressWarnings("deprecation")
	private void setRainBackground(ImageView imv, int num) {
		// Assumes the sound_bg drawables have consecutive resource ids in sound order, so num 2
		// picks sound_bg01 + 2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			imv.setBackgroundDrawable(getResources().getDrawable(R.drawable.sound_bg01 + num));
		} else {
			imv.setBackground(getResources().getDrawable(R.drawable.sound_bg01 + num));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// countTimer and countTime are shared statics of BaseActivity. Rebuilding from the
		// remaining countTime makes this activity's tv_timer take over the running countdown.
		if (countTimer != null) {
			setCountTimer(countTime);
		}
	}
	
	Thread theard = new Thread(new Runnable() {

		@Override
		public void run() {
			while (true) {
				Log.e("","" + mPlayer.getCurrentPosition());
			}
		}
	});

	/**
	 * Releases any previous player before opening the asset for sound num, then prepares
	 * synchronously and starts. Any exception is caught and ignored.
	 */
	private void startMusic(int num) {
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
				}
				mPlayer.release();
				mPlayer = null;
			}
			AssetFileDescriptor assetDescriptor = getAssets().openFd(
					rainMusic[num] + ".ogg");
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(assetDescriptor.getFileDescriptor(),
					assetDescriptor.getStartOffset(),
					assetDescriptor.getLength());
			assetDescriptor.close();

			// A new player does not loop, so the current mode must be applied here; startPlayType
			// handles mode changes on the player already playing.
			if (playType == PLAY_REPEAT) {
				mPlayer.setLooping(true);
			}
			mPlayer.setOnCompletionListener(mOnCompletionListener);
			mPlayer.prepare();
			mPlayer.start();
		} catch (Exception e) {
		}
	}

	private int playType = PLAY_REPEAT;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}

		// Stops call-state callbacks, which would otherwise keep reaching this activity's released
		// player.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Pauses on ringing and resumes on idle. The off-hook state is not handled, so sound stays
	 * paused through the call until the state returns to idle.
	 */
	public class MyPhoneStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingsNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Resumes only when the user has not paused.
				if(bt_music.isSelected() && !mPlayer.isPlaying()){
					mPlayer.start();
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				if(mPlayer.isPlaying()){
					mPlayer.pause();
				}
				break;
			}
		}
	}

	private int testnum = 0;
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_music_state) {
			if (bt_music.isSelected()) {
				bt_music.setSelected(false);
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}

			} else {
				bt_music.setSelected(true);
				if (!mPlayer.isPlaying()) {
					mPlayer.start();
				}
			}
		} else if (v.getId() == R.id.bt_back) {
			finish();
		} else if (v.getId() == R.id.bt_timer) {
			showTimerDialog();
		}
		else if (v.getId() == R.id.bt_playtype) {
			// Cycles repeat→order→random→repeat; startPlayType then updates the icon, shows a
			// toast and sets looping on the current player.
			if (playType == PLAY_RANDOM) {
				playType = PLAY_REPEAT;
			} else {
				playType = playType + 1;
			}
			startPlayType();
		}
	}

	private void startPlayType() {
		String msg;
		if (playType == PLAY_REPEAT) {

			CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_repeat));
			msg = getString(R.string.repeat_msg);
			// Looping suppresses completion, so switching back to repeat keeps the current sound
			// going instead of advancing.
			mPlayer.setLooping(true);
		} else if (playType == PLAY_ORDER) {

			CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_playorder));
			msg = getString(R.string.playorder_msg);
			mPlayer.setLooping(false);
		} else {

			CommonUtil.setBtnBackGround(bt_playtype, getResources().getDrawable(R.drawable.btn_random));
			msg = getString(R.string.random_msg);
			mPlayer.setLooping(false);
		}
		Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
	}

	public ReferenceHandlerForHttpThread mHandlerPlay;
	// 페이지 넘기기 이벤트
	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int position) {
		}

		public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Example with PAGERSIZE 9: selecting page 20 gives sound 2. The pager jumps without
			// animation to 11, keeping it in the middle copy.
			PlayrainActivity.this.position = position;
			int num = position%PAGERSIZE;

			// keep the pager inside the middle copy so it can wrap around endlessly
			if (position < PAGERSIZE ) {
				pager.setCurrentItem(position + PAGERSIZE, false);
			}else if(position >= PAGERSIZE*2) {
				pager.setCurrentItem(position - PAGERSIZE, false);
			}

			// A page change always restarts playback and marks the button as playing, even if the
			// user had paused.
			bt_music.setSelected(true);
			startMusic(num);
			tv_title.setText(rainTitle[num]);
		}
	};

	// 타이머 다이얼로그
	private void showTimerDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.timer_title));
		// mSelect both preselects the dialog row and records taps. Nothing takes effect until the
		// start button: index 0 cancels the timer and hides tv_timer, and any other index starts a
		// countdown of getTimerTime(mSelect).
		alert.setSingleChoiceItems(R.array.timer, mSelect,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        Log.e(LOG,"1111");
						mSelect = which;
					}
				});
		alert.setPositiveButton(getString(R.string.start),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.e(LOG,"2222");
						if (mSelect == 0) {
							destoryCountTimer();
							if (tv_timer.isShown()) {
								tv_timer.setVisibility(View.GONE);
							}
						} else {
							if (!tv_timer.isShown()) {
								tv_timer.setVisibility(View.VISIBLE);	
							}
							setCountTimer(getTimerTime(mSelect));
						}
					}

				});
		alert.setNegativeButton(getString(R.string.cancle), null);
		alert.show();
	}

	// 다른화면으로 넘어갔다가 다시 돌아 왔을때 다시 나오게함
	private void setCountTimer(long time) {
		// Cancelling first keeps at most one shared countdown running.
		destoryCountTimer();
		countTimer = new CountDownTimer(time, 1000) {

			@Override
			public void onTick(long time) {
				// The remaining time is saved on every tick so onResume can rebuild the timer from
				// it.
				BaseActivity.countTime = time;
				// Trace: 3,723,000 ms is 3723 s, which is 1 h, 62 % 60 = 2 min and 3723 % 60 = 3
				// s, so the text is "01:02:03".
				String timer = String.format("%02d:%02d:%02d", time / 1000 / 60
						/ 60, time / 1000 / 60 % 60, time / 1000 % 60);
				tv_timer.setText("  |  " + timer);
				testnum+=5500;
				Log.e("","testnum : " + testnum);
			}

			@Override
			public void onFinish() {
				// Clears the shared timer and then finishes every activity in appList. This closes
				// both this player and PlaylistActivity, since each adds itself in onCreate.
				BaseActivity.countTimer.cancel();
				BaseActivity.countTimer = null;
				for (int i = 0; i < appList.size(); i++) {
					appList.get(i).finish();
				}
			}
		};
		countTimer.start();
	}

	// 레인 picture adapter
	private class PagerAdapterClass extends PagerAdapter {
		private Context context;
		
		public PagerAdapterClass(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Three copies give 27 pages, or 54 when purchased, so the recentring in
			// onPageSelected always has a copy on each side.
			return PAGERSIZE*3;
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			pager.removeView((View) object);
		}
		@Override
		public Object instantiateItem(View container, int position) {
			// The background is chosen by sound index, so pages in all three copies show the same
			// picture for the same sound.
			int num = position % PAGERSIZE;
			ImageView imv = new ImageView(context);
			setRainBackground(imv, num);
			pager.addView(imv);
			return imv;
		}
	}
}
