/*
 * Shows a long toast with the local port actually used after the configured fixed port was
 * replaced, using the application context when it is set.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class FixedPortChangedToast implements Runnable
{
	final SopcastService service;
	final int port;
	
	FixedPortChangedToast(SopcastService service,int port)
	{
		this.service=service;
		this.port=port;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null?service.appContext:service.serviceContext,"Invalid fixed port! Changed to: "+port,Toast.LENGTH_LONG).show();
	}
}
