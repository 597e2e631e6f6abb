/*
 * Receives push registration and push messages. On registration it saves the id locally and posts
 * it, encrypted, to the push server on a background thread that only logs the reply. Each message
 * is queued with its context, and a WHAT_SUCCESS is posted to the handler 5 seconds later.
 * handleMessageHttp then takes the oldest queued entry and shows it as a notification and a toast.
 * The spf field points at whichever preferences file the last callback opened, and setDevice_id
 * writes to that file.
 */
package com.valnelin.rainsound;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.valnelin.rainsound.util.CommonUtil;
import com.valnelin.rainsound.util.GcmMessageQueue;
import com.valnelin.rainsound.util.HandlerMessageForHttpThread;
import com.valnelin.rainsound.util.MCrypt;
import com.valnelin.rainsound.util.ReferenceHandlerForHttpThread;

import java.util.ArrayList;
import java.util.Collections;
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

/**
 * The interface is the callback through which ReferenceHandlerForHttpThread delivers messages to
 * handleMessageHttp.
 */
public class GCMIntentService extends GCMBaseIntentService implements HandlerMessageForHttpThread {
	public static final String APP_SCHEME = "kakao://gcm";
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";
	private static final String CONTENT = "content";
	private static final String LINK_URL = "link_url";

	/**
	 * Static, so queued messages outlive a single service instance. Entries are kept in arrival
	 * order, and each delayed WHAT_SUCCESS takes out the oldest one. Synchronized, because onMessage
	 * adds on the service's worker thread and the main-thread handler removes.
	 */
	private static final List<GcmMessageQueue> messageQueue = Collections.synchronizedList(new ArrayList<GcmMessageQueue>());

	private HttpThread mHttp;
	/**
	 * Used both as the registration thread's code and as the delayed trigger that builds a
	 * notification.
	 */
	private static final int WHAT_SUCCESS = 0;
	private static final int WHAT_FAIL = 1;
	private SharedPreferences spf;

	private ReferenceHandlerForHttpThread mHandler;

	private static final String APP_ID = "app_id";

	protected MCrypt mcrypt = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onMessage posts to it.
		mHandler = new ReferenceHandlerForHttpThread(this);
    	if (mcrypt == null)
    		mcrypt = new MCrypt();
	}

	@Override
	protected void onRegistered(Context context, String reg_id) {
		Log.e("", "Registered Success");
		
		// Stores the id in a separate preferences file rather than RAIN, and points spf at it.
		spf = getSharedPreferences("sorum", MODE_PRIVATE);
		CommonUtil.setSharedPreferences(spf, "gcm_id", reg_id);
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();	
		// Saved in plain form locally but sent encrypted.
		postParams.add(new BasicNameValuePair("gcm_id",CommonUtil.getEncryptString(reg_id, false)));
		postParams.add(new BasicNameValuePair(APP_ID, "rainsound"));
		// HttpThread appends device id, ptype, language and store code to these parameters; only
		// the response is logged.
		mHttp = new HttpThread("http://push.developer.example/member/set_canonical_registration_id", postParams, WHAT_SUCCESS);
		mHttp.start();
	}

	@Override
	protected void onUnregistered(Context context, String reg_id) {

	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("", "GCMIntentService::onError:" + errorId);		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		GcmMessageQueue msg = new GcmMessageQueue();		
		// Repoints spf at the RAIN file; setDevice_id writes to whichever file was assigned last.
		spf = getSharedPreferences(BaseActivity.RAIN, MODE_PRIVATE);
		// Raw JSON text from the "msg" extra, parsed only when the notification is built.
		msg.setMessage(intent.getStringExtra("msg"));
		msg.setContext(context);
		messageQueue.add(msg);
		Log.e("", "GCMIntentService::onMessage:" + msg.getMessage());
		// the notification is built after a delay, on the handler
		mHandler.sendEmptyMessageDelayed(WHAT_SUCCESS, 5000);
	}
	
	private void generateNotification() {
		Log.i("", "GCMIntentService::onMessage");
		// Each trigger handles one entry. Two messages arriving close together give two triggers,
		// and each removes one, oldest first.
		int size = messageQueue.size();
		try {			
			if (size > 0) {
				GcmMessageQueue msg = messageQueue.remove(0);
				// Invalid JSON throws and is logged; the entry is already removed, so that message
				// is dropped.
				JSONObject record = new JSONObject(msg.getMessage());
				String title = CommonUtil.getJsonString(record, TITLE);
				String message = CommonUtil.getJsonString(record, MESSAGE);
				String content = CommonUtil.getJsonString(record, CONTENT);			
				String link_url = CommonUtil.getJsonString(record, LINK_URL);
				int icon = R.drawable.rain_icon_72;
				long when = System.currentTimeMillis();	

				NotificationManager notificationManager = (NotificationManager) msg.getContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);


				// Without a link this empty intent is used, so tapping opens nothing.
				Intent notificationIntent = new Intent();

				// Only a non-empty link_url gets an intent that opens it; the empty one opens nothing.
				if(link_url != null && link_url.length() > 0) {
					notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_url));
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				PendingIntent pIntent = PendingIntent.getActivity(msg.getContext(), 0, notificationIntent, 0);

				Notification notification = null;
				// Before Honeycomb the content text is used as the ticker text of the older
				// constructor.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					notification = new Notification(icon, content, when);
					notification.setLatestEventInfo(msg.getContext(), title, message, pIntent);
				} else {
					Notification.Builder builder = new Notification.Builder(msg.getContext())
							.setContentTitle(title)
							.setContentText(content)
							.setContentIntent(pIntent)
							.setSmallIcon(icon)
							.setWhen(when);

					// builder.build() exists only from Jelly Bean on, so older versions use
					// getNotification.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						notification = builder.getNotification();
					}else {
						notification = builder.build();
					}
				}

				// Lets a tap dismiss the notification.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				// A fixed id of 0, so each new notification replaces the one before.
				notificationManager.notify(0, notification);
				// The toast shows the title and message, while the notification body shows
				// content.
				Toast.makeText(msg.getContext(), "[" + title + "]\n" + message, Toast.LENGTH_LONG).show();
			}
		}catch(Exception e) {
			CommonUtil.logPrintStackTrace(e);
		}
	}
	
	/**
	 * Always empty, so the device_id parameter sent by HttpThread is an empty string.
	 */
	protected String getDeviceid() {
		return "";
	}
	
	/**
	 * True when the string holds any character other than '0'; null or empty gives false.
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
	
	/**
	 * Acts only when code is "0": it decrypts device_id and stores it in spf, which onRegistered
	 * or onMessage must have assigned first.
	 */
	protected void setDevice_id(String code, String device_id) {
		if ("0".equals(code)) {
			try {
				CommonUtil.setSharedPreferences(spf, BaseActivity.DEVICE_ID, decryptFor(device_id));
			} catch (Exception e) {
				CommonUtil.logPrintStackTrace(e);
			}
		}
	}

    /**
     * Returns "" when decryption fails; the bytes become a string with the platform default
     * charset.
     */
    protected String decryptFor(String keyValue) {
		String decode = "";

		try {
			byte[] decrypted = mcrypt.decrypt(keyValue);
			decode = new String(decrypted);
		} catch (Exception e) {
			CommonUtil.logPrintStackTrace(e);
		}

    	return decode;
	}

	@Override
	public void handleMessageHttp(Message msg) {
		switch (msg.what) {
		case WHAT_SUCCESS:
			generateNotification();
			break;
		}	
	}
	
	/**
	 * Background POST whose response is only logged. It sends nothing to the handler, and failures
	 * are only logged.
	 */
	class HttpThread extends Thread {

		String mResult;
		String mAddr;
		List<NameValuePair> mPostParams;
		int mWhat;

		public HttpThread(String addr, int what) {
			this.mAddr = addr;
			this.mPostParams = new ArrayList<NameValuePair>();
			this.mWhat = what;
			setCommonParam();
		}	

		public HttpThread(String addr, List<NameValuePair> postParams, int what) {			
			this.mAddr = addr;
			this.mPostParams = postParams;
			this.mWhat = what;
			setCommonParam();
		}
		
		/**
		 * A list passed to the second constructor is changed in place by these additions.
		 */
		public void setCommonParam() {
			if (mPostParams != null) {
				mPostParams.add(new BasicNameValuePair(BaseActivity.DEVICE_ID, getDeviceid()));
				mPostParams.add(new BasicNameValuePair(BaseActivity.PTYPE, "2"));
				mPostParams.add(new BasicNameValuePair(BaseActivity.LANG_CD, BaseActivity.lang_cd));
				mPostParams.add(new BasicNameValuePair(BaseActivity.STORE_CD, BaseActivity.store_cd));
			}
		}

		@Override
		public void run() {
	        try {
	        	HttpClient client = new DefaultHttpClient(CommonUtil.getHttpTimeout());
				HttpPost request = new HttpPost(mAddr);
				
	            UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(mPostParams);
	            request.setEntity(formEntity);
	            HttpResponse response = client.execute(request);
		        mResult = EntityUtils.toString(response.getEntity());
		        Log.e("GCM", mResult);
			}catch(Exception e) {
				CommonUtil.logPrintStackTrace(e);
			}
		}
	}
}
