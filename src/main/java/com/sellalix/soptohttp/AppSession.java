/*
 * Keeps one session object, created by init and returned by getInstance, which throws until init
 * has run. The object carries the privateStream flag and a weak reference to a traffic snapshot.
 */
package com.sellalix.soptohttp;

import java.lang.ref.WeakReference;

class AppSession {
	private static final String logTag = "r";

	private static AppSession instance;

	boolean privateStream = false;

	private volatile WeakReference<TrafficSnapshot> snapshotRef = null;

	private AppSession() {
	}

	static void init() {
		if (instance != null) {
			return;
		}
		instance = new AppSession();
	}

	static AppSession getInstance() {
		if (instance == null) {
			throw new RuntimeException("This singleton (3) must be initialised before anything else");
		}
		return instance;
	}
}
