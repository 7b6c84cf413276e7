/*
 * Checks the plug-in under Robolectric, which stands in for the package manager, activity manager,
 * notification manager and main looper. The areas covered are offer tracking, Unity messaging, URL
 * resolution, pixel posting and ad events. Static helpers fake what Android would do: launching
 * the manifest's launcher activity, installing a package, running a process, delivering the
 * package-added broadcast and reading posted notifications; TheBaitExample reuses them. Package
 * lists are static state of SFWelteTiaActivity, read through GetPackageListStatic. Where work runs
 * on other threads, tests poll with 100 ms sleeps up to a bound.
 */
package com.weltetia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.dralatec.plugins.ads.vungle.events.VungleAdStartEvent;
import com.dralatec.plugins.ads.vungle.events.VungleHasAdsEvent;
import com.minimob.PixelServer;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TheBaitTest {
	/**
	 * The same Application that the static helpers fetch, kept for the instance helpers and tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// Starts the activity that the manifest names as launcher, as Android does.
	@SuppressWarnings("unchecked")
	static ActivityController<SFWelteTiaActivity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// getLaunchIntentForPackage finds the activity with the launcher filter; with none it
		// returns null and getComponent below throws.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<SFWelteTiaActivity> activity = (Class<SFWelteTiaActivity>) Class.forName(intent.getComponent().getClassName());
		// setup runs create, start, post-create, resume and visible, so the activity is already
		// resumed once when returned.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	static void installPackage(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		// The package then looks installed to code that asks the package manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	static void runProcess(String name) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.processName = name;
		Context context = RuntimeEnvironment.getApplication();
		// setProcesses replaces the whole list, so afterwards only the named process appears to
		// run.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
	}

	// Pauses the game, runs the process of the named package and lets the service that the activity started see it.
	static ServiceController<SFProcessMonitorService> openWhileAway(ActivityController<SFWelteTiaActivity> activity, String name) throws InterruptedException {
		activity.pause();
		// Robolectric does not run started services, so one is built from the intent the pause
		// started and given startCommand with flags 0 and start id 1.
		ServiceController<SFProcessMonitorService> monitor = Robolectric.buildService(SFProcessMonitorService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		runProcess(name);
		// At most 50 rounds of 100 ms, about five seconds; false reads the opened list without
		// clearing it.
		for (int i = 0; i < 50 && SFWelteTiaActivity.GetPackageListStatic("OpenedPackage", false).isEmpty(); i++)
			Thread.sleep(100);
		return monitor;
	}

	static void added(String name) {
		// Calls the receiver directly with a package: URI, the form a PACKAGE_ADDED broadcast
		// carries.
		new SFInstallReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + name)));
	}

	static List<String> notificationTexts() {
		List<String> texts = new ArrayList<String>();
		Context context = RuntimeEnvironment.getApplication();
		for (Notification n : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	int unityMessages() {
		int count = 0;
		// UnitySendMessage logs its arguments joined by spaces, so an empty message leaves this
		// trailing space.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.equals("UnitySendMessage OfferManager CheckForInstalledOffers "))
				count++;
		return count;
	}

	@Test
	public void launcherActivityBecomesUnityActivity() throws Exception {
		assertSame(launch().get(), UnityPlayer.currentActivity);
	}

	@Test
	public void monitorAddsEachOfferOnceAndNotWhenInstalled() throws Exception {
		launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.two");
		added("com.offer.two");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.two");
		// Trace: one is added once despite two calls, two is added and then dropped by its
		// install, and the later call for two is ignored, leaving only com.offer.one.
		assertEquals("com.offer.one", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
	}

	@Test
	public void packageListIsJoinedAndClearedOnRequest() throws Exception {
		launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.two");
		// Entries are joined with ';' in monitoring order; true returns the list and then empties
		// it.
		assertEquals("com.offer.one;com.offer.two", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		assertEquals("com.offer.one;com.offer.two", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", true));
		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
	}

	@Test
	public void installOfMonitoredOfferIsNoticed() throws Exception {
		launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		added("com.offer.one");
		// The install moves the package from the monitored to the installed list and shows both a
		// notification and a toast.
		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		assertEquals("com.offer.one", SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		assertTrue(notificationTexts().get(0).startsWith("Well done."));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Well done."));
	}

	@Test
	public void installOfUnmonitoredPackageChangesNothing() throws Exception {
		launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		added("com.other");
		assertEquals("com.offer.one", SFWelteTiaActivity.GetPackageListStatic("MonitoredPackage", false));
		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		assertTrue(notificationTexts().isEmpty());
	}

	@Test
	public void offerOpenedWhileGameIsAwayIsNoticed() throws Exception {
		ActivityController<SFWelteTiaActivity> controller = launch();
		SFWelteTiaActivity.MonitorPackageStatic("com.offer.one");
		added("com.offer.one");
		ServiceController<SFProcessMonitorService> monitor = openWhileAway(controller, "com.offer.one");
		monitor.destroy();
		// The opened package leaves the installed list.
		assertEquals("com.offer.one", SFWelteTiaActivity.GetPackageListStatic("OpenedPackage", false));
		assertEquals("", SFWelteTiaActivity.GetPackageListStatic("InstalledPackage", false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// The notification is only checked after ten seconds of delayed main-looper work have run.
		assertTrue(notificationTexts().get(0).startsWith("Congratulations!"));
		controller.resume();
		// Resuming the game stops the service; the component check ties it to the one started on
		// pause.
		assertEquals(monitor.getIntent().getComponent(), shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void unityIsToldToCheckOffersFromTheSecondResumeOn() throws Exception {
		ActivityController<SFWelteTiaActivity> controller = launch();
		// launch resumed once yet sent nothing; each later pause and resume sends one, giving 2
		// after two cycles.
		assertEquals(0, unityMessages());
		controller.pause().resume();
		controller.pause().resume();
		assertEquals(2, unityMessages());
	}

	boolean waitReported(String name, int state, long millis) throws InterruptedException {
		for (long waited = 0; waited <= millis; waited += 100) {
			// Scans a copy, since the service thread may be adding broadcasts; a wait of 2000
			// makes 21 scans.
			for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
				if (name.equals(intent.getStringExtra("package")) && intent.getIntExtra("state", -1) == state)
					return true;
			Thread.sleep(100);
		}
		return false;
	}

	void sendToService(String extra, String value) {
		app.sendBroadcast(new Intent(SFCheckInstallsService.CheckInstallsServiceReceiver).putExtra(extra, value));
		// Idling the main looper delivers the broadcast to the service's receiver before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checkInstallsServiceReportsInstallThenOpenAndNothingWhilePaused() throws Exception {
		final Intent intent = new Intent(app, SFCheckInstallsService.class).putExtra("package", "com.offer.one");
		final SFCheckInstallsService service = Robolectric.buildIntentService(SFCheckInstallsService.class, intent).create().get();
		// onHandleIntent never returns: it gets a worker thread of its own, as IntentService gives it.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.setDaemon(true);
		worker.start();
		// Waits up to five seconds for the service to register its receiver, or later control
		// broadcasts would be lost.
		for (int i = 0; i < 50 && shadowOf(app).getRegisteredReceivers().isEmpty(); i++)
			Thread.sleep(100);
		installPackage("com.offer.one");
		// State 1 marks the install and 2 the running process; the open is given up to twelve
		// seconds.
		assertTrue(waitReported("com.offer.one", 1, 2000));
		runProcess("com.offer.one");
		assertTrue(waitReported("com.offer.one", 2, 12000));

		// While paused, a new package is taken to watch but its install goes unreported until
		// unpause.
		sendToService("action", "pause");
		sendToService("package", "com.offer.two");
		installPackage("com.offer.two");
		assertFalse(waitReported("com.offer.two", 1, 2000));
		sendToService("action", "unpause");
		assertTrue(waitReported("com.offer.two", 1, 2000));
	}

	@Test
	public void urlResolverKeepsLastFinishedPage() throws Exception {
		launch();
		SFUrlResolver resolver = SFUrlResolver.GetInstance();
		resolver.ResolveURL("http://offer.test/click");
		assertEquals("http://offer.test/click", resolver.GetURL());
		// _webView is private, so reflection reaches it to fire the page-finished callback by
		// hand.
		Field field = SFUrlResolver.class.getDeclaredField("_webView");
		field.setAccessible(true);
		WebView webView = (WebView) field.get(resolver);
		// GetURL then returns the last finished page, not the URL first passed in.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://store.test/details");
		assertEquals("http://store.test/details", resolver.GetURL());
		resolver.CleanUp();
		assertTrue(shadowOf(webView).wasDestroyCalled());
	}

	@Test
	public void pixelIsPostedWithUpperCasedCountryAndCarrierAndEncodedReferrer() throws Exception {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("device7");
		shadowOf(telephony).setNetworkCountryIso("gr");
		shadowOf(telephony).setNetworkOperator("cosmote");
		PixelServer server = new PixelServer();
		try {
			new PostInstallationPixelTask(app, "utm_source=ads&utm_medium=banner").execute().get();
			// tid joins the device id and upper-cased country with '*', carid is the upper-cased
			// operator, and sid is the encoded referrer where '=' becomes %3D and '&' becomes %26.
			assertEquals(Arrays.asList("POST /pixel.aspx?pid=287&tid=device7*GR&carid=COSMOTE&sid=utm_source%3Dads%26utm_medium%3Dbanner"), server.requests);
			// No log line under this tag may contain the device id.
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityWelteTia"))
				assertFalse(item.msg.contains("device7"));
		} finally {
			// Stopping in finally frees port 80 for later tests even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void adEventsCarryTheirSender() {
		Object sender = new Object();
		// Both event kinds keep the given sender; the no-argument constructor leaves it null.
		assertSame(sender, new VungleAdStartEvent(sender).getSender());
		assertSame(sender, new VungleHasAdsEvent(sender).getSender());
		assertNull(new VungleAdStartEvent().getSender());
	}
}
