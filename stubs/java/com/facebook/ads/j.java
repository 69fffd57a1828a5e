// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

import android.content.Context;

import standin.AdStandIns;

/** Interstitial: listener b_3, loaded flag a_4. */
public final class j implements a_2 {
	public m b_3;
	public boolean a_4;

	public j(Context context, String placementId) {
	}

	/** Loads. */
	public void a() {
		AdStandIns.load(() -> {
			a_4 = true;
			if (b_3 != null) b_3.a(this);
		}, () -> {
			if (b_3 != null) b_3.a(new c(1001, "No fill"));
		});
	}

	/** Destroys. */
	public void b() {
	}

	/** Shows; closing reports dismissed. */
	public void c() {
		a_4 = false;
		AdStandIns.show(() -> {
			if (b_3 != null) b_3.c();
		}, () -> {
			if (b_3 != null) b_3.d();
		});
	}
}
