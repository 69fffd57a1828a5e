// Stand-in for the Facebook Audience Network SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.facebook.ads;

/** An ad error: code k (1001 = no fill) and message l. */
public final class c {
	public final int k;
	public final String l;

	public c(int code, String message) {
		k = code;
		l = message;
	}
}
