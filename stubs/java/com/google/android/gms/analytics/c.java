// Stand-in for the Google Analytics uncaught-exception reporter (the SDK is not served here): only the members AnalyticsTracker uses.
package com.google.android.gms.analytics;

import android.content.Context;

public class c implements Thread.UncaughtExceptionHandler {
	private final h tracker;
	private final Thread.UncaughtExceptionHandler next;
	private final Context context;

	public c(h tracker, Thread.UncaughtExceptionHandler next, Context context) {
		this.tracker = tracker;
		this.next = next;
		this.context = context;
	}

	/** Sends a fatal exception hit, then hands the exception on to the handler it was given. */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		e.b hit = new e.b();
		hit.a(new g(context, null).a(thread == null ? null : thread.getName(), ex));
		hit.a(true);
		tracker.a(hit.a());
		if (next != null) {
			next.uncaughtException(thread, ex);
		}
	}
}
