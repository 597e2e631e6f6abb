/*
 * Base activity that the app's screens extend. In onCreate it hides the title bar, measures the
 * screen and reads the preferences and language code, all before a subclass builds its layout.
 * Static Width, Height and _unit are shared by every instance, and the resize helpers use them to
 * scale views relative to the base drawable. Background threads post to a server and report
 * through mhandler on the main thread, which handles WHAT_ERROR itself and passes every message to
 * elseHandleMessage for subclasses. getAd_type answers from cached preferences and refreshes them
 * in the background at most once a day unless forced.
 */
package com.valnelin.rainsound;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valnelin.rainsound.util.CommonUtil;
import com.valnelin.rainsound.util.MCrypt;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint("HandlerLeak")
public class BaseActivity extends Activity{

	public static final String LOG = "BaseActivity";
	/**
	 * Name of the preferences file opened in onCreate; GCMIntentService.onMessage opens the same
	 * file.
	 */
	public static final String RAIN = "rainsound";


	public static final String DEVICE_ID		= "device_id";
	public static final String PTYPE 			= "ptype";
	public static final String LANG_CD 		= "lang_cd";
	public static final String STORE_CD 		= "store_cd";
	public static final String KOR_LANG_CD 	= "ko";
	/**
	 * Base of every server address built here: ad type, recommended apps and icon images (with
	 * APPS_IMG).
	 */
	public static final String APPS_URL = "http://apps.developer.example";
	public static final String APPS_IMG = "/img/app_icon/";
	public static final String CODE			= "code";
	public static final String RESULT			= "result";

	public static final String IS_PARCHASE = "is_parchase";

	/**
	 * Message codes for mhandler. Only WHAT_ERROR is handled in this class; httpRecommendedApps
	 * makes its thread send WHAT_APPS on success.
	 */
	public static final int WHAT_ERROR			= 0;
	public static final int WHAT_APPS  			= 1;
	public static final int WHAT_IMAGE_LOAD		= 2;
	public static final int WHAT_IMAGE_ERROR		= 3;
	public static final int WHAT_CLICK_LINK		= 4;
	public static final String RSET				= "rset";

	public static final String APPSDIALOG		= "appsdialog";

	public static final String WEEKTIME = "weektime";

	public static final String FULLAD_COUNT = "fullad_cound";

	/**
	 *  Application Arraylist : for recommendation application
	 */
	public static ArrayList<Activity> appList 	= new ArrayList<Activity>();

	/**
	 * language code variable
	 */
	public static String lang_cd;
	/**
	 * store code variable : am
	 */
	public static final String store_cd 		= "am";

	/**
	 * Static and overwritten on each onCreate; after setScreenOrientation, Width is never larger
	 * than Height.
	 */
	public static int Width;
	public static int Height;

	/**
	 * Static, so a timer started by one activity can be cancelled from another through
	 * destoryCountTimer.
	 */
	public static CountDownTimer countTimer;
	public static long countTime 				= 0;

	public BitmapFactory.Options optionJpg		= new BitmapFactory.Options();

	/**
	 * Replaced with the base drawable's pixel width in setScreenOrientation; 480 holds only until
	 * then.
	 */
	private static float BG_WIDTH = 480;
	/**
	 * Width divided by the base drawable width, e.g. a 720 px screen and a 480 px drawable give
	 * 1.5. Views are resized only when this is above 1.
	 */
	public static float _unit = 1;
	/**
	 * Display density from DisplayMetrics, e.g. 2.0 on a 320 dpi screen.
	 */
	public static float _density = 1;

	protected httpThread mhttp;

	protected AdTypeThread mAdType;

	/**
	 * Values stored under AD_TYPE; AD_TYPE_RANDOM (0) makes getAd_type choose between the other
	 * two on every call.
	 */
	public int AD_TYPE_ADAM = 1;
	public int AD_TYPE_TAD = 2;
	public int AD_TYPE_RANDOM = 0;
	/**
	 * Preference key holding the time in ms of the last successful ad type fetch.
	 */
	public String AD_DATE = "ad_date";
	public String AD_TYPE = "prior";
	protected Calendar calendar = Calendar.getInstance();
	public SharedPreferences spf = null;

	protected MCrypt mcrypt = null;

	public static int mSelect = 0;

	//Network finished check
	protected boolean isExited = true;
	/**
	 * Both flags are set to true when an httpThread fails; isEnded then makes WHAT_ERROR finish
	 * the activity.
	 */
	protected boolean isEnded = false;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before any content view is set, so subclasses call setContentView after
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setScreenOrientation();
		spf = getSharedPreferences(RAIN, MODE_PRIVATE);
		// lang_cd is static, so the last created activity sets the value used by every URL builder
		// and by GCMIntentService's request parameters.
		lang_cd = getString(R.string.lang_cd);
	}

	@Override
	protected void onStart() {
		super.onStart();
		 // Paired with activityStop in onStop so the analytics tracker sees each visible period.
		 EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void setPayAfter() {
	}

	// Reads the display size, keeping Width as the shorter side, and derives the scale unit
	@SuppressWarnings("deprecation")
	private void setScreenOrientation() {
		Display display	= ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// On older APIs the values are read crosswise, but the swap below normalizes either order.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
			Width  			= display.getHeight();
			Height 	= display.getWidth();
		} else {
			Point point = new Point();
			display.getSize(point);
			Width = point.x;
			Height = point.y;
		}

		// Forces portrait orientation, e.g. 1280x720 becomes Width 720, Height 1280.
		if (Width > Height) {
			int temp = Width;
			Width = Height;
			Height = temp;
		}

		// The bitmap is decoded only to read its width and is then recycled at once.
		Bitmap img		= BitmapFactory.decodeResource(getResources(), R.drawable.base, optionJpg);
		BG_WIDTH		= img.getWidth();
		_unit			= Width/BG_WIDTH;
		img.recycle();

		//dp 단위로 화면을 보여줌
		_density = getResources().getDisplayMetrics().density ;
	}

	/**
	 * One-argument helpers do nothing unless the screen is wider than the base drawable, so views
	 * keep their natural size.
	 */
	public void setImageViewSize(int imag_id) {
		if (_unit > 1) {
			setImageViewSize(imag_id, true, true);
		}
	}

	public void setButtonSize(int button_id) {
		if (_unit > 1) {
			setButtonSize(button_id, true, true);
		}
	}

	/**
	 * resize_w and resize_h choose which dimensions are scaled from the image's drawable.
	 */
	public void setImageViewSize(int imag_id, boolean resize_w, boolean resize_h) {
		ImageView imgView = (ImageView) findViewById(imag_id);
		Drawable drawable = imgView.getDrawable();
		setViewSize(imgView, drawable, resize_w, resize_h);
	}

	public void setButtonSize(int button_id, boolean resize_w, boolean resize_h) {
		View button = findViewById(button_id);
		Drawable drawable = button.getBackground();
		setViewSize(button, drawable, resize_w, resize_h);
	}

	/**
	 * Sets the size to the drawable's intrinsic size times _unit, e.g. 100x40 with _unit 1.5
	 * becomes 150x60. A null view or drawable, or _unit of 1 or less, leaves the layout unchanged.
	 */
	public void setViewSize(View view, Drawable drawable, boolean resize_w, boolean resize_h) {
		if (_unit > 1 && view != null && drawable != null) {
			ViewGroup.LayoutParams prms = view.getLayoutParams();
			if (resize_w) {
				prms.width = (int) (drawable.getIntrinsicWidth() * _unit);
			}

			if (resize_h) {
				prms.height = (int) (drawable.getIntrinsicHeight() * _unit);
			}

			// Reassigning the params makes the view request a new layout with the changed size.
			view.setLayoutParams(prms);
		}
	}

	/**
	 * Maps 1..5 to 5, 10, 30, 60 and 120 minutes in ms; any other value, 0 included, gives 4
	 * hours. For example, 3 gives 1,800,000. The parameter hides the static mSelect.
	 */
	public static long getTimerTime(int mSelect) {
		return mSelect == 1 ? (1000*60)*5 // 5분
				: (mSelect == 2 ? (1000*60)*10 // 10분
				: (mSelect == 3 ? (1000*60)*30 // 30분
				: (mSelect == 4 ? (1000*60)*60 // 1시간
				: (mSelect == 5 ? ((1000*60)*60)*2 // 2시간
				: ((1000*60)*60)*4 // 4시간 //디폴트
				))));
	}

	protected void destoryCountTimer() {
		if (countTimer != null) {
			countTimer.cancel();
			countTimer = null;
		}
	}

	/**
	 * One builder is reused. Its button is set only when it is created, so whichever overload runs
	 * first decides the button.
	 */
	private AlertDialog.Builder alerterror;
	protected void showErrorMessage(String message) {
		if (alerterror == null) {
			alerterror = new AlertDialog.Builder(this);
			alerterror.setNegativeButton(getString(R.string.error_button), null);
		}
		alerterror.setTitle(getString(R.string.error_title));
		alerterror.setMessage(message);
		alerterror.show();
	}

	/**
	 * Any exception while building or showing the dialog is logged instead of being thrown.
	 */
	protected void showErrorMessage(String ptitle, String message) {
		try {
			if (alerterror == null) {
				alerterror = new AlertDialog.Builder(this).setPositiveButton(getString(R.string.error_button),null);
			}
			alerterror.setTitle(ptitle).setMessage(message).show();
		}catch(Exception e) {
			logPrintStackTrace(e);
		}
	}

	protected void logPrintStackTrace(Exception e) {
		CommonUtil.logPrintStackTrace(e);
	}

	/**
	 * INVISIBLE keeps the view's layout space.
	 */
	protected int booleanToIntVisible(boolean is_visible) {
		return is_visible?View.VISIBLE : View.INVISIBLE;
	}

	/**
	 * Returns from cached preferences at once; a refresh started here finishes later, so this call
	 * still sees the old value. A missing date reads as 0, so the first call always fetches. A
	 * stored or missing 0 gives a 50/50 choice between TAD and ADAM.
	 */
	public int getAd_type(boolean ad_init) {
		long ad_date = spf.getLong(AD_DATE, 0);
		long aday = 24 * 60 * 60 * 1000;
		long today = Calendar.getInstance().getTimeInMillis();

		if (ad_init || today > ad_date + aday) {
			String addr = BaseActivity.APPS_URL + "/ad_type/" + BaseActivity.lang_cd + "/" + store_cd + "/"+getPackageName();
			mAdType = new AdTypeThread(addr, 0);
			mAdType.start();
		}
		int ad_type = spf.getInt(AD_TYPE, AD_TYPE_RANDOM);
		if (ad_type == AD_TYPE_RANDOM) {
			ad_type = CommonUtil.rnd.nextBoolean() ? AD_TYPE_TAD : AD_TYPE_ADAM;
		}
		return ad_type;
	}

	/**
	 * Posts an empty form and writes AD_TYPE and AD_DATE only when the whole exchange succeeds. On
	 * any failure the date stays old, so the next getAd_type call tries again.
	 */
	class AdTypeThread extends Thread {

		String mResult;
		String mAddr;
		List<NameValuePair> mPostParams;
		int mWhat;

		public AdTypeThread(String addr, int what) {
			this.mAddr = addr;
			this.mPostParams = new ArrayList<NameValuePair>();
			this.mWhat = what;
		}

		public AdTypeThread(String addr, List<NameValuePair> postParams, int what) {
			this.mAddr = addr;
			this.mPostParams = postParams;
			this.mWhat = what;
		}

		@Override
		public void run() {
	        try {
	        	HttpClient client = new DefaultHttpClient(CommonUtil.getTimeoutHttpParams());
				HttpPost request = new HttpPost(mAddr);
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(mPostParams);
				request.setEntity(formEntity);
				HttpResponse response = client.execute(request);
		        mResult = EntityUtils.toString(response.getEntity());
				JSONObject record = new JSONObject(mResult);
				// The JSON field name is the same key used in the preferences.
				int ad_type = record.getInt(AD_TYPE);
				CommonUtil.setSharedPreferences(spf, AD_TYPE, ad_type);
				CommonUtil.setSharedPreferences(spf, AD_DATE, Calendar.getInstance().getTimeInMillis());
			}catch(Exception e) {
				CommonUtil.logPrintStackTrace(e);
	        }
		}
	}

	/**
	 * The parameters hide the static fields of the same names.
	 */
	protected void httpRecommendedApps(String store_cd, String lang_cd) {
		final String addr = BaseActivity.APPS_URL+"/apps/"+lang_cd+"/"+store_cd;
		mhttp = new httpThread(WHAT_APPS, addr);
		mhttp.start();
	}

	/**
	 * Posts the form with device id, ptype and store code added. The response is kept in mresult
	 * and then 'what' is sent to mhandler, which runs it on the main thread. On failure it sets
	 * the end flags and sends WHAT_ERROR instead.
	 */
	class httpThread extends Thread {
		String maddr;
		List<NameValuePair> postParams;
		int what;
		String mresult = null;

		public httpThread(int what, String maddr) {
			this.what = what;
			this.maddr = maddr;
			this.postParams = new ArrayList<NameValuePair>();
			setCommonParam();
		}

		public httpThread(String maddr, List<NameValuePair> postParams, int what) {
			this.maddr = maddr;
			this.postParams = postParams;
			this.what = what;
			setCommonParam();
		}

		/**
		 * A caller's list passed to the second constructor is changed in place by these additions.
		 */
		public void setCommonParam() {
			if (postParams != null) {
				postParams.add(new BasicNameValuePair(DEVICE_ID, getDeviceid()));
				postParams.add(new BasicNameValuePair(PTYPE, "2"));
				postParams.add(new BasicNameValuePair(STORE_CD, store_cd));
			}
		}

		@Override
		public void run() {
	        try {
	        	HttpClient client = new DefaultHttpClient(CommonUtil.getHttpTimeout());
				HttpPost request = new HttpPost(maddr);
				UrlEncodedFormEntity efe = new UrlEncodedFormEntity(postParams);
	            request.setEntity(efe);
	            HttpResponse response = client.execute(request);
	            mresult = EntityUtils.toString(response.getEntity());
	            // Sent only after mresult is assigned, so the handler sees the response.
	            mhandler.sendEmptyMessage(what);

	        } catch(Exception e) {
	        	isExited = true;
				isEnded = true;
				logPrintStackTrace(e);
	        	mhandler.sendEmptyMessage(WHAT_ERROR);
	        }
		}
	}

	/**
	 * Empty string when no id has been stored.
	 */
	protected String getDeviceid() {
		return spf.getString(DEVICE_ID, "");
	}

	/**
	 * True when the string has any character other than '0', e.g. "0012" is true at index 2. Null,
	 * empty or "000" give false.
	 */
	private boolean isDevide_id(String device_id) {
		boolean is_exist = false;
		if (device_id != null && device_id.length() > 0) {
			for(int i=0; i<device_id.length(); i++) {
				String ckInt = device_id.substring(i, i+1);
				if (!"0".equals(ckInt)) {
					is_exist = true;
					break;
				}
			}
		}
		return is_exist;
	}

	protected boolean isParchase() {
		return spf.getBoolean(IS_PARCHASE, false);
	}

    /**
     * Built during field initialization, so it uses the looper of the thread creating the
     * activity, the main thread.
     */
    Handler mhandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case WHAT_ERROR:
				// When isEnded is set, finish() is requested and the error dialog is still shown.
				if (isEnded) {
					finish();
				}
				showErrorMessage(getString(R.string.error_network));
				showPrograss(false);
    			break;
    		}
    		// Every message, WHAT_ERROR included, also reaches the subclass hook.
    		elseHandleMessage(msg);
    	}
	};

    protected void showPrograss(boolean is_show) {

    }

    protected void elseHandleMessage(Message msg) {

    }

    /**
     * Blocking network read; callers must run it off the main thread. decodeStream returns null
     * when the bytes are not an image.
     */
    protected Bitmap getImageFromURL(String image_file_name) throws Exception {
    	URL url = new URL(BaseActivity.APPS_URL+APPS_IMG+image_file_name);
		InputStream is = url.openStream();
		Bitmap image = BitmapFactory.decodeStream(is);
		is.close();
    	return image;
    }

}
