/*
 * Checks that events reach the tracker only after it is set up. Each test first clears h.hits,
 * then calls the static AnalyticsTracker methods or the application's uncaught-exception handler.
 * It then reads back the entries whose "&t" field is "event". Clearing first means counts and
 * indexes start from zero in every test. The crash test swaps the application's stored default
 * handler through reflection, so the passed-on exception is collected instead of ending the run.
 */
package com.sellalix.soptohttp;

import com.google.android.gms.analytics.h;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Events reach the analytics tracker the application set up. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

	/**
	 * Collects, in their stored order, only the entries of h.hits whose "&t" key equals "event".
	 * Iteration holds the lock on h.hits, so code that also synchronizes on it cannot change it
	 * mid-loop.
	 */
	private static List<Map<String, String>> events() {
		List<Map<String, String>> events = new ArrayList<>();
		synchronized (h.hits) {
			for (Map<String, String> hit : h.hits) {
				if ("event".equals(hit.get("&t"))) events.add(hit);
			}
		}
		return events;
	}

	@Test
	public void eventCarriesItsFieldsAndLeavesOutEmptyOnes() {
		h.hits.clear();
		AnalyticsTracker.sendEvent("Player", "Started", "VLC", 42L);
		// An empty label and a null value must leave "&el" and "&ev" out of the event entirely,
		// rather than present with empty text.
		AnalyticsTracker.sendEvent("Player", "Stopped", "", null);

		List<Map<String, String>> events = events();
		assertEquals(2, events.size());
		Map<String, String> full = events.get(0);
		assertEquals("Player", full.get("&ec"));
		assertEquals("Started", full.get("&ea"));
		assertEquals("VLC", full.get("&el"));
		// The Long 42 is expected as its decimal text.
		assertEquals("42", full.get("&ev"));
		Map<String, String> bare = events.get(1);
		assertEquals("Stopped", bare.get("&ea"));
		assertFalse(bare.containsKey("&el"));
		assertFalse(bare.containsKey("&ev"));
	}

	/** An ad library's crash on the main thread is reported, then passed to the default handler, which ends the app. */
	@Test
	public void adCrashOnMainThreadIsReportedAndPassedOn() {
		SopToHttpApplication app = (SopToHttpApplication) RuntimeEnvironment.getApplication();
		List<Throwable> passed = new ArrayList<>();
		// Replacing the stored default handler with a collector lets the test see what is passed
		// on, without the runtime ending.
		ReflectionHelpers.setField(app, "defaultExceptionHandler", (Thread.UncaughtExceptionHandler) (thread, ex) -> passed.add(ex));
		RuntimeException crash = new RuntimeException("ad");
		// This single frame is the whole stack, so the handler has only this ad-library class to
		// classify the crash by.
		crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.mopub.mobileads.MoPubView", "loadAd", "MoPubView.java", 1)});
		h.hits.clear();

		ReflectionHelpers.<Thread.UncaughtExceptionHandler>getField(app, "uncaughtExceptionHandler").uncaughtException(Thread.currentThread(), crash);
		// Expected action is the ad prefix joined to the current thread's name; a thread named
		// main would give "Mopub-main".
		assertEquals("Mopub-" + Thread.currentThread().getName(), events().get(0).get("&ea"));
		assertEquals(Collections.singletonList(crash), passed);
	}

	@Test
	public void nothingIsSentBeforeInit() {
		ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);    // as before the application's start
		h.hits.clear();
		AnalyticsTracker.sendEvent("Player", "Started", "VLC", 42L);
		AnalyticsTracker.sendException(RuntimeEnvironment.getApplication(), new IllegalStateException());
		AnalyticsTracker.setCustomDimension("Main");
		assertTrue(h.hits.isEmpty());

		AnalyticsTracker.init();    // no tracker yet
		AnalyticsTracker.sendEvent("Player", "Started");
		assertTrue(h.hits.isEmpty());

		// Only after initialize with the application does the same two-argument send add exactly
		// one event.
		AnalyticsTracker.getInstance().initialize(RuntimeEnvironment.getApplication(), true);
		AnalyticsTracker.sendEvent("Player", "Started");
		assertEquals(1, events().size());
	}
}
