// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain.a;

import com.appbrain.c_2;

public final class au {
	public static c_2 a() {
		return new ad.a();
	}
}
