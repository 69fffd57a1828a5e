/*
 * Manages one interstitial for an activity through AdMob. The constructor registers the loader's
 * ConnectionState with AdManager, and the caller then calls loadCurrentNetwork. The AdMob listener
 * feeds back into the state: a load adds it to AdManager.pendingAds, a failure moves
 * state.selectedIndex on and asks retryCallback to load again, and opening and closing set
 * state.active and AdManager.lastShownTime and tell the InterstitialListener. show() and reset()
 * take the state back out of pendingAds.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.os.SystemClock;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * One interstitial for a screen, through AdMob (its mediation reaches the other networks through
 * the AdMediation* adapters). A no-fill moves on to the next request, up to state.limit of them,
 * through retryCallback; the first one goes to the Ad Exchange unit when useAdx is set. Once
 * shown the loader is used up (state.stopped).
 */
final class InterstitialLoader {

	private final Activity activity;
	private final boolean useAdx;
	private InterstitialAd interstitialAd = null;
	final ConnectionState state;
	/**
	 * The loader never reloads by itself after a failure; the owner does it here, usually by
	 * calling loadCurrentNetwork again.
	 */
	LoadCallback retryCallback = null;
	/**
	 * Told when the ad closes, or when show() finds nothing loaded; the tests show the screens
	 * finishing after one of these.
	 */
	InterstitialListener listener = null;

	InterstitialLoader(Activity activity, int limit, boolean useAdx) {
		this.activity = activity;
		this.useAdx = useAdx;
		state = new ConnectionState(limit);
		state.select(0);
		// Any activity that isn't MainActivity registers as the secondary one, and a newer loader
		// for the same role replaces the older one's registration.
		if (activity instanceof MainActivity) {
			AdManager.getInstance().setPrimaryAd(state);
		} else {
			AdManager.getInstance().setSecondaryAd(state);
		}
	}

	/**
	 * Lets go of the loaded ad, so isAdReady gives false until the next loadCurrentNetwork call.
	 */
	final void reset() {
		state.reset();
		if (interstitialAd != null) {
			interstitialAd.setAdListener(null);
			interstitialAd = null;
		}
		AdManager.getInstance().pendingAds.remove(state);
	}

	/** The index of the request tried now (StatusActivity logs it as a number). */
	final int currentNetwork() {
		return state.selectedIndex;
	}

	final void loadCurrentNetwork() {
		// A new InterstitialAd is built on every call, so whatever the previous one had loaded is
		// dropped.
		interstitialAd = new InterstitialAd(activity);
		// The Ad Exchange unit is used only for the first request (index 0) and only when useAdx
		// is set; every other request uses the AdMob unit.
		interstitialAd.setAdUnitId(useAdx && currentNetwork() == 0 ? "YOUR_ADX_INTERSTITIAL_AD_UNIT_ID" : "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				AdManager.getInstance().pendingAds.add(state);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				// With limit 3, failures at 0 and 1 move to 1 and then 2 and call retryCallback,
				// while a failure at 2 goes back to 0 with no retry.
				if (state.selectedIndex + 1 < state.limit) {
					state.select(state.selectedIndex + 1);
					if (retryCallback != null) retryCallback.onRetry();
				} else {
					// all tried: a later request starts again from the first one
					state.select(0);
				}
			}

			@Override
			public void onAdOpened() {
				state.setActive(true);
				// The same field is written for both screens, so it records the latest
				// interstitial shown anywhere in the app.
				AdManager.getInstance().lastShownTime = SystemClock.elapsedRealtime();
			}

			@Override
			public void onAdClosed() {
				state.setActive(false);
				// Runs after active has been cleared, so a listener that checks isAdShowing sees
				// false.
				if (listener != null) listener.onDismissed();
			}
		});
		state.markRequested();
		state.markStarted();
		AdRequest.Builder builder = new AdRequest.Builder();
		TestDeviceIds.addTestDevices(builder);
		interstitialAd.loadAd(builder.build());
	}

	/**
	 * False before the first load, after reset, and while a load is still running.
	 */
	final boolean isAdReady() {
		return interstitialAd != null && interstitialAd.isLoaded();
	}

	final boolean isAdShowing() {
		return state.active;
	}

	/** Shows the loaded ad; without one the listener hears onFailed. */
	final void show() {
		if (!isAdReady()) {
			if (listener != null) listener.onFailed();
			return;
		}
		// The state is marked stopped and taken out of pendingAds before the ad is shown, so the
		// loaded ad can't be counted or shown a second time.
		state.markStopped();
		AdManager.getInstance().pendingAds.remove(state);
		interstitialAd.show();
	}

	final void destroy() {
		reset();
	}

	interface LoadCallback {
		void onRetry();
	}

	interface InterstitialListener {
		void onDismissed();

		void onFailed();
	}
}
