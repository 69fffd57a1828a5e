// Stand-in for the Play-services precondition checks (not served here): only the members com.google.android.gms.d.j calls.
package com.google.android.gms.common.internal;

public final class v {
	/** Throws IllegalStateException with the message when the condition is false. */
	public static void a(boolean condition, Object message) {
		if (!condition) {
			throw new IllegalStateException(String.valueOf(message));
		}
	}

	/** Throws NullPointerException with the message when the reference is null. */
	public static void a(Object reference, Object message) {
		if (reference == null) {
			throw new NullPointerException(String.valueOf(message));
		}
	}
}
