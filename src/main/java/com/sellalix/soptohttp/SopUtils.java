/*
 * Static helpers with no shared state apart from ownPid, which is read once when the class loads.
 * The /proc helpers build a pid to parent-pid table, walk it breadth-first from a root pid, and
 * kill only pids found under this process, so each kill first reads /proc again. The other helpers
 * read network addresses, preferences and the call state, each turning failure into null, -1 or a
 * default, and start the status or main window with fixed intent flags.
 */
package com.sellalix.soptohttp;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class SopUtils {

	/**
	 * This process's pid as the kernel gives it (/proc/self), or -1 when unknown.
	 */
	static final int ownPid = readOwnPid();

	/**
	 * /proc/self is a link to /proc/<pid>, so the canonical path's last part is this process's
	 * pid; any failure gives -1.
	 */
	private static int readOwnPid() {
		try {
			return Integer.parseInt(new File("/proc/self").getCanonicalFile().getName());
		} catch (Exception e) {
			return -1;
		}
	}

	static String stackTraceToString(Throwable throwable) {
		final StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * @return The lines the command writes to its output, or null when it cannot run
	 */
	static ArrayList<String> execCommandLines(String[] command) {
		// Only standard output is read, up to its end, before waitFor; a command that prints
		// nothing gives an empty list, while null means it failed to start, failed while being
		// read, or was interrupted.
		try {
			final Process process = Runtime.getRuntime().exec(command);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			final ArrayList<String> lines = new ArrayList<>();
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();
			process.waitFor();
			return lines;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @param ipv4 True: this device's IPv4 address, false: its IPv6 address (without the scope)
	 * @return The first address of that kind that is not a loopback one, or null
	 */
	static String getLocalIpAddress(boolean ipv4) {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == ipv4) {
						// Cuts off an IPv6 scope such as %wlan0; IPv4 text has no % and passes
						// unchanged. Interfaces and addresses are checked in the order the system
						// lists them.
						return address.getHostAddress().split("%")[0];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return The first IPv4 address of the host as text, or null when it does not resolve
	 */
	static String resolveHost(String host) {
		try {
			// May block while the name is looked up; an IP literal resolves without a lookup, and
			// a name with only IPv6 addresses gives null.
			for (InetAddress address : InetAddress.getAllByName(host)) {
				if (address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		} catch (Exception ignored) {
			// the host does not resolve
		}
		return null;
	}

	/**
	 * @return The host of a sop:// URL when it is an IPv4 address, otherwise null
	 */
	static String extractIp(String url) {
		// The URL must not be null; trim allows spaces around it, and a host given as a name gives
		// null.
		final String host = Uri.parse(url.trim()).getHost();
		return AppUtils.isValidIpv4(host) ? host : null;
	}

	/**
	 * Reads an int that a preference page keeps as a string. Unset or unreadable gives defValue.
	 */
	static int getIntPref(SharedPreferences prefs, String key, int defValue) {
		try {
			// For example, " 8 " gives 8, "abc" gives defValue, and a value stored under the key
			// as a non-string makes getString throw, which also gives defValue.
			return Integer.parseInt(prefs.getString(key, String.valueOf(defValue)).trim());
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * The buffer level (0..10) from which a stream counts as full, 4 where unset.
	 */
	static int readStartBuffer(SharedPreferences prefs) {
		return getIntPref(prefs, "prefStartBuffer", 4);
	}

	/**
	 * @return The given preferences when they hold the key, otherwise the temporary preferences
	 * that remote configuration fills
	 */
	static SharedPreferences choosePreferences(String key, SharedPreferences prefs, SharedPreferences tempPrefs) {
		// Only the key's presence is checked, so a key set in prefs, even to an empty string,
		// always takes precedence over the remote value.
		return prefs.contains(key) ? prefs : tempPrefs;
	}

	static SharedPreferences choosePreferences(String key, SharedPreferences prefs, Context context) {
		return choosePreferences(key, prefs, context.getSharedPreferences("pref_sellalix_temp", Context.MODE_PRIVATE));
	}

	/**
	 * True when there is an active, connected network.
	 */
	static boolean isNetworkConnected(Context context) {
		return DeviceUtils.getNetworkType(context) != -1;
	}

	/**
	 * @return A TelephonyManager CALL_STATE_* value (above 0 while a call rings or runs), or -1
	 * when it cannot be read
	 */
	static int getCallState(Context context) {
		try {
			// Any exception, including a missing service, gives -1.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Stores whether this device is a television as the TV display setting, in the file the
	 * General page keeps it in.
	 */
	static void saveTvDisplayPref(Context context) {
		// apply() writes in the background, so a read straight after it in the same process
		// already sees the new value.
		context.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE).edit()
				.putBoolean("prefTVDisplay", context.getResources().getBoolean(R.bool.is_television)).apply();
	}

	/**
	 * Clears all of the app's data and ends the app's process.
	 */
	static void clearAppData(Context context) {
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
	}

	/**
	 * Process helpers. They only touch processes that descend from this process, by pid.
	 *
	 * @param descendantsOnly True: only the processes descending from ownPid
	 * @return pid -> parent pid, read from /proc/[pid]/stat, or null when /proc cannot be read
	 */
	static SparseIntArray parseProcessTable(boolean descendantsOnly) {
		// Null when /proc cannot be listed; an empty table means nothing could be read.
		final File[] dirs = new File("/proc").listFiles();
		if (dirs == null) {
			return null;
		}
		final SparseIntArray ppids = new SparseIntArray();
		for (File dir : dirs) {
			try {
				// Entries such as self or folders that aren't numbers fail to parse here and are
				// skipped. For example, a stat line "1234 (my app) S 567 ..." is cut after ") " to
				// "S 567 ...", and field [1] gives parent 567.
				final int pid = Integer.parseInt(dir.getName());
				final BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "stat")));
				final String stat = reader.readLine();
				reader.close();
				// "pid (name) state ppid ...": the name may hold spaces and brackets
				ppids.put(pid, Integer.parseInt(stat.substring(stat.lastIndexOf(')') + 2).split(" ")[1]));
			} catch (Exception ignored) {
				// not a process folder, or the process has ended
			}
		}
		if (!descendantsOnly) {
			return ppids;
		}
		final SparseIntArray own = new SparseIntArray();
		// Values keep their real parent pids, so the filtered table can still be walked from
		// ownPid.
		for (int pid : descendants(ppids, ownPid)) {
			own.put(pid, ppids.get(pid));
		}
		return own;
	}

	private static List<Integer> descendants(SparseIntArray ppids, int parent) {
		final List<Integer> pids = new ArrayList<>();
		pids.add(parent);
		// pids grows while it is walked, so every child found is later searched for its own
		// children, which makes the order breadth-first; with parents {11→10, 12→11}, parent 10
		// gives [10, 11, 12], and then the root is removed.
		for (int i = 0; i < pids.size(); i++) {
			for (int j = 0; j < ppids.size(); j++) {
				if (ppids.valueAt(j) == pids.get(i)) {
					pids.add(ppids.keyAt(j));
				}
			}
		}
		pids.remove(0);
		return pids;
	}

	/**
	 * @return The processes descending from pid (children first) among those of this process
	 */
	static List<Integer> getChildPids(int pid) {
		// The table is limited to descendants of ownPid, so a pid outside this process's tree has
		// no entries and gives an empty list.
		final SparseIntArray ppids = parseProcessTable(true);
		return ppids == null ? new ArrayList<Integer>() : descendants(ppids, pid);
	}

	/**
	 * Kills the process when it descends from this process; any other pid is left alone.
	 */
	static void killPid(int pid) {
		// Reads /proc again for every pid; this process itself is never in its own list, so it is
		// never killed here.
		if (getChildPids(ownPid).contains(pid)) {
			android.os.Process.killProcess(pid);
		}
	}

	static void killPids(List<Integer> pids) {
		if (pids != null) {
			for (int pid : pids) {
				killPid(pid);
			}
		}
	}

	/**
	 * Kills the processes descending from pid (pid itself stays).
	 */
	static void killOtherSopProcesses(int pid) {
		killPids(getChildPids(pid));
	}

	static void killAllSopProcesses() {
		killOtherSopProcesses(ownPid);
	}

	/**
	 * Kills the processes this process started: all of them, or, without all, only when none of
	 * them runs an engine (a child with a child of its own, as findChildAndGrandchildPids finds it).
	 */
	static void killSopServices(boolean all) {
		// Index 1 of the array is compared with 0 to mean that no grandchild was found.
		if (all || DeviceUtils.findChildAndGrandchildPids()[1] == 0) {
			killAllSopProcesses();
		}
	}

	/**
	 * Intents the windows understand. PLAY_WITH lets the user pick the player.
	 */
	static void play(Context context, boolean playWith) {
		startWindow(context, StatusActivity.class, playWith ? SopcastService.ACTION_PLAY_WITH : SopcastService.ACTION_PLAY, null, 0);
	}

	static void showStatus(Context context, int status) {
		startWindow(context, StatusActivity.class, SopcastService.ACTION_SHOW_STATUS, "com.sellalix.soptohttp.EXTRA_STATUS", status);
	}

	static void requestStop(Context context, int stopType) {
		startWindow(context, StatusActivity.class, SopcastService.ACTION_STOP, SopcastService.EXTRA_STOP_TYPE, stopType);
	}

	/**
	 * Opens the main screen with its stop countdown.
	 */
	static void openMainStopCounter(Context context) {
		startWindow(context, MainActivity.class, "com.sellalix.soptohttp.action.STOP_COUNTER", null, 0);
	}

	private static void startWindow(Context context, Class<?> window, String action, String extra, int value) {
		// NEW_TASK lets a Context that isn't an activity start the window; CLEAR_TOP with
		// SINGLE_TOP hands the intent to a window already on top through onNewIntent instead of
		// stacking a second one.
		final Intent intent = new Intent(context, window).setAction(action)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Actions without an extra pass null here, and their 0 value is ignored.
		if (extra != null) {
			intent.putExtra(extra, value);
		}
		context.startActivity(intent);
	}
}
