/*
 * Holds ad state for the whole app in a single instance that init() creates and getInstance()
 * returns; init must run before any getInstance call, or callers get null. InterstitialLoader
 * registers its ConnectionState here as the primary (main screen) or secondary (status window)
 * interstitial, and adds or removes it in pendingAds as it loads and shows. The static helpers
 * have no state: a request gate based on past no-fills, screen-size checks that choose between a
 * leaderboard and a small banner at one 728 by 450 dp threshold, and a recursive WebView
 * background clear.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.millennialmedia.InlineAd;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide ad state (the interstitials of the main screen and of the status window, the loaded
 * ones not yet shown, the time the last one showed) and the checks the banner and the adapters
 * share: the request gate and the banner size for the screen.
 */
final class AdManager {

	/**
	 * Replaced on every init call, which drops the earlier registrations and pendingAds.
	 */
	private static AdManager instance = null;
	private ConnectionState primaryAd = null;
	private ConnectionState secondaryAd = null;
	/**
	 * Holds the states of loaded interstitials that have not been shown yet; InterstitialLoader
	 * adds on load and removes on show or reset, and the tests read its size.
	 */
	final List<ConnectionState> pendingAds = new ArrayList<>();
	/** SystemClock.elapsedRealtime() when an interstitial last showed, on either screen. */
	long lastShownTime = 0;
	private boolean appBrainReady = false;

	static void init(Context context) {
		instance = new AdManager();
	}

	static AdManager getInstance() {
		return instance;
	}

	/** The main screen's interstitial; null forgets it. */
	final void setPrimaryAd(ConnectionState state) {
		primaryAd = state;
	}

	/** The status window's interstitial; null forgets it. */
	final void setSecondaryAd(ConnectionState state) {
		secondaryAd = state;
	}

	/** AppBrain is taken into use with the main screen's menu entry; its adapter waits for that. */
	final boolean initAppBrain() {
		// Always succeeds; it only opens the gate that isAppBrainReady reports.
		appBrainReady = true;
		return true;
	}

	final boolean isAppBrainReady() {
		return appBrainReady;
	}

	/** Facebook Audience Network needs API 15. */
	final boolean checkSdk15() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	/** Millennial Media needs API 16. */
	final boolean checkSdk16() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * The request gate of the ad networks: true means refuse now. After failedCount no-fills in a
	 * row a network rests failedCount minutes from its last attempt (System.currentTimeMillis()).
	 */
	static boolean shouldSkipRequest(long lastAttempt, int failedCount) {
		// The rest grows by one minute per failure in a row; for example, failedCount 3 with the
		// last attempt 2 minutes ago gives 120000 < 180000, so the request is refused. failedCount
		// 0 never refuses. The int times long product is computed as a long.
		return failedCount > 0 && System.currentTimeMillis() - lastAttempt < failedCount * DateUtils.MINUTE_IN_MILLIS;
	}

	/** Same width and height. */
	static boolean sameSize(com.google.android.gms.ads.AdSize size, com.google.android.gms.ads.AdSize other) {
		return size.k == other.k && size.l == other.l;
	}

	/** The screen is at least this wide and high in dp; -1 leaves a side unchecked. */
	static boolean fitsScreen(Activity activity, int widthDp, int heightDp) {
		final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		// Pixels are divided by density to give dp, and the pixel sizes follow the current
		// orientation; for example, 2048 by 1536 px at density 2 is 1024 by 768 dp, which passes,
		// and so does the portrait 768 by 1024.
		return metrics.widthPixels / metrics.density >= widthDp && metrics.heightPixels / metrics.density >= heightDp;
	}

	/** The Amazon banner for a banner size AdMob leaves to the network: a leaderboard on large screens. */
	static com.amazon.device.ads.AdSize getAmazonBannerSize(Activity activity) {
		// This size helper, the Facebook and Millennial ones, and AdBannerManager all use the same
		// 728 by 450 threshold, so every network chooses the large format on the same screens.
		return fitsScreen(activity, 728, 450) ? com.amazon.device.ads.AdSize.SIZE_728x90 : com.amazon.device.ads.AdSize.SIZE_320x50;
	}

	static com.facebook.ads.f getFacebookBannerSize(Activity activity) {
		return fitsScreen(activity, 728, 450) ? com.facebook.ads.f.d : com.facebook.ads.f.c;
	}

	static InlineAd.AdSize getMillennialBannerSize(Activity activity) {
		return fitsScreen(activity, 728, 450) ? InlineAd.AdSize.LEADERBOARD : InlineAd.AdSize.BANNER;
	}

	/** Clears the background of every WebView in the view's tree, so the banner shows through. */
	static void setWebViewTransparent(View view) {
		if (view instanceof WebView) {
			view.setBackgroundColor(Color.TRANSPARENT);
		} else if (view instanceof ViewGroup) {
			// Visits the whole tree depth-first; views that are neither a WebView nor a ViewGroup
			// are left as they are.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				setWebViewTransparent(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** MoPub's interstitial unit when the server gives none: the tablet one on large screens. */
	static String getInterstitialAdUnitId(Activity activity) {
		return fitsScreen(activity, 728, 450) ? "YOUR_MOPUB_TABLET_INTERSTITIAL_AD_UNIT_ID" : "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
	}
}
