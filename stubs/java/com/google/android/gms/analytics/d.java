// Stand-in for the Google Analytics instance (the SDK is not served here): only the members AnalyticsTracker uses. No network.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class d {
	private static d instance;

	/** The app-wide pieces. */
	public final a f;
	/** The activity trackers told of each activity start. */
	public final Set<h.a> b = new CopyOnWriteArraySet<>();
	/** Whether the lifecycle callbacks (b) are registered with the application. */
	public boolean c;

	private d(Context context) {
		f = new a(context, this);
	}

	/** The one instance for the app (a new one when another app context comes, as in a new test). */
	public static synchronized d a(Context context) {
		// A new app context gives a new instance here, with an empty tracker set b and c false;
		// the SDK's getInstance keeps one instance for the whole process.
		if (instance == null || instance.f.a != context) {
			instance = new d(context);
		}
		return instance;
	}

	/** A tracker for the tracking id. */
	public h a(String trackingId) {
		return new h(trackingId, f);
	}

	/** The app-wide pieces: the app context, the logger and the analytics instance. */
	public static final class a {
		public final Context a;
		private final d analytics;

		a(Context context, d analytics) {
			this.a = context;
			this.analytics = analytics;
		}

		/** The logger. */
		public a c() {
			return this;
		}

		/** Starts the logger: logs that the stand-in is up. */
		public void b() {
			Log.i(h.TAG, "analytics stand-in started (hits are kept in h.hits, nothing is sent)");
		}

		/** The analytics instance. */
		public d d() {
			return analytics;
		}
	}

	/** Activity lifecycle callbacks: each activity start is a screen view for the trackers in b. */
	public final class b implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityStarted(Activity activity) {
			for (h.a tracking : d.this.b) {
				tracking.a(activity);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}
