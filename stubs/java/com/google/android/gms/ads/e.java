// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIns;

/** The banner view: a placeholder block. */
public class e extends FrameLayout {
	private AdListener listener;

	public e(Context context) {
		super(context);
		AdStandIns.block(this);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Loads a banner. */
	public void a(AdRequest request) {
		AdStandIns.load(() -> {
			if (listener != null) listener.onAdLoaded();
		}, () -> {
			if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		});
	}

	/** Destroys the banner. */
	public void c() {
	}
}
