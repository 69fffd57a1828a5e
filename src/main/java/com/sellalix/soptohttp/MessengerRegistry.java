package com.sellalix.soptohttp;

import android.os.Messenger;

import java.util.ArrayList;

/**
 * Holds the reply messengers of registered clients. Each primary or secondary set through
 * registerClient is also in the list.
 */
class MessengerRegistry {
	private static final String logTag = "o";
	private final ArrayList<Messenger> clients = new ArrayList<>();

	private volatile Messenger primaryMessenger = null;
	private volatile Messenger secondaryMessenger = null;

	final synchronized ArrayList<Messenger> getClients() {
		return clients;
	}

	final synchronized void removeClient(Messenger client) {
		clients.remove(client);
		// Compared by identity. A client held as both primary and secondary loses both slots.
		if (client == primaryMessenger) {
			primaryMessenger = null;
		}
		if (client == secondaryMessenger) {
			secondaryMessenger = null;
		}
	}

	/**
	 * @param client
	 * @param level 1 sets the secondary messenger, 2 the primary one, other values only register the client
	 * @return <code>true</code> only if the client wasn't in the clients list
	 */
	final synchronized boolean registerClient(Messenger client, int level) {
		boolean added = false;
		if (!clients.contains(client)) {
			clients.add(client);
			added = true;
		}
		// Also runs for a client that is already listed, so registering again can change its
		// level.
		switch (level) {
			case 1:
				secondaryMessenger = client;
				break;
			case 2:
				primaryMessenger = client;
				break;
		}
		return added;
	}

	final synchronized boolean hasPrimary() {
		return primaryMessenger != null;
	}

	/**
	 * A null argument never matches, even while no primary is set.
	 */
	final synchronized boolean isPrimary(Messenger messenger) {
		return primaryMessenger != null && (messenger == primaryMessenger);
	}
}
