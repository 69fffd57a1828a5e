/*
 * Static network, port and preference helpers built on SopUtils. getActiveInterfaceName matches
 * the connection type reported by ConnectivityManager against the names of the interfaces that are
 * up. isPortInUse reads /proc/net/tcp through execCommandLines, and findFreePort calls it once per
 * candidate, so each probe reruns the command. checkServiceNotDestroyed keeps a count and a
 * timestamp of service creations that were never cleared, and decides from them whether to report
 * a recent problem.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class AppUtils extends SopUtils {
	private static final String TAG = AppUtils.class
			.getSimpleName();


	/**
	 * @return The name of the active network interface or null
	 */
	static String getActiveInterfaceName(Context context) {
	    // Returns null when there is no connectivity service or when the active network is not
	    // connected; with no active network at all, name stays null.
	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (conMgr == null) {
			return null;
		}
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    String name = null;
	    if (activeNetwork != null) {
	    	if (!activeNetwork.isConnected()) {
	    		return null;
	    	}
	    	int type = activeNetwork.getType();

	    	try {
	        	Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	        	String prefix;
	    		// Wi-Fi accepts only names that start with "wlan" and Ethernet only names that
	    		// start with "eth". Any other type, such as mobile data, accepts only names that
	    		// start with neither.
	    		switch (type) {
	    			case ConnectivityManager.TYPE_WIFI:
	    				prefix = "wlan";
	    				break;
	    			case ConnectivityManager.TYPE_ETHERNET:
	    				prefix = "eth";
	    				break;
	    			default:
	    				prefix = null;
	    		}
	        	while (interfaces.hasMoreElements()) {
	        		NetworkInterface networkInterface = interfaces.nextElement();
	        		if ((prefix != null ? networkInterface.getDisplayName().startsWith(prefix) : !(networkInterface.getDisplayName().startsWith("wlan") || networkInterface.getDisplayName().startsWith("eth"))) &&
	        			networkInterface.isUp() && 
	        			!networkInterface.isLoopback() &&
	        			!networkInterface.isVirtual() &&
	        			!networkInterface.getDisplayName().startsWith("p2p")) {
	        			// Each match overwrites name, so the last matching interface in the
	        			// enumeration wins, unless a "v4-" name appears, which is returned at
	        			// once.
	        			name = networkInterface.getDisplayName();
	        			if (name.startsWith("v4-")) {
	        				return name;
	        			}
	        		}
	        	}
	    	} catch (SocketException e) {
	    		// A SocketException ends the scan and returns whatever name was found before it,
	    		// possibly null.
	    		e.printStackTrace();
	    	}
	    }
    	return name;
	}

	/**
	 * Checks whether a TCP socket listed in /proc/net/tcp uses the given port.
	 */
	static boolean isPortInUse(int port) {
	    // /proc/net/tcp writes ports as four uppercase hex digits after a colon; for example, 8080
	    // becomes ":1F90". contains() matches that text anywhere on a line.
	    final String portString = String.format(":%04X", port);

		ArrayList<String> lines = execCommandLines(tcpFileArgs);
		if (lines != null) {
			// A null result from the command and an empty listing both count as "not in use".
			if (lines.size() == 0) {
				return false;
			}
			for (String line: lines) {
				if (line.contains(portString)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the text is an IPv4 address.
	 * @param text The IPv4 address as string
	 * @return True: if IPv4 address
	 */
	static boolean isValidIpv4(String text) {
		if (TextUtils.isEmpty(text))
			return false;

		text = text.trim();
		if ((text.length() < 6 | text.length() > 15))
			return false;

		try {
			final String IPV4_PATTERN = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
			Pattern pattern = Pattern.compile(IPV4_PATTERN);
			return pattern.matcher(text).matches();
		} catch (PatternSyntaxException e) {
			//Syntax error in the regular expression
			return false;
		}
	}

	/**
	 * Searches for a port not in use among the next 100 ports
	 * @param port The port to start search
	 * @return Free port number or -1
	 */
	static int findFreePort(int port) {
		// Tries port through port+99; for example, starting at 8900 checks 8900 to 8999 and
		// returns -1 if all of them are listed.
		for (int i = port; i < (port + 100); i++) {
			if (!isPortInUse(i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A nonzero stored creation time from an earlier call counts as one more service that was not
	 * destroyed: the count is raised and that time becomes the incident time. Every call then
	 * stores the current time as the new creation time.
	 */
	static boolean checkServiceNotDestroyed(SharedPreferences sharedPreferences) {
		Log.i(TAG, "wasServiceNotDestroyed");

		SharedPreferences.Editor editor = sharedPreferences.edit();
		final long lastNotDestroyedTime = sharedPreferences.getLong("prefServiceNotDestroyedTime", 0);
		long notDestroyedTime = lastNotDestroyedTime;
		int notDestroyedCount = sharedPreferences.getInt("prefServiceNotDestroyedCount", 0);
		long onCreateTime = sharedPreferences.getLong("prefServiceOnCreateTime", 0);
		if (onCreateTime > 0) {
			AnalyticsTracker.sendEvent("Error", "Sopcast - Service not destroyed", "Count: " + notDestroyedCount);
			notDestroyedCount++;
			notDestroyedTime = onCreateTime;
			editor.putInt("prefServiceNotDestroyedCount", notDestroyedCount);
			editor.putLong("prefServiceNotDestroyedTime", notDestroyedTime);
		}
		editor.putLong("prefServiceOnCreateTime", System.currentTimeMillis());
		// With no incident ever recorded, the result is false.
		if (notDestroyedTime == 0) {
			editor.apply();
			return false;
		}
		try {
			// The result depends on the age of the last incident and the count. Older than 100
			// days clears the record; older than 30 days returns false. A count under 5 older than
			// 10 days returns false, and a count under 3 older than one day returns false. For
			// example, a count of 4 five days ago gives true, and a count of 2 two days ago gives
			// false.
			long elapsedTime = System.currentTimeMillis() - notDestroyedTime;
			if (elapsedTime > (100L * 24 * 3600 * 1000)) { // 100 days
				editor.remove("prefServiceNotDestroyedTime");
				editor.remove("prefServiceNotDestroyedCount");
				return false;
			}
			if (elapsedTime > (30L * 24 * 3600 * 1000)) {
				return false;
			}
			if (notDestroyedCount < 5 && elapsedTime > (10L * 24 * 3600 * 1000)) {
				return false;
			}
			if (notDestroyedCount < 3 && elapsedTime > (24L * 3600 * 1000)) {
				return false;
			}
			Log.w(TAG, "wasServiceNotDestroyed true");
			return true;
		} finally {
			// The finally block applies the edits on every return path, including the removals and
			// the new creation time.
			editor.apply();
		}
	}

	private static final String[] tcpFileArgs = {"cat", "/proc/net/tcp"};
}
