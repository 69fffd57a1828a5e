// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/** What a banner adapter reports to AdMob. */
public interface CustomEventBannerListener {
	void onAdLoaded(View view);

	void onAdFailedToLoad(int errorCode);

	/** Clicked. */
	void a();

	/** Opened. */
	void b();

	/** Closed. */
	void c();

	/** Left the application. */
	void d();

	default void a(View view) {
		onAdLoaded(view);
	}

	default void a(int errorCode) {
		onAdFailedToLoad(errorCode);
	}
}
