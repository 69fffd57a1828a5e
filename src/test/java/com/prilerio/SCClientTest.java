/*
 * Tests the SCClient singleton against a local ChannelSource serving a file of zero bytes. The
 * first test checks the zero-argument and unknown-id results; the second follows one channel from
 * start through its events and buffer level to stop. Events arrive through the main looper, so
 * pumpUntil both waits in real time and idles the looper.
 */
package com.prilerio;

import android.os.Looper;

import com.sellalix.soptohttp.SopConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ChannelSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine client SCClient and its ConnectionTracker over libsc (the engine stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class SCClientTest {

	@Test
	public void zeroPortStartsNothingAndUnknownStopReturnsZero() throws Exception {
		SCClient.initInstance();
		SCClient client = SCClient.getInstance();
		int port = freePort();
		// A zero as the second argument starts nothing, returns 0 and leaves the id unregistered
		// with state -1.
		assertEquals(0, client.start("sop://127.0.0.1:1/1", 0, port, ""));
		assertEquals(-1, client.getState(port));
		assertFalse(client.tracker.isRegistered(port));
		// A zero as the third argument also returns 0.
		assertEquals(0, client.start("sop://127.0.0.1:1/1", 4020, 0, ""));
		// Stopping an id that was never started still returns 0.
		assertEquals(0, client.stop(port));
	}

	@Test
	public void startAndStopDeliverEventsAndStateNeedsConnection() throws Exception {
		File file = File.createTempFile("channel", ".ts");
		file.deleteOnExit();
		// 256 KiB of zeros gives the source data to serve.
		Files.write(file.toPath(), new byte[256 * 1024]);
		ChannelSource source = new ChannelSource(file.getPath(), 0).start();
		SCClient.initInstance();
		SCClient client = SCClient.getInstance();
		int port = freePort();
		List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
		// The id is filtered because the singleton's listener could hear other ids.
		client.listener = (id, event) -> {
			if (id == port) events.add(event);
		};
		try {
			client.init(new SopConfig());
			// On success, start returns the id it was given, here the free port.
			assertEquals(port, client.start("sop://127.0.0.1:" + source.port() + "/5", 4020, port, ""));
			// getState gives 0 at once, but queryState stays -1 until event 1 arrives.
			assertEquals(0, client.getState(port));
			// connecting: no buffer level until event 1
			assertEquals(-1, client.queryState(port));
			pumpUntil(() -> !events.isEmpty());
			assertEquals(Arrays.asList(1), events);
			int level = client.queryState(port);
			assertTrue("level " + level, level >= 0 && level <= 100);
			// Waits until the buffer level reaches 100.
			pumpUntil(() -> client.queryState(port) == 100);

			// stop returns 0 and delivers event 2, after which both state queries give -1 again.
			assertEquals(0, client.stop(port));
			pumpUntil(() -> events.size() == 2);
			assertEquals(Arrays.asList(1, 2), events);
			assertEquals(-1, client.getState(port));
			assertEquals(-1, client.queryState(port));
		} finally {
			// Cleanup runs even after a failed assertion, so the engine and source don't leak into
			// later tests.
			client.listener = null;
			client.stop(port);
			client.release();
			source.stop();
		}
	}

	private static int freePort() throws Exception {
		// Binds port 0 so the system picks a free port, then closes the socket so the client can
		// use that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Events come through Handler.postDelayed on the main looper: idle it while real time passes. */
	private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of 50 ms, about 10 s of real time, and each round moves the looper
		// clock on by 200 ms; if the condition still isn't met, the assertion fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		assertTrue(done.getAsBoolean());
	}
}
