/*
 * Robolectric gives no real process or scheduler, so a streaming test drives everything from its
 * own thread through step(). Each step drains the service starts the app asked for, reaps a
 * service that stopped, sleeps 50 ms of real time for the socket threads, then moves the main
 * looper 300 ms. The fields startId and destroyed together hold the service's lifecycle: startId 0
 * means never started, destroyed only ever turns true, and running() reads both. A host is built
 * once per test, polled through await(), and closed last, since only close() stops the
 * ChannelSource.
 */
package com.sellalix.soptohttp;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;
import java.util.function.BooleanSupplier;

import stubs.ChannelSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, not a test: plays Android's part for a test that streams. It serves random bytes from
 * a channel source on 127.0.0.1, holds SopcastService ready to answer the app's bind, delivers the
 * intents the app starts the service with, lists the service as running while it runs, destroys it
 * once it stops itself, and moves the main looper's clock while real time passes.
 * Use: host = new StreamHost(); ... host.await(condition, ms) ...; host.close() in @After.
 */
final class StreamHost {
	/**
	 * Eight seconds of the source's rate: a slow machine still reaches streaming and counts a player
	 * well before the source ends; only a test that reads the whole stream waits that long.
	 */
	static final int SIZE = 512 * 1024;
	/** Main-looper time moved per step (each step sleeps 50 ms), so the service queries every pass. */
	private static final long STEP_MS = 300;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Seeded with SIZE, so every host serves the same bytes; a test compares a client's full read
	 * against this array.
	 */
	final byte[] bytes = new byte[SIZE];
	final ChannelSource source;
	final ServiceController<SopcastService> service;
	/**
	 * Counts startCommand calls; it stays 0 until the first intent with an action arrives, so
	 * running() is false before then.
	 */
	private int startId;
	/**
	 * Set once in destroy() and never cleared, so after it further start intents are dropped and
	 * running() stays false.
	 */
	private boolean destroyed;

	StreamHost() throws IOException {
		new Random(SIZE).nextBytes(bytes);
		File file = File.createTempFile("channel", ".ts");
		// Removed at JVM exit rather than in close(), since the source reads this file for as long
		// as it runs.
		file.deleteOnExit();
		Files.write(file.toPath(), bytes);
		source = new ChannelSource(file.getPath(), 0).start();
		// no name look-ups off the machine, no interstitial between the stream's end and the window's
		app.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE).edit().putBoolean("prefReplaceIpWithDomain", false).commit();
		app.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE).edit().putBoolean("prefInterstitialStatusEnabled", false).commit();
		// created ahead, not yet running: the app's bind (flags 0) attaches to it
		service = Robolectric.buildService(SopcastService.class).create();
		// Hands the app's bindService the binder of the already created service, so binding works
		// without a start; running() stays false until a start intent goes through step().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SopcastService.class), service.get().onBind(null));
	}

	/** The sop:// link of a channel on the source. */
	String link(int channel) {
		return "sop://127.0.0.1:" + source.port() + "/" + channel;
	}

	/** True while the service has been started and has not stopped. */
	boolean running() {
		return startId > 0 && !destroyed;
	}

	/** One step: deliver started services (bind intents carry no action), reap a stopped service, let time pass. */
	void step() throws InterruptedException {
		// Intents without an action are consumed here and do nothing, so only real start commands
		// raise startId.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// A start after destroy() is dropped, so the destroyed controller gets no further
			// commands.
			if (intent.getAction() != null && !destroyed) {
				// Start ids run 1, 2, 3 and so on; the second start of a run gets id 2.
				service.withIntent(intent).startCommand(0, ++startId);
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new ComponentName(app, SopcastService.class);
				// Lists the service under SopUtils.ownPid, so a lookup of this process's running
				// services in ActivityManager finds it; setServices replaces the list, so repeat
				// starts keep one entry.
				info.pid = SopUtils.ownPid;
				shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
			}
		}
		// Either way of stopping, stopSelf inside the service or stopService from the app, reaps
		// it; the running() check keeps destroy() from being called twice.
		if (running() && (shadowOf(service.get()).isStoppedBySelf() || shadowOf(app).getNextStoppedService() != null)) {
			destroy();
		}
		Thread.sleep(50);
		// 300 ms of looper time per 50 ms slept, so main-thread work runs about six times faster
		// than real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
	}

	/** Steps until done holds or timeoutMs of real time pass; returns whether it holds. */
	boolean await(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		// The deadline is in real time, not looper time: a 15000 ms await makes at most about
		// 15000 / 50 = 300 steps, which is up to 90 s of looper time.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!done.getAsBoolean()) {
			// Checked only after the condition, so a condition already true returns true even with
			// a timeout of 0.
			if (System.currentTimeMillis() > end) return false;
			step();
		}
		return true;
	}

	/** The first activity the app started since the last call with this action, or null. */
	Intent nextActivity(String action) {
		// Started activities with another action are consumed and lost to later calls; an intent
		// with a null action never matches.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (action.equals(intent.getAction())) return intent;
		}
		return null;
	}

	/** Stops a stream still running (as the app's STOP broadcast does), ends the service and the source. */
	void close() throws Exception {
		if (running()) {
			app.sendBroadcast(new Intent(SopcastService.ACTION_STOP).setPackage(app.getPackageName()));
			// The result is ignored: a service that has not stopped within 10 s is destroyed just
			// below anyway.
			await(() -> !running(), 10000);
		}
		// Covers a service that never started and one that did not stop in time.
		if (!destroyed) destroy();
		source.stop();
	}

	/**
	 * Sets destroyed first so running() turns false, then destroys the controller and empties
	 * ActivityManager's list, so nothing still sees the service as running.
	 */
	private void destroy() {
		destroyed = true;
		service.destroy();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
	}
}
