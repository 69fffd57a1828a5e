/*
 * Drives SopcastService under Robolectric against a ChannelSource stub that serves a 640 KiB
 * temporary file. start and host mimic Android's startService: they build the service, deliver the
 * command, list it as running in the test process and answer bindService with its binder. request
 * sends message 3 over the bound messenger, and replies come back through replyTo, a Handler on
 * the main looper that copies each one into replies. The engine, worker and safety Timer run on
 * other threads, so pumpUntil lets real time pass while moving the looper clock. tearDown ends a
 * live stream with ACTION_STOP before destroying the service.
 */
package com.sellalix.soptohttp;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ChannelSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service watch and the status window's 13/14 replies. The test plays Android: it starts and
 * binds SopcastService, lists it as running and moves the looper clock.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceWatchTest {
	private Application app;
	private ChannelSource source;
	private ServiceController<SopcastService> controller;
	/**
	 * Written by the reply handler; lastReply walks it inside synchronized(replies), as a
	 * synchronizedList needs when iterated.
	 */
	private final List<Message> replies = Collections.synchronizedList(new ArrayList<Message>());
	/**
	 * Activities already drained from the shadow application, so startedWith can still find them
	 * later.
	 */
	private final List<Intent> started = new ArrayList<>();
	private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) copies the reply, because the looper recycles the original once
			// handleMessage returns.
			replies.add(Message.obtain(msg));
		}
	});

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		File file = File.createTempFile("channel", ".ts");
		file.deleteOnExit();
		// 655,360 zero bytes for the stub to serve as the channel.
		Files.write(file.toPath(), new byte[640 * 1024]);
		source = new ChannelSource(file.getPath(), 0).start();
		// no look-up of the broker's name for a stream addressed by IP
		user().putBoolean("prefReplaceIpWithDomain", false).commit();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// A service still at STATUS_UNKNOWN, or one that already stopped itself, needs no
			// stop; otherwise the stop broadcast and wait let its threads end before destroy.
			if (controller.get().status != SopcastService.STATUS_UNKNOWN && !shadowOf(controller.get()).isStoppedBySelf()) {
				app.sendBroadcast(new Intent(SopcastService.ACTION_STOP));
				pumpUntil("service stopped", () -> shadowOf(controller.get()).isStoppedBySelf());
			}
			controller.destroy();
		}
		source.stop();
	}

	@Test
	public void streamAnswersRequestsCarriesActionsAndStopsOnScreenOff() throws Exception {
		user().putBoolean("prefScreenStop", true).commit();
		SopcastService service = start(SopcastService.ACTION_START);
		pumpUntil("buffer full", () -> service.status == SopcastService.STATUS_BUFFERING_FULL);

		// The ongoing notification is expected under id 1, with stop, play and save actions that
		// each open StatusActivity.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(3, notification.actions.length);
		String[] titles = {app.getString(R.string.stop_streaming_line), app.getString(R.string.play_line), app.getString(R.string.save_line)};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], notification.actions[i].title.toString());
			assertEquals(StatusActivity.class.getName(), shadowOf(notification.actions[i].actionIntent).getSavedIntent().getComponent().getClassName());
		}

		// Reply 11 carries the stream link and state, reply 12 the buffer levels, reply 13 the
		// client counts and safety timer.
		Bundle status = request(service, 11).getData();
		assertEquals(url(), status.getString(SopcastService.MESSENGER_DATA_STREAM_URL));
		assertEquals(SopcastService.STATUS_BUFFERING_FULL, status.getInt(SopcastService.MESSENGER_DATA_STATE));
		Message buffer = request(service, 12);
		assertEquals(10, buffer.getData().getInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL));
		assertEquals(100, buffer.getData().getInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL_RAW));
		Bundle stats = request(service, 13).getData();
		assertEquals(0, stats.getInt(SopcastService.MESSENGER_DATA_CLIENTS_LOCAL, -1));
		assertEquals(0, stats.getInt(SopcastService.MESSENGER_DATA_CLIENTS_REMOTE, -1));
		assertTrue(stats.getLong(SopcastService.MESSENGER_DATA_SAFETY_STOP_START_TIME) > 0);
		int left = stats.getInt(SopcastService.MESSENGER_DATA_SAFETY_STOP_TIMEOUT);
		// The safety timer has started and its remaining seconds lie in 1..180.
		assertTrue("safety seconds left " + left, left > 0 && left <= 180);

		// Cleared so lastReply(11) below finds only a state the service pushes after the screen
		// goes off; it reaches replyTo because request handed it over.
		replies.clear();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pumpUntil("stopped on screen off", () -> shadowOf(service).isStoppedBySelf());
		Bundle last = lastReply(11).getData();
		assertEquals(SopcastService.STATUS_SERVICE_DESTROYED, last.getInt(SopcastService.MESSENGER_DATA_STATE));
		assertTrue("stopped on request", last.getBoolean(SopcastService.MESSENGER_DATA_STOPPING));
	}

	/** With screen stop off, a stream started while the screen is off still connects and buffers. */
	@Test
	public void screenOffWithoutScreenStopStillStreams() throws Exception {
		user().putBoolean("prefScreenStop", false).commit();
		Intent intent = new Intent(app, SopcastService.class).setAction(SopcastService.ACTION_START).putExtra(SopcastService.EXTRA_STREAM_URL, url());
		controller = Robolectric.buildService(SopcastService.class, intent).create();
		// The screen-off broadcast is sent and idled after create but before startCommand, so the
		// stream starts with the screen already off.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		controller.startCommand(0, 1);
		host(controller);
		pumpUntil("buffer full with the screen off", () -> controller.get().status == SopcastService.STATUS_BUFFERING_FULL);
	}

	/** A stream that ended while the service stays bound starts again for the same link. */
	@Test
	public void sameLinkStartsAgainAfterItsStreamEnded() throws Exception {
		SopcastService service = start(SopcastService.ACTION_START);
		pumpUntil("buffer full", () -> service.status == SopcastService.STATUS_BUFFERING_FULL);
		app.sendBroadcast(new Intent(SopcastService.ACTION_STOP));
		pumpUntil("ended", () -> shadowOf(service).isStoppedBySelf());

		// withIntent swaps in a new start command for the same link on the still-created service;
		// start id 2 follows the first.
		controller.withIntent(new Intent(app, SopcastService.class).setAction(SopcastService.ACTION_START)
				.putExtra(SopcastService.EXTRA_STREAM_URL, url())).startCommand(0, 2);
		pumpUntil("buffer full again", () -> service.status == SopcastService.STATUS_BUFFERING_FULL);
		app.sendBroadcast(new Intent(SopcastService.ACTION_STOP));
		// isStoppedBySelf stays true from the first stop, so the end is recognised by status
		// instead.
		pumpUntil("ended again", () -> service.status == SopcastService.STATUS_SERVICE_DESTROYED);
	}

	@Test
	public void safetyTimerAlertsWhenNoPlayerConnects() throws Exception {
		// the service takes the stored delay as it is (the preference page asks for 30 s or more)
		user().putString("prefSafetyStopDelay", "1").commit();
		SopcastService service = start(SopcastService.ACTION_START);
		// Hands replyTo to the service, so the reply 13 checked below arrives without a new
		// request.
		request(service, 11);
		pumpUntil("stop counter opened", () -> startedWith("com.sellalix.soptohttp.action.STOP_COUNTER") != null);
		assertEquals(MainActivity.class.getName(), startedWith("com.sellalix.soptohttp.action.STOP_COUNTER").getComponent().getClassName());
		assertTrue(lastReply(13).getData().getLong(SopcastService.MESSENGER_DATA_SAFETY_STOP_START_TIME) > 0);
		// Without the silent flag the timer opens the stop counter instead of starting a stop.
		assertNull(startedWith(SopcastService.ACTION_STOP));
	}

	@Test
	public void silentSafetyStopEndsStreamWithoutAlert() throws Exception {
		// Both interstitial flags are off before the status window below is built.
		app.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE).edit()
				.putBoolean("prefInterstitialStatusEnabled", false).putBoolean("prefInterstitialMainEnabled", false).commit();
		user().putString("prefSafetyStopDelay", "1").putBoolean("prefSafetyStopSilent", true).commit();
		SopcastService service = start(SopcastService.ACTION_START);
		request(service, 11);
		replies.clear();
		pumpUntil("stop requested", () -> startedWith(SopcastService.ACTION_STOP) != null);
		Intent stop = startedWith(SopcastService.ACTION_STOP);
		// The stop request carries stop type 8.
		assertEquals(8, stop.getIntExtra(SopcastService.EXTRA_STOP_TYPE, 0));
		assertNull(startedWith("com.sellalix.soptohttp.action.STOP_COUNTER"));
		// After the clear, no reply 13 reached replyTo before the stop request.
		assertNull(lastReply(13));

		// Android opens the status window with the stop request; it stops the service
		Robolectric.buildActivity(StatusActivity.class, stop).setup();
		// Ending is checked by the service stopping itself, then by its final pushed state.
		pumpUntil("stopped", () -> shadowOf(service).isStoppedBySelf());
		Bundle last = lastReply(11).getData();
		assertEquals(SopcastService.STATUS_SERVICE_DESTROYED, last.getInt(SopcastService.MESSENGER_DATA_STATE));
		assertTrue("stopped on request", last.getBoolean(SopcastService.MESSENGER_DATA_STOPPING));
	}

	@Test
	public void testActionRunsSilently() throws Exception {
		SopcastService service = start(SopcastService.ACTION_TEST);
		pumpUntil("buffer full", () -> service.status == SopcastService.STATUS_BUFFERING_FULL);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.notify_title_testing), notification.extras.getString(Notification.EXTRA_TITLE));
		// A test run shows no actions and no content intent, starts no activity and shows no
		// toast.
		assertNull(notification.actions);
		assertNull(notification.contentIntent);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void statusWindowShowsClientCountsAndTraffic() throws Exception {
		user().putBoolean("prefStatusTraffic", true).commit();
		// Created without a start command, so the window binds to an idle service.
		controller = Robolectric.buildService(SopcastService.class).create();
		host(controller);
		StatusActivity window = Robolectric.buildActivity(StatusActivity.class, new Intent(app, StatusActivity.class)).setup().get();
		idle();
		// The window registered as the only client, so its messenger is the one the pushed updates
		// below go to.
		List<Messenger> clients = controller.get().clientRegistry.getClients();
		assertEquals(1, clients.size());
		Messenger messenger = clients.get(0);

		Message stats = Message.obtain(null, SopcastService.MESSAGE_ON_STATS_UPDATE);
		stats.getData().putInt(SopcastService.MESSENGER_DATA_CLIENTS_LOCAL, 1);
		stats.getData().putInt(SopcastService.MESSENGER_DATA_CLIENTS_REMOTE, 2);
		// -1 as the safety start time is sent along with counts 1 and 2.
		stats.getData().putLong(SopcastService.MESSENGER_DATA_SAFETY_STOP_START_TIME, -1);
		messenger.send(stats);
		Message traffic = Message.obtain(null, SopcastService.MESSAGE_ON_TRAFFIC_UPDATE);
		traffic.getData().putString(SopcastService.MESSENGER_DATA_BITRATE_TEXT, "bitrate 900 kb/s");
		traffic.getData().putString(SopcastService.MESSENGER_DATA_SPEED_TEXT, "speed 1 / 2");
		traffic.getData().putString(SopcastService.MESSENGER_DATA_TRAFFIC_TEXT, "traffic 3 / 4");
		messenger.send(traffic);
		idle();

		// The counts arrive as ints and are shown through s_a_clients with the strings "1" and
		// "2".
		assertEquals(app.getString(R.string.s_a_clients, "1", "2"), text(window, R.id.status_activity_clients));
		assertEquals("bitrate 900 kb/s", text(window, R.id.status_activity_bitrate));
		assertEquals("speed 1 / 2", text(window, R.id.status_activity_speed));
		assertEquals("traffic 3 / 4", text(window, R.id.status_activity_traffic));
	}

	private static String text(StatusActivity window, int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/**
	 * Returns an editor, so callers must commit before the service reads the values.
	 */
	private SharedPreferences.Editor user() {
		return app.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE).edit();
	}

	private String url() {
		// Points at the stub's port on the loopback address, with channel path /1.
		return "sop://127.0.0.1:" + source.port() + "/1";
	}

	/** What Android does with startService: create the service, deliver the command, list it as running. */
	private SopcastService start(String action) {
		Intent intent = new Intent(app, SopcastService.class).setAction(action).putExtra(SopcastService.EXTRA_STREAM_URL, url());
		controller = Robolectric.buildService(SopcastService.class, intent).create().startCommand(0, 1);
		host(controller);
		return controller.get();
	}

	private void host(ServiceController<SopcastService> controller) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, SopcastService.class);
		// ownPid lists the service as running in this process.
		info.pid = SopUtils.ownPid;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		// Later bindService calls for this component receive the binder from onBind.
		shadowOf(app).setComponentNameAndServiceForBindService(info.service, controller.get().onBind(new Intent(app, SopcastService.class)));
	}

	/** Request 3 (arg2 = reply code) to the service's bound messenger; returns the reply of that code. */
	private Message request(SopcastService service, int code) throws Exception {
		replies.clear();
		// what is 3, arg1 0 and arg2 the code of the reply asked for.
		Message msg = Message.obtain(null, 3, 0, code);
		msg.replyTo = replyTo;
		new Messenger(service.onBind(new Intent(app, SopcastService.class))).send(msg);
		// Runs the service's handling and the reply handler, both on the main looper.
		idle();
		Message reply = lastReply(code);
		assertNotNull("reply " + code, reply);
		return reply;
	}

	private Message lastReply(int what) {
		synchronized (replies) {
			// Walks backward so the newest reply of that code wins.
			for (int i = replies.size() - 1; i >= 0; i--) {
				if (replies.get(i).what == what) return replies.get(i);
			}
		}
		return null;
	}

	private Intent startedWith(String action) {
		// getNextStartedActivity hands out each intent once, so all of them are moved into started
		// first.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) started.add(intent);
		for (Intent intent : started) {
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Real time passes (the engine, the worker, the safety Timer) while the main looper's clock moves on. */
	private static void pumpUntil(String what, BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds: at least 15 s of real sleep and 90 s of looper clock before the
		// final assert fails.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		assertTrue(what, done.getAsBoolean());
	}
}
