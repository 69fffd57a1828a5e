/*
 * Runs streams in the background as an Android service. Start and stop requests arrive through
 * onStartCommand and are queued to a worker thread, where startStream blocks while it launches the
 * client, polls its state and buffer every 400 ms, and reports progress. Bound apps get status,
 * buffer, stats and traffic messages through the messenger registry, and every event also goes out
 * as an ACTION_EVENT broadcast. pendingRequests, stopping and stopReason are shared by the main
 * thread, the worker and the safety timer: a new request raises the count and sets stopping so the
 * running loop ends, and only the newest queued request starts a stream.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.prilerio.SCClient;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SopcastService extends Service
{
	private static final String TAG="SopcastService";
	
	private final Handler mainHandler=new Handler(Looper.getMainLooper());
	
	/**
	 * Messengers of bound clients; every loop over it walks a copy so removeClient can run inside
	 * the loop when a send fails.
	 */
	protected final MessengerRegistry clientRegistry=new MessengerRegistry();
	
	/**
	 * Looper of the worker HandlerThread started in onCreate; start requests run on it one at a
	 * time, and onDestroy quits it.
	 */
	private volatile Looper workerLooper;
	private volatile ServiceHandler messageHandler;
	volatile Context serviceContext;
	volatile Context appContext;
	private volatile SharedPreferences servicePrefs;
	/**
	 * Why the current stream is ending; cleared to 0 before each start, and stopWithReason keeps
	 * an earlier reason when the new one is STOP_REASON_ABORTED.
	 */
	private volatile int stopReason=0;
	/**
	 * One of the STATUS_ constants; written through setStatus and read by the client listener,
	 * status messages and waitForStatus.
	 */
	volatile int status=STATUS_UNKNOWN;
	/**
	 * Buffer level on a 0 to 10 scale derived from bufferLevelRaw in the stream loop; -1 while no
	 * level is known.
	 */
	private volatile int bufferLevel=-1;
	/**
	 * Local output port of the current stream; the client listener drops events for any other
	 * port.
	 */
	private volatile int port=-1;
	/**
	 * elapsedRealtime at which the safety countdown began; remainingSafetyDelay treats 0 and -1
	 * alike as no countdown.
	 */
	private volatile long safetyStopStart=-1;
	/**
	 * Player connections seen at the last monitor refresh; each new total is compared with it to
	 * send connect and disconnect events.
	 */
	private volatile int clientCount=0;
	volatile boolean screenOn=true;
	/**
	 * Taken from EXTRA_STARTED_BY with 2 as default, or STARTED_BY_TEST for test requests; sent
	 * with every event broadcast.
	 */
	private volatile int startedBy=2;
	/**
	 * Start and test requests accepted by onStartCommand but not yet handled by ServiceHandler;
	 * only touched under the instance lock.
	 */
	private volatile int pendingRequests=0;
	private PowerManager.WakeLock wakeLock=null;
	boolean hdmiPlugged=false;
	/**
	 * When set, onDestroy ends the whole process 500 ms after teardown.
	 */
	private volatile boolean restartOnExit=false;
	
	/**
	 * Cleared once a stream reaches a final state, so the client listener's handling of event 255
	 * reports failure at most once.
	 */
	private volatile boolean running=true;
	private volatile boolean safetyStop=true;
	private volatile boolean foregroundStarted=false;
	private volatile boolean channelReady=false;
	/**
	 * Set by onTaskRemoved; it ends the stream loop and skips the client stop and release paths.
	 */
	private volatile boolean taskRemoved=false;
	private boolean stopOnBack=false;
	private boolean replaceIpWithDomain=true;
	private boolean stopOnPhoneAnswer=false;
	private boolean statusTraffic=false;
	private boolean fixedLocalPort=false;
	private int outPort=14020;
	private int timeout=25000;
	private int connectTimeout=35000;
	private int lowBufferLevel=4;
	private int safetyStopDelay=180000;
	private NotificationManager notificationManager=null;
	private volatile boolean showTraffic=false;
	/**
	 * Child process ids collected by startStream; onDestroy kills them.
	 */
	private volatile List<Integer> pids=null;
	private volatile Timer timer=null;
	private volatile boolean interstitialStatus=true;
	private volatile boolean interstitialMain=true;
	private volatile boolean safetyStopSilent=false;
	private volatile long lastStatusTime=0;
	private volatile int bufferLevelRaw=0;
	/**
	 * startId of the newest start call; ServiceHandler returns early for any message carrying an
	 * older one.
	 */
	private volatile int lastStartArg=0;
	private long lastProbeTime=0;
	/**
	 * Set by stopWithReason and checked by the stream loop on each 400 ms pass, which then leaves
	 * the loop.
	 */
	private volatile boolean stopping=false;
	private volatile boolean autoStop=false;
	boolean screenStop=true;
	private volatile boolean privateStream=false;
	private volatile TrafficMonitor trafficMonitor=null;
	private volatile ConnectionCounter clientMonitor=null;
	volatile SCClient client=null;
	private volatile TrafficSnapshot bitrateStats=null;
	private volatile String streamUrl=null;
	private volatile String altStreamUrl=null;
	/**
	 * When true, currentStreamUrl reports altStreamUrl instead of streamUrl in notifications and
	 * status messages.
	 */
	private volatile boolean usingAltUrl=false;
	private volatile String streamName=null;
	private volatile boolean stopped=true;
	private Messenger messenger=null;
	private BroadcastReceiver receiver=null;
	boolean hdmiUnplugStop=true;
	/**
	 * Set once the destroyed status has been broadcast, so startStream's finally block sends it
	 * only once.
	 */
	private boolean stopNotified=false;

	@Override
	public IBinder onBind(Intent intent)
	{
		if (messenger==null) return null;
			else return messenger.getBinder();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		serviceContext=this;
		appContext=serviceContext.getApplicationContext();
		// Worker thread for ServiceHandler; needed because startStream blocks until the stream
		// ends.
		HandlerThread thread=new HandlerThread("SopService[BackgroundThread]");
		thread.start();
		notificationManager=(NotificationManager)serviceContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need a channel for the foreground notification; channelReady tells
		// showNotification whether it was created.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			final String KEY_CHANNEL_ID="com.sellalix.soptohttp.NOTIFICATION_CHANNEL";
			final String CHANNEL_NAME="SOP TO HTTP";
			if (notificationManager==null)
					channelReady=false;
			else
			{
				NotificationChannel channel=new NotificationChannel(KEY_CHANNEL_ID,CHANNEL_NAME,NotificationManager.IMPORTANCE_LOW);
				channel.enableVibration(false);
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				notificationManager.createNotificationChannel(channel);
				channelReady=true;
			}
		}
		taskRemoved=false;
		// Preferences must load before the alertLockExpired check below, which reads a value set
		// here.
		loadPreferences();
		PowerManager pm=(PowerManager)serviceContext.getSystemService(Context.POWER_SERVICE);
		if (pm!=null)
		{
			try
			{
				// Partial wake lock limited to 59 minutes (1000*60*59 = 3,540,000 ms); if the
				// platform refuses, the service runs without one.
				wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,serviceContext.getClass().getCanonicalName());
				wakeLock.acquire(1000*60*59);
			}
				catch (Exception e) { wakeLock=null; }
		}
		if (alertLockExpired)
		{
			// tell the user how much was received when the wake lock runs out
			mainHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Bytes counted by the traffic monitor, shown in units of 1,000,000:
					// 250,000,000 bytes shows as 250; a count of 0 or less shows nothing.
					long bytes=trafficMonitor.getRxDelta();
					if (bytes>0)
						Toast.makeText(appContext!=null? appContext:serviceContext,serviceContext.getString(R.string.alert_lock_expired_toast,(bytes/1000000)),Toast.LENGTH_LONG).show();
				}
			},1000*60*59);
		}
		stopped=false;
		messenger=new Messenger(new ServiceMessageHandler(this));
		servicePrefs=serviceContext.getSharedPreferences("pref_sellalix_service",Context.MODE_PRIVATE);
		// restartOnExit is decided once here from the service store and used by onDestroy.
		restartOnExit=AppUtils.checkServiceNotDestroyed(servicePrefs);
		SCClient.initInstance();
		client=SCClient.getInstance();
		receiver=new ScreenAndHdmiReceiver(this);
		// The listener receives client events for every port and filters them by the current port
		// itself.
		client.listener=clientListener;
		trafficMonitor=new TrafficMonitor();
		clientMonitor=new ConnectionCounter();
		workerLooper=thread.getLooper();
		messageHandler=new ServiceHandler(workerLooper);
		// Screen, stop, HDMI and show-status broadcasts all go to ScreenAndHdmiReceiver.
		IntentFilter filter=new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ACTION_STOP);
		filter.addAction(ACTION_HDMI_PLUGGED);
		filter.addAction(ACTION_SHOW_STATUS);
		registerReceiver(receiver,filter);
	}
	
	@SuppressLint("WrongThread")
	@Override
	public void onDestroy()
	{
		// All posted toasts and the delayed wake-lock alert are dropped first, so none of them
		// runs after teardown.
		mainHandler.removeCallbacksAndMessages(null);
		safetyStopStart=0;
		unregisterReceiver(receiver);
		client.resume();
		cancelSafetyTimer();
		if (wakeLock!=null)
		{
			try { if (wakeLock.isHeld()) wakeLock.release(); }
				catch (Exception e) { }
		}
		client.tracker.reset();
		client.listener=null;
		SopUtils.killPids(pids);
		if (foregroundStarted)
		{
			stopForeground(true);
			foregroundStarted=false;
		}
		receiver=null;
		trafficMonitor=null;
		clientMonitor=null;
		bitrateStats=null;
		altStreamUrl=null;
		streamUrl=null;
		streamName=null;
		stopped=true;
		// No further queued start requests are handled once the looper quits.
		workerLooper.quit();
		workerLooper=null;
		messageHandler=null;
		setStatus(STATUS_UNKNOWN);
		if (!taskRemoved)
		{
			// The client is released on its own thread, and only when the tracker is started and
			// the task wasn't removed.
			if (client.tracker.isStarted())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run() { client.release(); }
				}).start();
			}
		}
		if (restartOnExit)
		{
			// With restartOnExit the whole process is ended 500 ms after teardown.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					System.runFinalization();
					System.exit(0);
				}
			},500);
		}
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent,int startId)
	{
		// Queues the intent to the worker thread with its startId in arg1; lastStartArg records
		// the newest id so older queued messages are skipped.
		Message message=messageHandler.obtainMessage();
		message.arg1=startId;
		lastStartArg=startId;
		message.obj=intent;
		messageHandler.sendMessage(message);
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		// Handling rules: STOP ends the running stream. START after the stream has ended, or with a
		// URL that is neither the current URL nor its alternate, marks a pending request and stops
		// the current stream. TEST always restarts. Everything else is passed on with ignore=true.
		client.resume();
		// ignore=true tells ServiceHandler not to start a stream and to run only its stop-self
		// path.
		boolean ignore=true;
		String action=intent.getAction();
		String url=intent.getStringExtra(EXTRA_STREAM_URL);
		if (action!=null)
		{
			switch (action)
			{
				case ACTION_STOP:
					stopWithReason(STOP_REASON_BY_REQUEST);
					client.pause();
					break;
				case ACTION_START:
					if (!TextUtils.isEmpty(url))
					{
						// A START for the URL already playing, or for its alternate, is ignored
						// unless the service reported itself destroyed; the comparison ignores
						// case.
						if (status==STATUS_SERVICE_DESTROYED || !url.equalsIgnoreCase(streamUrl) && !url.equalsIgnoreCase(altStreamUrl))
						{
							// The count is raised before stopping: the old stream's cleanup then
							// skips its long wait, and the worker skips earlier queued starts.
							acquireRequest();
							stopWithReason(STOP_REASON_RESTART);
							ignore=false;
						}
					}
					break;
				case ACTION_TEST:
					if (!TextUtils.isEmpty(url))
					{
						acquireRequest();
						stopWithReason(STOP_REASON_RESTART);
						ignore=false;
					}
					break;
			}
		}
		intent.putExtra(EXTRA_IGNORE,ignore);
		onStart(intent,startId);
		// START_NOT_STICKY: the system doesn't restart the service after killing it until a new
		// start arrives.
		return START_NOT_STICKY;
	}
	
	@SuppressLint("WrongThread")
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		// taskRemoved and stopNotified are set first, so the stream loop exits without a second
		// destroyed event and without stopping the client on its port.
		taskRemoved=true;
		stopNotified=true;
		stopWithReason(STOP_REASON_APP_FINISHED);
		client.tracker.reset();
		SopUtils.killOtherSopProcesses(android.os.Process.myPid());
		showStatus();
		// The destroyed status makes a later START for the same URL be accepted and makes the
		// receiver drop show-status requests.
		setStatus(STATUS_SERVICE_DESTROYED);
		broadcastEvent(EVENT_SERVICE_DESTROYED);
		if (foregroundStarted)
		{
			stopForeground(true);
			foregroundStarted=false;
		}
		stopSelf();
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning false means onRebind isn't called for clients that bind again.
		return false;
	}
	
	void stopWithReason(int reason)
	{
		cancelSafetyTimer();
		stopping=true;
		safetyStopStart=0;
		// ABORTED only fills an empty reason: an abort after RESTART keeps 13, while any other
		// reason replaces what is there.
		if (reason!=STOP_REASON_ABORTED || stopReason==0) stopReason=reason;
	}
	
	/**
	 * Polls the client state for port every 100 ms, up to maxMillis/100 times (6000 gives 60
	 * polls), and returns the milliseconds spent. It returns early when a new request is pending,
	 * when the state is -1 or 2, or when it is 0 while status lies between 1 and 98. An exception
	 * ends the wait with the time counted so far.
	 */
	private long waitForStatus(int port,long maxMillis)
	{
		long millis=0;
		if (client==null) return 0;
		try
		{
			for (int i=0;i<maxMillis/100;i++)
			{
				if (isBusy()) return millis;
				int state=client.getState(port);
				if (state==-1) return millis;
				if (state==2) return millis;
				if (state==0 && (status>0 && status<STATUS_SERVICE_DESTROYED))
					return millis;
				Thread.sleep(100);
				millis+=100;
			}
		}
			catch (Exception e) { e.printStackTrace(); }
		return millis;
	}
	
	/**
	 * Builds a replacement URL for a stream on one of two configured prefix hosts, returning null
	 * when nothing changes. Only the first host that the URL contains is handled. An automatic
	 * lookup runs only when getLocalIpAddress returns an address; a failed lookup posts a toast,
	 * and an answer in the device's own subnet is dropped. The manual server IP wins when manual
	 * resolution is on and the lookup gave no valid IPv4; otherwise a valid looked-up address
	 * replaces the host.
	 */
	private String resolveStreamUrl(Context context,String streamUrl)
	{
		final String KEY_SOPCAST_PREFIX_1="prefSopcastPrefix1";
		final String KEY_SOPCAST_PREFIX_2="prefSopcastPrefix2";
		final String KEY_SERVER_IP_1="prefServerIp1";
		final String KEY_SERVER_IP_2="prefServerIp2";
		final String KEY_AUTO_RESOLVE_SOPCAST_DOMAIN_1="prefAutoResolveDomain1";
		final String KEY_MANUAL_RESOLVE_SOPCAST_DOMAIN_1="prefManualResolveDomain1";
		final String KEY_AUTO_RESOLVE_SOPCAST_DOMAIN_2="prefAutoResolveDomain2";
		final String KEY_MANUAL_RESOLVE_SOPCAST_DOMAIN_2="prefManualResolveDomain2";
		Resources res=context.getResources();
		SharedPreferences prefsTemp=context.getSharedPreferences("pref_sellalix_temp",Context.MODE_MULTI_PROCESS);
		SharedPreferences prefs=context.getSharedPreferences("pref_sellalix_user",Context.MODE_MULTI_PROCESS);
		// Reads each value from whichever store AppUtils.choosePreferences returns. The user
		// store's "Default" key comes next, then the resource default.
		String prefix1=AppUtils.choosePreferences(KEY_SOPCAST_PREFIX_1,prefs,prefsTemp).getString(KEY_SOPCAST_PREFIX_1,prefs.getString(KEY_SOPCAST_PREFIX_1+"Default",res.getString(R.string.prefSopcastPrefix1Default)));
		String prefix2=AppUtils.choosePreferences(KEY_SOPCAST_PREFIX_2,prefs,prefsTemp).getString(KEY_SOPCAST_PREFIX_2,prefs.getString(KEY_SOPCAST_PREFIX_2+"Default",res.getString(R.string.prefSopcastPrefix2Default)));
		String serverIP1=AppUtils.choosePreferences(KEY_SERVER_IP_1,prefs,prefsTemp).getString(KEY_SERVER_IP_1,res.getString(R.string.prefServerIp1Default));
		String serverIP2=AppUtils.choosePreferences(KEY_SERVER_IP_2,prefs,prefsTemp).getString(KEY_SERVER_IP_2,res.getString(R.string.prefServerIp2Default));
		boolean autoResolve1=prefs.getBoolean(KEY_AUTO_RESOLVE_SOPCAST_DOMAIN_1,res.getBoolean(R.bool.prefAutoResolveDomain1Default));
		boolean manualResolve1=prefs.getBoolean(KEY_MANUAL_RESOLVE_SOPCAST_DOMAIN_1,res.getBoolean(R.bool.prefManualResolveDomain1Default));
		boolean autoResolve2=prefs.getBoolean(KEY_AUTO_RESOLVE_SOPCAST_DOMAIN_2,res.getBoolean(R.bool.prefAutoResolveDomain2Default));
		boolean manualResolve2=prefs.getBoolean(KEY_MANUAL_RESOLVE_SOPCAST_DOMAIN_2,res.getBoolean(R.bool.prefManualResolveDomain2Default));
		String newUrl=null;
		String host1="";
		// If the prefix doesn't parse, a fixed broker host is used; getHost may also return null,
		// which skips that host's branch.
		try { host1=URI.create(prefix1).getHost(); }
			catch (Exception e) { host1="broker.sopcast.com"; }
		String host2="";
		try { host2=URI.create(prefix2).getHost(); }
			catch (Exception e) { host2="broker2.sopcast.com"; }
		if (host1!=null && streamUrl.contains(host1))
		{
			String resolvedIp=null;
			if (autoResolve1)
			{
				String ip=AppUtils.getLocalIpAddress(true);
				if (ip!=null)
				{
					resolvedIp=SopUtils.resolveHost(host1);
					if (resolvedIp==null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context,R.string.error_auto_dns,Toast.LENGTH_LONG).show();
							}
						});
					}
						else if (sameSubnet(ip,resolvedIp)) resolvedIp=null;
				}
			}
			if (manualResolve1 && !AppUtils.isValidIpv4(resolvedIp))
			{
				if (!TextUtils.isEmpty(serverIP1) && AppUtils.isValidIpv4(serverIP1))
					newUrl=streamUrl.replace(host1,serverIP1);
			}
				else if (resolvedIp!=null && AppUtils.isValidIpv4(resolvedIp))
					newUrl=streamUrl.replace(host1,resolvedIp);
		}
		else if (host2!=null && streamUrl.contains(host2))
		{
			String resolvedIp=null;
			if (autoResolve2)
			{
				String ip=AppUtils.getLocalIpAddress(true);
				if (ip!=null)
				{
					resolvedIp=SopUtils.resolveHost(host2);
					if (resolvedIp==null)
					{
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(context,R.string.error_auto_dns,Toast.LENGTH_LONG).show();
							}
						});
					}
						else if (sameSubnet(ip,resolvedIp)) resolvedIp=null;
				}
			}
			if (manualResolve2 && !AppUtils.isValidIpv4(resolvedIp))
			{
				if (!TextUtils.isEmpty(serverIP2) && AppUtils.isValidIpv4(serverIP2))
					newUrl=streamUrl.replace(host2,serverIP2);
			}
				else if (resolvedIp!=null && AppUtils.isValidIpv4(resolvedIp))
					newUrl=streamUrl.replace(host2,resolvedIp);
		}
		// A null newUrl also yields null, so startStream treats "no rule matched" and "no change"
		// alike.
		return (streamUrl.equals(newUrl))? null:newUrl;
	}
	
	/**
	 * -1 marks that no countdown runs; the Timer is cancelled and purged, then discarded.
	 */
	private synchronized void cancelSafetyTimer()
	{
		safetyStopStart=-1;
		if (timer==null) return;
		timer.cancel();
		timer.purge();
		timer=null;
	}
	
	/**
	 * Starts a Timer that fires after delay and then every delay ms. Each run is skipped during a
	 * call; otherwise it records the countdown start and either sends stats and opens the main
	 * stop counter, or requests a stop directly. The direct stop happens when silent is set, or
	 * when both interstitial flags are off and silent safety stop is on.
	 */
	private synchronized void scheduleSafetyTimer(final long delay,final boolean silent)
	{
		cancelSafetyTimer();
		timer=new Timer();
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// Once the service has stopped, the timer cancels itself instead of acting.
				if (stopped)
				{
					timer.cancel();
					return;
				}
				// not while a phone call is ringing or active
				if (getCallState()>0) return;
				safetyStopStart=SystemClock.elapsedRealtime();
				boolean showAlert=!silent && (interstitialStatus || interstitialMain || !safetyStopSilent);
				if (showAlert)
				{
					sendStatsToAll();
					AppUtils.openMainStopCounter(appContext!=null? appContext:serviceContext);
				}
					else
				AppUtils.requestStop(appContext!=null? appContext:serviceContext,8);
			}
		},delay,delay);
	}
	
	/**
	 * Test runs always get a silent 20 s timer; other runs get one only when safetyStop is on,
	 * using delay. safetyStopStart is set after scheduling because the cancel inside resets it to
	 * -1.
	 */
	private synchronized void restartSafetyTimer(long delay,boolean isTestTrigger)
	{
		cancelSafetyTimer();
		if (isTestTrigger)
		{
			final long SHORT_ALERT_DELAY=20000;
			scheduleSafetyTimer(SHORT_ALERT_DELAY,true);
			safetyStopStart=SystemClock.elapsedRealtime();
		}
			else if (safetyStop)
			{
				scheduleSafetyTimer(delay,false);
				safetyStopStart=SystemClock.elapsedRealtime();
			}
	}
	
	/**
	 * Runs one stream from start to end on the worker thread and returns only when it stops. It
	 * picks ports and prepares the traffic and client monitors and an alternate URL. It then posts
	 * the notification, starts the client and polls state and buffer until a stop is requested or
	 * the stream ends. The finally block stops the client on its port and announces the destroyed
	 * status.
	 */
	@SuppressLint("WrongThread")
	private static void startStream(final SopcastService service,String streamUrl,String streamName,String notificationTitle,String notificationInfo,boolean isTestTrigger,boolean privateStream)
	{
		final Context context=service.appContext!=null? service.appContext:service.serviceContext;
		String playUrl=streamUrl;
		service.streamUrl=streamUrl;
		service.altStreamUrl=null;
		service.streamName=streamName;
		service.privateStream=privateStream;
		service.running=true;
		service.cancelSafetyTimer();
		service.safetyStopStart=0;
		// Preferences are reloaded for each stream, so changed settings take effect on the next
		// start.
		service.loadPreferences();
		service.stopping=false;
		int inPort,outPort;
		// Input ports rotate: last port plus one, wrapping past 4120 back to 4020 (a stored 4120
		// gives 4121, then 4020). Output ports do the same between 14020 and 14120.
		int newPortIn=service.servicePrefs.getInt(KEY_LAST_PORT_IN,PORT_IN_DEFAULT)+1;
		if (newPortIn>PORT_IN_MAX) newPortIn=PORT_IN_DEFAULT;
		// With a fixed local port, findFreePort is asked for the configured port; a different
		// result is used and announced by toast, except in test runs.
		if (service.fixedLocalPort)
		{
			int newPortOut=AppUtils.findFreePort(service.outPort);
			if (service.outPort!=newPortOut && !isTestTrigger)
				service.mainHandler.post(new FixedPortChangedToast(service,newPortOut));
			outPort=newPortOut;
		}
			else
			{
				int newPortOut=service.servicePrefs.getInt(KEY_LAST_PORT_OUT,PORT_OUT_DEFAULT)+1;
				if (newPortOut>PORT_OUT_MAX) newPortOut=PORT_OUT_DEFAULT;
				outPort=AppUtils.findFreePort(newPortOut);
			}
		inPort=AppUtils.findFreePort(newPortIn);
		// The ports actually chosen are saved so the next stream starts from the following
		// numbers.
		SharedPreferences.Editor editor=service.servicePrefs.edit();
		editor.putInt(KEY_LAST_PORT_IN,inPort);
		editor.putInt(KEY_LAST_PORT_OUT,outPort);
		editor.apply();
		service.port=outPort;
		service.bitrateStats=null;
		// Traffic stats are gathered only for non-test runs with the traffic preference on;
		// without a speed sample a toast is shown instead of an update.
		if (!isTestTrigger && service.statusTraffic && service.trafficMonitor!=null)
		{
			service.bitrateStats=service.trafficMonitor.takeSnapshot(context);
			if (!service.trafficMonitor.hasSpeedSample())
				service.mainHandler.post(new TrafficMonUnsupportedToast(service));
			else
				service.sendTrafficUpdate();
		}
		if (service.clientMonitor!=null)
		{
			ConnectionCounter monitor=service.clientMonitor;
			// Counters are cleared and the port set under the monitor's lock, with the patterns
			// built for the new port in between; the stream loop reads them under the same lock.
			synchronized (monitor)
			{
				monitor.clientDelta=0;
				monitor.serverDelta=0;
			}
			monitor.buildPatterns(outPort);
			synchronized (monitor)
			{
				monitor.port=outPort;
			}
		}
		// A missing or failed monitor only triggers a toast. The stream still starts, but the
		// CONNECTED step then arms the safety timer only for test runs.
		if (service.clientMonitor==null || service.clientMonitor.isFailed())
			service.mainHandler.post(new ClientMonitorFailedToast(service));
		service.altStreamUrl=service.resolveStreamUrl(context,streamUrl);
		// When a resolved URL exists it is played, but usingAltUrl stays false, so notifications
		// and status show the original URL.
		if (!TextUtils.isEmpty(service.altStreamUrl))
		{
			playUrl=service.altStreamUrl;
			service.usingAltUrl=false;
		}
			else
			{
				if (service.replaceIpWithDomain)
				{
					// a stream addressed by the broker's IP is also offered under the broker's domain
					final String SOPCAST_BROKER_HOST="broker.sopcast.com";
					// If the URL's IP equals the cached broker address, the domain form becomes
					// the alternate and is what gets reported, while playUrl stays on the IP. The
					// cache lives in the service store and is looked up again when empty or older
					// than 24 h (86,400,000 ms); a failed lookup keeps the old value.
					String ip=SopUtils.extractIp(streamUrl);
					String domainUrl=null;
					if (ip!=null)
					{
						String PREF_BROKER_IP="prefSopBrokerIp";
						String PREF_TIMESTAMP="prefSopBrokerIpTimestamp";
						String brokerIp=service.servicePrefs.getString(PREF_BROKER_IP,null);
						long lastResolveTime=service.servicePrefs.getLong(PREF_TIMESTAMP,-1);
						if (TextUtils.isEmpty(brokerIp) || System.currentTimeMillis()>lastResolveTime+24*60*60*1000)
						{
							String resolvedIp=SopUtils.resolveHost(SOPCAST_BROKER_HOST);
							if (!TextUtils.isEmpty(resolvedIp))
							{
								SharedPreferences.Editor ipEdit=service.servicePrefs.edit();
								ipEdit.putString(PREF_BROKER_IP,resolvedIp);
								ipEdit.putLong(PREF_TIMESTAMP,System.currentTimeMillis());
								ipEdit.apply();
								brokerIp=resolvedIp;
							}
						}
						if (!TextUtils.isEmpty(brokerIp) && ip.equals(brokerIp))
							domainUrl=streamUrl.replace(ip,SOPCAST_BROKER_HOST);
					}
					service.altStreamUrl=domainUrl;
					service.usingAltUrl=!TextUtils.isEmpty(service.altStreamUrl);
				}
					else
					{
						service.altStreamUrl=null;
						service.usingAltUrl=false;
					}
			}
		// Status, event and notification go out before the client starts, so bound apps see
		// CONNECTING right away.
		service.setStatus(STATUS_CONNECTING);
		if (!isTestTrigger) service.showStatus();
		service.broadcastEvent(EVENT_START_STREAM);
		service.stopNotified=false;
		service.showNotification(service.currentStreamUrl(),notificationTitle,notificationInfo,outPort,isTestTrigger,privateStream);
		final String NULL_PARAM="0000000000000000";
		final String params=" -x .scpd.live -I "+NULL_PARAM+":"+NULL_PARAM+":"+NULL_PARAM;
		service.client.init(PrefKeys.defaultConfig);
		try
		{
			SCClient client=service.client;
			// give a previous client instance up to 6 s to finish starting
			long deadline=SystemClock.elapsedRealtime()+6000;
			// Waits in 500 ms steps while the tracker still has states and isn't paused, up to 6
			// s, then always sleeps 200 ms more. An interrupt during a 500 ms sleep leaves the
			// wait at once.
			while (true)
			{
				if (client.tracker.hasStates() && !client.tracker.isPaused())
				{
					try { Thread.sleep(500); }
						catch (InterruptedException e) { e.printStackTrace(); break; }
					if (deadline>=SystemClock.elapsedRealtime())
						continue;
				}
				try { Thread.sleep(200); }
					catch (InterruptedException e) { e.printStackTrace(); }
				break;
			}
			SystemClock.sleep(100);
			// A paused tracker aborts the start; ABORTED is recorded without replacing an earlier
			// reason.
			if (service.client.tracker.isPaused())
			{
				service.stopWithReason(STOP_REASON_ABORTED);
				return;
			}
			service.bufferLevelRaw=0;
			service.bufferLevel=-1;
			client.tracker.configure(playUrl,inPort,outPort);
			client.start(playUrl,inPort,outPort,params);
			service.broadcastEvent(EVENT_CONNECTING);
			boolean doTraffic=service.statusTraffic;
			service.clientCount=0;
			long startTime=SystemClock.elapsedRealtime();
			long lastQueryTime=SystemClock.elapsedRealtime();
			// Each loop pass sleeps 400 ms, so the query step below runs about every third pass.
			final long QUERY_INTERVAL=1200;
			int maxSafety=service.safetyStopDelay;
			// Test runs use a low-buffer threshold of 0, so any known level counts as full.
			int lowBuf=isTestTrigger? 0:service.lowBufferLevel;
			TelephonyManager tm=null;
			if (service.stopOnPhoneAnswer)
				tm=(TelephonyManager)service.getSystemService(Context.TELEPHONY_SERVICE);
			boolean queryStateNow=false;
			int queryState=0;
			boolean bufferFullSent=false;
			// Counts buffer passes between monitor refreshes while players are connected; it goes
			// back to 5 after each refresh.
			int checks=5;
			streamLoop:
			while (!service.taskRemoved && !service.stopping)
			{
				// Leaves the loop once the client state isn't 1, unless the status is still
				// CONNECTING.
				int state=client.getState(outPort);
				if (state!=1 && service.status!=STATUS_CONNECTING) break;
				try { Thread.sleep(400); }
					catch (InterruptedException e) { e.printStackTrace(); break; }
				if (service.taskRemoved || service.stopping) break;
				if (client.tracker.isPaused())
				{
					service.stopWithReason(STOP_REASON_ABORTED);
					break;
				}
				long currentTime=SystemClock.elapsedRealtime();
				if (currentTime-lastQueryTime>=QUERY_INTERVAL)
				{
					// Flips on each query step, so the buffer section below runs on every other
					// step, about every 2.4 s.
					queryStateNow=!queryStateNow;
					// An answered call ends the stream when stopOnPhoneAnswer is on; tm is null
					// otherwise.
					if (tm!=null && tm.getCallState()==TelephonyManager.CALL_STATE_OFFHOOK)
					{
						service.stopWithReason(STOP_REASON_PHONE_ANSWERED);
						break;
					}
					if (state==1)
					{
						long elapsed=SystemClock.elapsedRealtime()-service.lastProbeTime;
						// probe stays -2 when no probe runs, which keeps the previous queryState,
						// and a probe result of -1 ends the loop. Example: BUFFERING_FULL with one
						// player, raw level 85 and 2000 ms since the last probe skips (2000<2400
						// and 85>80); at 2500 ms it probes.
						int probe=-2;
						switch (service.status)
						{
							case STATUS_BUFFERING_LOW:
							case STATUS_BUFFERING_FULL:
								// probe less often while players are connected and the buffer is well filled
								if (elapsed<800 || service.clientCount>0 && (elapsed<1600 && service.bufferLevelRaw>60 || elapsed<2400 && service.bufferLevelRaw>80))
									break;
								// fall through
							case STATUS_CONNECTED:
								if (elapsed>=400)
								{
									probe=client.queryState(outPort);
									service.lastProbeTime=SystemClock.elapsedRealtime();
								}
								break;
						}
						if (probe>=-1) queryState=probe;
						if (queryState==-1) break;
					}
						else
						{
							// Outside state 1 the reading falls back to 0.
							queryState=0;
						}
					switch (service.status)
					{
						case STATUS_CONNECTING:
							// CONNECTING for longer than timeout ms: the stream is marked ERROR
							// and stopped. continue returns to the loop condition, which now sees
							// stopping and exits.
							if (service.timeout>0 && currentTime-startTime>service.timeout)
							{
								service.running=false;
								if (!isTestTrigger) service.showStatus();
								service.stopWithReason(STOP_REASON_TIMEOUT);
								if (!isTestTrigger)
								{
									service.mainHandler.post(new StatusTimeoutToast(service));
									SystemClock.sleep(200);
								}
								service.setStatus(STATUS_ERROR);
								service.broadcastEvent(EVENT_STREAM_ERROR);
								lastQueryTime=currentTime;
								continue;
							}
							break;
						case STATUS_CONNECTED:
							// A positive reading while CONNECTED moves to BUFFERING_LOW. It also
							// records child pids, stores baseline connection counts and arms the
							// safety timer.
							if (queryState>0)
							{
								service.running=false;
								service.setStatus(STATUS_BUFFERING_LOW);
								service.pids=SopUtils.getChildPids(android.os.Process.myPid());
								if (!isTestTrigger) service.showStatus();
								if (service.clientMonitor!=null)
								{
									ConnectionCounter monitor=service.clientMonitor;
									String serverPattern,clientPattern,peerPattern;
									synchronized (monitor)
									{
										serverPattern=monitor.serverPattern;
										clientPattern=monitor.clientPattern;
										peerPattern=monitor.peerPattern;
									}
									if (!TextUtils.isEmpty(serverPattern) && !TextUtils.isEmpty(peerPattern))
									{
										int[] results=ConnectionCounter.countConnections(peerPattern,serverPattern,clientPattern);
										synchronized (monitor)
										{
											monitor.previousCount1=results[1];
											monitor.previousCount2=results[2];
										}
									}
								}
								if ((service.safetyStop && service.clientMonitor!=null && !service.clientMonitor.isFailed()) || isTestTrigger)
									service.restartSafetyTimer(maxSafety,isTestTrigger);
								service.broadcastEvent(EVENT_STREAMING);
								lastQueryTime=currentTime;
								continue;
							}
							// A connectTimeout of 0 disables this check; readConnectTimeout raises
							// any other value to at least timeout.
							if (service.connectTimeout>0 && currentTime-startTime>service.connectTimeout)
							{
								service.running=false;
								if (!isTestTrigger) service.showStatus();
								service.stopWithReason(STOP_REASON_TIMEOUT);
								if (!isTestTrigger)
								{
									service.mainHandler.post(new ConnectTimeoutToast(service));
									SystemClock.sleep(200);
								}
								service.setStatus(STATUS_ERROR);
								service.broadcastEvent(EVENT_STREAM_ERROR);
								lastQueryTime=currentTime;
								continue;
							}
							break;
						case STATUS_BUFFERING_LOW:
						case STATUS_BUFFERING_FULL:
							if (!queryStateNow) break;
							boolean dirty=false;
							if (queryState>=0)
							{
								// Maps the raw reading to a 0 to 10 level: 62 falls in 60..64 and
								// gives 4, and 95 or more gives 10. Only a change of level
								// triggers the updates below.
								service.bufferLevelRaw=queryState;
								int level;
								if (queryState<=0) level=0;
									else if (queryState<30) level=1;
									else if (queryState<50) level=2;
									else if (queryState<60) level=3;
									else if (queryState<65) level=4;
									else if (queryState<70) level=5;
									else if (queryState<75) level=6;
									else if (queryState<80) level=7;
									else if (queryState<85) level=8;
									else if (queryState<95) level=9;
										else level=10;
								if (service.bufferLevel!=level)
								{
									service.bufferLevel=level;
									dirty=true;
								}
							}
							if (dirty)
							{
								// A level below the threshold counts as low: with a threshold of
								// 4, level 3 is LOW and level 4 is FULL. EVENT_BUFFERING_FULL is
								// broadcast only the first time for each stream.
								int newStatus=(service.bufferLevel<lowBuf)? STATUS_BUFFERING_LOW:STATUS_BUFFERING_FULL;
								service.setStatus(newStatus);
								if (service.status==STATUS_BUFFERING_FULL && !bufferFullSent)
								{
									service.broadcastEvent(EVENT_BUFFERING_FULL);
									bufferFullSent=true;
								}
								for (Messenger m:new ArrayList<Messenger>(service.clientRegistry.getClients()))
								{
									try { sendBufferMessage(service,m); }
										catch (RemoteException e) { service.clientRegistry.removeClient(m); }
								}
								service.broadcastEvent(EVENT_BUFFER_LEVEL);
							}
							if (service.clientMonitor!=null)
							{
								// The monitor is refreshed when no players are counted, on every
								// fifth buffer pass, or whenever a primary client is registered. A
								// negative total is treated as no reading and leaves clientCount
								// unchanged.
								checks--;
								if (service.clientCount<=0 || checks<=0 || service.clientRegistry.hasPrimary())
								{
									service.clientMonitor.refresh();
									int clients=service.clientMonitor.getTotal();
									if (clients>=0)
									{
										boolean failed=service.clientMonitor.isFailed();
										if (clients>0)
											service.cancelSafetyTimer();
										// Fewer players than before. When the count drops to 0
										// with a working monitor, a normal run restarts the safety
										// countdown, or with autoStop it toasts, warns and stops.
										// A test run stops on any drop. One disconnect event goes
										// out per lost player: 3 to 1 sends two.
										if (clients<service.clientCount)
										{
											if (!isTestTrigger)
											{
												if (clients==0 && !failed)
													if (!service.autoStop)
														service.restartSafetyTimer(maxSafety,false);
													else
													{
														service.mainHandler.post(new PlayerDisconnectedToast(service));
														SystemClock.sleep(200);
														service.setStatus(STATUS_WARNING);
														service.showStatus();
														service.broadcastEvent(EVENT_PLAYER_DISCONNECTED);
														service.stopWithReason(STOP_REASON_NO_CLIENT);
													}
											}
												else
													service.stopWithReason(STOP_REASON_NO_CLIENT);
											for (int i=0;i<service.clientCount-clients;i++) service.broadcastEvent(EVENT_CLIENT_DISCONNECTED);
										}
											else if (clients>service.clientCount)
											{
												service.cancelSafetyTimer();
												service.safetyStopStart=0;
												for (int i=0;i<clients-service.clientCount;i++) service.broadcastEvent(EVENT_CLIENT_CONNECTED);
												if (isTestTrigger)
												{
													final long ALERT_DELAY=20000;
													service.scheduleSafetyTimer(ALERT_DELAY,true);
													service.safetyStopStart=currentTime;
												}
											}
										service.clientCount=clients;
									}
									checks=5;
								}
							}
								else
								{
									// Without a monitor, a test run reschedules its silent 20 s
									// timer on every buffer pass.
									if (isTestTrigger)
									{
										final long ALERT_DELAY=20000;
										service.scheduleSafetyTimer(ALERT_DELAY,true);
										service.safetyStopStart=currentTime;
									}
								}
							// An empty or failed reading, with the output port no longer in use,
							// means the stream has ended, so the loop exits.
							if (queryState<=0 && !service.stopping && !AppUtils.isPortInUse(outPort))
								break streamLoop;
							// Traffic snapshots are computed only while a primary client is
							// registered.
							if (doTraffic && service.trafficMonitor!=null && !service.stopping && service.trafficMonitor.hasSpeedSample() && service.clientRegistry.hasPrimary())
							{
								Context c=service.appContext!=null? service.appContext:service.serviceContext;
								TrafficMonitor monitor=service.trafficMonitor;
								TrafficSnapshot snapshot;
								if (monitor==null) snapshot=null;
									else snapshot=monitor.computeSnapshot(c);
								synchronized (service) { service.bitrateStats=snapshot; }
								service.sendTrafficUpdate();
							}
							break;
					}
					lastQueryTime=currentTime;
				}
			}
			service.bufferLevelRaw=0;
			service.bufferLevel=-1;
			// A loop that ended while buffering and not by request counts as a complete stream if
			// the network is still up; otherwise only a no-connectivity toast is shown.
			if ((service.status==STATUS_BUFFERING_FULL || service.status==STATUS_BUFFERING_LOW) && !service.stopping)
			{
				if (AppUtils.isNetworkConnected(service.appContext!=null? service.appContext:service.serviceContext))
				{
					service.setStatus(STATUS_ENDED_COMPLETE);
					if (!isTestTrigger) service.showStatus();
					service.broadcastEvent(EVENT_STREAM_ENDED_COMPLETE);
					if (!isTestTrigger)
						service.mainHandler.post(new StatusEndedToast(service));
				}
					else if (!isTestTrigger)
						service.mainHandler.post(new NoConnectivityToast(service));
			}
		}
			catch (Exception e)
			{
				e.printStackTrace();
				AnalyticsTracker.sendException(context,e);
			}
			finally
			{
				// With stopOnBack set, a requested stop shows no status screen.
				if (service.screenOn && !isTestTrigger)
					if (!service.stopping || !service.stopOnBack) service.showStatus();
				if (service.stopping && !service.stopNotified)
				{
					service.setStatus(STATUS_SERVICE_DESTROYED);
					service.broadcastEvent(EVENT_SERVICE_DESTROYED);
					service.stopNotified=true;
				}
				// Unless the task was removed, the client is stopped on its port. The wait
				// afterwards is skipped when another request is pending; otherwise it lasts up to
				// 6 s, 8 s for tests, or 500 ms when a stop was requested.
				if (!service.taskRemoved && service.client.stop(outPort)!=-1 && !service.isBusy())
					service.waitForStatus(outPort,!service.stopping? (isTestTrigger? 8000:6000):500);
				if (!service.stopNotified)
				{
					service.setStatus(STATUS_SERVICE_DESTROYED);
					service.broadcastEvent(EVENT_SERVICE_DESTROYED);
				}
				if (service.trafficMonitor!=null) service.trafficMonitor.resetTrafficBaseline();
				service.cancelSafetyTimer();
				service.safetyStopStart=0;
				// Child pids are recorded again so onDestroy can kill any that are still running.
				service.pids=SopUtils.getChildPids(android.os.Process.myPid());
			}
	}
	
	/**
	 * Only checks that the string is non-empty and parses as a java.net.URI; URI.create throws on
	 * bad syntax.
	 */
	private static boolean isValidUri(String uri)
	{
		if (TextUtils.isEmpty(uri)) return false;
		try { @SuppressWarnings("unused") URI m=URI.create(uri); }
			catch (Exception e)
			{
				Log.e(TAG,e.toString());
				return false;
			}
		return true;
	}
	
	/**
	 * Sends the bitrate, traffic and speed texts only to primary messengers. It needs a snapshot,
	 * the traffic preference and a starting intent that asked for traffic; a messenger whose send
	 * fails is dropped.
	 */
	private void sendTrafficUpdate()
	{
		if (bitrateStats==null) return;
		if (!statusTraffic) return;
		if (!showTraffic) return;
		for (Messenger m:new ArrayList<Messenger>(clientRegistry.getClients()))
		{
			try
			{
				if (clientRegistry.isPrimary(m))
				{
					Message message=Message.obtain(null,MESSAGE_ON_TRAFFIC_UPDATE,0,0);
					Bundle bundle=new Bundle();
					// Read once into a local, because the stream loop can replace bitrateStats
					// meanwhile.
					TrafficSnapshot bs=bitrateStats;
					if (bs!=null)
					{
						bundle.putString(MESSENGER_DATA_BITRATE_TEXT,bs.bitrateText);
						bundle.putString(MESSENGER_DATA_TRAFFIC_TEXT,bs.trafficText);
						bundle.putString(MESSENGER_DATA_SPEED_TEXT,bs.speedText);
						message.setData(bundle);
						m.send(message);
					}
				}
			}
				catch (RemoteException e) { clientRegistry.removeClient(m); }
		}
	}
	
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private synchronized boolean isBusy()
	{
		return pendingRequests>0;
	}
	
	private synchronized void releaseRequest()
	{
		// The count never goes below 0, so a release without a matching acquire leaves it alone.
		if (pendingRequests==0) return;
		--pendingRequests;
	}
	
	private synchronized void acquireRequest()
	{
		++pendingRequests;
	}
	
	/**
	 * Handles queued start intents one at a time on the worker thread. Intents marked ignore, and
	 * those without an action, go straight to the stop-self path.
	 */
	@SuppressLint("ApplySharedPref")
	private final class ServiceHandler extends Handler
	{
		ServiceHandler(Looper looper) { super(looper); }
		@Override
		public final void handleMessage(Message msg)
		{
			Intent intent=(Intent)msg.obj;
			if (intent!=null && intent.getAction()!=null && !intent.getBooleanExtra(EXTRA_IGNORE,true))
			{
				try
				{
					// Each handled request gives back its count; if others are still pending, a
					// newer request will start instead and this one returns.
					releaseRequest();
					if (isBusy()) return;
					if (client.tracker.isPaused()) return;
					if (TextUtils.isEmpty(intent.getStringExtra(EXTRA_STREAM_URL))) return;
					String url=intent.getStringExtra(EXTRA_STREAM_URL);
					boolean validUrl=isValidUri(url);
					boolean isTestTrigger=intent.getAction().equals(ACTION_TEST);
					if (!validUrl)
					{
						if (!isTestTrigger)
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(appContext!=null? appContext:serviceContext,R.string.invalid_url,Toast.LENGTH_LONG).show();
								}
							});
						return;
					}
					// A message whose startId isn't the newest is stale and returns; its finally
					// block still runs.
					if (lastStartArg!=msg.arg1) return;
					String streamName=intent.getStringExtra(EXTRA_STREAM_NAME);
					boolean privateStream=intent.getBooleanExtra(EXTRA_PRIVATE_STREAM,false);
					String notificationTitle=intent.getStringExtra(EXTRA_NOTIFICATION_TITLE);
					String notificationInfo=intent.getStringExtra(EXTRA_NOTIFICATION_INFO);
					switch (intent.getAction())
					{
						case ACTION_TEST: startedBy=STARTED_BY_TEST; break;
						default: startedBy=intent.getIntExtra(EXTRA_STARTED_BY,2); break;
					}
					showTraffic=intent.getBooleanExtra(EXTRA_SHOW_TRAFFIC,false);
					// Without a network the request only toasts. With one, the tracker is reset,
					// other client processes are killed and stopReason is cleared before
					// startStream blocks this thread.
					if (AppUtils.isNetworkConnected(appContext!=null? appContext:serviceContext))
					{
						client.tracker.reset();
						SopUtils.killOtherSopProcesses(android.os.Process.myPid());
						stopReason=0;
						startStream(SopcastService.this,url,streamName,notificationTitle,notificationInfo,isTestTrigger,privateStream);
					}
						else if (!isTestTrigger)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Toast.makeText(appContext!=null? appContext:serviceContext,R.string.no_connectivity,Toast.LENGTH_LONG).show();
								}
							});
						}
				}
					finally
					{
						// commit writes synchronously, so the key is gone before the service may
						// stop.
						servicePrefs.edit().remove(KEY_SERVICE_ON_CREATE_TIME).commit();
						// With no pending request or a paused tracker, the service leaves the
						// foreground, releases the client unless the task was removed, and stops.
						// Otherwise stopSelf(startId) stops only if no newer start arrived, so the
						// pending request keeps the service alive.
						if (client.tracker.isPaused() || !isBusy())
						{
							if (foregroundStarted)
							{
								stopForeground(true);
								foregroundStarted=false;
							}
							if (!taskRemoved) client.release();
							stopSelf(msg.arg1);
							try { stopSelf(); }
								catch (Exception e) { e.printStackTrace(); }
						}
							else stopSelf(msg.arg1);
					}
			}
			else
			{
				// Same stop-self path as above, for ignored or action-less intents.
				servicePrefs.edit().remove(KEY_SERVICE_ON_CREATE_TIME).commit();
				if (client.tracker.isPaused() || !isBusy())
				{
					if (foregroundStarted)
					{
						stopForeground(true);
						foregroundStarted=false;
					}
					if (!taskRemoved) client.release();
					stopSelf(msg.arg1);
					try { stopSelf(); }
						catch (Exception e) { e.printStackTrace(); }
				}
					else stopSelf(msg.arg1);
			}
		}
	}

	/**
	 * Compares everything before the last dot, so a.b.c.5 and a.b.c.40 match. Any parse failure,
	 * such as an address without a dot, also counts as a match, which makes the caller drop the
	 * looked-up address.
	 */
	private static boolean sameSubnet(String localIp,String resolvedIp)
	{
		try
		{
			String localNet=localIp.substring(0,localIp.lastIndexOf("."));
			String resolvedNet=resolvedIp.substring(0,resolvedIp.lastIndexOf("."));
			return localNet.equals(resolvedNet);
		}
			catch (Exception e) { return true; }
	}

	private final int maxBufferMs=400;

	private volatile boolean alertLockExpired=true;

	/**
	 * Reads the delay in seconds and returns milliseconds: 180 gives 180000, and a non-numeric
	 * value falls back to 180000.
	 */
	private static synchronized int readSafetyStopDelay(SharedPreferences prefs)
	{
		try { return Integer.parseInt(prefs.getString("prefSafetyStopDelay","180"))*1000; }
			catch (Exception e) { return 180000; }
	}

	/**
	 * Reads seconds as milliseconds: 25 gives 25000, and a parse failure gives 20000. With a
	 * safety delay of 20000 the result becomes 18500, and it never goes below 0.
	 */
	private static synchronized int readTimeout(SharedPreferences prefs, int SafetyStopDelay)
	{
		int result;
		try { result=Integer.parseInt(prefs.getString("prefTimeout","25"))*1000; }
		catch (Exception e)
		{
			e.printStackTrace();
			result=20000;
		}
		// keep the timeout at least 1.5 s below the safety stop delay
		if (SafetyStopDelay<result+1500)
		{
			result=SafetyStopDelay-1500;
			if (result<0) result=0;
		}
		return result;
	}

	/**
	 * Reads seconds as milliseconds: 35 gives 35000, and a parse failure gives 30000. A non-zero
	 * value below timeout is raised to it, so 10 with a timeout of 25000 gives 25000; 0 stays 0
	 * and disables the check.
	 */
	private static synchronized int readConnectTimeout(SharedPreferences prefs, int Timeout)
	{
		int result;
		try { result=Integer.parseInt(prefs.getString("prefConnectTimeout","35"))*1000; }
		catch (Exception e)
		{
			e.printStackTrace();
			result=30000;
		}
		if (result!=0 && result<Timeout) return Timeout;
		return result;
	}

	/**
	 * Seconds left in the safety countdown: -1 when none runs and 0 once it has passed. With a
	 * 180000 ms delay and 60500 ms elapsed, 119500/1000 gives 119.
	 */
	private static int remainingSafetyDelay(SopcastService service)
	{
		if (service.safetyStopStart<=0) return -1;
		int delay=service.safetyStopDelay;
		long elapsed=SystemClock.elapsedRealtime()-service.safetyStopStart;
		long remaining=delay-elapsed;
		if (remaining<0) return 0;
		remaining/=1000;
		if (remaining>=Integer.MAX_VALUE) return delay;
		return (int)remaining;
	}

	/**
	 * arg1 carries the port and arg2 this process id, as in the status and stats messages.
	 */
	protected static void sendBufferMessage(SopcastService service,Messenger m) throws RemoteException
	{
		Message message=Message.obtain(null,SopcastService.MESSAGE_ON_BUFFER_LEVEL_UPDATE,service.port,android.os.Process.myPid());
		Bundle bundle=new Bundle();
		bundle.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL,service.bufferLevel);
		bundle.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL_RAW,service.bufferLevelRaw);
		message.setData(bundle);
		m.send(message);
	}

	protected static void sendStatusMessage(SopcastService service,Messenger m) throws RemoteException
	{
		Message message=Message.obtain(null,SopcastService.MESSAGE_ON_STATUS_UPDATE,service.port,android.os.Process.myPid());
		Bundle bundle=new Bundle();
		bundle.putString(SopcastService.MESSENGER_DATA_STREAM_URL,service.currentStreamUrl());
		bundle.putString(SopcastService.MESSENGER_DATA_STREAM_NAME,service.streamName);
		bundle.putInt(SopcastService.MESSENGER_DATA_STATE,service.status);
		bundle.putBoolean(SopcastService.MESSENGER_DATA_PRIVATE,service.privateStream);
		// A stop caused by a new pending request isn't reported as stopping.
		bundle.putBoolean(SopcastService.MESSENGER_DATA_STOPPING,service.stopping && !service.isBusy());
		// Buffer, client and countdown fields are included only in the two buffering statuses.
		if (service.status==SopcastService.STATUS_BUFFERING_LOW || service.status==SopcastService.STATUS_BUFFERING_FULL)
		{
			bundle.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL,service.bufferLevel);
			bundle.putInt(SopcastService.MESSENGER_DATA_BUFFER_LEVEL_RAW,service.bufferLevelRaw);
			bundle.putInt(SopcastService.MESSENGER_DATA_CLIENTS_LOCAL,service.clientMonitor.getClientDelta());
			bundle.putInt(SopcastService.MESSENGER_DATA_CLIENTS_REMOTE,service.clientMonitor.getServerDelta());
			bundle.putInt(SopcastService.MESSENGER_DATA_SAFETY_STOP_TIMEOUT,remainingSafetyDelay(service));
			bundle.putLong(SopcastService.MESSENGER_DATA_SAFETY_STOP_START_TIME,service.safetyStopStart);
		}
		message.setData(bundle);
		m.send(message);
	}

	/**
	 * Connect and disconnect events send stats messages; every other event sends a status message
	 * to each bound messenger. An ACTION_EVENT broadcast then carries the URL, port, stop flag,
	 * event code, buffer level and starter. Client counts are added when the monitor works, and
	 * bitrate figures with the snapshot's age in ms when stats exist.
	 */
	private synchronized void broadcastEvent(int event)
	{
		if (event==EVENT_CLIENT_CONNECTED || event==EVENT_CLIENT_DISCONNECTED)
			sendStatsToAll();
		else
			for (Messenger m:new ArrayList<Messenger>(clientRegistry.getClients()))
			{
				try { sendStatusMessage(this,m); }
					catch (RemoteException e) { clientRegistry.removeClient(m); }
			}
		Intent intent=new Intent(ACTION_EVENT);
		intent.putExtra(EXTRA_STREAM_URL,streamUrl);
		// The alternate URL is attached only when it differs from the main one.
		if (streamUrl!=null && !streamUrl.equals(altStreamUrl))
			intent.putExtra(EXTRA_STREAM_URL_ALT,altStreamUrl);
		intent.putExtra(EXTRA_PORT,port);
		intent.putExtra(EXTRA_FORCED_STOP,stopping);
		intent.putExtra(EXTRA_STATUS,event);
		intent.putExtra(EXTRA_BUFFER,bufferLevel);
		intent.putExtra(EXTRA_STARTED_BY,startedBy);
		if (clientMonitor!=null && !clientMonitor.isFailed())
		{
			intent.putExtra(EXTRA_LOCAL_CLIENTS,clientMonitor.getClientDelta());
			intent.putExtra(EXTRA_CLIENTS,clientMonitor.getTotal());
		}
		if (bitrateStats!=null)
		{
			intent.putExtra(EXTRA_BITRATE_AVERAGE,bitrateStats.cachedTxSpeed);
			intent.putExtra(EXTRA_BITRATE_MAX,bitrateStats.cachedRxSpeed);
			intent.putExtra(EXTRA_BITRATE_PERIOD,SystemClock.elapsedRealtime()-bitrateStats.timestampMillis);
		}
		sendBroadcast(intent);
	}

	private void sendStatsToAll()
	{
		for (Messenger m:new ArrayList<Messenger>(clientRegistry.getClients()))
		{
			try { sendStatsMessage(this,m); }
				catch (RemoteException e) { clientRegistry.removeClient(m); }
		}
	}

	protected static void sendStatsMessage(SopcastService service,Messenger m) throws RemoteException
	{
		Message message=Message.obtain(null,SopcastService.MESSAGE_ON_STATS_UPDATE,service.port,android.os.Process.myPid());
		Bundle bundle=new Bundle();
		bundle.putInt(SopcastService.MESSENGER_DATA_CLIENTS_LOCAL,service.clientMonitor.getClientDelta());
		bundle.putInt(SopcastService.MESSENGER_DATA_CLIENTS_REMOTE,service.clientMonitor.getServerDelta());
		bundle.putInt(SopcastService.MESSENGER_DATA_SAFETY_STOP_TIMEOUT,remainingSafetyDelay(service));
		bundle.putLong(SopcastService.MESSENGER_DATA_SAFETY_STOP_START_TIME,service.safetyStopStart);
		message.setData(bundle);
		m.send(message);
	}

	private String currentStreamUrl()
	{
		return usingAltUrl? altStreamUrl:streamUrl;
	}

	/**
	 * Builds the ongoing notification for the stream and makes the service foreground with it on
	 * first use; later calls replace notification 1 in place.
	 */
	private synchronized void showNotification(String text,String title,String subtitle,int port,boolean isTestTrigger,boolean privateStream)
	{
		String tickerText=text;
		// Test runs use the testing title and the URL as text; other runs use the given title, or
		// the app name if null, and the subtitle as text when present.
		if (isTestTrigger)
		{
			title=getString(R.string.notify_title_testing);
			text=tickerText;
		}
			else { if (title==null) title=getString(R.string.app_name); if (subtitle!=null) text=subtitle; }
		Intent notificationIntent=null;
		if (!isTestTrigger)
		{
			notificationIntent=new Intent(appContext!=null? appContext:serviceContext,StatusActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra(EXTRA_PORT,port);
			notificationIntent.putExtra(EXTRA_STREAM_URL,currentStreamUrl());
			notificationIntent.putExtra(EXTRA_STARTED_BY,startedBy);
		}
		Notification notification;
		long when=System.currentTimeMillis();
		// Android O and later use the channel from onCreate, or the default channel id if it
		// wasn't created. Before Jelly Bean the older builder call with the timestamp is used;
		// otherwise the notification gets maximum priority.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
		{
			Context context=appContext!=null? appContext:serviceContext;
			String KEY_CHANNEL_ID=channelReady? "com.sellalix.soptohttp.NOTIFICATION_CHANNEL":NotificationChannel.DEFAULT_CHANNEL_ID;
			final Notification.Builder builder=new Notification.Builder(context,KEY_CHANNEL_ID);
			configureNotification(builder,context,tickerText,title,text,0,notificationIntent);
			if (notificationIntent!=null)
				addNotificationActions(builder,context,notificationIntent,privateStream);
			notification=builder.build();
		}
			else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
			{
				Context context=appContext!=null? appContext:serviceContext;
				final Notification.Builder builder=new Notification.Builder(context);
				configureNotification(builder,context,tickerText,title,text,when,notificationIntent);
				notification=builder.getNotification();
			}
		else
		{
			Context context=appContext!=null? appContext:serviceContext;
			final Notification.Builder builder=new Notification.Builder(context);
			configureNotification(builder,context,tickerText,title,text,0,notificationIntent);
			builder.setPriority(Notification.PRIORITY_MAX);
			if (notificationIntent!=null)
			{
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) //23
					addNotificationActions(builder,context,notificationIntent,privateStream);
						else
						{
							// Before Android M, actions use plain resource ids. The shared intent
							// gets a new action right before each PendingIntent, so stop, play and
							// save or play-with stay distinct.
							notificationIntent.setAction(ACTION_STOP);
							notificationIntent.putExtra(EXTRA_STOP_TYPE,SopcastService.STOP_TYPE_NOTIFICATION);
							builder.addAction(android.R.drawable.ic_menu_close_clear_cancel,context.getString(R.string.stop_streaming_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT));
							notificationIntent.setAction(ACTION_PLAY);
							builder.addAction(android.R.drawable.ic_media_play,context.getString(R.string.play_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT));
							if (!privateStream)
							{
								notificationIntent.setAction(ACTION_SAVE);
								builder.addAction(android.R.drawable.ic_menu_save,context.getString(R.string.save_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT));
							}
								else
								{
									notificationIntent.setAction(ACTION_PLAY_WITH);
									builder.addAction(android.R.drawable.ic_media_play,context.getString(R.string.play_with_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT));
								}
						}
			}
			notification=builder.build();
		}
		// On first use, or without a NotificationManager, the notification goes through
		// startForeground; later updates notify id 1 directly.
		if (!foregroundStarted || notificationManager==null)
		{
			startForeground(1,notification);
			foregroundStarted=true;
		}
			else notificationManager.notify(1,notification);
	}

	/**
	 * Called before any actions are added, so the content intent is captured without an action and
	 * opens StatusActivity with the port, URL and starter extras.
	 */
	private static void configureNotification(Notification.Builder builder,Context context,String tickerText,String title,String text,long when,Intent notificationIntent)
	{
		if (notificationIntent!=null)
			builder.setContentIntent(PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT));
		builder.setSmallIcon(R.mipmap.icon_notification);
		builder.setContentTitle(title);
		if (text!=null) builder.setContentText(text);
		builder.setWhen(when);
		if (tickerText!=null) builder.setTicker(tickerText);
		builder.setOngoing(true);
	}

	/**
	 * Adds stop, play and either save (public stream) or play-with (private stream). Each is an
	 * activity PendingIntent from the same intent with its action changed just before. The
	 * stop-type extra stays on the later ones too.
	 */
	private static void addNotificationActions(Notification.Builder builder,Context context,Intent notificationIntent,boolean privateStream)
	{
		notificationIntent.setAction(ACTION_STOP);
		notificationIntent.putExtra(EXTRA_STOP_TYPE,SopcastService.STOP_TYPE_NOTIFICATION);
		builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context,android.R.drawable.ic_menu_close_clear_cancel),context.getString(R.string.stop_streaming_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT)).build());
		notificationIntent.setAction(ACTION_PLAY);
		builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context,android.R.drawable.ic_media_play),context.getString(R.string.play_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT)).build());
		if (!privateStream)
		{
			notificationIntent.setAction(ACTION_SAVE);
			builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context,android.R.drawable.ic_menu_save),context.getString(R.string.save_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT)).build());
		}
			else
			{
				notificationIntent.setAction(ACTION_PLAY_WITH);
				builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context,android.R.drawable.ic_media_play),context.getString(R.string.play_with_line),PendingIntent.getActivity(context,0,notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT)).build());
			}
	}

	/**
	 * Returns -1 when telephony is missing or the call throws, which the callers' >0 checks read
	 * as no call.
	 */
	private int getCallState()
	{
		try
		{
			TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tm==null) return -1;
			return tm.getCallState();
		}
			catch (Exception e)
			{
				e.printStackTrace();
				return -1;
			}
	}

	/**
	 * Ignores events when the tracker is stopped, while the screen is off with screen stop on, or
	 * for any port other than the current one.
	 */
	private final SCClient.EventListener clientListener=new SCClient.EventListener()
	{
		@Override
		public final void onEvent(int port,int event)
		{
			if (client.tracker.isPaused()) return;
			if (!screenOn && screenStop) return;
			if (SopcastService.this.port!=port) return;
			boolean isTestTrigger=startedBy==SopcastService.STARTED_BY_TEST;
			// Event 1 marks the stream connected. Codes 144 to 157 show the client's error text,
			// and 152 also marks the stream failed.
			if (event==1)
			{
				setStatus(SopcastService.STATUS_CONNECTED);
				if (!isTestTrigger) showStatus();
				broadcastEvent(SopcastService.EVENT_CONNECTED);
			}
					else if (event>143 && event<158)
					{
						String text=SCClient.getErrorString(appContext!=null? appContext:serviceContext,event);
						if (!TextUtils.isEmpty(text) && !isTestTrigger)
							Toast.makeText(appContext!=null? appContext:serviceContext,text,Toast.LENGTH_LONG).show();
						if (event==152)
						{
							running=false;
							setStatus(SopcastService.STATUS_STREAM_FAILED);
							if (!isTestTrigger) showStatus();
							broadcastEvent(SopcastService.EVENT_STREAM_FAILED);
						}
					}
					else if (running && !stopping && event==255)
						if (AppUtils.isNetworkConnected(appContext!=null? appContext:serviceContext))
						{
							running=false;
							String text=SCClient.getErrorString(appContext!=null? appContext:serviceContext,152);
							if (!isTestTrigger) Toast.makeText(appContext!=null? appContext:serviceContext,text,Toast.LENGTH_LONG).show();
							setStatus(SopcastService.STATUS_STREAM_FAILED);
							if (!isTestTrigger) showStatus();
							broadcastEvent(SopcastService.EVENT_STREAM_FAILED);
						}
		}
	};

	private synchronized void setStatus(int status)
	{
		this.status=status;
	}

	/**
	 * Reads user settings from the shared user store; safetyStop needs both of its preferences on.
	 * safetyStopDelay is read before timeout, and timeout before connectTimeout, since each bounds
	 * the next.
	 */
	private synchronized void loadPreferences()
	{
		SharedPreferences prefs=(appContext!=null? appContext:serviceContext).getSharedPreferences("pref_sellalix_user",Context.MODE_MULTI_PROCESS);
		Resources res=getResources();
		alertLockExpired=prefs.getBoolean("prefAlertLockExpired",res.getBoolean(R.bool.prefAlertLockExpiredDefault));
		autoStop=prefs.getBoolean("prefAutoStop",res.getBoolean(R.bool.prefAutoStopDefault));
		safetyStop=prefs.getBoolean("prefSafetyStop",res.getBoolean(R.bool.prefSafetyStopDefault)) && prefs.getBoolean("prefSafetyStopService",res.getBoolean(R.bool.prefSafetyStopServiceDefault));
		screenStop=prefs.getBoolean("prefScreenStop",res.getBoolean(R.bool.prefScreenStopDefault));
		hdmiUnplugStop=prefs.getBoolean("prefHDMIUnplugStop",res.getBoolean(R.bool.prefHDMIUnplugStopDefault));
		interstitialStatus=(appContext!=null? appContext:serviceContext).getSharedPreferences("pref_sellalix_app",Context.MODE_MULTI_PROCESS).getBoolean("prefInterstitialStatusEnabled",true);
		interstitialMain=(appContext!=null? appContext:serviceContext).getSharedPreferences("pref_sellalix_app",Context.MODE_MULTI_PROCESS).getBoolean("prefInterstitialMainEnabled",true);
		safetyStopSilent=prefs.getBoolean("prefSafetyStopSilent",false);
		safetyStopDelay=readSafetyStopDelay(prefs);
		fixedLocalPort=prefs.getBoolean("prefFixedLocalPort",false);
		stopOnBack=prefs.getBoolean("prefStopOnBack",false);
		replaceIpWithDomain=prefs.getBoolean("prefReplaceIpWithDomain",true);
		statusTraffic=prefs.getBoolean("prefStatusTraffic",false);
		outPort=AppUtils.getIntPref(prefs,"prefPortOut",PORT_OUT_DEFAULT);
		stopOnPhoneAnswer=prefs.getBoolean("prefStopOnPhoneAnswer",false);
		timeout=readTimeout(prefs,safetyStopDelay);
		connectTimeout=readConnectTimeout(prefs,timeout);
		lowBufferLevel=SopUtils.readStartBuffer(prefs);
	}

	/**
	 * Shows the status screen at most once per 2000 ms, only while the screen is on and
	 * SopUtils.getCallState reports 0 or less.
	 */
	final synchronized void showStatus()
	{
		if (screenOn && SystemClock.elapsedRealtime()-lastStatusTime>=2000)
		{
			if (SopUtils.getCallState(serviceContext)>0) return;
			lastStatusTime=SystemClock.elapsedRealtime();
			AppUtils.showStatus(appContext!=null? appContext:serviceContext,status);
		}
	}

	static final String ACTION_START="com.sellalix.soptohttp.action.START";
	static final String ACTION_TEST="com.sellalix.soptohttp.action.TEST";
	static final String ACTION_STOP="com.sellalix.soptohttp.action.STOP";
	static final String ACTION_PLAY="com.sellalix.soptohttp.action.PLAY";
	static final String ACTION_PLAY_WITH="com.sellalix.soptohttp.action.PLAY_WITH";
	static final String ACTION_SAVE="com.sellalix.soptohttp.action.SAVE";
	static final String ACTION_SHOW_STATUS="com.sellalix.soptohttp.action.SHOW_STATUS";
	static final String ACTION_HDMI_PLUGGED="android.intent.action.HDMI_PLUGGED";
	static final String EXTRA_STREAM_URL="com.sellalix.soptohttp.EXTRA_STREAM_URL";
	static final String EXTRA_STREAM_NAME="com.sellalix.soptohttp.EXTRA_STREAM_NAME";
	static final String EXTRA_NOTIFICATION_TITLE="com.sellalix.soptohttp.EXTRA_NOTIFICATION_TITLE";
	private static final String EXTRA_NOTIFICATION_INFO="com.sellalix.soptohttp.EXTRA_NOTIFICATION_INFO";
	static final String EXTRA_PRIVATE_STREAM="com.sellalix.soptohttp.EXTRA_PRIVATE_STREAM";
	static final String EXTRA_SHOW_TRAFFIC="com.sellalix.soptohttp.EXTRA_SHOW_TRAFFIC";
	static final String EXTRA_STARTED_BY="com.sellalix.soptohttp.EXTRA_STARTED_BY";
	static final String EXTRA_IGNORE="com.sellalix.soptohttp.EXTRA_IGNORE";
	static final String EXTRA_STOP_TYPE="com.sellalix.soptohttp.EXTRA_STOP_TYPE";
	static final int STOP_TYPE_NOTIFICATION=5;
	/**
	 * STATUS_ values go out as MESSENGER_DATA_STATE; waitForStatus treats 1 to 98 as active.
	 */
	static final int STATUS_UNKNOWN=-1;
	static final int STATUS_CONNECTING=0;
	static final int STATUS_CONNECTED=1;
	static final int STATUS_BUFFERING_LOW=2;
	static final int STATUS_BUFFERING_FULL=4;
	static final int STATUS_STREAM_FAILED=7;
	static final int STATUS_ENDED_COMPLETE=20;
	static final int STATUS_ERROR=30;
	static final int STATUS_WARNING=90;
	static final int STATUS_SERVICE_DESTROYED=99;
	/**
	 * EVENT_ values go out as EXTRA_STATUS in ACTION_EVENT broadcasts.
	 */
	static final int EVENT_START_STREAM=0;
	static final int EVENT_CONNECTED=1;
	static final int EVENT_STREAMING=2;
	static final int EVENT_BUFFER_LEVEL=3;
	static final int EVENT_BUFFERING_FULL=4;
	private static final int EVENT_CLIENT_CONNECTED=5;
	private static final int EVENT_CLIENT_DISCONNECTED=6;
	static final int EVENT_STREAM_FAILED=7;
	static final int EVENT_CONNECTING=8;
	static final int EVENT_STREAM_ENDED_COMPLETE=20;
	static final int EVENT_STREAM_ERROR=30;
	static final int EVENT_PLAYER_DISCONNECTED=90;
	static final int EVENT_SERVICE_DESTROYED=99;
	private static final String EXTRA_PORT="com.sellalix.soptohttp.EXTRA_PORT";
	private static final String EXTRA_STREAM_URL_ALT="com.sellalix.soptohttp.EXTRA_STREAM_URL_ALT";
	private static final String EXTRA_FORCED_STOP="com.sellalix.soptohttp.EXTRA_FORCED_STOP";
	private static final String EXTRA_CLIENTS="com.sellalix.soptohttp.EXTRA_CLIENTS";
	private static final String EXTRA_LOCAL_CLIENTS="com.sellalix.soptohttp.EXTRA_LOCAL_CLIENTS";
	private static final String EXTRA_STATUS="com.sellalix.soptohttp.EXTRA_STATUS";
	private static final String EXTRA_BUFFER="com.sellalix.soptohttp.EXTRA_BUFFER";
	private static final String EXTRA_BITRATE_AVERAGE="com.sellalix.soptohttp.EXTRA_BITRATE_AVERAGE";
	private static final String EXTRA_BITRATE_MAX="com.sellalix.soptohttp.EXTRA_BITRATE_MAX";
	private static final String EXTRA_BITRATE_PERIOD="com.sellalix.soptohttp.EXTRA_BITRATE_PERIOD";
	static final String ACTION_EVENT="com.sellalix.soptohttp.action.EVENT";
	private static final String KEY_LAST_PORT_IN="prefLastPortIn";
	private static final String KEY_LAST_PORT_OUT="prefLastPortOut";
	private static final String KEY_SERVICE_ON_CREATE_TIME="prefServiceOnCreateTime";
	/**
	 * Port ranges rotated by startStream: inputs 4020 to 4120, outputs 14020 to 14120.
	 */
	private static final int PORT_IN_DEFAULT=4020;
	private static final int PORT_OUT_DEFAULT=14020;
	private static final int PORT_IN_MAX=4120;
	private static final int PORT_OUT_MAX=14120;
	static final int MESSAGE_ON_STATUS_UPDATE=11;
	static final int MESSAGE_ON_BUFFER_LEVEL_UPDATE=12;
	static final int MESSAGE_ON_STATS_UPDATE=13;
	static final int MESSAGE_ON_TRAFFIC_UPDATE=14;
	static final String MESSENGER_DATA_STREAM_URL="MESSENGER_DATA_STREAM_URL";
	static final String MESSENGER_DATA_STREAM_NAME="MESSENGER_DATA_STREAM_NAME";
	static final String MESSENGER_DATA_STATE="MESSENGER_DATA_STATE";
	static final String MESSENGER_DATA_BUFFER_LEVEL="MESSENGER_DATA_BUFFER_LEVEL";
	static final String MESSENGER_DATA_BUFFER_LEVEL_RAW="MESSENGER_DATA_BUFFER_LEVEL_RAW";
	static final String MESSENGER_DATA_BITRATE_TEXT="MESSENGER_DATA_BITRATE_TEXT";
	static final String MESSENGER_DATA_TRAFFIC_TEXT="MESSENGER_DATA_TRAFFIC_TEXT";
	static final String MESSENGER_DATA_SPEED_TEXT="MESSENGER_DATA_SPEED_TEXT";
	static final String MESSENGER_DATA_PRIVATE="MESSENGER_DATA_PRIVATE";
	static final String MESSENGER_DATA_STOPPING="MESSENGER_DATA_STOPPING";
	static final String MESSENGER_DATA_CLIENTS_LOCAL="MESSENGER_DATA_CLIENTS_LOCAL";
	static final String MESSENGER_DATA_CLIENTS_REMOTE="MESSENGER_DATA_CLIENTS_REMOTE";
	static final String MESSENGER_DATA_SAFETY_STOP_TIMEOUT="MESSENGER_DATA_SAFETY_STOP_TIMEOUT";
	static final String MESSENGER_DATA_SAFETY_STOP_START_TIME="MESSENGER_DATA_SAFETY_STOP_START_TIME";

	/**
	 * STOP_REASON_ values are kept in stopReason; ABORTED never replaces an earlier reason.
	 */
	static final int STARTED_BY_TEST=3;
	static final int STOP_REASON_TIMEOUT=6;
	static final int STOP_REASON_ABORTED=10;
	static final int STOP_REASON_PHONE_ANSWERED=11;
	static final int STOP_REASON_NO_CLIENT=12;
	private static final int STOP_REASON_RESTART=13;
	static final int STOP_REASON_HDMI=14;
	static final int STOP_REASON_SCREEN=15;
	static final int STOP_REASON_MANUAL=16;
	private static final int STOP_REASON_APP_FINISHED=17;
	static final int STOP_REASON_BY_REQUEST=18;
}
