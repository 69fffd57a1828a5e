/*
 * Periodically re-requests one banner ad, from whichever of three ad networks the constructor was
 * given, through the message queue of a Handler. Each constructor stores weak references to the
 * activity and its banner so the handler does not keep them alive, and it leaves the other two
 * network references null, which is how requestAd picks its branch. scheduleNext and refreshNow
 * start the cycle, and handleMessage then reposts the same message every interval while the
 * activity stays resumed. The per-network last-request times are static, so the minimum gap
 * between requests holds across all handler instances.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdTargetingOptions;
import com.google.android.gms.ads.AdRequest;

import java.lang.ref.WeakReference;

class AdRefreshHandler extends Handler {

	private static final String logTag = "d";
	private final static int MESSAGE_ID = 4;
	/**
	 * Minimum gap, in elapsedRealtime milliseconds, between two unforced requests to the same
	 * network; forced requests ignore it.
	 */
	private static long minRequestInterval = 15000L;
	static long millennialLastRequest;
	/**
	 * Shared by all instances; while it is zero the first analytics event reports the whole
	 * elapsedRealtime as the gap.
	 */
	static long admobLastRequest = 0L;
	static long facebookLastRequest = 0L;
	static long amazonLastRequest = 0L;
	private AdTargetingOptions targetingOptions;
	OnRefreshListener listener;
	/**
	 * Default delay between scheduled refreshes; a constructor argument of zero or less keeps this
	 * value.
	 */
	private long intervalMillis = 30 * DateUtils.SECOND_IN_MILLIS;
	private WeakReference<Activity> activityRef;
	private WeakReference<AdLayout> amazonLayoutRef;
	private WeakReference<com.facebook.ads.g> facebookAdRef;
	private WeakReference<com.google.android.gms.ads.e> admobBannerRef;
	private AdRequest admobRequest;

	AdRefreshHandler(Activity activity, AdLayout adLayout, long intervalMillis) { 
		super();

		// Only the Amazon branch of requestAd uses these options, so only this constructor creates
		// them.
		targetingOptions = new AdTargetingOptions();
		
		if (intervalMillis > 0)
			this.intervalMillis = intervalMillis;
		amazonLayoutRef = new WeakReference<>(adLayout);
		activityRef = new WeakReference<>(activity);
	}

	AdRefreshHandler(Activity activity, com.facebook.ads.g facebookAd, long intervalMillis) { 
		super();

		if (intervalMillis > 0)
			this.intervalMillis = intervalMillis;

		facebookAdRef = new WeakReference<>(facebookAd);
		activityRef = new WeakReference<>(activity);
	}

	AdRefreshHandler(Activity activity, com.google.android.gms.ads.e admobBanner, long intervalMillis) {
		super();

        // Built once and reused for every refresh of this banner.
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        TestDeviceIds.addTestDevices(adRequestBuilder);
        admobRequest = adRequestBuilder.build();

		if (intervalMillis > 0)
			this.intervalMillis = intervalMillis;

		admobBannerRef = new WeakReference<>(admobBanner);
		activityRef = new WeakReference<>(activity);
	}

	private void requestAd(boolean force) {
		
		// Only the reference set by the constructor used is non-null, so exactly one branch runs.
		if(admobBannerRef != null) { // BANNER : GOOGLE
			Activity activity = activityRef.get();
			if (activity == null) return;
			com.google.android.gms.ads.e admobBanner = admobBannerRef.get();
			if (admobBanner == null) return;
			
			if (!force && (SystemClock.elapsedRealtime() - admobLastRequest < minRequestInterval)) 
				return; // Wait some time between two calls

			// Unforced requests also need a visible banner and an activity state of at least
			// RESUMED; forced ones skip both checks.
			if (!force && (admobBanner.getVisibility() != View.VISIBLE || AccessLevelChecker.getStateFor(1, activity.hashCode()) < AccessLevelChecker.RESUMED)) 
				return;

			if (listener != null) {
				listener.onRefresh();
			}

			AnalyticsTracker.sendEvent("Admob", "Banner_Requested", "App", SystemClock.elapsedRealtime() - admobLastRequest);
			// Stored before the load call, so a request that throws still counts toward the
			// minimum gap.
			admobLastRequest = SystemClock.elapsedRealtime();

			try {
                admobBanner.a(admobRequest);

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if(facebookAdRef != null) { // BANNER : FACEBOOK
			Activity activity = activityRef.get();
			if (activity == null) return;
			com.facebook.ads.g facebookAd = facebookAdRef.get();
			if (facebookAd == null) return;
			
			if (!force && (SystemClock.elapsedRealtime() - facebookLastRequest < minRequestInterval)) 
				return; // Wait some time between two calls

			if (!force && (facebookAd.getVisibility() != View.VISIBLE || AccessLevelChecker.getStateFor(1, activity.hashCode()) < AccessLevelChecker.RESUMED)) 
				return;

			if (listener != null) {
				listener.onRefresh();
			}

			AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Requested", "App", SystemClock.elapsedRealtime() - facebookLastRequest);
			facebookLastRequest = SystemClock.elapsedRealtime();

			try {
                facebookAd.a_4.b();
                com.facebook.ads.g.b();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if(amazonLayoutRef != null) { // BANNER : AMAZON
			Activity activity = activityRef.get();
			if (activity == null) return;
			AdLayout adLayout = amazonLayoutRef.get();
			if (adLayout == null) return;
			
			if (!force && (SystemClock.elapsedRealtime() - amazonLastRequest < minRequestInterval)) 
				return; // Wait some time between two calls

			if (!force && (adLayout.getVisibility() != View.VISIBLE || AccessLevelChecker.getStateFor(1, activity.hashCode()) < AccessLevelChecker.RESUMED)) 
				return;

			if (listener != null) {
				listener.onRefresh();
			}

			AnalyticsTracker.sendEvent("AmazonAds", "Banner_Requested", "App", SystemClock.elapsedRealtime() - amazonLastRequest);
			amazonLastRequest = SystemClock.elapsedRealtime();

			try {
				adLayout.loadAd(targetingOptions);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Removing any pending message first keeps at most one refresh queued.
	 */
	final void scheduleNext() {
		// Unschedule next ad request if one was already pending
		this.removeMessages(MESSAGE_ID);
		// Schedule next ad request
		this.sendEmptyMessageDelayed(MESSAGE_ID, intervalMillis);
	}

	final void refreshNow() {
		// Cancel schedule and request ad now
		this.removeMessages(MESSAGE_ID);
		// Forced, so it runs even inside the minimum gap or while the banner is hidden.
		this.requestAd(true);

		// Reschedule next ad request
		Activity activity = activityRef.get();
		// The cycle resumes only while the activity is resumed; otherwise it stays stopped until
		// scheduleNext or refreshNow is called again.
		if ((activity != null && AccessLevelChecker.getStateFor(1, activity.hashCode()) >= AccessLevelChecker.RESUMED)) {
			scheduleNext();
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case MESSAGE_ID: {
				// Request ads
				this.removeMessages(MESSAGE_ID);
				Activity activity = activityRef.get();
				// When the activity is gone or not resumed, nothing is reposted, which ends the
				// refresh loop.
				if (activity != null && AccessLevelChecker.getStateFor(1, activity.hashCode()) >= AccessLevelChecker.RESUMED) {
					// With the screen off the request is skipped, but the message is still
					// reposted so the loop keeps running.
					if (DeviceUtils.isScreenOn(activity)) {
						requestAd(false);
					}

					this.sendEmptyMessageDelayed(MESSAGE_ID, intervalMillis);

				} // else do nothing
				break;
			}
			default: {
				break;
			}
		}
	}

	/**
	 * Called just before each ad request that passes all checks.
	 */
	interface OnRefreshListener {
		@SuppressWarnings("UnusedDeclaration")
		void onRefresh();
	}
}
