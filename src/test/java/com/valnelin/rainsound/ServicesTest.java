/*
 * Checks the push service, the Naver purchase screen and the push encryption under Robolectric.
 * Push intents go through GCMIntentService.handleIntent, then the main looper runs five seconds so
 * the delayed notification and toast appear. Naver screens are built with a request type and
 * checked for the result they finish with.
 */
package com.valnelin.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nhn.android.appstore.iap.result.NIAPResult;
import com.valnelin.rainsound.util.CommonUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Push messages, the Naver store activity and the push protocol's encryption.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	/**
	 * Uses the GCM receive action, with the payload in the "msg" extra.
	 */
	private GCMIntentService receive(String msg) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg);
		GCMIntentService service = Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return service;
	}

	@Test
	public void pushMessageBecomesANotificationAfterTheDelay() throws Exception {
		// A payload that is not JSON gives neither a notification nor a toast.
		GCMIntentService service = receive("not json");
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(ShadowToast.getTextOfLatestToast());

		// Title and content fill the notification, link_url becomes its tap target, and the toast
		// joins title and message.
		receive("{\"title\":\"Rain\",\"message\":\"New sounds\",\"content\":\"Nine more\",\"link_url\":\"http://apps.example/rain\"}");
		Notification shown = shadowOf(notifications).getNotification(0);
		assertEquals("Rain", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Nine more", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("http://apps.example/rain", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
		assertEquals("[Rain]\nNew sounds", ShadowToast.getTextOfLatestToast());

		// An empty link still notifies, replacing notification 0, and its intent must send without
		// throwing.
		receive("{\"title\":\"Rain\",\"message\":\"No link\",\"content\":\"Plain\",\"link_url\":\"\"}");
		assertEquals("Plain", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals("[Rain]\nNo link", ShadowToast.getTextOfLatestToast());
		shadowOf(notifications).getNotification(0).contentIntent.send();
	}

	private NaverInappActivity naver(int napType) {
		return Robolectric.buildActivity(NaverInappActivity.class, new Intent().putExtra(NaverInappActivity.NAP_TYPE, napType))
				.setup().get();
	}

	@Test
	public void naverStoreAnswersUnpaidAndUnverifiedAnswersFail() {
		// With nothing bought, both request types finish within 500 ms with NAIAP_ERROR and
		// NOT_PURCHASED.
		for (int napType : new int[] { NaverInappActivity.NAVER_PURCHASE, NaverInappActivity.NAVER_PRODUCT }) {
			NaverInappActivity naver = naver(napType);
			assertFalse(naver.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(naver.isFinishing());
			assertEquals(NaverInappActivity.NAIAP_ERROR, shadowOf(naver).getResultCode());
			assertEquals("NOT_PURCHASED", shadowOf(naver).getResultIntent().getStringExtra(NaverInappActivity.ERRORCODE));
			assertFalse(shadowOf(naver).getResultIntent().getStringExtra(NaverInappActivity.ERRORMESSAGE).isEmpty());
		}

		NaverInappActivity naver = naver(NaverInappActivity.NAVER_PURCHASE);
		// A signature that cannot verify, used for both replies below.
		String forged = "{\"signature\":\"" + android.util.Base64.encodeToString(new byte[128], 0) + "\"}";
		naver.onPaymentCompleted(new NIAPResult(NIAPResult.RequestType.PAYMENT, "{\"paymentSeq\":\"1\"}", forged));
		// An unverified payment leaves the screen open.
		assertFalse(naver.isFinishing());
		naver.onReceivedLicenses(new NIAPResult(NIAPResult.RequestType.LICENSES,
				"{\"licenses\":[{\"licenseStatusType\":\"APPROVED\"}]}", forged));
		// Approved licenses with an unverified signature still end in NAIAP_PRODUCT_ERROR.
		assertEquals(NaverInappActivity.NAIAP_PRODUCT_ERROR, shadowOf(naver).getResultCode());
	}

	@Test
	public void encryptedIdsDecryptBack() {
		GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
		// decryptFor undoes getEncryptString, so an encrypted id comes back as the same text.
		assertEquals("device:42", service.decryptFor(CommonUtil.getEncryptString("device:42", false)));
	}
}
