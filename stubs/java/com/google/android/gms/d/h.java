// Stand-in for the Play-services listener queue of a task (not served here): only what com.google.android.gms.d.j uses.
package com.google.android.gms.d;

import java.util.ArrayDeque;

public final class h<TResult> {
	/** The lock that guards b. */
	final Object a = new Object();
	/** The queued listener calls; created by the first one queued. */
	ArrayDeque<e<TResult>> b;

	/** Runs and removes the queued calls, each once; j calls it once the task is complete. */
	void a(j<TResult> task) {
		while (true) {
			e<TResult> call;
			synchronized (a) {
				if (b == null || (call = b.poll()) == null) {
					return;
				}
			}
			call.a(task);
		}
	}
}
