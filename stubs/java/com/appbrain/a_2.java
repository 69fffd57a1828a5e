// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

/** An ad id. */
public final class a_2 {
	public static a_2 a(String id) {
		return new a_2();
	}
}
