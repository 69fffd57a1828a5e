/*
 * Shows a long toast saying client connection monitoring failed to start. It uses the service's
 * application context when set, and its service context otherwise.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class ClientMonitorFailedToast implements Runnable
{
	final SopcastService service;
	
	ClientMonitorFailedToast(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null? service.appContext:service.serviceContext,"Clients monitoring failed to initialize.",Toast.LENGTH_LONG).show();
	}
}
