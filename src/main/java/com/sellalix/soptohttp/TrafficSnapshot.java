/*
 * Holds one reading of received and sent byte counters, stamped with the time since boot, plus
 * display texts that TrafficMonitor fills in later. The first constructor marks a device-total
 * reading, with no interface, UID -1 and mobileRxBytes -1. The second marks a per-interface,
 * per-UID stats reading, with fromStats and exactBitrate set.
 */
package com.sellalix.soptohttp;

import android.os.SystemClock;

final class TrafficSnapshot {
	volatile String speedText = null;
	volatile String trafficText = null;
	volatile String bitrateText = null;

	/**
	 * Taken from SystemClock.elapsedRealtime, so intervals are unaffected by changes to the wall
	 * clock.
	 */
	final long timestampMillis;
	final long rxBytes;
	final long txBytes;
	final long mobileRxBytes;

	final boolean fromStats;
	final boolean exactBitrate;

	volatile long cachedRxSpeed = -1L;
	volatile long cachedTxSpeed = -1L;

	final String interfaceName;
	final int uid; // per-application traffic tracking

	TrafficSnapshot(final long rxBytes, final long txBytes, final boolean exactBitrate) {
		this.interfaceName = null;
		this.uid = -1;
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
		this.mobileRxBytes = -1;
		this.timestampMillis = SystemClock.elapsedRealtime();
		this.fromStats = false;
		this.exactBitrate = exactBitrate;
	}

	TrafficSnapshot(final String interfaceName, final int uid, final long rxBytes, final long txBytes, final long mobileRxBytes) {
		this.interfaceName = interfaceName;
		this.uid = uid;
		this.rxBytes = rxBytes;
		this.txBytes = txBytes;
		this.mobileRxBytes = mobileRxBytes;
		this.timestampMillis = SystemClock.elapsedRealtime();
		this.fromStats = true;
		this.exactBitrate = true;
	}

	/**
	 * Each text stays null until computeSnapshot sets it, and it skips setting some of them when a
	 * delta is zero or less.
	 */
	final synchronized void setTrafficText(final String trafficText) {
		this.trafficText = trafficText;
	}

	final synchronized void setBitrateText(final String bitrateText) {
		this.bitrateText = bitrateText;
	}

	final synchronized void setSpeedText(final String speedText) {
		this.speedText = speedText;
	}
}
