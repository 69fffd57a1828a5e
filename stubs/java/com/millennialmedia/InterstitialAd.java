// Stand-in for the Millennial Media SDK (not served here): only the members this app calls.
package com.millennialmedia;

import android.content.Context;

import standin.AdStandIns;

/**
 * Load and show go through AdStandIns callbacks on the main looper; the placement id and all load
 * and show arguments are ignored, unlike the SDK.
 */
public final class InterstitialAd {
	public static class InterstitialErrorStatus {
		private final int code;

		InterstitialErrorStatus(int code) {
			this.code = code;
		}

		public int getErrorCode() {
			return code;
		}
	}

	public interface InterstitialListener {
		void onLoaded(InterstitialAd ad);

		void onLoadFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

		void onShown(InterstitialAd ad);

		void onShowFailed(InterstitialAd ad, InterstitialErrorStatus errorStatus);

		void onClicked(InterstitialAd ad);

		void onClosed(InterstitialAd ad);

		void onAdLeftApplication(InterstitialAd ad);

		void onExpired(InterstitialAd ad);
	}

	private InterstitialListener listener;
	private boolean ready;

	public static InterstitialAd createInstance(String placementId) {
		return new InterstitialAd();
	}

	public void setListener(InterstitialListener listener) {
		this.listener = listener;
	}

	/** Loads; a failure is no fill (code 5). */
	public void load(Context context, Object metadata) {
		AdStandIns.load(() -> {
			ready = true;
			if (listener != null) listener.onLoaded(this);
		}, () -> {
			if (listener != null) listener.onLoadFailed(this, new InterstitialErrorStatus(5));
		});
	}

	public boolean isReady() {
		return ready;
	}

	/** Shows; closing reports onClosed. */
	public void show(Context context, Object displayOptions) {
		ready = false;
		AdStandIns.show(() -> {
			if (listener != null) listener.onShown(this);
		}, () -> {
			if (listener != null) listener.onClosed(this);
		});
	}
}
