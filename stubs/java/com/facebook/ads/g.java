// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIns;

/** The banner view: a placeholder block. */
public class g extends FrameLayout implements a_2 {
	private d listener;
	/** Its loader: a_4.b() loads. */
	public final Loader a_4 = new Loader();

	public g(Context context, String placementId, f size) {
		super(context);
		AdStandIns.block(this);
	}

	public void setAdListener(d listener) {
		this.listener = listener;
	}

	/** Destroys the banner. */
	public void a() {
	}

	public static void b() {
	}

	public final class Loader {
		public void b() {
			AdStandIns.load(() -> {
				if (listener != null) listener.a(g.this);
			}, () -> {
				if (listener != null) listener.a(new c(1001, "No fill"));
			});
		}
	}
}
