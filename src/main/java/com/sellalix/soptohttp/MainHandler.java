/*
 * Forwards status, buffer-level and statistics messages from SopcastService to static MainActivity
 * handlers. The activity is held weakly, and messages are dropped once it has been collected or
 * its state is DESTROYED, so a late message never reaches a finished activity.
 */
package com.sellalix.soptohttp;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

@SuppressWarnings("IfCanBeSwitch")
class MainHandler extends Handler {

	private static final String logTag = "l";
	private WeakReference<MainActivity> activityRef;
	
	MainHandler(MainActivity activity) {
		super();
		
		activityRef = new WeakReference<>(activity);
	}
	
	@Override
	public void handleMessage(Message msg) {
		MainActivity activity = activityRef.get();
		if (activity == null) return;
		
		if(AccessLevelChecker.getStateFor(1, activity.instanceId) == AccessLevelChecker.DESTROYED) return;
		
		switch (msg.what) {
			case SopcastService.MESSAGE_ON_STATUS_UPDATE:
				MainActivity.handleStateMessage(activity, msg);
				break;
			case SopcastService.MESSAGE_ON_BUFFER_LEVEL_UPDATE:
				MainActivity.handleBufferMessage(activity, msg);
				break;
			case SopcastService.MESSAGE_ON_STATS_UPDATE:
				MainActivity.handleClientsMessage(activity, msg);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
}
