/*
 * Tests j<String> under Robolectric: delivery through a(...) to listeners added before and after
 * completion, that only the first completion is accepted, and that a() throws once the task is
 * complete. Listeners are checked only after idle() has run the main looper's pending work, so any
 * result posted there has been delivered.
 */
package com.google.android.gms.d;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The task that completes once and tells its success listeners (on the main thread). */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listenersAddedBeforeAndAfterCompletionGetTheResultOnce() {
		final List<String> before = new ArrayList<>();
		final List<String> after = new ArrayList<>();
		j<String> task = new j<>();
		task.a(new a<String>() {
			@Override
			public void a(String result) {
				before.add(result);
			}
		});
		// Before any result, idling gives the listener nothing.
		idle();
		assertTrue(before.isEmpty());

		// The first result is accepted, which the test reads from the true return value.
		assertTrue(task.a("done"));
		idle();
		// A listener added after completion must still get the stored result, once.
		task.a(new a<String>() {
			@Override
			public void a(String result) {
				after.add(result);
			}
		});
		idle();
		assertEquals(Arrays.asList("done"), before);
		assertEquals(Arrays.asList("done"), after);
	}

	@Test
	public void onlyTheFirstCompletionCounts() {
		final List<String> got = new ArrayList<>();
		j<String> task = new j<>();
		try {
			// A null exception must throw NullPointerException and leave c false, so the later
			// "first" still counts as the first completion.
			task.a((Exception) null);
			fail("null exception accepted");
		} catch (NullPointerException expected) {
			assertFalse(task.c);
		}

		assertTrue(task.a("first"));
		// Every later completion, whether a result or an exception, returns false and leaves d_3
		// and e as the first result set them.
		assertFalse(task.a("second"));
		assertFalse(task.a(new Exception("late")));
		assertEquals("first", task.d_3);
		assertNull(task.e);
		task.a(new a<String>() {
			@Override
			public void a(String result) {
				got.add(result);
			}
		});
		idle();
		assertEquals(Arrays.asList("first"), got);
	}

	@Test
	public void completeCheckThrowsOnACompletedTask() {
		j<String> task = new j<>();
		task.a();    // not complete: passes
		task.a("done");
		try {
			// The check that passed before completion must now throw IllegalStateException with
			// this exact message.
			task.a();
			fail("no exception on a completed task");
		} catch (IllegalStateException expected) {
			assertEquals("Task is already complete", expected.getMessage());
		}
	}
}
