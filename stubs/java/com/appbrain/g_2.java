// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

/** Banner listener. */
public interface g_2 {
	/** Load result: whether an ad is available. */
	void a(boolean adAvailable);

	/** Clicked. */
	void a();
}
