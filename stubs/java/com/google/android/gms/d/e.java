// Stand-in for the Play-services queued success-listener call (not served here): only what com.google.android.gms.d.j and h use.
package com.google.android.gms.d;

import java.util.concurrent.Executor;

/** One queued listener call: its executor and its success listener. */
public final class e<TResult> {
	private final Executor executor;
	private final a<TResult> listener;

	public e(Executor executor, a<TResult> listener) {
		this.executor = executor;
		this.listener = listener;
	}

	/** For a task completed with a result, runs the listener with that result on the executor. */
	void a(j<TResult> task) {
		final TResult result;
		synchronized (task.a) {
			if (!task.c || task.e != null) {
				return;
			}
			result = task.d_3;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				listener.a(result);
			}
		});
	}
}
