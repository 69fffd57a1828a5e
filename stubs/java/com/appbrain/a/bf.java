// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain.a;

/** Settings. */
public final class bf {
	public static bf a() {
		return new bf();
	}

	/** Whether the other menu entry is used: never here. */
	public boolean c() {
		return false;
	}
}
