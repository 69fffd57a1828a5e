/*
 * Drives MainActivity through Robolectric to check several behaviours of the main screen. These
 * are what it shows on launch, which StatusActivity intents the start button and the stop
 * countdown send, which inputs it refuses, and how it reacts to messages from SopcastService. A
 * test that needs the service calls serviceRunning before launching. That lists the service with
 * ActivityManager and binds its component to a local Messenger, whose handler keeps the reply
 * messenger of a type 3 message. Tests then send status and buffer messages through that messenger
 * and idle the main looper so the screen handles them. tearDown takes down whatever launch
 * started.
 */
package com.sellalix.soptohttp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: app start, starting a stream, the stop countdown and the service's replies. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Used both as the listed service's pid and as arg2 of every reply message below, so the two
	 * carry the same value.
	 */
	private static final int SERVICE_PID = 4242;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by launch; tests that build their own controllers leave it null, and tearDown then
	 * does nothing.
	 */
	private ActivityController<MainActivity> controller;
	/** The reply messenger the main screen registered with the (played) service. */
	private Messenger replyTo;

	@After
	public void tearDown() {
		if (controller != null) {
			// Pause, stop and destroy run in lifecycle order, so the screen's shutdown code runs
			// before the next test.
			controller.pause().stop().destroy();
		}
	}

	private MainActivity launch(Intent intent) {
		// setup runs create, start, post-create, resume and visible; idling afterwards runs what
		// those steps posted.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Pops recorded starts until the queue returns null, discarding anything the screen
		// started during setup.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// only what the test does next counts
		}
		return controller.get();
	}

	/** Host's part: SopcastService runs (listed by ActivityManager) and answers the app's bind. */
	private void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, SopcastService.class);
		info.pid = SERVICE_PID;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// The handler runs on the main looper, so messages from the screen are handled only when
		// the test idles it.
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only a message whose what is 3 has its replyTo kept; every other message is
				// ignored.
				if (msg.what == 3) {
					replyTo = msg.replyTo;
				}
			}
		});
		// From here any bindService to the listed component connects to this messenger's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.getBinder());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message line shows the stop countdown. */
	private boolean counting(MainActivity activity) {
		// Tries every count from 0 to 10 against the formatted counter text, since the exact
		// second shown depends on how far the looper has run.
		for (int seconds = 0; seconds <= 10; seconds++) {
			if (app.getString(R.string.status_stop_counter, seconds).equals(text(activity, R.id.message))) {
				return true;
			}
		}
		return false;
	}

	private static void start(MainActivity activity, String channel, int server) {
		((TextView) activity.findViewById(R.id.channel_id)).setText(channel);
		RadioGroup servers = activity.findViewById(R.id.servers);
		// A server of 0 means none: the group is left with no checked button.
		if (server == 0) {
			servers.clearCheck();
		} else {
			servers.check(server);
		}
		// performClick runs the click listener at once, so callers read toasts and started intents
		// right after this returns.
		activity.findViewById(R.id.buttonStart).performClick();
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** The launcher opens the stopped main screen with the last stream back in the field. */
	@Test
	public void appStartShowsStoppedScreenWithLastStream() {
		// commit writes synchronously, so the value is stored before the screen reads it during
		// setup.
		prefs("pref_sellalix_app").edit().putString("prefLastPlayedStream", "sop://127.0.0.1:3913/123456").commit();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = launch(launch);

		assertEquals(app.getString(R.string.status_stopped), text(main, R.id.message));
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutStopped).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutStreaming).getVisibility());
		// The stored link is split on restore: only its channel number goes into the field, and
		// its port 3913 is expected to check server_4.
		assertEquals("123456", text(main, R.id.channel_id));
		assertEquals(R.id.server_4, ((RadioGroup) main.findViewById(R.id.servers)).getCheckedRadioButtonId());
		for (int id : new int[] {R.id.server_1, R.id.server_2, R.id.server_3, R.id.server_4, R.id.channel_id}) {
			assertTrue(main.findViewById(id).isEnabled());
		}
	}

	/** Lifecycle tracking: the main screen created last is the latest, whatever its hash code. */
	@Test
	public void latestMainScreenIsTheOneCreatedLast() {
		ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
		ActivityController<MainActivity> b = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class));
		// Orders the two screens so that the one created last has the lower hash code. A tracker
		// ordering by hash rather than by creation would then pick the wrong one.
		boolean aHigher = a.get().hashCode() > b.get().hashCode();
		ActivityController<MainActivity> older = aHigher ? a : b;
		ActivityController<MainActivity> newer = aHigher ? b : a;
		older.setup();
		// The newer screen is only created, never resumed, so the latest state is CREATED while
		// the older screen stays RESUMED.
		newer.create();

		assertEquals(AccessLevelChecker.CREATED, AccessLevelChecker.getMainActivityState());
		// getStateFor is given 1 and the older screen's hash code, and must still report that
		// screen as resumed.
		assertEquals(AccessLevelChecker.RESUMED, AccessLevelChecker.getStateFor(1, older.get().hashCode()));
		newer.destroy();
		older.pause().stop().destroy();
	}

	/** "Remember last channel" off in the user file leaves the field empty. */
	@Test
	public void rememberLastChannelOffLeavesFieldEmpty() {
		prefs("pref_sellalix_app").edit().putString("prefLastPlayedStream", "sop://127.0.0.1:3913/123456").commit();
		// This switch lives in the user file, while the stored stream is in the app file; launch
		// reads both.
		prefs("pref_sellalix_user").edit().putBoolean("prefRememberLastChannel", false).commit();

		MainActivity main = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertEquals("", text(main, R.id.channel_id));
	}

	/** Start opens the status window with prefix + number, or with a sop:// link as typed. */
	@Test
	public void startOpensStatusWindowWithTheStream() {
		MainActivity main = launch(new Intent(app, MainActivity.class));

		// A bare number with server 3 is expected to become the 3912 prefix followed by the
		// number.
		start(main, "123456", R.id.server_3);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StatusActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("sop://127.0.0.1:3912/123456", started.getDataString());

		start(main, "sop://127.0.0.1:3913/654321", 0);
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(StatusActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("sop://127.0.0.1:3913/654321", started.getDataString());
	}

	/** Checked mistakes: each is refused with its toast and opens nothing. */
	@Test
	public void startRefusesCheckedMistakes() {
		MainActivity main = launch(new Intent(app, MainActivity.class));
		// Counting from the toasts already shown after launch keeps only the attempts below in the
		// final total.
		int toasts = ShadowToast.shownToastCount();

		// Two digits are refused without a toast, which is why six attempts below add only five
		// toasts.
		start(main, "12", R.id.server_3);
		assertEquals("too short: refused quietly", toasts, ShadowToast.shownToastCount());

		// A typed link whose channel is too short gets the invalid-URL toast, not the quiet
		// refusal.
		start(main, "sop://127.0.0.1:3912/12", 0);
		assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

		start(main, "12ab", R.id.server_3);
		assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());

		start(main, "123456", 0);
		assertEquals(app.getString(R.string.no_server_selected), ShadowToast.getTextOfLatestToast());

		// An http prefix stored for server 1 is refused as a bad prefix once server 1 is chosen.
		prefs("pref_sellalix_user").edit().putString("prefSopcastPrefix1", "http://127.0.0.1:3912/").commit();
		start(main, "123456", R.id.server_1);
		assertEquals(app.getString(R.string.invalid_url_prefix), ShadowToast.getTextOfLatestToast());

		// A disconnected Wi-Fi network as the active one makes an otherwise valid start fail the
		// connectivity check.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.DISCONNECTED));
		start(main, "123456", R.id.server_3);
		assertEquals(app.getString(R.string.no_connectivity), ShadowToast.getTextOfLatestToast());

		assertEquals(toasts + 5, ShadowToast.shownToastCount());
		// None of the six attempts opened a screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Main screen: STOP_COUNTER counts down 10 s and then asks the status window to stop the
	 * running service (type 7); a touch during the countdown cancels it.
	 */
	@Test
	public void stopCounterStopsRunningServiceUnlessTouched() {
		// The service is listed as running first, so the countdown has a running service to stop.
		serviceRunning();
		Intent counter = new Intent(app, MainActivity.class).setAction("com.sellalix.soptohttp.action.STOP_COUNTER");
		MainActivity main = launch(counter);

		// Three seconds into the countdown, the message line must show one of the counter values.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(text(main, R.id.message), counting(main));
		long now = SystemClock.uptimeMillis();
		// A single down event at 10,10 with meta state 0 is enough to cancel; no up event is sent.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Fifteen seconds is well past the 10 s countdown, so a stop would have been started had
		// the touch not cancelled it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertNull("cancelled by the touch", shadowOf(app).getNextStartedActivity());
		assertFalse(text(main, R.id.message), counting(main));

		// Delivering the same action to the live screen starts a new countdown.
		controller.newIntent(counter);
		// Nine seconds is still short of 10, so nothing is started; two more seconds make 11 and
		// pass the mark.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent stop = shadowOf(app).getNextStartedActivity();
		assertNotNull(stop);
		assertEquals(StatusActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("com.sellalix.soptohttp.action.STOP", stop.getAction());
		assertEquals(7, stop.getIntExtra("com.sellalix.soptohttp.EXTRA_STOP_TYPE", -1));
	}

	/**
	 * The service's status reply (11) shows the streaming layout with the stream's
	 * URL, and a buffer reply (12) shows the graph for its level.
	 */
	@Test
	public void serviceRepliesShowStreamAndGraph() throws Exception {
		serviceRunning();
		MainActivity main = launch(new Intent(app, MainActivity.class));
		// The screen's type 3 registration, sent during launch, is what set replyTo.
		assertNotNull("the main screen registered with the service", replyTo);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutStreaming).getVisibility());

		String url = "sop://127.0.0.1:3912/123456";
		// arg2 carries SERVICE_PID, the same pid the listed service has.
		Message status = Message.obtain(null, SopcastService.MESSAGE_ON_STATUS_UPDATE, 8902, SERVICE_PID);
		Bundle data = new Bundle();
		data.putString(SopcastService.MESSENGER_DATA_STREAM_URL, url);
		data.putString(SopcastService.MESSENGER_DATA_STREAM_NAME, "A channel");
		data.putInt(SopcastService.MESSENGER_DATA_STATE, SopcastService.STATUS_CONNECTED);
		data.putBoolean(SopcastService.MESSENGER_DATA_PRIVATE, false);
		data.putBoolean(SopcastService.MESSENGER_DATA_STOPPING, false);
		status.setData(data);
		// The message is queued on the screen's handler; idling the main looper delivers it.
		replyTo.send(status);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutStreaming).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.layoutStopped).getVisibility());
		assertEquals(url, text(main, R.id.stream));

		Message buffer = Message.obtain(null, SopcastService.MESSAGE_ON_BUFFER_LEVEL_UPDATE, 8902, SERVICE_PID);
		data = new Bundle();
		// Level 6 is expected to select the graph_6 drawable; the raw value 60 is sent alongside
		// it.
		data.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL, 6);
		data.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL_RAW, 60);
		buffer.setData(data);
		replyTo.send(buffer);
		shadowOf(Looper.getMainLooper()).idle();

		ImageView graph = main.findViewById(R.id.main_graph);
		assertEquals(View.VISIBLE, graph.getVisibility());
		assertEquals(R.drawable.graph_6, shadowOf(graph.getDrawable()).getCreatedFromResId());
		// After a connected status and a buffer level, the play button must be enabled.
		assertTrue(main.findViewById(R.id.buttonPlay).isEnabled());
	}
}
