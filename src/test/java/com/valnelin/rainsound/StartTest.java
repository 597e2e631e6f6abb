/*
 * Boots the app as the launcher would, then checks in order that the water animation has started,
 * that a GCM registration run by hand leaves the new id in the app's preferences, and that the
 * push server's reply is logged with code 0.
 */
package com.valnelin.rainsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, as Android does it: the launcher intent from the manifest opens the home screen,
 * whose views are printed and drawn to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherOpensHomeAndRegistersForPush() throws Exception {
		// While paused, the choreographer runs frame callbacks only as the looper clock advances,
		// which the idleFor below does.
		ShadowChoreographer.setPaused(true);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.valnelin.rainsound");
		// The class comes from the resolved launcher intent, so a manifest change moves the test
		// with it.
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class, home.getClass());

		View decor = home.getWindow().getDecorView();
		print(decor);
		// createBitmap throws on a zero width or height, so this relies on the layout done by
		// visible().
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// The target directory must already exist, or this throws FileNotFoundException.
		FileOutputStream png = new FileOutputStream(new File("target", "home.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();

		assertTrue(home.findViewById(R.id.imv_water1).getAnimation().hasStarted());
		// Robolectric only records started services, so the registration intent is run here by
		// hand.
		Intent register = shadowOf(home).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, register).create().handleIntent();
		String regId = register.getStringExtra("registration_id");
		assertEquals(regId, home.getSharedPreferences("sorum", 0).getString("gcm_id", null));
		// Waits up to about ten seconds, in 100 ms steps, for a GCM log line; if none arrives,
		// get(0) below throws instead of failing the assertion.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GCM").isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ShadowLog.getLogsForTag("GCM").get(0).msg.contains("\"code\":\"0\""));
	}

	private void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// App resource ids start at 0x7f000000, so views with no id or a framework id are not
		// printed.
		if (view.getId() >= 0x7f000000) {
			System.out.println(view.getResources().getResourceEntryName(view.getId()) + " "
					+ view.getClass().getSimpleName()
					+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
