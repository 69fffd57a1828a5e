/*
 * Shows the player-disconnected status as a long toast, using the service's application context
 * when set and its service context otherwise.
 */
package com.sellalix.soptohttp;

import android.widget.Toast;

final class PlayerDisconnectedToast implements Runnable
{
	final SopcastService service;
	
	PlayerDisconnectedToast(SopcastService service)
	{
		this.service=service;
	}
	
	@Override
	public final void run()
	{
		Toast.makeText(service.appContext!=null? service.appContext:service.serviceContext,R.string.status_player_disconnected,Toast.LENGTH_LONG).show();
	}
}
