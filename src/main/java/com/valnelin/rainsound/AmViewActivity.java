/*
 * Shows the chosen network's banner or full-screen ad, and handles the Google Play purchase of the
 * full list. registerInappParchase binds the billing service and, once it connects, stores in
 * IS_PARCHASE whether the product is owned. startPurchase launches the buy flow through the static
 * mService bound there, onActivityResult records a matching result, and stopBindService releases
 * the binding. Each write of the ownership flag is followed by setPayAfter so the screen can
 * refresh.
 */
package com.valnelin.rainsound;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import ads.AdBanner;

import com.android.vending.billing.IInAppBillingService;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.skplanet.dodo.IapPlugin;
import com.valnelin.rainsound.util.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base of the screens with ads. It shows the banner of the chosen ad network and, for store "am",
 * holds the Google Play in-app purchase of the full sound list.
 */
public class AmViewActivity extends BaseActivity {

	public static final String PRODUCT_ID = "rainsound_all";
	/**
	 * Request code that ties the result in onActivityResult to the launch in startPurchase.
	 */
	public static final int REQUEST_PARCHASE = 1001;
	/**
	 * Billing API version passed to both getPurchases and getBuyIntent.
	 */
	private static final int BILLING_API = 3;
	private static final String ITEM_TYPE = "inapp";

	/**
	 * Bound once by the home screen and shared by the screens that start a purchase.
	 */
	protected static IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	public IapPlugin mPlugin;
	public SamsungIapHelper mIapHelper;

	protected void setAdControl() {
		// Any ad type other than AD_TYPE_ADAM falls back to the T ad banner.
		showBanner(getAd_type(false) == AD_TYPE_ADAM ? "Adam" : "T ad");
	}

	protected void startAmazonAd() {
		showBanner("Amazon");
	}

	private void showBanner(String network) {
		((ViewGroup) findViewById(R.id.linear_ad)).addView(new AdBanner(this, network),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	protected void showInterstitialView() {
		AdBanner.showFullScreen(this, "Adam");
	}

	protected void registerInappParchase() {
		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					// A null continuation token asks for the first page of owned one-time items.
					Bundle owned = mService.getPurchases(BILLING_API, getPackageName(), ITEM_TYPE, null);
					ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					// Writes false as well as true, so a list without the product, or no list at
					// all, clears an earlier flag.
					CommonUtil.setSharedPreferences(spf, IS_PARCHASE, items != null && items.contains(PRODUCT_ID));
					setPayAfter();
				} catch (Exception e) {
					logPrintStackTrace(e);
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// A failed bind leaves nothing to unbind, so stopBindService skips it.
			mServiceConn = null;
		}
	}

	protected void startPurchase() {
		try {
			// If the service never connected, mService is null and this call throws, which lands
			// in the catch below with the purchase error.
			Bundle buy = mService.getBuyIntent(BILLING_API, getPackageName(), PRODUCT_ID, ITEM_TYPE, "");
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PARCHASE, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			logPrintStackTrace(e);
			showErrorMessage(getString(R.string.error_parchase));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed purchase, or another request code, changes nothing.
		if (requestCode == REQUEST_PARCHASE && resultCode == RESULT_OK) {
			try {
				// Throws when data or the extra is missing or is not JSON; the error is only
				// logged.
				JSONObject purchase = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
				if (PRODUCT_ID.equals(purchase.getString("productId"))) {
					CommonUtil.setSharedPreferences(spf, IS_PARCHASE, true);
					setPayAfter();
				}
			} catch (Exception e) {
				logPrintStackTrace(e);
			}
		}
	}

	protected void stopBindService() {
		if (mServiceConn != null) {
			unbindService(mServiceConn);
			mServiceConn = null;
		}
	}
}
