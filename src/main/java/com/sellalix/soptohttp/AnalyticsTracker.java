/*
 * Reports analytics hits through one tracker owned by a single instance of this class. init
 * creates the instance; initialize then fetches the tracker and, unless told to ignore exceptions,
 * installs a default uncaught-exception handler and activity tracking. The static senders lock the
 * class, return quietly while the instance or tracker is missing, and print any exception from the
 * send instead of rethrowing it.
 */
package com.sellalix.soptohttp;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.g;
import com.google.android.gms.analytics.h;

class AnalyticsTracker {
	private static final String logTag = "u";

	private static volatile AnalyticsTracker instance;

	/**
	 * Stays null until initialize succeeds and goes back to null if it fails. Every sender reads
	 * it through getTracker and skips its work while it is null.
	 */
	private volatile h tracker = null;

	private AnalyticsTracker() {
	}

	/**
	 * Throws rather than creating the instance, so init has to run first. The static senders check
	 * the field themselves instead.
	 */
	static synchronized AnalyticsTracker getInstance() {
		if (instance == null) {
			throw new RuntimeException("This singleton must be initialised before anything else");
		}
		return instance;
	}

	/**
	 * Passes the name of the calling thread, not of the thread that threw, together with the
	 * throwable.
	 */
	static synchronized void sendException(final Context context, final Throwable ex) {
		if (instance == null) {
			return;
		}

		final h tracker = instance.getTracker();
		if (tracker == null) {
			return;
		}

		final e.b exceptionBuilder = new e.b();
		exceptionBuilder.a(
				new g(context, null).a(
						Thread.currentThread().getName(), ex));
		exceptionBuilder.a(false);

		try {
			tracker.a(exceptionBuilder.a());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static synchronized void setCustomDimension(final String customDimension) {
		if (instance == null) {
			return;
		}

		final h tracker = instance.getTracker();
		if (tracker == null) {
			return;
		}

		try {
			tracker.a("&cd", customDimension);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The shorter overloads pass null for the missing label and value, which dispatchEvent then
	 * leaves out of the event.
	 */
	static void sendEvent(final String category, final String action) {
		dispatchEvent(category, action, null, null);
	}

	static void sendEvent(final String category, final String action, final String label) {
		dispatchEvent(category, action, label, null);
	}

	static void sendEvent(final String category, final String action, final String label, final Long value) {
		dispatchEvent(category, action, label, value);
	}

	/**
	 * A second call leaves the existing instance and its tracker in place.
	 */
	static synchronized void init() {
		if (instance != null) {
			return;
		}
		instance = new AnalyticsTracker();
	}

	/**
	 * Category and action are set on every call, even when null. The label is added only if
	 * non-empty, and the value only if non-null, as decimal text, so 42L becomes "42".
	 */
	private static synchronized void dispatchEvent(final String category, final String action, final String label, final Long value) {
		if (instance == null) {
			return;
		}

		final h tracker = instance.getTracker();
		if (tracker == null) {
			return;
		}

		final e.a builder = new e.a();
		builder.a("&ec", category);
		builder.a("&ea", action);
		if (!TextUtils.isEmpty(label)) {
			builder.a("&el", label);
		}
		if (value != null) {
			builder.a("&ev", Long.toString(value));
		}
		try {
			tracker.a(builder.a());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized h getTracker() {
		return this.tracker;
	}

	/**
	 * Returns at once below API 14, leaving the tracker null. With ignoreExceptions true only the
	 * tracker is fetched, and neither the handler nor activity tracking is set up.
	 */
	final synchronized void initialize(final Context context, final boolean ignoreExceptions) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}
		try {
			final d analytics = d.a(context.getApplicationContext());
			analytics.f.c().b();
			this.tracker = analytics.a("UA-00000000-0");

			if (!ignoreExceptions) {
				// install the tracker's uncaught exception reporter once
				final h exceptionTracker = this.tracker;
				synchronized (exceptionTracker) {
					if (exceptionTracker.d == null) {
						final Context trackerContext = exceptionTracker.f.a;
						final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
						exceptionTracker.d = new c(exceptionTracker, previousHandler, trackerContext);
						Thread.setDefaultUncaughtExceptionHandler(exceptionTracker.d);
						exceptionTracker.b("Uncaught exceptions will be reported to Google Analytics");
					}
				}

				// switch on activity tracking through the application's lifecycle callbacks
				final h.a activityTracking = this.tracker.c;
				activityTracking.a = true;
				if (activityTracking.b >= 0L || activityTracking.a) {
					final d analyticsInstance = activityTracking.f.d();
					analyticsInstance.b.add(this.tracker.c);
					final Context appContext = analyticsInstance.f.a;
					if (appContext instanceof Application) {
						final Application application = (Application) appContext;
						// Callbacks are registered only when the context is an Application. The
						// flag set right after keeps a later initialize from registering a second
						// set.
						if (!analyticsInstance.c) {
							application.registerActivityLifecycleCallbacks(analyticsInstance.new b());
							analyticsInstance.c = true;
						}
					}
					return;
				}
				final d analyticsInstance = activityTracking.f.d();
				analyticsInstance.b.remove(this.tracker.c);
			}
		} catch (Exception e) {
			// Any failure, even one after the tracker was obtained, clears it, which turns every
			// sender into a no-op.
			this.tracker = null;
		}
	}
}
