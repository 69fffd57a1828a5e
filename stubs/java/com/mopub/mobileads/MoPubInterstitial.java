// Stand-in for the MoPub SDK (not served here): only the members this app calls.
package com.mopub.mobileads;

import android.app.Activity;

import standin.AdStandIns;

public class MoPubInterstitial {
	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

		void onInterstitialShown(MoPubInterstitial interstitial);

		void onInterstitialClicked(MoPubInterstitial interstitial);

		void onInterstitialDismissed(MoPubInterstitial interstitial);
	}

	private InterstitialAdListener listener;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		AdStandIns.load(() -> {
			ready = true;
			if (listener != null) listener.onInterstitialLoaded(this);
		}, () -> {
			if (listener != null) listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
		});
	}

	public boolean isReady() {
		return ready;
	}

	/** Shows; closing reports dismissed. */
	public void show() {
		// Shows even when no ad is ready; the SDK's show does nothing unless an ad has loaded.
		ready = false;
		AdStandIns.show(() -> {
			if (listener != null) listener.onInterstitialShown(this);
		}, () -> {
			if (listener != null) listener.onInterstitialDismissed(this);
		});
	}

	public void destroy() {
	}
}
