// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

/** Banner size: height g_3 in dp. */
public final class f {
	public static final f c = new f(50);
	public static final f d = new f(90);
	public static final f e = new f(250);

	public final int g_3;

	private f(int height) {
		g_3 = height;
	}
}
