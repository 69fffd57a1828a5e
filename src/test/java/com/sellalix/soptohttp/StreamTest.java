package com.sellalix.soptohttp;

import android.app.AlertDialog;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stream opened by a sop:// link, played, saved and stopped, through the app and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private StreamHost host;

	@After
	public void tearDown() throws Exception {
		// Null for tests without a stream; close() also ends a stream that a failed assertion left
		// running.
		if (host != null) host.close();
	}

	@Test
	public void sopLinkFromAnotherAppStreamsIsRememberedAndStops() throws Exception {
		host = new StreamHost();
		String link = host.link(77);
		// Privacy, local address and traffic extras are all off, so save stays visible while the
		// address and traffic rows are hidden, as asserted below.
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("stream_name", "Channel 77")
				.putExtra("make_private", false).putExtra("show_local_address", false).putExtra("show_traffic", false));
		TextView message = activity.findViewById(R.id.status_activity_message);
		// Recording starts before the first await, so passing status texts that the final check
		// would miss are kept too.
		List<String> seen = record(message);
		assertEquals("Channel 77", text(activity, R.id.status_activity_name));
		assertEquals(link, text(activity, R.id.status_activity_stream));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.status_save).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.status_activity_local_url).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.status_activity_traffic).getVisibility());

		String streaming = app.getString(R.string.s_a_streaming);
		// The recorded texts become the failure message, showing which status the stream stalled
		// at.
		assertTrue(seen.toString(), host.await(() -> streaming.contentEquals(message.getText()), 15000));
		// Only order is checked, not adjacency: other texts may come between them, and a text may
		// repeat.
		assertInOrder(seen, app.getString(R.string.s_a_connecting), app.getString(R.string.s_a_connected),
				app.getString(R.string.s_a_buffering), streaming);
		ImageView graph = activity.findViewById(R.id.status_activity_graph);
		assertEquals(View.VISIBLE, graph.getVisibility());
		int graphId = shadowOf(graph.getDrawable()).getCreatedFromResId();
		// Any of seven graph levels is accepted, since how full the buffer is at the moment
		// streaming shows depends on timing.
		List<Integer> full = Arrays.asList(R.drawable.graph_4, R.drawable.graph_5, R.drawable.graph_6, R.drawable.graph_7,
				R.drawable.graph_8, R.drawable.graph_9, R.drawable.graph_10);
		assertTrue("buffer graph " + graphId, full.contains(graphId));
		SharedPreferences prefs = app.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		// The history keeps only the channel number 77, while the last played entry keeps the full
		// link.
		assertEquals(Collections.singleton("77"), prefs.getStringSet("prefAutoCompleteTextView", null));
		assertEquals(link, prefs.getString("prefLastPlayedStream", null));

		activity.findViewById(R.id.status_stop).performClick();
		// Stop must both finish the window and end the service; the host reaps the service once it
		// sees stopSelf or stopService.
		assertTrue(host.await(() -> activity.isFinishing() && !host.running(), 10000));
	}

	/** History: adding to a stored history and removing from it both reach the stored file. */
	@Test
	public void historyChangesReachTheFile() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		DeviceUtils.addToHistory(prefs, "sop://127.0.0.1:3912/1001");
		DeviceUtils.addToHistory(prefs, "sop://127.0.0.1:3912/1002");
		DeviceUtils.removeFromHistory(prefs, "sop://127.0.0.1:3912/1001");
		// Waits for queued SharedPreferences writes to finish, so the file read below sees both
		// changes.
		QueuedWork.waitToFinish();
		String file = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/pref_sellalix_app.xml").toPath()), StandardCharsets.UTF_8);
		// Matches an XML element's text: the stored history entry is the channel number, 1002 kept
		// and 1001 removed.
		assertTrue(file, file.contains(">1002<"));
		assertFalse(file, file.contains(">1001<"));
	}

	@Test
	public void playHandsTheLocalStreamToThePlayer() throws Exception {
		host = new StreamHost();
		Bundle extras = new Bundle();
		// An arbitrary extra, checked later to be copied into the player intent.
		extras.putString("k", "v");
		// The player package is named but not installed yet, so the automatic start at full buffer
		// must fail.
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(host.link(5))).putExtra("stream_name", "Five")
				.putExtra("video_player_package", "org.example.player").putExtra("video_player_extras", extras));
		// at full buffer the player starts by itself; with none installed the user is told
		String noPlayer = app.getString(R.string.no_player);
		assertTrue(host.await(() -> ShadowToast.showedToast(noPlayer), 15000));
		// The failed automatic start must leave no view activity behind.
		assertNull(host.nextActivity(Intent.ACTION_VIEW));

		install("org.example.player", Intent.ACTION_VIEW, "video/*", "http");
		activity.findViewById(R.id.status_play).performClick();
		Intent play = host.nextActivity(Intent.ACTION_VIEW);
		assertNotNull(play);
		assertEquals("org.example.player", play.getPackage());
		assertEquals("video/*", play.getType());
		assertEquals("Five", play.getStringExtra("title"));
		assertEquals("v", play.getStringExtra("k"));
		Uri uri = play.getData();
		assertEquals("http://127.0.0.1:" + uri.getPort(), uri.toString());

		// Plays the player's part: one HTTP request to the local port, then the whole stream.
		try (Socket player = new Socket("127.0.0.1", uri.getPort())) {
			player.setSoTimeout(15000);
			player.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes());
			InputStream in = player.getInputStream();
			// last holds the four most recent bytes, with older ones shifted out; after "\r\n\r\n"
			// it equals 0x0D0A0D0A and the loop ends. A read of -1 fails the test instead of
			// looping.
			for (int last = 0, c; last != 0x0D0A0D0A; last = last << 8 | c) {
				assertTrue((c = in.read()) >= 0);    // the response head ends with an empty line
			}
			String oneLocal = app.getString(R.string.s_a_clients, "1", "0");
			TextView clients = activity.findViewById(R.id.status_activity_clients);
			// Polled through host.await(), which keeps the looper and the stream moving while the
			// clients row updates.
			assertTrue(clients.getText().toString(), host.await(() -> oneLocal.contentEquals(clients.getText()), 10000));
			byte[] got = new byte[host.bytes.length];
			// Reads exactly SIZE bytes after the head; readFully throws on an early end, and the
			// 15 s socket timeout bounds a stall.
			new DataInputStream(in).readFully(got);
			assertArrayEquals(host.bytes, got);
		}
	}

	@Test
	public void saveSendsTheStreamToAListAppOrOffersOne() throws Exception {
		host = new StreamHost();
		String link = host.link(9);
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("stream_name", "Nine"));
		TextView message = activity.findViewById(R.id.status_activity_message);
		String streaming = app.getString(R.string.s_a_streaming);
		assertTrue(host.await(() -> streaming.contentEquals(message.getText()), 15000));

		activity.findViewById(R.id.status_save).performClick();
		// With no list app installed, save shows a dialog and starts no activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog != null && dialog.isShowing());
		assertEquals(app.getString(R.string.tvstreams_title), shadowOf(dialog).getTitle().toString());
		assertNull(host.nextActivity("com.sellalix.soptohttp.action.SAVE"));

		// A SAVE handler for text/plain with no scheme; the second click must now start it instead
		// of showing the dialog.
		install("org.example.streams", "com.sellalix.soptohttp.action.SAVE", "text/plain", null);
		activity.findViewById(R.id.status_save).performClick();
		Intent save = host.nextActivity("com.sellalix.soptohttp.action.SAVE");
		assertNotNull(save);
		assertEquals(link, save.getStringExtra("com.sellalix.soptohttp.EXTRA_STREAM_URL"));
		assertEquals("Nine", save.getStringExtra("com.sellalix.soptohttp.EXTRA_STREAM_NAME"));
	}

	@Test
	public void unreachableSourceEndsInTheTimeoutError() throws Exception {
		host = new StreamHost();
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		// make_private set to true must hide the save button, checked next.
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("sop://127.0.0.1:" + closedPort + "/3"))
				.putExtra("stream_name", "Three").putExtra("make_private", true));
		assertEquals(View.GONE, activity.findViewById(R.id.status_save).getVisibility());
		// Given 20 s, more than the other awaits, since the service has to give up on the source
		// before the window finishes.
		assertTrue(host.await(() -> activity.isFinishing() && !host.running(), 20000));
		// Both the socket error toast and the timeout toast must have shown along the way.
		assertTrue(ShadowToast.showedToast(app.getString(R.string.ERRSTR_SOCKET)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.status_timeout)));
	}

	/** With the settings untouched the traffic rows are hidden and the service is not asked for traffic. */
	@Test
	public void trafficRowsHiddenWithDefaults() throws Exception {
		host = new StreamHost();
		// No extras at all, so every display option takes its default.
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(host.link(1))));
		for (int id : new int[] {R.id.status_activity_traffic, R.id.status_activity_speed, R.id.status_activity_bitrate}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		// Read straight from the shadow before any step(), since step() would consume the start
		// intent.
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// The default of true makes this fail when the extra is missing; only an explicit false
		// passes.
		assertFalse(start.getBooleanExtra(SopcastService.EXTRA_SHOW_TRAFFIC, true));
	}

	@Test
	public void nonSopLinkClosesTheWindow() {
		// No host: the window must finish without starting any service.
		StatusActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/live")));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	private static StatusActivity open(Intent view) {
		// setup() runs create, start, resume and visible, so the views are laid out before the
		// test reads them.
		return Robolectric.buildActivity(StatusActivity.class, view).setup().get();
	}

	private static String text(StatusActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A player (or stream-list) app that handles action on the given type. */
	private static void install(String pkg, String action, String type, String scheme) throws Exception {
		// The activity class name is only a label; resolution goes by the filter.
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		IntentFilter filter = new IntentFilter(action, type);
		// Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would not
		// match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Null for apps matched on action and type alone.
		if (scheme != null) filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** Every text the view shows from now on, in order. */
	private static List<String> record(TextView view) {
		List<String> seen = new ArrayList<>();
		view.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// onTextChanged receives the whole new text, so every change adds one entry,
				// repeats included.
				seen.add(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return seen;
	}

	private static void assertInOrder(List<String> seen, String... texts) {
		int from = 0;
		for (String text : texts) {
			// Searches only after the previous match, so each text must come later than the one
			// before it.
			int at = seen.subList(from, seen.size()).indexOf(text);
			assertFalse(text + " not in order in " + seen, at < 0);
			// With seen [a, b, a, c] and texts a, c: a is found at 0 and from becomes 1; c is at
			// index 2 of [b, a, c] and from becomes 1 + 2 + 1 = 4.
			from += at + 1;
		}
	}
}
