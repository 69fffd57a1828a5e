/*
 * Counts established TCP connections on one local port by running netstat and matching each output
 * line against regular expressions. buildPatterns must run first: it derives the server, client
 * and peer patterns from the local IP and the port, and refresh returns early until those patterns
 * exist. refresh copies the patterns under the lock, counts outside it, and then turns the counts
 * into deltas that the synchronized getters read. When a refresh counts nothing, it asks
 * buildPatterns to check the local IP again.
 */
package com.sellalix.soptohttp;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

class ConnectionCounter {

	private static final String logTag = "k";
	private static final String[] netstatCommand = {"netstat", "-t", "-n"};
	volatile String serverPattern = null;
	volatile String clientPattern = null;
	volatile String peerPattern = null;
	/**
	 * Both start at -1, so getTotal reports -1 until the first successful refresh.
	 */
	volatile int clientDelta = -1;
	volatile int serverDelta = -1;
	/**
	 * Baselines subtracted from the server and client counts; refresh lowers a baseline when its
	 * count drops below it.
	 */
	volatile int previousCount1 = 0;
	volatile int previousCount2 = 0;
	volatile boolean failed = false;
	volatile int port = -1;
	private volatile String localIp = null;

	/**
	 * Returns {peer count, server count, client count}. The first value is -1 when netstat gives
	 * no lines, and a null client pattern leaves the third at 0.
	 */
	static int[] countConnections(String allConnectionsRegex, String serverConnectionsRegex, String clientConnectionsRegex) {
		// Get netstat output
		int[] results = new int[3];
		int connectionsCount = 0;
		int serverConnectionsCount = 0;
		int clientConnectionsCount = 0;
		
		ArrayList<String> extract = SopUtils.execCommandLines(netstatCommand);
		if (extract != null && extract.size() > 0) {
			for (String line : extract) {
				// Count server connections
				if (line.matches(serverConnectionsRegex))
					serverConnectionsCount++;

				// Count client connections
				if (clientConnectionsRegex != null && line.matches(clientConnectionsRegex))
					clientConnectionsCount++;

				// Count all connections
				if (line.matches(allConnectionsRegex))
					connectionsCount++;
			}

		} else {
			AnalyticsTracker.sendEvent("Error", "Clients extract is null");
			connectionsCount = -1;
		}
		
		results[0] = connectionsCount;
		results[1] = serverConnectionsCount;
		results[2] = clientConnectionsCount;

		return results;
	}

	final void buildPatterns(int instancePort) {
		// Get local IP to filter peerConnections depending on flow direction
		String pLocalIp = SopUtils.getLocalIpAddress(true);
		if (pLocalIp == null) {
			pLocalIp = SopUtils.getLocalIpAddress(false);
		}

		if (pLocalIp == null)
			pLocalIp = "";

		// An unchanged IP and port return early, so the rebuild call in refresh has an effect only
		// when the local IP has changed.
		synchronized (this) {
			// Nothing to do if IP and port are unchanged
			if (pLocalIp.equals(localIp) && instancePort == port)
				return;


			localIp = pLocalIp;
			String localPatterns = localIp; // Base N°1 is only local IP
			if (TextUtils.isEmpty(localIp)) {
				localPatterns = "127\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}|localhost|::1|0000:0000:0000:0000:0000:0000:0000:0001"; // Base N°2 is only local patterns (IPv4 or IPv6-only)
			} else {
				localPatterns += "|127\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}|localhost|::1|0000:0000:0000:0000:0000:0000:0000:0001"; // Base N°3 is local IP + local patterns (IPv4 and/or IPv6)
			}

			// Server connections
			String pServerPattern = String.format(Locale.US, ".*?(?:%s)\\]?:%d\\s+\\[?(?:%s)\\]?:[0-9]+\\s+ESTABLISHED.*?",
					localPatterns, instancePort, localPatterns);

			// Clients connections
			String pClientPattern = String.format(Locale.US, ".*?(?:%s)\\]?:[0-9]+\\s+\\[?(?:%s)\\]?:%d\\s+ESTABLISHED.*?",
					localPatterns, localPatterns, instancePort);

			// Peer connections
			String pPeerPattern = String.format(Locale.US, ".*?(?:%s)\\]?:%d\\s+.+?:[0-9]+\\s+ESTABLISHED.*?",
					localPatterns, instancePort);

			serverPattern = pServerPattern;
			clientPattern = pClientPattern;
			peerPattern = pPeerPattern;
		}
	}

	final synchronized boolean isFailed() {
		return failed;
	}

	final synchronized int getServerDelta() {
		return serverDelta;
	}

	final synchronized int getClientDelta() {
		return clientDelta;
	}

	/**
	 * Returns -1 until both deltas have been set.
	 */
	final synchronized int getTotal() {
		if (serverDelta == -1 || clientDelta == -1)
			return -1;
		return serverDelta + clientDelta;
	}

	final void refresh() {
		String serverPattern;
		String clientPattern;
		String peerPattern;

		// Patterns are copied under the lock so that netstat runs without holding it.
		synchronized (this) {
			serverPattern = this.serverPattern;
			clientPattern = this.clientPattern;
			peerPattern = this.peerPattern;
		}


		if (TextUtils.isEmpty(serverPattern))
			return;

		//
		// CLIENTS COUNT
		//

		if (TextUtils.isEmpty(peerPattern))
			return;

		// The peer pattern supplies the total count in slot 0.
		int[] clientCountArray = countConnections(peerPattern, serverPattern, clientPattern);
		int totalServersAndClients;
		synchronized (this) {
			int clientCount1 = clientCountArray[1];
			int clientCount2 = clientCountArray[2];
			// A -1 total marks a netstat failure and leaves the previous deltas unchanged.
			if (clientCountArray[0] < 0 || clientCountArray[1] < 0 || clientCountArray[2] < 0) {
				failed = true;
				return;
			}
			failed = false;

			// Manage reset or false negative counting
			int delta1 = clientCount1 - previousCount1;
			int delta2 = clientCount2 - previousCount2;
			// If lower than previous value, restart counting from 0
			if (delta1 < 0) {
				// A count below its baseline resets the baseline to that count and reports a delta
				// of 0.
				delta1 = 0;
				previousCount1 = clientCountArray[1];
			}
			if (delta2 < 0) {
				delta2 = 0;
				previousCount2 = clientCountArray[2];
			}

			// A positive delta1 wins; otherwise delta2 and the total minus the client count are
			// used.
			if (delta1 > 0) {
				clientDelta = delta1;
				serverDelta = clientCountArray[0] - clientCountArray[1];

			} else {
				clientDelta = delta2;
				serverDelta = clientCountArray[0] - clientCountArray[2];
			}

			// Kept for the check after the lock is released: a zero total calls buildPatterns with
			// the current port, which rebuilds only if the local IP changed.
			totalServersAndClients = clientDelta + serverDelta;
		}

		// Rebuild patterns when no connection was counted
		if (totalServersAndClients == 0)
			buildPatterns(port);
	}
}
