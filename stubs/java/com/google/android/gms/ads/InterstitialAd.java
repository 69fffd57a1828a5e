// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

import standin.AdStandIns;

public final class InterstitialAd {
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	/**
	 * Ignored here; the SDK's loadAd throws IllegalStateException when no ad unit id was set.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdStandIns.load(() -> {
			loaded = true;
			if (listener != null) listener.onAdLoaded();
		}, () -> {
			if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		AdStandIns.show(() -> {
			if (listener != null) listener.onAdOpened();
		}, () -> {
			if (listener != null) listener.onAdClosed();
		});
	}
}
