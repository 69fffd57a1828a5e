// Stand-in for the Amazon Mobile Ads SDK (not served here): only the members this app calls.
package com.amazon.device.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIns;

/** The banner view: a placeholder block. */
public class AdLayout extends FrameLayout implements Ad {
	private AdListener listener;

	public AdLayout(Context context, AdSize size) {
		super(context);
		AdStandIns.block(this);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdTargetingOptions options) {
		AdStandIns.load(() -> {
			if (listener != null) listener.onAdLoaded(this, new AdProperties());
		}, () -> {
			if (listener != null) listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "No fill"));
		});
	}

	/**
	 * Does nothing in this stub, unlike the SDK, whose destroy frees the banner.
	 */
	public void destroy() {
	}
}
