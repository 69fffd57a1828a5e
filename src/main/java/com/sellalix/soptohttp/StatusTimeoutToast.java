/*
 * Shows the timeout status text as a long toast, using the service's application context when set
 * and its service context otherwise.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class StatusTimeoutToast implements Runnable
{
	final SopcastService service;
	
	StatusTimeoutToast(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null? service.appContext:service.serviceContext,R.string.status_timeout,Toast.LENGTH_LONG).show();
	}
}
