// Stand-in for the Google Analytics tracker (the SDK is not served here): only the members AnalyticsTracker uses.
// Hits are kept in order in h.hits for tests and logged; nothing goes to the network.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class h {
	static final String TAG = "AnalyticsStandIn";

	/** Test hook: every hit sent by any tracker, in order, with the tracker's set fields (&tid, &cd). A test may clear it. */
	public static final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** The uncaught-exception reporter, once installed. */
	public c d;
	/** The app-wide pieces. */
	public final d.a f;
	/** Activity tracking. */
	public final a c;
	private final Map<String, String> fields = new HashMap<>();

	h(String trackingId, d.a service) {
		f = service;
		c = new a();
		fields.put("&tid", trackingId);
	}

	/** Sets a field sent with every later hit. */
	public synchronized void a(String key, String value) {
		fields.put(key, value);
	}

	/** Sends a hit: keeps it in hits and logs it. */
	public synchronized void a(Map<String, String> hit) {
		Map<String, String> sent = new LinkedHashMap<>(fields);
		sent.putAll(hit);
		hits.add(sent);
		Log.i(TAG, "hit " + sent);
	}

	/** Logs a message. */
	public void b(String message) {
		Log.i(TAG, message);
	}

	/** Activity tracking: enabled flag a, session timeout b (negative: none). */
	public final class a {
		public boolean a;
		public long b = -1L;
		public final d.a f = h.this.f;

		/** A started activity: sends a screen view. */
		void a(Activity activity) {
			Map<String, String> hit = new HashMap<>();
			hit.put("&t", "screenview");
			hit.put("&cd", activity.getClass().getName());
			h.this.a(hit);
		}
	}
}
