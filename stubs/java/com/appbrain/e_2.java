// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIns;

/** The banner view: a placeholder block. */
public class e_2 extends FrameLayout {
	private g_2 listener;

	public e_2(Context context, char unused) {
		super(context);
		AdStandIns.block(this);
	}

	public void setIsMediatedBanner$2598ce09(String mediator) {
	}

	public void setAdId(a_2 adId) {
	}

	public void setBannerListener(g_2 listener) {
		this.listener = listener;
	}

	/** Loads; a failure is "no ad available". */
	public void a() {
		AdStandIns.load(() -> {
			if (listener != null) listener.a(true);
		}, () -> {
			if (listener != null) listener.a(false);
		});
	}
}
