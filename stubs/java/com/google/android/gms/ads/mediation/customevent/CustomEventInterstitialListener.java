// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads.mediation.customevent;

/** What an interstitial adapter reports to AdMob. */
public interface CustomEventInterstitialListener {
	void onAdFailedToLoad(int errorCode);

	/** Clicked. */
	void a();

	/** Opened (shown). */
	void b();

	/** Closed (dismissed). */
	void c();

	/** Left the application. */
	void d();

	/** Loaded. */
	void e();

	default void a(int errorCode) {
		onAdFailedToLoad(errorCode);
	}
}
