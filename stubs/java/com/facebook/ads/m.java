// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

/** Interstitial listener. */
public interface m {
	/** Loaded. */
	void a(a_2 ad);

	/** Failed. */
	void a(c error);

	/** Clicked. */
	void a();

	/** Impression logged. */
	void b();

	/** Displayed. */
	void c();

	/** Dismissed. */
	void d();
}
