/*
 * Drives one pass through the plug-in under Robolectric and prints what it sees instead of
 * asserting. It launches the game's activity, monitors two offer packages, fakes an install of
 * one, then fakes opening it while the game is paused. It lets the main looper run ten seconds so
 * delayed notifications appear, then shows the Unity messages from resuming, resolves a click URL,
 * and posts a pixel to a local server. The lists come from static state in SFWelteTiaActivity, and
 * the notifications come through TheBaitTest's helpers.
 */
package com.weltetia.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.minimob.PixelServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Plays the game's scripts against the plug-in, with Robolectric playing Android: mvn -B test -Dtest=TheBaitExample
@RunWith(RobolectricTestRunner.class)
public class TheBaitExample {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<SFWelteTiaActivity> activity = TheBaitTest.launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.two");
		System.out.println("Monitored: " + SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));

		TheBaitTest.added("com.offer.one");
		System.out.println("Installed: " + SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		System.out.println("Notification: " + TheBaitTest.notificationTexts());
		// destroy stops the monitoring service once the opened package was seen or about five
		// seconds passed.
		TheBaitTest.openWhileAway(activity, "com.offer.one").destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		System.out.println("Installed: " + SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		System.out.println("Opened: " + SFWelteTiaActivity.GetPackageListStatic("OpenedPackage", true));
		System.out.println("Notification: " + TheBaitTest.notificationTexts());
		activity.resume();
		activity.pause().resume();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("Unity: " + item.msg);

		SFUrlResolver.GetInstance().ResolveURL("http://offer.test/click");
		System.out.println("URL: " + SFUrlResolver.GetInstance().GetURL());

		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("358240051111110");
		shadowOf(telephony).setNetworkCountryIso("gr");
		shadowOf(telephony).setNetworkOperator("cosmote");
		PixelServer server = new PixelServer();
		// get blocks until the task has finished, so the server holds the request before it is
		// stopped.
		new PostInstallationPixelTask(app, "thebait").execute().get();
		server.stop();
		System.out.println("Pixel server received: " + server.requests);
	}
}
