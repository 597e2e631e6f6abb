package com.valnelin.rainsound.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.util.Random;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Shared helpers: preferences, JSON reads, HTTP timeouts, backgrounds, store links and the
 * encrypted values sent to the push server.
 */
public class CommonUtil {

	public static final String LOG = "CommonUtil";
	public static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";

	private static final int HTTP_TIMEOUT = 10000;

	public static Random rnd = new Random();

	public static void logPrintStackTrace(Exception e) {
		Log.e(LOG, e.toString(), e);
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, int value) {
		spf.edit().putInt(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, long value) {
		spf.edit().putLong(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, boolean value) {
		spf.edit().putBoolean(key, value).commit();
	}

	public static void setSharedPreferences(SharedPreferences spf, String key, String value) {
		spf.edit().putString(key, value).commit();
	}

	/**
	 * The value as text, or "" when the key is missing.
	 */
	public static String getJsonString(JSONObject record, String key) {
		return record.optString(key, "");
	}

	public static HttpParams getHttpTimeout() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
		return params;
	}

	public static HttpParams getTimeoutHttpParams() {
		return getHttpTimeout();
	}

	@SuppressWarnings("deprecation")
	public static void setBtnBackGround(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * The app's page in the store; only the Google Play store ("am") has one.
	 */
	public static String getDownloadUrl(String store_cd) {
		if ("am".equals(store_cd)) {
			return PLAY_URL + CommonResources.COMMON_CONTEXT.getPackageName();
		}
		return "";
	}

	public static boolean isAvailableIntent(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The value encrypted with MCrypt, as hex text; "" when it can not be encrypted. With is_log
	 * the plain and encrypted values are logged too.
	 */
	public static String getEncryptString(String value, boolean is_log) {
		String encrypt = "";
		try {
			encrypt = MCrypt.bytesToHex(new MCrypt().encrypt(value));
		} catch (Exception e) {
			logPrintStackTrace(e);
		}
		if (is_log) {
			Log.e(LOG, value + " : " + encrypt);
		}
		return encrypt;
	}
}
