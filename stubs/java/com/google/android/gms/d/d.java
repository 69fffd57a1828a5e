// Stand-in for the Play-services task executors (not served here): only the default executor com.google.android.gms.d.j uses.
package com.google.android.gms.d;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class d {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The default executor: runs on the main thread. */
	public static final Executor a = new Executor() {
		@Override
		public void execute(Runnable command) {
			mainHandler.post(command);
		}
	};
}
