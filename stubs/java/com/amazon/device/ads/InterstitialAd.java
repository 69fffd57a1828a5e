// Stand-in for the Amazon Mobile Ads SDK (not served here): only the members this app calls.
package com.amazon.device.ads;

import android.content.Context;

import standin.AdStandIns;

public final class InterstitialAd implements Ad {
	private AdListener listener;
	private boolean loading;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		loading = true;
		AdStandIns.load(() -> {
			loading = false;
			loaded = true;
			if (listener != null) listener.onAdLoaded(this, new AdProperties());
		}, () -> {
			loading = false;
			if (listener != null) listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No fill"));
		});
	}

	public boolean isLoading() {
		return loading;
	}

	/** Shows a loaded ad; the return value is the shown report. Closing reports onAdDismissed. */
	public boolean showAd() {
		if (!loaded) return false;
		loaded = false;
		AdStandIns.show(() -> {
		}, () -> {
			if (listener != null) listener.onAdDismissed(this);
		});
		return true;
	}
}
