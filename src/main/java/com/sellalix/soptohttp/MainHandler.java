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
		
		if(AccessLevelChecker.getStateFor(1, activity.instanceId) == 0) return;
		
		switch (msg.what) {
			case 11:
				MainActivity.handleStateMessage(activity, msg);
				break;
			case 12:
				MainActivity.handleBufferMessage(activity, msg);
				break;
			case 13:
				MainActivity.handleClientsMessage(activity, msg);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
}
