// Stand-in for the Google Analytics hit builders (the SDK is not served here): only the members AnalyticsTracker uses.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {
	/** Builds an event hit (&t=event). */
	public static class a {
		private final Map<String, String> hit = new HashMap<>();

		public a() {
			this("event");
		}

		a(String type) {
			hit.put("&t", type);
		}

		/** Sets a field of the hit. */
		public void a(String key, String value) {
			hit.put(key, value);
		}

		/** The hit. */
		public Map<String, String> a() {
			return new HashMap<>(hit);
		}
	}

	/** Builds an exception hit (&t=exception). */
	public static class b extends a {
		public b() {
			super("exception");
		}

		/** The exception description (&exd). */
		public void a(String description) {
			a("&exd", description);
		}

		/** Whether the exception was fatal (&exf, 1 or 0). */
		public void a(boolean fatal) {
			a("&exf", fatal ? "1" : "0");
		}
	}
}
