// Stand-in for the Google Analytics exception describer (the SDK is not served here): only the members AnalyticsTracker uses.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class g {
	/**
	 * Arguments ignored; the SDK's parser prefers frames from the given packages.
	 */
	public g(Context context, Collection<String> packages) {
	}

	/** Describes an exception: its class, where it was thrown and the thread. */
	public String a(String threadName, Throwable throwable) {
		StackTraceElement[] trace = throwable.getStackTrace();
		String where = trace.length == 0 ? "" : " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")";
		return throwable.getClass().getSimpleName() + where + " {" + threadName + "}";
	}
}
