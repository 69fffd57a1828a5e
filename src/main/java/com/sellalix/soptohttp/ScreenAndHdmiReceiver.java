/*
 * Turns screen, stop, HDMI and show-status broadcasts into changes on the service it was built
 * with. Screen on and off update screenOn. Screen off, a stop broadcast and an HDMI unplug each
 * call stopWithReason and then pause the client, the first and last only when their preference
 * flags are on. Show-status requests are dropped once the service reports itself destroyed.
 */
package com.sellalix.soptohttp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenAndHdmiReceiver extends BroadcastReceiver
{
	final SopcastService service;
	
	ScreenAndHdmiReceiver(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void onReceive(Context context,Intent intent)
	{
		String action=intent.getAction();
		if (action==null) return;
		switch (action)
		{
			case Intent.ACTION_SCREEN_ON: service.screenOn=true; break;
			case Intent.ACTION_SCREEN_OFF:
				// screenOn is cleared even when screenStop is off. This mutes status popups until the
				// screen comes back on.
				service.screenOn=false;
				if (service.screenStop)
				{
					service.stopWithReason(SopcastService.STOP_REASON_SCREEN);
					service.client.pause();
				}
				break;
			case SopcastService.ACTION_STOP:
				service.stopWithReason(SopcastService.STOP_REASON_MANUAL);
				service.client.pause();
				break;
			case SopcastService.ACTION_HDMI_PLUGGED:
				if (service.hdmiUnplugStop)
				{
					// An unplug stops the stream only after a plug was seen, so an unplug with no
					// earlier plug event does nothing.
					if (intent.getBooleanExtra("state",false)) service.hdmiPlugged=true;
						else
						{
							if (service.hdmiPlugged)
							{
								service.stopWithReason(SopcastService.STOP_REASON_HDMI);
								service.client.pause();
							}
							service.hdmiPlugged=false;
						}
				}
				break;
			case SopcastService.ACTION_SHOW_STATUS: if (service.status!=SopcastService.STATUS_SERVICE_DESTROYED) service.showStatus(); break;
		}
	}
}
