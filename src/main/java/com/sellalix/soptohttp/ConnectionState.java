/*
 * Mutable record of one connection attempt's flags and elapsedRealtime timestamps, plus the
 * selected index and limit, which reset leaves untouched.
 */
package com.sellalix.soptohttp;

import android.os.SystemClock;

final class ConnectionState {

	boolean requested = false;
	boolean started = false;
	boolean active = false;
	boolean stopped = false;
	boolean connected = false;
	long startedAt = -1;
	private long activeSince = -1;
	private long requestedAt = -1;
	int selectedIndex = -1;
	int limit = -1;
	private int phase = -1;

	ConnectionState(int limit) {
		super();
		// Set limit
		this.limit = limit;
	}

	final void reset() {
		this.requested = false;
		this.started = false;
		this.active = false;
		this.connected = false;
		this.stopped = false;
		this.startedAt = -1;
		this.activeSince = -1;
		this.requestedAt = -1;
	}

	/**
	 * Sets the phase and the index, then clears every flag and timestamp through reset.
	 */
	final void select(int selectedIndex) {
		this.phase = 4;
		this.selectedIndex = selectedIndex;
		reset();
	}

	/**
	 * Deactivating leaves connected true; only reset clears it.
	 */
	final void setActive(boolean active) {
		this.active = active;
		if (active) {
			// An active stream also marks the state as connected
			connected = true;
			activeSince = SystemClock.elapsedRealtime();
		}
	}

	final void markStarted() {
		this.started = true;
		this.startedAt = SystemClock.elapsedRealtime();
	}

	@SuppressWarnings("unused")
	final void markStopped() {
		// Leaves active and connected as they were.
		this.stopped = true;
		this.requested = false;
		this.started = false;
	}

	final void markRequested() {
		this.requested = true;
		this.requestedAt = SystemClock.elapsedRealtime();
	}
}
