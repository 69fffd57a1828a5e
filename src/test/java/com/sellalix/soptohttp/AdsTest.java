/*
 * Robolectric tests for the ads. They cover the main screen's banner order and refresh gap, the
 * pro setting, interstitials shown on back and on closing the status window, and each AdMediation*
 * adapter's reports through a Recorder that plays AdMob's listener. AdStandIns controls loads and
 * closing from outside: failNextLoads(n) makes the next n loads fail, and closeInterstitial closes
 * the ad that is showing. The @Before hook clears these statics, because they outlive each test.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdStandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main-screen banner and interstitial, the status window's interstitial, the five adapters. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void resetHooks() {
		AdStandIns.failNextLoads(0);
		// Reset so that the Amazon gap in one test doesn't refuse another test's banner.
		AdRefreshHandler.amazonLastRequest = 0;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private MainActivity mainScreen() {
		// setup() takes the screen through create, start and resume, and idle() then runs the
		// loads and listeners they posted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		idle();
		return main;
	}

	@Test
	public void bannerComesFromTheFirstWorkingSlot() {
		// With AdMob failed, slotFailed moves to slot 1, so the view loadFacebook builds must be
		// the only child.
		AdStandIns.failNextLoads(1);    // the first load asked for is the AdMob banner's
		RelativeLayout adView = mainScreen().findViewById(R.id.adView);

		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(1, adView.getChildCount());
		assertTrue(adView.getChildAt(0) instanceof com.facebook.ads.g);
	}

	@Test
	public void refreshAsksAgainOnlyAfterItsGap() {
		MainActivity main = mainScreen();
		assertTrue(((ViewGroup) main.findViewById(R.id.adView)).getChildAt(0) instanceof com.google.android.gms.ads.e);
		// Reads the private bannerAd field by reflection to reach the refresh handler.
		AdRefreshHandler refresh = ((AdBannerManager) ReflectionHelpers.getField(main, "bannerAd")).refreshHandler;
		long asked = AdRefreshHandler.admobLastRequest;

		idleFor(10000);
		long early = SystemClock.elapsedRealtime();
		// A message handled 10 s after the request must leave admobLastRequest as it was; 30 s
		// more of looper time then bring a request stamped exactly early + 30000.
		refresh.handleMessage(Message.obtain(refresh, 4));    // a refresh 10 s after the banner's request
		assertEquals(asked, AdRefreshHandler.admobLastRequest);

		idleFor(30000);    // the next one, 30 s later
		assertEquals(early + 30000, AdRefreshHandler.admobLastRequest);
	}

	@Test
	public void proVersionShowsNoAds() {
		// With prefVersionPro set there is no banner and no pending interstitial, and back
		// finishes at once without showing anything, so lastShownTime stays 0.
		app.getSharedPreferences("pref_sellalix_app", 0).edit().putBoolean("prefVersionPro", true).apply();
		MainActivity main = mainScreen();

		assertEquals(0, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
		assertTrue(AdManager.getInstance().pendingAds.isEmpty());
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertEquals(0, AdManager.getInstance().lastShownTime);
	}

	@Test
	public void backShowsTheReadyInterstitialAndFinishesAfterIt() {
		MainActivity main = mainScreen();
		// Setup has already loaded one main-screen interstitial into pendingAds.
		assertEquals(1, AdManager.getInstance().pendingAds.size());

		// Back shows the interstitial instead of finishing; the screen finishes only within 400 ms
		// after the ad closes.
		main.onBackPressed();
		idle();
		assertNotEquals(0, AdManager.getInstance().lastShownTime);
		assertFalse(main.isFinishing());

		AdStandIns.closeInterstitial();
		idleFor(400);
		assertTrue(main.isFinishing());
	}

	private static Message status(int state, boolean stopping) {
		// Builds the status reply that the service sends through the window's replyMessenger.
		Message msg = Message.obtain(null, SopcastService.MESSAGE_ON_STATUS_UPDATE, 8902, 0);
		Bundle data = new Bundle();
		data.putString(SopcastService.MESSENGER_DATA_STREAM_URL, "sop://127.0.0.1:3912/123456");
		data.putInt(SopcastService.MESSENGER_DATA_STATE, state);
		data.putBoolean(SopcastService.MESSENGER_DATA_STOPPING, stopping);
		msg.setData(data);
		return msg;
	}

	@Test
	public void statusWindowLoadsAnInterstitialAtStreamingAndShowsItOnClose() throws Exception {
		// Turns off loading at create, so the interstitial is loaded only by the reply at
		// streaming.
		app.getSharedPreferences("pref_sellalix_app", 0).edit().putBoolean("prefInterstitialStatusInitOnCreate", false).apply();
		ActivityController<StatusActivity> window = Robolectric.buildActivity(StatusActivity.class, new Intent(app, StatusActivity.class)).setup();
		StatusActivity status = window.get();
		Messenger replies = ReflectionHelpers.getField(status, "replyMessenger");

		replies.send(status(SopcastService.STATUS_BUFFERING_FULL, false));    // the service's reply at streaming
		idle();
		assertEquals(1, AdManager.getInstance().pendingAds.size());
		// The status window's loader allows three requests.
		assertEquals(3, AdManager.getInstance().pendingAds.get(0).limit);

		idleFor(5000);    // past prefInterstitialStatusMinInterval (4 s) since the start
		// A stopping reply closes the window, which first shows the ready interstitial and
		// finishes only after it closes.
		replies.send(status(99, true));    // stopped: the window closes
		idle();
		assertNotEquals(0, AdManager.getInstance().lastShownTime);
		assertFalse(status.isFinishing());

		AdStandIns.closeInterstitial();
		idleFor(400);
		assertTrue(status.isFinishing());
		window.pause().stop().destroy();
	}

	/** Plays AdMob's part: records what an adapter reports. */
	static final class Recorder implements CustomEventBannerListener, CustomEventInterstitialListener {
		final List<Object> got = new ArrayList<>();
		View view;

		@Override public void onAdLoaded(View view) { this.view = view; got.add("loaded"); }
		@Override public void onAdFailedToLoad(int errorCode) { got.add(errorCode); }
		/**
		 * The two failure paths record into the same list, so the expected lists hold codes
		 * whichever one an adapter calls.
		 */
		@Override public void a(int errorCode) { onAdFailedToLoad(errorCode); }
		@Override public void a() { got.add("clicked"); }
		@Override public void b() { got.add("opened"); }
		@Override public void c() { got.add("closed"); }
		@Override public void d() { got.add("left"); }
		@Override public void e() { got.add("loaded"); }
	}

	/**
	 * Depth-first search of the view tree for any view of the given type.
	 */
	private static boolean holds(View view, Class<?> type) {
		if (type.isInstance(view)) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (holds(((ViewGroup) view).getChildAt(i), type)) return true;
			}
		}
		return false;
	}

	/**
	 * This order is the order of the bannerViews array in the test below; index 3 is the
	 * Millennial adapter.
	 */
	private static Object[] adapters() {
		return new Object[]{new AdMediationAmazonAds(), new AdMediationAppbrain(), new AdMediationFacebookAudience(),
				new AdMediationMillennialMedia(), new AdMediationMoPub()};
	}

	@Test
	public void eachAdapterReportsItsBannerAndInterstitial() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The AppBrain adapter refuses until this call, as adaptersRefuseWithTheirCodes shows.
		AdManager.getInstance().initAppBrain();
		idleFor(15000);    // Amazon banners wait 15 s between requests
		Class<?>[] bannerViews = {com.amazon.device.ads.AdLayout.class, com.appbrain.e_2.class, com.facebook.ads.g.class,
				com.millennialmedia.InlineAd.class, com.mopub.mobileads.MoPubView.class};
		Object[] adapters = adapters();
		for (int i = 0; i < adapters.length; i++) {
			String name = adapters[i].getClass().getSimpleName();
			Recorder banner = new Recorder();
			((CustomEventBanner) adapters[i]).requestBannerAd(host, banner, "unit1", AdSize.a, null, null);
			idle();
			assertEquals(name, Arrays.asList("loaded"), banner.got);
			// Every banner must be a ViewGroup without a parent, so AdMob can add it.
			assertTrue(name, banner.view instanceof ViewGroup && banner.view.getParent() == null);
			// The network's own view must be inside the wrapper and not be the wrapper; for
			// Millennial the wrapper must hold exactly one child.
			if (i != 3) assertTrue(name, holds(banner.view, bannerViews[i]) && !bannerViews[i].isInstance(banner.view));
			else assertTrue(name, ((ViewGroup) banner.view).getChildCount() == 1);    // the inline ad draws into the container

			Recorder interstitial = new Recorder();
			CustomEventInterstitial adapter = (CustomEventInterstitial) adapters[i];
			adapter.requestInterstitialAd(host, interstitial, "unit2", null, null);
			idle();
			adapter.showInterstitial();
			idle();
			AdStandIns.closeInterstitial();
			idle();
			// The sequence must be loaded, then opened, then closed, each exactly once.
			assertEquals(name, Arrays.asList("loaded", "opened", "closed"), interstitial.got);
		}
	}

	@Test
	public void adaptersRefuseWithTheirCodes() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (Object adapter : adapters()) {
			Recorder r = new Recorder();
			((CustomEventBanner) adapter).requestBannerAd(null, r, "unit1", AdSize.a, null, null);
			((CustomEventInterstitial) adapter).requestInterstitialAd(null, r, "unit2", null, null);
			// A null activity makes every adapter report code 0 for both its banner and its
			// interstitial.
			assertEquals(adapter.getClass().getSimpleName(), Arrays.asList(0, 0), r.got);
		}

		Recorder r = new Recorder();    // AppBrain before its menu entry took it into use
		new AdMediationAppbrain().requestBannerAd(host, r, "unit1", AdSize.a, null, null);
		assertEquals(Arrays.asList(0), r.got);

		// An empty or null unit makes these three adapters report code 1.
		Object[] needUnit = {new AdMediationAmazonAds(), new AdMediationFacebookAudience(), new AdMediationMillennialMedia()};
		for (Object adapter : needUnit) {
			r = new Recorder();
			((CustomEventBanner) adapter).requestBannerAd(host, r, "", AdSize.a, null, null);
			((CustomEventInterstitial) adapter).requestInterstitialAd(host, r, null, null, null);
			idle();
			assertEquals(adapter.getClass().getSimpleName(), Arrays.asList(1, 1), r.got);
		}

		// the no-fill gate: after a no-fill the next request within the rest is refused
		Object[] gated = {new AdMediationAmazonAds(), new AdMediationFacebookAudience(), new AdMediationMillennialMedia(), new AdMediationMoPub()};
		for (Object adapter : gated) {
			r = new Recorder();
			// The first request gets a no-fill (3); the second, made at once, is refused with 1,
			// because after one failure AdManager.shouldSkipRequest gives a one-minute rest.
			AdStandIns.failNextLoads(1);
			((CustomEventInterstitial) adapter).requestInterstitialAd(host, r, "unit3", null, null);
			idle();
			((CustomEventInterstitial) adapter).requestInterstitialAd(host, r, "unit3", null, null);
			assertEquals(adapter.getClass().getSimpleName(), Arrays.asList(3, 1), r.got);
		}

		// a MoPub internal error reaches AdMob as its own code 0
		r = new Recorder();
		AdMediationMoPub mopub = new AdMediationMoPub();
		mopub.requestInterstitialAd(host, r, "unit4", null, null);
		// The MoPub interstitial and its listener are reached by reflection to inject the error
		// directly.
		MoPubInterstitial interstitial = ReflectionHelpers.getField(mopub, "interstitial");
		ReflectionHelpers.<MoPubInterstitial.InterstitialAdListener>getField(interstitial, "listener")
				.onInterstitialFailed(interstitial, MoPubErrorCode.INTERNAL_ERROR);
		assertEquals(Arrays.asList(0), r.got);
	}
}
