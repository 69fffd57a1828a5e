/*
 * Measures network traffic by reading counter snapshots and turning the differences into speed,
 * bitrate and traffic texts on the newest snapshot. The first reading tries the per-UID stats file
 * for the app's UID and active interface, and falls back to device-wide TrafficStats totals; later
 * readings stay with the traffic baseline's source. The speed baseline moves to every new
 * snapshot, while the traffic baseline keeps the first one until takeSnapshot or
 * resetTrafficBaseline clears it. Baselines are swapped under the object's lock, but the read
 * itself runs outside it.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.text.TextUtils;

import java.util.ArrayList;

class TrafficMonitor {
	private static final String logTag = "v";

	private static final String[] statsCommand = new String[]{"cat", "/proc/net/xt_qtaguid/stats"};

	private volatile TrafficSnapshot lastSpeedSnapshot = null;
	private volatile TrafficSnapshot lastTrafficSnapshot = null;

	/**
	 * With a baseline present, only its source is read, so counts from the two sources are never
	 * subtracted from each other. A null result also removes "prefStatusTraffic". An exception is
	 * printed, and the value reached so far is returned.
	 */
	private static TrafficSnapshot resolveSnapshot(final Context context, final TrafficSnapshot previousSnapshot) {
		TrafficSnapshot currentSnapshot = null;
		try {
			if (previousSnapshot == null) {
				currentSnapshot = readStatsSnapshot(context, null);
				// A zero or negative timestamp is treated like a failed stats read.
				if (currentSnapshot == null || currentSnapshot.timestampMillis <= 0) {
					currentSnapshot = readTotalSnapshot();
				}
			} else if (previousSnapshot.fromStats) {
				currentSnapshot = readStatsSnapshot(context, previousSnapshot);
			} else {
				currentSnapshot = readTotalSnapshot();
			}

			if (currentSnapshot == null) {
				final SharedPreferences prefs = context.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove("prefStatusTraffic");
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentSnapshot;
	}

	private static TrafficSnapshot readStatsSnapshot(Context context, final TrafficSnapshot previousSnapshot) {
		final int myUid;
		String iface;

		if (previousSnapshot == null) {
			// Later reads reuse the baseline's UID and interface, so the same rows stay tracked
			// even after the active interface changes.
			myUid = context.getApplicationInfo().uid;
			iface = AppUtils.getActiveInterfaceName(context);
		} else {
			myUid = previousSnapshot.uid;
			iface = previousSnapshot.interfaceName;
		}
		if (myUid <= 0) {
			return null;
		} else {
			if (TextUtils.isEmpty(iface)) {
				return null;
			}
			String[] firstMatch = null;

			final ArrayList<String> lines = SopUtils.execCommandLines(statsCommand);

			if (lines != null && lines.size() > 0) {
				for (String line : lines) {
					// An exception here, such as a line too short for the fields read or
					// non-numeric counts, reaches resolveSnapshot. That method then returns null
					// without trying the totals.
					final String[] stats = line.split(" ");
					// the first two lines of this interface and UID are summed into one snapshot
					if (stats[1].equals(iface) && stats[3].equals(String.valueOf(myUid))) {
						if (firstMatch != null) {
							// Fields 5, 7 and 11 of the two matches are added; for example,
							// receive counts of 100 and 250 give rxBytes 350. Lines after the
							// second match are never read, and fewer than two matches give null.
							return new TrafficSnapshot(stats[1], Integer.parseInt(stats[3]),
									Long.parseLong(stats[5]) + Long.parseLong(firstMatch[5]),
									Long.parseLong(stats[7]) + Long.parseLong(firstMatch[7]),
									Long.parseLong(stats[11]) + Long.parseLong(firstMatch[11]));
						}
						firstMatch = stats;
					}
				}
			}
		}
		return null;
	}

	private static TrafficSnapshot readTotalSnapshot() {
		long rxBytes, txBytes;
		rxBytes = TrafficStats.getTotalRxBytes();
		txBytes = TrafficStats.getTotalTxBytes();

		if ((rxBytes != TrafficStats.UNSUPPORTED) && (txBytes != TrafficStats.UNSUPPORTED)) {
			// With exactBitrate false, computeSnapshot bases the bitrate on total received bytes,
			// since mobileRxBytes is -1 here.
			return new TrafficSnapshot(rxBytes, txBytes, false);
		} else {
			return null;
		}
	}

	/**
	 * Both baselines are cleared first, so the new snapshot gets "?" texts, and it then becomes
	 * both baselines. If nothing can be read, it returns null and both baselines stay null.
	 */
	final TrafficSnapshot takeSnapshot(final Context context) {
		synchronized (this) {
			lastTrafficSnapshot = null;
			lastSpeedSnapshot = null;
		}
		final TrafficSnapshot newSnapshot = computeSnapshot(context);
		synchronized (this) {
			lastTrafficSnapshot = newSnapshot;
			lastSpeedSnapshot = newSnapshot;
			return newSnapshot;
		}
	}

	final synchronized void resetTrafficBaseline() {
		lastTrafficSnapshot = null;
	}

	/**
	 * Returns null, leaving all texts and baselines untouched, when no snapshot could be read.
	 */
	final TrafficSnapshot computeSnapshot(final Context context) {
		TrafficSnapshot previousTrafficSnapshot = null;
		TrafficSnapshot previousSpeedSnapshot = null;

		synchronized (this) {
			previousTrafficSnapshot = lastTrafficSnapshot;
			previousSpeedSnapshot = lastSpeedSnapshot;
		}
		final TrafficSnapshot newSnapshot = resolveSnapshot(context, previousTrafficSnapshot);

		if (newSnapshot != null) {
			// speed since the previous speed snapshot
			if (previousSpeedSnapshot == null || previousSpeedSnapshot.fromStats != newSnapshot.fromStats) {
				newSnapshot.setSpeedText(context.getString(R.string.s_a_network_speed, "?", "?"));
			} else {
				final long interval = newSnapshot.timestampMillis - previousSpeedSnapshot.timestampMillis;
				final long rxDelta = newSnapshot.rxBytes - previousSpeedSnapshot.rxBytes;
				final long txDelta = newSnapshot.txBytes - previousSpeedSnapshot.txBytes;
				// A zero or negative delta leaves the speed text null. For example, 250,000 bytes
				// received and 100,000 sent over 1,000 ms give 2,000 and 800.
				if (interval > 0 && rxDelta > 0 && txDelta > 0) {
					// bits per millisecond equal kilobits per second
					newSnapshot.setSpeedText(context.getString(R.string.s_a_network_speed, String.valueOf((rxDelta * 8) / interval),
							String.valueOf((txDelta * 8) / interval)));
				}
			}

			// bitrate and traffic since the traffic baseline
			if (previousTrafficSnapshot != null) {
				final long interval = newSnapshot.timestampMillis - previousTrafficSnapshot.timestampMillis;
				final long mobileRxDelta = newSnapshot.mobileRxBytes - previousTrafficSnapshot.mobileRxBytes;
				final long rxDelta = newSnapshot.rxBytes - previousTrafficSnapshot.rxBytes;
				final long txDelta = newSnapshot.txBytes - previousTrafficSnapshot.txBytes;
				// Stats snapshots use the mobile receive delta when it is positive; all others use
				// the total one. Traffic is shown in whole megabytes, truncated, so 2,500,000
				// bytes shows as 2.
				if (interval > 0 && rxDelta > 0) {
					final long bitrate;
					if (mobileRxDelta > 0 && newSnapshot.exactBitrate) {
						bitrate = (mobileRxDelta * 8) / interval;
					} else {
						bitrate = (rxDelta * 8) / interval;
					}
					newSnapshot.setBitrateText(context.getString(R.string.s_a_network_bitrate, String.valueOf(bitrate)));
					newSnapshot.setTrafficText(context.getString(R.string.s_a_network_traffic, String.valueOf(rxDelta / 1000000), String.valueOf(txDelta / 1000000)));
				}
			} else {
				newSnapshot.setBitrateText(context.getString(R.string.s_a_network_bitrate, "?"));
				newSnapshot.setTrafficText(context.getString(R.string.s_a_network_traffic, "?", "?"));
			}

			synchronized (this) {
				// A traffic baseline set by another call during the read is kept; only an empty
				// one is filled.
				if (lastTrafficSnapshot == null) {
					lastTrafficSnapshot = newSnapshot;
				}
				lastSpeedSnapshot = newSnapshot;
			}
		}
		return newSnapshot;
	}

	final boolean hasSpeedSample() {
		return lastSpeedSnapshot != null;
	}

	/**
	 * For example, a traffic baseline at 5,000,000 received bytes and a latest snapshot at
	 * 7,000,000 give 2,000,000. Right after takeSnapshot both are the same snapshot, so the result
	 * is 0.
	 */
	final synchronized long getRxDelta() {
		return (lastTrafficSnapshot != null && lastSpeedSnapshot != null)
				? lastSpeedSnapshot.rxBytes - lastTrafficSnapshot.rxBytes : -1;
	}
}
