package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for Google Play's in-app billing service (API 3). The store behind it owns nothing for
 * this app and gives no buy intent: every answer is unpaid.
 */
public interface IInAppBillingService {
	int BILLING_RESPONSE_RESULT_OK = 0;
	int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	class Stub {
		public static IInAppBillingService asInterface(IBinder binder) {
			return new IInAppBillingService() {
				public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
					Bundle owned = new Bundle();
					owned.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
					owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
					return owned;
				}

				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
					Bundle buy = new Bundle();
					buy.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
					return buy;
				}
			};
		}
	}
}
