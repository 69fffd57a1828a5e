// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

import android.content.Context;

import standin.AdStandIns;

/** An interstitial. */
public final class h_2 {
	private i_2 listener;
	private boolean loaded;

	public static h_2 a() {
		return new h_2();
	}

	/** Sets the ad id. */
	public void a(a_2 adId) {
	}

	/** Sets the analytics name. */
	public void a(String name) {
	}

	public void a(i_2 listener) {
		this.listener = listener;
	}

	/** Loads. */
	public void a(Context context) {
		AdStandIns.load(() -> {
			loaded = true;
			if (listener != null) listener.c();
		}, () -> {
			if (listener != null) listener.a(i_2.a.NO_FILL);
		});
	}

	/** Shows a loaded ad (false if none); closing reports dismissed. */
	public boolean b(Context context) {
		if (!loaded) return false;
		loaded = false;
		AdStandIns.show(() -> {
			if (listener != null) listener.a();
		}, () -> {
			if (listener != null) listener.a(true);
		});
		return true;
	}
}
