/*
 * Checks that the app's remote configuration reaches the preference files, using Robolectric and a
 * stub ConfigServer that serves the XML below and records each request's query. setUp first lets
 * the fetch queued at app start finish, then starts the server and points prefConfigUrl at it.
 * Each test then starts the application, a ConfigFetchTask or the Start button, and waits in
 * finishFetches. Last, it compares the four files with the served entries and checks the recorded
 * query. finishFetches must come after every start, because results only land once the main looper
 * runs.
 */
package com.sellalix.soptohttp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.ConfigServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote configuration (ConfigFetchTask + PrefsXmlHandler) from the app start and the channel field. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	/**
	 * The four files serverDownChangesNothing snapshots and compares, covering every prefEditor
	 * the XML names.
	 */
	private static final String[] FILES = {"pref_sellalix_temp", "pref_sellalix_user", "pref_sellalix_service", "pref_sellalix_app"};
	/**
	 * Entries without prefEditor are expected in pref_sellalix_app, for example
	 * prefRateLaunchUntilPrompt. The clear counters are served as 1 and 2, against 1 and 1 stored
	 * by the first test, so only the service counter grows.
	 */
	private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<prefs>\n"
			+ "\t<pref prefName=\"prefShareUrl\" prefType=\"STRING\" prefEditor=\"pref_sellalix_temp\">https://app.example/share</pref>\n"
			+ "\t<pref prefName=\"prefStartBuffer\" prefType=\"STRING\" prefValue=\"6\" prefEditor=\"pref_sellalix_user\"/>\n"
			+ "\t<pref prefName=\"prefRateLaunchUntilPrompt\" prefType=\"INTEGER\" prefValue=\"9\"/>\n"
			+ "\t<pref prefName=\"prefBannerViews\" prefType=\"LONG\" prefValue=\"12\" prefEditor=\"pref_sellalix_app\"/>\n"
			+ "\t<pref prefName=\"prefBannerEnabled\" prefType=\"BOOLEAN\" prefValue=\"true\" prefEditor=\"pref_sellalix_app\"/>\n"
			+ "\t<pref prefName=\"prefAutoCompleteTextView\" prefType=\"STRINGSET\" prefValue=\"sop://127.0.0.1:3912/1001, sop://127.0.0.1:3912/1002\"/>\n"
			+ "\t<pref prefName=\"prefAppbrainMenuDisabled\" prefType=\"BOOLEAN\" prefValue=\"\" prefEditor=\"pref_sellalix_app\"/>\n"
			+ "\t<pref prefName=\"prefClearUserPreferences\" prefType=\"INTEGER\" prefValue=\"1\" prefEditor=\"pref_sellalix_app\"/>\n"
			+ "\t<pref prefName=\"prefClearServicePreferences\" prefType=\"INTEGER\" prefValue=\"2\" prefEditor=\"pref_sellalix_app\"/>\n"
			+ "</prefs>\n";

	/**
	 * JUnit builds a new instance per test, so each test gets its own server while the application
	 * is shared.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConfigServer server = new ConfigServer(XML);

	@Before
	public void setUp() throws Exception {
		// The start's own fetch (at the default address) ends before the test points the app here.
		finishFetches();
		server.start();
		// commit writes at once, so the next fetch already reads this address.
		prefs("pref_sellalix_app").edit().putString("prefConfigUrl", server.baseUrl()).commit();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Waits (bounded) until the fetches queued so far have run, then delivers their results. */
	private static void finishFetches() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after every
		// fetch queued before it has run; the 20 s bound turns a hung fetch into a failure.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue("fetch still running", done.await(20, TimeUnit.SECONDS));
		// Runs what the finished tasks posted to the main looper, where their results are applied.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host creates the application (a new start of the app process) on the same files. */
	private void startApplication() {
		SopToHttpApplication started = new SopToHttpApplication();
		// Same base context as the test's application, so the new start reads and writes the same
		// preference files.
		started.attachBaseContext(app.getBaseContext());
		started.onCreate();
	}

	/**
	 * App start with the update delay passed fetches from the server: keys land in the named files
	 * (the temporary file emptied first), a STRINGSET splits on ", ", an empty value removes its key,
	 * the grown service counter clears that file only; the request carries version, flags, locale and the instance's digits.
	 */
	@Test
	public void appStartFetchesConfigurationIntoTheFiles() throws Exception {
		// The timestamp is 8 days old (691,200,000 ms), so the update delay has passed; banner
		// false and menu flag true are stored so the fetch visibly flips one and removes the
		// other.
		prefs("pref_sellalix_app").edit()
				.putLong("prefUpdateTimestamp", System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
				.putBoolean("prefBannerEnabled", false)
				.putBoolean("prefAppbrainMenuDisabled", true)
				.putString("prefPublicIp", "192.0.2.10")
				.putInt("prefClearUserPreferences", 1)
				.putInt("prefClearServicePreferences", 1).commit();
		// Keys not in the XML, so clearing of the temp and service files shows in the checks
		// below.
		prefs("pref_sellalix_temp").edit().putString("prefOldTemp", "x").commit();
		prefs("pref_sellalix_service").edit().putString("prefOldService", "x").commit();

		startApplication();
		finishFetches();

		Map<String, Object> temp = new HashMap<>();
		temp.put("prefShareUrl", "https://app.example/share");
		// Exact map equality shows prefOldTemp is gone, so the temp file was emptied before the
		// served key was written.
		assertEquals(temp, prefs("pref_sellalix_temp").getAll());
		assertEquals("6", prefs("pref_sellalix_user").getString("prefStartBuffer", null));
		// The service counter grew from 1 to 2, so prefOldService was cleared.
		assertTrue("grown counter clears the service file", prefs("pref_sellalix_service").getAll().isEmpty());
		SharedPreferences appPrefs = prefs("pref_sellalix_app");
		assertEquals(9, appPrefs.getInt("prefRateLaunchUntilPrompt", 0));
		assertEquals(12L, appPrefs.getLong("prefBannerViews", 0));
		assertTrue(appPrefs.getBoolean("prefBannerEnabled", false));
		assertEquals(new HashSet<>(Arrays.asList("sop://127.0.0.1:3912/1001", "sop://127.0.0.1:3912/1002")),
				appPrefs.getStringSet("prefAutoCompleteTextView", null));
		// The served BOOLEAN with an empty value removed the true stored above instead of writing
		// false.
		assertFalse(appPrefs.contains("prefAppbrainMenuDisabled"));
		// prefConfigUrl is not in the XML, so the fetch leaves the address set in setUp.
		assertEquals(server.baseUrl(), appPrefs.getString("prefConfigUrl", null));

		List<String> queries = server.queries();
		// One query only: the start's own fetch went to the default address before setUp
		// redirected the app.
		assertEquals(1, queries.size());
		String query = queries.get(0);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertTrue(query, query.startsWith("v=" + version + "&"));
		assertTrue(query, query.endsWith("&locale=" + Locale.getDefault()));
		assertTrue("the instance's digits", query.contains("&i=1920210&"));
		Matcher flags = Pattern.compile("&f=(\\d+)").matcher(query);
		assertTrue(query, flags.find());
		int f = Integer.parseInt(flags.group(1));
		// The mask 0x481 keeps bits 0, 7 and 10 (1 + 0x80 + 0x400); expecting 0x81 means bits 0
		// and 7 set and bit 10 clear, other bits ignored.
		assertEquals("always 1, banner off (bit 7), not pro (bit 10)", 0x81, f & 0x481);
	}

	/** A served file whose last entry removes an INTEGER key removes it and keeps the other entries. */
	@Test
	public void lastEntryRemovingAKeyKeepsTheOthers() throws Exception {
		ConfigServer removal = new ConfigServer("<prefs>\n\t<pref prefName=\"prefBannerViews\" prefType=\"LONG\" prefValue=\"12\"/>\n"
				+ "\t<pref prefName=\"prefRateLaunchUntilPrompt\" prefType=\"INTEGER\" prefValue=\"\"/>\n</prefs>\n");
		removal.start();
		SharedPreferences appPrefs = prefs("pref_sellalix_app");
		// A stored 5 makes the removal by the last, empty INTEGER entry visible.
		appPrefs.edit().putString("prefConfigUrl", removal.baseUrl()).putInt("prefRateLaunchUntilPrompt", 5).commit();
		try {
			new ConfigFetchTask(app).execute();
			finishFetches();
		} finally {
			// Stops the extra server even when finishFetches fails its wait.
			removal.stop();
		}
		assertEquals(12L, appPrefs.getLong("prefBannerViews", 0));
		assertFalse(appPrefs.contains("prefRateLaunchUntilPrompt"));
	}

	/** Plain words typed in the channel field and Start are sent as &c=. */
	@Test
	public void wordsInChannelFieldAreSentWithTheFetch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		((TextView) main.findViewById(R.id.channel_id)).setText("Hello World");
		main.findViewById(R.id.buttonStart).performClick();
		finishFetches();

		List<String> queries = server.queries();
		assertEquals(1, queries.size());
		// "Hello World" is expected lower-cased with the space as %20, and the trailing & shows
		// another parameter follows.
		assertTrue(queries.get(0), queries.get(0).contains("&c=hello%20world&"));
	}

	/** A server that is down changes no preference and calls no listener. */
	@Test
	public void serverDownChangesNothing() throws Exception {
		// With the server stopped, the fetch cannot connect.
		server.stop();
		// A non-empty temp file shows whether a failed fetch still empties it.
		prefs("pref_sellalix_temp").edit().putString("prefShareUrl", "https://app.example/share").commit();
		Map<String, Map<String, ?>> before = new HashMap<>();
		for (String file : FILES) {
			before.put(file, prefs(file).getAll());
		}
		// An array, so the lambda can count calls.
		final int[] calls = {0};
		ConfigFetchTask task = new ConfigFetchTask(app);
		task.listener = () -> calls[0]++;

		task.execute();
		finishFetches();

		assertEquals(0, calls[0]);
		for (String file : FILES) {
			assertEquals(file, before.get(file), prefs(file).getAll());
		}
	}
}
