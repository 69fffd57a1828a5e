/*
 * Shows a long toast saying traffic monitoring isn't supported, using the service's application
 * context when set and its service context otherwise.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class TrafficMonUnsupportedToast implements Runnable
{
	final SopcastService service;
	
	TrafficMonUnsupportedToast(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null? service.appContext:service.serviceContext,R.string.traffic_mon_not_supported,Toast.LENGTH_LONG).show();
	}
}
