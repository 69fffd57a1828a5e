/*
 * Delivers the service's replies to the status activity through the activity's static handler
 * methods, holding the activity weakly. A message is dropped when the activity has been collected
 * or AccessLevelChecker reports it as DESTROYED.
 */
package com.sellalix.soptohttp;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class StatusMessageHandler extends Handler {
	private static final String logTag = "s";

	private WeakReference<StatusActivity> activityRef;

	StatusMessageHandler(StatusActivity activity) {
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		final StatusActivity activity = activityRef.get();
		if (activity == null) {
			return;
		}
		// The state is looked up again for every message, so replies stop as soon as the
		// activity's key reads DESTROYED, even while the activity is still reachable.
		final int activityAccess = AccessLevelChecker.getStateFor(2, activity.activityKey);
		if (activityAccess == AccessLevelChecker.DESTROYED) {
			return;
		}

		// Codes 11 to 13 match the request codes the service answers. Code 13 carries the client
		// counts, code 14 the traffic texts.
		switch (msg.what) {
			case SopcastService.MESSAGE_ON_STATUS_UPDATE:
				StatusActivity.handleStatusMessage(activity, msg);
				break;

			case SopcastService.MESSAGE_ON_BUFFER_LEVEL_UPDATE:
				StatusActivity.handleBufferMessage(activity, msg);
				break;

			case SopcastService.MESSAGE_ON_STATS_UPDATE:
				StatusActivity.handleClientsMessage(activity, msg);
				break;

			case SopcastService.MESSAGE_ON_TRAFFIC_UPDATE:
				StatusActivity.handleStatsMessage(activity, msg);
				break;

			default:
				super.handleMessage(msg);
		}
	}
}
