package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;

/**
 * Stand-in for the Naver in-app SDK's activity. There is no Naver store here: every payment and
 * licence request is answered unpaid, through onError.
 */
public abstract class NIAPActivity extends Activity {
	private static final String UNPAID = "{\"code\":\"NOT_PURCHASED\",\"message\":\"No Naver store here: nothing was paid.\"}";

	public void initialize(String appCode, String iapKey) {
	}

	public void requestPayment(String productCode, int price, String extra) {
		onError(new NIAPResult(NIAPResult.RequestType.PAYMENT, UNPAID, extra));
	}

	public void requestProductLicenses(ArrayList<String> productCodes) {
		onError(new NIAPResult(NIAPResult.RequestType.LICENSES, UNPAID, null));
	}

	public abstract void onError(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);
}
