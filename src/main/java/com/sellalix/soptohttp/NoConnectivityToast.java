/*
 * Shows the no-connectivity text as a long toast, through the service's application context when
 * set or its service context otherwise.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class NoConnectivityToast implements Runnable
{
	final SopcastService service;
	
	NoConnectivityToast(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null? service.appContext:service.serviceContext,R.string.no_connectivity,Toast.LENGTH_LONG).show();
	}
}
