// Stand-in for the AdMob SDK (not served here): only the members this app calls.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
	public static final AdSize a = new AdSize(320, 50);
	public static final AdSize b = new AdSize(468, 60);
	public static final AdSize c = new AdSize(320, 100);
	public static final AdSize d = new AdSize(728, 90);
	public static final AdSize e = new AdSize(300, 250);

	/** Width and height in dp; a negative value means the SDK works it out. */
	public final int k;
	public final int l;

	public AdSize(int width, int height) {
		k = width;
		l = height;
	}

	/** True for a size the SDK works out (smart banner). */
	public boolean a() {
		return k < 0 || l < 0;
	}

	/** Height in pixels. */
	public int a(Context context) {
		return Math.round(l * context.getResources().getDisplayMetrics().density);
	}
}
