// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

/** Interstitial listener. */
public interface i_2 {
	/** Why a load failed. */
	enum a { ERROR, NO_FILL }

	/** Shown. */
	void a();

	/** Dismissed. */
	void a(boolean userInitiated);

	/** Failed. */
	void a(a reason);

	/** Clicked. */
	void b();

	/** Loaded. */
	void c();
}
