/*
 * Handles messages sent to the service, holding the service weakly so pending messages do not keep
 * it alive; once it is collected, messages are dropped. Each message's replyTo is registered in or
 * removed from the service's client registry. Requests are answered through the service's static
 * send methods, and a RemoteException while replying removes that client.
 */
package com.sellalix.soptohttp;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;

class ServiceMessageHandler extends Handler {
	private static final String logTag = "p";

	private WeakReference<SopcastService> serviceRef;

	ServiceMessageHandler(SopcastService service) {
		this.serviceRef = new WeakReference<>(service);
	}

	@Override
	public void handleMessage(Message msg) {
		final SopcastService service = serviceRef.get();
		if (service == null) {
			return;
		}

		final MessengerRegistry clientRegistry = service.clientRegistry;

		switch (msg.what) {
			// register client
			case 1:
				// arg1 is the client's level for registerClient. Only a client not yet in the list
				// gets an immediate status reply, while re-registering can still change its
				// primary or secondary slot.
				boolean newClient = clientRegistry.registerClient(msg.replyTo, msg.arg1);
				if (newClient) {
					try {
						SopcastService.sendStatusMessage(service, msg.replyTo);
					} catch (RemoteException e) {
						clientRegistry.removeClient(msg.replyTo);
					}
				}
				break;

			// unregister client
			case 2:
				clientRegistry.removeClient(msg.replyTo);
				break;

			// request info, arg2 selects the kind of reply
			case 3: {
				final Messenger messenger = msg.replyTo;
				final int clientAccessLevel = msg.arg1;
				final int code = msg.arg2;
				// a newly registered client gets the status reply whatever it asked for
				if (clientRegistry.registerClient(messenger, clientAccessLevel)) {
					try {
						SopcastService.sendStatusMessage(service, messenger);
					} catch (RemoteException e) {
						clientRegistry.removeClient(messenger);
					}
					break;
				}
				// arg2 values other than the three handled codes get no reply.
				switch (code) {
					case SopcastService.MESSAGE_ON_STATUS_UPDATE:
						try {
							SopcastService.sendStatusMessage(service, messenger);
						} catch (RemoteException e) {
							clientRegistry.removeClient(messenger);
						}
						break;
					case SopcastService.MESSAGE_ON_BUFFER_LEVEL_UPDATE:
						try {
							SopcastService.sendBufferMessage(service, messenger);
						} catch (RemoteException e) {
							clientRegistry.removeClient(messenger);
						}
						break;
					case SopcastService.MESSAGE_ON_STATS_UPDATE:
						try {
							SopcastService.sendStatsMessage(service, messenger);
						} catch (RemoteException e) {
							clientRegistry.removeClient(messenger);
						}
						break;
				}
				break;
			}

			default:
				// Any other what value goes to the default Handler implementation, which does
				// nothing with it.
				super.handleMessage(msg);
		}
	}
}
