// Stand-in for the Play-services task type (not served here): only the listener registrations com.google.android.gms.d.j overrides.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

public abstract class b<TResult> {
	/** Adds a success listener run on the main thread. */
	public abstract b<TResult> a(a<TResult> successListener);

	/** Adds a success listener run on the given executor. */
	public abstract b<TResult> a(Executor executor, a<TResult> successListener);
}
