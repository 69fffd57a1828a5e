/*
 * Runs a small window docked at the bottom right that starts, watches and stops a stream served by
 * SopcastService, and hands the local HTTP address to a video player. Incoming intents go through
 * handleIntent, which starts, plays, saves or stops a stream. If the service process exists but no
 * messenger is connected yet, the intent is parked in pendingIntent and replayed by
 * handleStatusMessage once a report with a URL and a port arrives. Status arrives two ways: as
 * service messages, applied by the static handle*Message methods, and as EVENT/STATS broadcasts,
 * which statusReceiver applies only while no messenger is connected. Each status passes through
 * onStatusChanged, which updates preferences and the interstitial loader and then redraws the
 * views. Closing runs through onCloseRequest and showInterstitialOrFinish, which may show an
 * interstitial first and then finish from its listener.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class StatusActivity extends Activity
{
	/* ---- CONSTANTS ---- */
	private static final String TAG = StatusActivity.class.getSimpleName();


	/* ---- APP STATE ---- */
	private final List<Callback> listeners = new ArrayList<>();    // close listeners
	/**
	 * Set to this in onCreate and used as the context for DeviceUtils calls, toasts and
	 * interstitial loaders created here.
	 */
	private Activity activity = null;                // window context

	/**
	 * Opened in onCreate from three preference files. User settings are read from userPrefs, while
	 * DeviceUtils.choosePreferences picks between appPrefs and tempPrefs for each ad or version
	 * key.
	 */
	private SharedPreferences appPrefs = null;
	private SharedPreferences userPrefs = null;
	private SharedPreferences tempPrefs = null;


	/**
	 * Setting defaults for the optional info lines, loaded in onCreate; applyIntentExtras lets
	 * each intent override them for this window.
	 */
	private boolean showLocalUrl = false;
	/**
	 * Set to hashCode() in onCreate. requestInterstitialAd computes activity.hashCode() itself,
	 * which yields the same key.
	 */
	protected int activityKey = -1;            // key for the lifecycle level lookup

	private boolean showMemory = false;
	private boolean showTraffic = false;
	private boolean showCountToStop = false;
	private boolean showClients = false;
	/**
	 * When true, play() tries the intent's package before the preferred player; when false, the
	 * preferred player is tried first.
	 */
	private boolean playerForced = false;    // start player in forced mode

	/**
	 * Updated on every scroll and tap, so a tap within 1000 ms of the last gesture is dropped by
	 * onSingleTapUp.
	 */
	private long lastTapTime = 0;


	/* ---- WINDOW STATE ---- */
	private boolean proVersion = false;
	private boolean interstitialBlocked = false;
	/**
	 * Null while no ad is prepared. It is created lazily with a limit of 1 (on create, state 8 or
	 * a new intent), 3 (streaming or a new intent during states 2 and 4) or 5 (backup), and
	 * destroyed only through releaseInterstitial.
	 */
	private InterstitialLoader interstitialAd = null;

	/**
	 * Paired with pendingIntentState: 1 means this intent is replayed by handleStatusMessage, and
	 * 2 means the player is reopened after recreation. Both are acted on only once a report
	 * carries a URL and a port.
	 */
	private Intent pendingIntent = null;        // intent to process once the service reports its state
	/**
	 * Guards adding FLAG_KEEP_SCREEN_ON, so the flag is added once per instance.
	 */
	private boolean windowFlagSet = false;
	/**
	 * Turned off by certain stop types, by a deferred close, and by ended, offline or timeout
	 * states whose ad type is 2. It is turned back on by each VIEW intent that is handled
	 * immediately.
	 */
	private boolean interstitialOnClose = true;        // allow the interstitial when the window is closed


	/* ---- SERVICE STATE ---- */
	private int pendingIntentState = 0;
	/**
	 * True from bindService until unbindSopcastService. This keeps bind and unbind paired even
	 * when serviceMessenger has already been cleared by a disconnect or by binder death.
	 */
	private boolean serviceBound = false;
	private boolean forcedStop = false;    // suppresses the ended status message
	/**
	 * Only one safety mode is ever read as on: onCreate loads safetyStopStatus only when
	 * safetyStopService is off.
	 */
	private boolean safetyStopStatus = false;
	private boolean safetyStopService = false;
	/**
	 * Seconds left before the safety stop, or -1 when no start time is known.
	 * updateSafetyCountdown recomputes it, and the countdown runnable wraps it back to the full
	 * delay at zero.
	 */
	private int safetyCountdown = -1;

	private boolean streamStarted = false;        // some stream was effectively played
	/**
	 * Key code consumed by onKeyDown, so that the matching onKeyUp is swallowed too. -1 means no
	 * key is recorded.
	 */
	private int pressedKeyCode = -1;

	/**
	 * Elapsed-realtime start of the window's own countdown. It is set in onStart and whenever the
	 * countdown wraps, and cleared in onStop.
	 */
	private long safetyStatusStart = -1;
	/**
	 * Countdown start reported by the service. It is only stored while safetyStopService is on and
	 * takes precedence over safetyStatusStart.
	 */
	private long safetyStopStartTime = -1;


	/* ---- USER PREFERENCES ---- */
	private boolean autoStartDone = true;
	private boolean autoStartPlayer = false;
	/**
	 * Seconds to wait before reopening the player. onCreate parses it and turns restartPlayer off
	 * unless the value is between 1 and 9.
	 */
	private long restartDelay = -1;
	private boolean restartPlayer = true;
	private boolean backgroundAutoStart = false;
	private boolean stopOnBack = false;
	private boolean statusMenu = false;

	/**
	 * Set when a close is deferred while the window is not resumed. onResume then runs
	 * showInterstitialOrFinish, which clears it.
	 */
	private boolean pendingFinish = false;
	private boolean slowConnectivityAlert = false;
	private boolean uncommonConnectivityAlert = false;
	/**
	 * Preferred player package from settings, tried by playWithVideoPlayerPackage. A null or empty
	 * value skips that step.
	 */
	private String videoPlayerPackage = null;


	/* ---- ANIMATION STATE ---- */

	private final Handler handler = new Handler();
	/**
	 * Blocks showButtons and hideButtons while a button animation runs, so a second call cannot
	 * start an overlapping animation.
	 */
	private boolean animating = false;


	/* ---- ACTIVITY STATE ---- */
	private long activityStartTime = 0;
	/**
	 * When true, the player URL uses the device's network address instead of loopback. play and
	 * playWith remove the setting when no address is found.
	 */
	private boolean useNetworkIp = false;
	/**
	 * Set by onNewIntent for sop VIEW intents. While it is true, showInterstitialOrFinish only
	 * schedules reinitRunnable instead of closing. Most status changes, stops and new starts clear
	 * it again.
	 */
	private boolean skipInterstitial = false;
	/**
	 * True while restartRunnable is scheduled. It keeps updateStatusView from overwriting the
	 * restart message, and cancelRestartCheck clears it.
	 */
	private boolean restartPending = false;
	/**
	 * Set after a tracked player launch. When the user returns, onResume uses it to try reopening
	 * the player; handleStatusMessage also sets it for a restore made while not resumed.
	 */
	private boolean playerOpened = false;
	/**
	 * Intent received while not resumed; onResume handles it and clears it.
	 */
	private Intent pendingNewIntent = null;
	private int stateAtNewIntent = AccessLevelChecker.CREATED;


	/**
	 * Player package and extras taken from the intent by applyIntentExtras. play() uses them after
	 * or before the preferred player, depending on playerForced.
	 */
	private String playerPackage = null;
	private Bundle playerExtras = null;


	/* ---- UI ---- */
	private TextView messageView = null;
	private ImageView graphView = null;
	private TextView streamView = null;
	private TextView nameView = null;
	private TextView localUrlView = null;
	private TextView memoryView = null;
	private TextView bitrateView = null;
	private TextView trafficView = null;
	private TextView clientsView = null;
	private TextView countToStopView = null;
	private TextView speedView = null;

	private ProgressBar progressBar = null;
	private Button playButton = null;
	private Button stopButton = null;
	private Button saveButton = null;
	private Button playWithButton = null;
	private LinearLayout buttonsLayout = null;


	/* ---- STREAM STATE ---- */
	private boolean finishOnBack = true;
	/**
	 * Set here by the first valid VIEW intent, and afterwards overwritten from each status
	 * message.
	 */
	private String streamUrl = null;
	private String streamName = null;
	/**
	 * Process id reported by the service. When it is positive, the memory line sums this process
	 * and the service process.
	 */
	private int remotePid = -1;
	/**
	 * getCurrentState and handleBufferMessage compare bufferLevel against this value. It is 4
	 * until onCreate reads it from the settings.
	 */
	private int bufferThreshold = 4;
	private boolean rememberLastChannel = true;

	/**
	 * Per-outcome ad behaviour read in onCreate: 0 releases the loader and 2 disables the
	 * interstitial on close. Other values change nothing in onStatusChanged.
	 */
	private int offlineAdType = 0;
	private int timeoutAdType = 2;
	private int endedAdType = 2;

	/**
	 * Last known status code. It starts at 99, the same value onServiceDisconnected restores and
	 * setStatusText maps to the stopped text.
	 */
	private int streamState = 99;

	private boolean privateStream = false;
	/**
	 * -1 means unknown. getCurrentState then leaves the state as it is, and updateStatusView keeps
	 * the current graph.
	 */
	private int bufferLevel = -1;
	/**
	 * Local HTTP port of the stream. play and playWith do nothing while it is 0 or less.
	 */
	private int serverPort = -1;
	private int safetyStopDelay = -1;
	private String bitrateText = null;        // cached stats texts
	private String speedText = null;
	private String trafficText = null;

	private Messenger replyMessenger = null;            // reply messenger registered with the service
	private Messenger serviceMessenger = null;        // messenger to send service control messages

	/**
	 * -1 means unknown, and tryRestartPlayer refuses to act on it. The broadcast path derives it
	 * as total clients minus local clients.
	 */
	private int remoteClients = -1;
	private int localClients = -1;

	/**
	 * Counts stop requests made while the service process exists. stopServer escalates from a
	 * broadcast to stopService and then to killing a pid as the count grows.
	 */
	private int stopAttempts = 0;

	private boolean backPressed = false;    // if user pressed back button
	/**
	 * Makes finish() call super.finish() only once, although several close paths can reach it.
	 */
	private boolean finishing = false;
	/**
	 * Starts true and is cleared two seconds after an interstitial is shown.
	 * showInterstitialOrFinish reads it to decide whether a back press may pass a used-up loader.
	 */
	private boolean interstitialPending = true;

	/**
	 * Set when a play key goes down while the stream is ready. play() clears it, so onKeyUp plays
	 * only if the one-second timer has not already done so.
	 */
	private boolean playKeyHeld = false;

	/**
	 * Posted one second after a play key goes down, so holding the key starts playback without
	 * waiting for its release.
	 */
	private final Runnable playRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			play();
		}
	};

	/**
	 * Re-enters the close path every 500 ms while an interstitial request is still loading.
	 */
	private final Runnable checkInterstitialRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			showInterstitialOrFinish();
		}
	};

	/**
	 * Finishes the window 400 ms after the interstitial is dismissed.
	 */
	private final Runnable finishRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			finish();
		}
	};

	/**
	 * Refreshes the memory line every three seconds while the window is at least started. It stops
	 * rescheduling itself once the level drops, and onStart posts it again.
	 */
	private final Runnable memoryRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(AccessLevelChecker.getStateFor(2, activityKey) < AccessLevelChecker.STARTED) return;

			if(memoryView.getVisibility() == View.VISIBLE)
			{
				final ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

				if(activityManager != null)
				{
					final int currentPid = android.os.Process.myPid();
					// getProcessMemoryInfo returns one entry per pid given. The service pid is
					// added only when known, so the sums cover one or both processes.
					final Debug.MemoryInfo[] memoryInfos = activityManager.getProcessMemoryInfo(remotePid > 0 ? new int[]{ currentPid, remotePid } : new int[]{ currentPid });

					int totalPss = 0;
					int totalPrivateDirty = 0;
					int totalSharedDirty = 0;

					for(final Debug.MemoryInfo memoryInfo: memoryInfos)
					{
						totalPss += memoryInfo.getTotalPss();
						totalPrivateDirty += memoryInfo.getTotalPrivateDirty();
						totalSharedDirty += memoryInfo.getTotalSharedDirty();
					}

					// Memory info values are in kilobytes, so integer division by 1024 shows whole
					// megabytes; for example, a PSS of 51200 kB shows as 50.
					memoryView.setText(getString(R.string.s_a_memory, totalPss / 1024, totalPrivateDirty / 1024, totalSharedDirty / 1024));
				}
			}

			handler.postDelayed(memoryRunnable, 3000);
		}
	};

	/**
	 * Ticks once a second to redraw the safety countdown. It stops while not started, when both
	 * safety modes are off, or when no delay is set.
	 */
	private final Runnable safetyCountdownRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(AccessLevelChecker.getStateFor(2, activityKey) < AccessLevelChecker.STARTED) return;

			if(!safetyStopService && !safetyStopStatus) return;
			if(safetyStopDelay <= 0) return;

			updateSafetyCountdown();

			// restart the countdown once it reaches zero
			if(safetyCountdown == 0)
			{
				// Wrapping to the full delay keeps the display counting. In status mode, the stop
				// counter opens only when SopUtils.getCallState returns 0 or less, and the local
				// start time resets so the next cycle counts from now.
				safetyCountdown = safetyStopDelay;
				if(safetyStopStatus)
				{
					if(SopUtils.getCallState(activity) <= 0) DeviceUtils.openMainStopCounter(getApplicationContext());

					safetyStatusStart = SystemClock.elapsedRealtime();
				}
			}
			handler.postDelayed(safetyCountdownRunnable, 1000);
		}
	};

	/**
	 * Closes the window one second after the service went away, but only if no service process
	 * exists by then. hasInterstitial is true only while an interstitial loader exists.
	 */
	private final Runnable reinitRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			skipInterstitial = false;

			if(DeviceUtils.getSopcastServicePid(activity) <= 0)
			{
				final boolean hasInterstitial = interstitialAd != null;
				onCloseRequest(hasInterstitial);
			}
		}
	};

	/**
	 * Runs restartDelay seconds after tryRestartPlayer. It plays once the buffer is full, keeps
	 * waiting while it is low, and stops for any other state. It also stops, without rescheduling,
	 * when not resumed, unless background auto-start is on.
	 */
	private final Runnable restartRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(AccessLevelChecker.getStateFor(2, activityKey) < AccessLevelChecker.RESUMED && !backgroundAutoStart) return;


			final int state = getCurrentState();

			switch(state)
			{
				case SopcastService.STATUS_BUFFERING_LOW:
					// restartDelay is in seconds; with the default of 3 this rechecks every 3000
					// ms until the buffer fills.
					handler.postDelayed(restartRunnable, restartDelay * 1000);
					break;

				case SopcastService.STATUS_BUFFERING_FULL:
					play();
					break;
			}
		}
	};


	/**
	 * Called when the service process dies. It kills leftover stream processes on a separate
	 * thread and drops the messenger, so isServiceConnected reports false from then on.
	 */
	private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient()
	{
		@Override
		public final void binderDied()
		{
			Log.e(TAG, "onServiceConnected binderDied");

			new Thread()
			{
				@Override
				public final void run()
				{
					SopUtils.killAllSopProcesses();
				}

			}.start();

			if(serviceMessenger != null)
			{
				try
				{
					serviceMessenger.getBinder().unlinkToDeath(deathRecipient, 0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			serviceMessenger = null;
		}
	};

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			// Connections that complete after the window is destroyed are ignored.
			if(AccessLevelChecker.getStateFor(2, activityKey) == AccessLevelChecker.DESTROYED) return;

			serviceMessenger = new Messenger(service);

			try
			{
				// Linking to death lets deathRecipient notice the service process dying; a failure
				// to link is only logged.
				service.linkToDeath(deathRecipient, 0);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				// Message 3 with replyTo set registers replyMessenger with the service.
				// unbindSopcastService later sends message 2 with the same replyTo before
				// unbinding.
				final Message msg = Message.obtain(null, 3);
				msg.arg1 = 2;
				msg.arg2 = SopcastService.MESSAGE_ON_STATUS_UPDATE;
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			}
			catch(RemoteException ignored)
			{

			}
		}


		// Resets every service-reported value to unknown. Unless the window is destroyed, it then
		// cancels any player restart, schedules reinitRunnable to close after one second if no
		// service process remains, and unbinds.
		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			if(serviceMessenger != null)
			{
				try
				{
					serviceMessenger.getBinder().unlinkToDeath(deathRecipient, 0);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			serviceMessenger = null;
			streamState = 99;
			privateStream = false;
			bufferLevel = -1;
			serverPort = -1;
			remoteClients = -1;
			safetyStopStartTime = -1;
			remotePid = -1;

			skipInterstitial = false;

			if(AccessLevelChecker.getStateFor(2, activityKey) == AccessLevelChecker.DESTROYED) return;

			cancelRestartCheck();
			// Uses a new Handler, so handler.removeCallbacksAndMessages in onDestroy does not
			// cancel this post.
			new Handler().postDelayed(reinitRunnable, 1000);
			unbindSopcastService();
		}
	};

	/**
	 * Receives this app's EVENT and STATS broadcasts. Each one retries the interstitial request.
	 * The status extras are applied only while no messenger is connected, and a running service
	 * process also triggers a bind.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(final Context context, final Intent data)
		{
			if(AccessLevelChecker.getStateFor(2, activityKey) == AccessLevelChecker.DESTROYED) return;

			requestInterstitialAd(activity, interstitialAd);

			if(data == null) return;
			final String action = data.getAction();
			if(TextUtils.isEmpty(action)) return;

			// without a service connection, take the status from the broadcast
			if(!isServiceConnected())
			{
				if(DeviceUtils.getSopcastServicePid(activity) > 0) bindSopcastService();

				streamState = data.getIntExtra("com.sellalix.soptohttp.EXTRA_STATUS", -1);
				localClients = data.getIntExtra("com.sellalix.soptohttp.EXTRA_LOCAL_CLIENTS", -1);
				// The broadcast carries a total count, so remote clients are total minus local;
				// for example, 3 total with 1 local gives 2 remote. When the local count is
				// missing, remoteClients is left unchanged.
				if(localClients >= 0) remoteClients = data.getIntExtra("com.sellalix.soptohttp.EXTRA_CLIENTS", -1) - localClients;
				serverPort = data.getIntExtra("com.sellalix.soptohttp.EXTRA_PORT", -1);
				forcedStop = data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_FORCED_STOP", false);

				onStatusChanged(streamState);
			}
		}
	};


	/**
	 * Builds a loader whose retry callback re-enters requestInterstitialAd, so a retry passes the
	 * same gating checks as a first request.
	 */
	private static InterstitialLoader createInterstitialLoader(final Activity activity, final int limit)
	{
		// useAdx can only be true for limit 1. nextInt(10) yields 0 to 9, so after the random step
		// it stays true 9 times in 10.
		boolean useAdx = limit == 1;

		// use more random display by percent proportion
		if(useAdx) useAdx = new Random().nextInt(10) != 1;

		final InterstitialLoader loader = new InterstitialLoader(activity, limit, useAdx);
		loader.retryCallback = new InterstitialLoader.LoadCallback()
		{
			@Override
			public final void onRetry()
			{
				requestInterstitialAd(activity, loader);
			}
		};

		return loader;
	}

	/**
	 * Redraws the progress bar, buffer graph and texts for a status code. With a messenger, the
	 * code picks the visuals. Without one, only whether a service process exists matters: an empty
	 * message with a spinner, or the stopped text without one.
	 */
	private void updateStatusView(final int state)
	{
		if(isServiceConnected())
		{
			switch(state)
			{
				case 4:
					progressBar.setVisibility(View.VISIBLE);
					break;

				case 20:
				case 90:
					break;

				case 99:
					progressBar.setVisibility(View.INVISIBLE);
					break;

				case 0:
				case 1:
				case 2:
					progressBar.setVisibility(View.VISIBLE);
					break;
			}

			if(state >= 0)
			{
				final ImageView graph = graphView;
				final int buffer = bufferLevel;

				switch(state)
				{
					case -1:
					{
						if(DeviceUtils.getSopcastServicePid(activity) <= 0)
						{
							graph.setVisibility(View.INVISIBLE);
							graph.setImageResource(R.drawable.graph_0);
						}
						break;
					}

					case 0:
					case 99:
					{
						graph.setVisibility(View.INVISIBLE);
						graph.setImageResource(R.drawable.graph_0);
						break;
					}

					case 2:
					case 3:
					case 4:
					{
						graph.setVisibility(View.VISIBLE);

						if(buffer >= 0)
						{
							// The graph drawable is looked up by name, so a buffer level of 3
							// selects graph_3. A level with no matching drawable gives -1 and
							// keeps the current image.
							final int graphResId = DeviceUtils.getIntField("graph_" + buffer);

							if(graphResId != -1)
							{
								graph.setImageResource(graphResId);
							}
						}
						break;
					}
				}

				if(!restartPending) setStatusText(messageView, state, forcedStop);    // if restart is pending, do not override status text

				setTextOrHide(nameView, streamName);
				setUrlText(streamView, streamUrl, privateStream);
			}
		}
		else
		{
			graphView.setVisibility(View.INVISIBLE);

			if(DeviceUtils.getSopcastServicePid(activity) > 0)
			{
				messageView.setText("");        // don't write stopped here
				progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				messageView.setText(R.string.status_stopped);
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Negative counts mean unknown and show as "?"; for example, (-1, 2) shows "?" local and 2
	 * remote.
	 */
	private void showClientCounts(final int localClients, final int remoteClients)
	{
		final String local = localClients >= 0 ? String.valueOf(localClients) : "?";
		final String remote = remoteClients >= 0 ? String.valueOf(remoteClients) : "?";
		clientsView.setText(getString(R.string.s_a_clients, local, remote));
	}

	/**
	 * Dispatches on the intent action. VIEW starts or resumes a sop stream, PLAY and PLAY_WITH
	 * open a player, STOP stops the service, SAVE stores the stream, SHOW_STATUS closes on a
	 * destroyed service, and any other action closes the window unless a service process runs.
	 * wasRecreated keeps VIEW from starting a stream, because the service should already be
	 * running.
	 */
	private void handleIntent(final Intent data, final boolean wasRecreated)
	{
		pendingIntent = null;    // cancel any delayed intents

		final String action = data.getAction();
		if(action == null) return;

		switch(action)
		{
			case "com.sellalix.soptohttp.action.SHOW_MAIN":
				// stateAtNewIntent is set only in onNewIntent and starts at 1, so SHOW_MAIN opens the
				// main window only when it arrives as a new intent.
				if(stateAtNewIntent == AccessLevelChecker.STARTED || stateAtNewIntent == AccessLevelChecker.RESUMED) openMainActivity(false);    // open main activity without transition effect
				break;

			case Intent.ACTION_VIEW:
			{
				// Parks the intent until handleStatusMessage sees a URL and a port, so that
				// sameStream and the current state can be judged from service data.
				if(serviceMessenger == null && DeviceUtils.getSopcastServicePid(activity) > 0)
				{
					pendingIntent = data;
					pendingIntentState = 1;
				}
				else
				{
					boolean sameStream = true;
					String newStreamName = null;

					interstitialOnClose = true;

					// stream URL from the extra, else from the intent data
					String inputUrl = data.getStringExtra("com.sellalix.soptohttp.EXTRA_STREAM_URL") != null ? data.getStringExtra("com.sellalix.soptohttp.EXTRA_STREAM_URL").trim() :
						data.getDataString() == null ? null : data.getDataString().trim();
					// validUrl also requires the intent data's own scheme to be sop, even when the
					// URL comes from the extra. An extra URL on an intent without sop data
					// therefore takes the close branch below.
					final String sopUrl = DeviceUtils.extractSopUrl(inputUrl);

					final String scheme = data.getScheme();
					final boolean validUrl = scheme != null && "sop".equalsIgnoreCase(scheme) && !TextUtils.isEmpty(sopUrl);

					if(validUrl)
					{
						// Streams are compared by their extracted path only. With no current
						// streamUrl, the new stream never counts as the same.
						sameStream = !TextUtils.isEmpty(streamUrl) && DeviceUtils.extractPath(sopUrl).equals(DeviceUtils.extractPath(streamUrl));
						pendingFinish = false;

						try
						{
							// Each extra is read under the package-qualified key if present, and
							// otherwise under a short key.
							final String displayNameExtra = data.hasExtra("com.sellalix.soptohttp.EXTRA_STREAM_NAME") ? "com.sellalix.soptohttp.EXTRA_STREAM_NAME" : "stream_name";
							newStreamName = data.getStringExtra(displayNameExtra);

							if(!TextUtils.isEmpty(newStreamName) && !newStreamName.equals(sopUrl))    // display no name if just same URL
							{
								try
								{
									final String privateExtra = data.hasExtra("com.sellalix.soptohttp.EXTRA_PRIVATE_STREAM") ? "com.sellalix.soptohttp.EXTRA_PRIVATE_STREAM" : "make_private";
									// The private flag goes to the shared AppSession, which
									// startStream forwards to the service. The local privateStream
									// field is only updated from service messages.
									AppSession.getInstance().privateStream = data.getBooleanExtra(privateExtra, false);    // user can force stream to stay private
								}
								catch(Exception ex)
								{
									AppSession.getInstance().privateStream = false;
									showErrorToast(ex, "Invalid extra: ");
								}
							}
							else
							{
								AppSession.getInstance().privateStream = false;
								newStreamName = null;
							}
						}
						catch(Exception ex)
						{
							AppSession.getInstance().privateStream = false;
							showErrorToast(ex, "Invalid extra: ");
							newStreamName = null;
						}

						// The save button hides for private streams, so their address cannot be
						// stored from the button.
						if(AppSession.getInstance().privateStream)
						{
							saveButton.setVisibility(View.GONE);
						}
						else
						{
							saveButton.setVisibility(View.VISIBLE);
						}

						// Only the first stream sets streamUrl and streamName here; later streams
						// get them from handleStatusMessage.
						if(streamUrl == null)
						{
							streamUrl = sopUrl;
							streamName = newStreamName;

							setTextOrHide(nameView, streamName);
							setUrlText(streamView, streamUrl, privateStream);
						}
					}
					else
					{
						skipInterstitial = false;
						onCloseRequest(interstitialAd != null);
						return;
					}

					// if activity was recreated from saved data there should be a stream running
					if(!wasRecreated)
					{
						// With a running service and the same stream, a full buffer opens the
						// player. A different stream resets client, port and buffer data and
						// starts the new stream through the running service.
						if(DeviceUtils.getSopcastServicePid(activity) > 0)
						{
							final int state = getCurrentState();

							if(sameStream)
							{
								if(state == SopcastService.STATUS_BUFFERING_FULL)
								{
									play();
								}
							}
							// different stream simply start it
							else
							{
								clearLastPlayedFlag();
								remoteClients = -1;
								safetyStopStartTime = -1;
								localClients = -1;
								showClientCounts(-1, -1);
								serverPort = bufferLevel = -1;
								startStream(sopUrl, newStreamName);
								updateStatusView(state);
							}
						}
						else
						{
							clearLastPlayedFlag();
							serverPort = remoteClients = localClients = -1;
							showClientCounts(-1, -1);
							safetyStopStartTime = -1;
							bufferLevel = -1;
							startStream(sopUrl, newStreamName);
							updateStatusView(99);
						}
					}    // if intent is received after recreation service should be running, so don't start stream
				}
				break;
			}

			// PLAY and PLAY_WITH follow the same parking rule as VIEW. Otherwise they act only
			// when the buffer is low or full, and show a not-ready toast in every other state.
			case "com.sellalix.soptohttp.action.PLAY":
			case "com.sellalix.soptohttp.action.PLAY_WITH":
			{
				if(serviceMessenger == null && DeviceUtils.getSopcastServicePid(activity) > 0)
				{
					pendingIntent = data;
					pendingIntentState = 1;    // mark pending intent
				}
				else
				{
					final int state = getCurrentState();

					if(state == SopcastService.STATUS_BUFFERING_LOW || state == SopcastService.STATUS_BUFFERING_FULL)
					{
						if("com.sellalix.soptohttp.action.PLAY".equals(action))
						{
							play();
						}
						else
						{
							playWith();
						}
					}
					else
					{
						Toast.makeText(getApplicationContext(), R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

			case "com.sellalix.soptohttp.action.STOP":
			{
				final int stopType = data.getIntExtra("com.sellalix.soptohttp.EXTRA_STOP_TYPE", 0);
				// For these stop types interstitialOnClose turns off, and a later close without a back
				// press returns before the interstitial step in showInterstitialOrFinish.
				interstitialOnClose = !(stopType == 7 || stopType == 8 || stopType == 9 || stopType == 15 || stopType == 11);

				stopServer();
				break;
			}

			case "com.sellalix.soptohttp.action.SAVE":
				if(!saveStream()) Toast.makeText(getApplicationContext(), R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
				break;

			case "com.sellalix.soptohttp.action.SHOW_STATUS":
				// close status window if services is explicitly ended
				final int state = data.getIntExtra("com.sellalix.soptohttp.EXTRA_STATUS", -1);
				if(state == SopcastService.STATUS_SERVICE_DESTROYED) onCloseRequest(interstitialAd != null);
				break;

			case Intent.ACTION_MAIN:

			default:        // unknown action
			{
				// A running service keeps the window open unless the status extra is 99. With no
				// extra, getIntExtra yields -1, which also keeps it open.
				if(DeviceUtils.getSopcastServicePid(activity) > 0 && data.getIntExtra("com.sellalix.soptohttp.EXTRA_STATUS", -1) != 99) return;

				AnalyticsTracker.sendEvent("Error", TAG, "UNKNOWN_ACTION: " + action);
				skipInterstitial = false;
				onCloseRequest(interstitialAd != null);
				break;
			}
		}
	}

	/**
	 * Attaches a gesture detector that consumes every touch on the view. A vertical scroll of more
	 * than 10 px per event shows the buttons when the finger moves up and hides them when it moves
	 * down. With swipeAllowed, a rightward move of more than 40 px sends the task back and a tap
	 * opens the main window.
	 */
	private void setupGestures(final View view, final boolean swipeAllowed)
	{
		final GestureDetector.SimpleOnGestureListener gestureListener = !swipeAllowed ? /* disable move gesture*/ new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public final boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY)
			{
				lastTapTime = SystemClock.elapsedRealtime();

				if(distanceY > 10)
				{
					showButtons();

				}
				else if(distanceY < -10)
				{
					hideButtons();
				}
				else return false;

				return true;
			}
		} : /* enable move gesture */ new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public final boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY)
			{
				lastTapTime = SystemClock.elapsedRealtime();

				if(distanceX < -40)
				{
					sendToBackground(true);
				}
				else if(distanceY > 10)
				{
					showButtons();

				}
				else if(distanceY < -10)
				{
					hideButtons();
				}
				else return false;

				return true;
			}

			@Override
			public final boolean onSingleTapUp(final MotionEvent event)
			{
				if(SystemClock.elapsedRealtime() - lastTapTime < 1000) return true;    // discard random consecutive touches

				lastTapTime = SystemClock.elapsedRealtime();

				openMainActivity(true);
				return true;
			}
		};

		final GestureDetector gestureDetector = new GestureDetector(activity, gestureListener);

		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public final boolean onTouch(final View v, final MotionEvent event)
			{
				gestureDetector.onTouchEvent(event);
				// Returning true claims the whole touch sequence, so the detector also receives
				// the move and up events.
				return true;
			}
		});
	}

	/**
	 * Maps a status code to a message. Unmapped codes, such as 3, leave the current text, and 20
	 * after a forced stop leaves it too, so no ended message appears.
	 */
	private static void setStatusText(final TextView statusView, final int status, final boolean forcedStop)
	{
		int message = -1;

		switch(status)
		{
			case 0:
				message = R.string.s_a_connecting;
				break;

			case 1:
				message = R.string.s_a_connected;
				break;

			case 2:
				message = R.string.s_a_buffering;
				break;

			case 4:
				message = R.string.s_a_streaming;
				break;

			case 99:
				message = R.string.status_stopped;
				break;

			case 90:
				message = R.string.status_player_disconnected;
				break;

			case 20:
				if(forcedStop) message = -1;
				else message = R.string.status_ended;
				break;
		}

		// Resource ids are positive, so -1 means the existing text is kept.
		if(message > 0) statusView.setText(message);
	}

	private static void setTextOrHide(final TextView view, final String text)
	{
		if(TextUtils.isEmpty(text))
		{
			view.setVisibility(View.GONE);
		}
		else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	private static void setUrlText(final TextView view, final String text, final boolean privateStream)
	{
		if(privateStream)
		{
			view.setVisibility(View.GONE);
		}    // private streams never show their address
		else if(TextUtils.isEmpty(text))
			view.setVisibility(View.INVISIBLE);    // keep the space
		else
		{
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

	/**
	 * Applies a full status report: URL, name, port (arg1), service pid (arg2) and the private
	 * flag. While the stream is buffering it also refreshes client and buffer data. It then
	 * updates history, stores the state and redraws through onStatusChanged. Once a URL and a port
	 * are known, it releases a parked intent or player restore.
	 */
	protected static void handleStatusMessage(final StatusActivity activity, final Message msg)
	{
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) == AccessLevelChecker.DESTROYED) return;

		final Bundle data = msg.getData();
		if(data == null) return;

		activity.streamUrl = data.getString("MESSENGER_DATA_STREAM_URL", null);
		activity.streamName = data.getString("MESSENGER_DATA_STREAM_NAME", null);
		final int status = data.getInt("MESSENGER_DATA_STATE", -1);

		activity.serverPort = msg.arg1;
		activity.remotePid = msg.arg2;
		activity.privateStream = data.getBoolean("MESSENGER_DATA_PRIVATE", false);

		//if active, extract realtime info
		if(status == SopcastService.STATUS_BUFFERING_LOW || status == SopcastService.STATUS_BUFFERING_FULL)
		{
			activity.localClients = data.getInt("MESSENGER_DATA_CLIENTS_LOCAL", -1);
			activity.remoteClients = data.getInt("MESSENGER_DATA_CLIENTS_REMOTE", -1);

			// The service's start time is kept only in service mode; status mode counts from the
			// window's own start time.
			if(activity.safetyStopService) activity.safetyStopStartTime = data.getLong("MESSENGER_DATA_SAFETY_STOP_START_TIME", -1);

			activity.bufferLevel = data.getInt("MESSENGER_DATA_BUFFER_LEVEL", -1);

			if(AccessLevelChecker.getStateFor(2, activity.activityKey) >= AccessLevelChecker.STARTED)
				activity.showClientCounts(activity.localClients, activity.remoteClients);
		}

		switch(status)
		{
			case SopcastService.STATUS_BUFFERING_LOW:
				if(!activity.privateStream && activity.rememberLastChannel && activity.streamState == SopcastService.STATUS_CONNECTED)
				{
					// add the stream to the history once it starts buffering after connecting
					final SharedPreferences appPrefs = activity.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
					final SharedPreferences.Editor editor = appPrefs.edit();
					DeviceUtils.addToHistory(appPrefs, activity.streamUrl);
					editor.putString("prefLastPlayedStream", activity.streamUrl);
					editor.apply();
				}
				break;

			case SopcastService.STATUS_SERVICE_DESTROYED:
				// Closes only when the report marks the service as stopping; other destroyed
				// reports leave the window open.
				if(data.getBoolean("MESSENGER_DATA_STOPPING", false)) activity.onCloseRequest(activity.interstitialAd != null);
				break;

			case SopcastService.STATUS_STREAM_FAILED:
			{
				if(!activity.privateStream)
				{
					final SharedPreferences appPrefs = activity.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
					// A failed stream is removed from the history unless it is private.
					DeviceUtils.removeFromHistory(appPrefs, activity.streamUrl);
				}
				break;
			}
		}

		// streamState is updated only after the switch above, so the history check at case 2 still
		// sees the previous state; moving this line earlier would stop the history entry, which
		// fires only on the step from state 1 to state 2.
		activity.streamState = status;
		activity.onStatusChanged(status);

		// Parked work runs only after a report with both a URL and a port; until then
		// pendingIntentState stays set for the next report.
		if(activity.streamUrl != null && activity.serverPort > 0)
		{
			switch(activity.pendingIntentState)
			{
				case 1:
				{
					if(activity.pendingIntent != null)
					{
						activity.handleIntent(activity.pendingIntent, false);
						activity.pendingIntent = null;
					}
					break;
				}

				case 2:
				{
					// Restoring the player needs the window to be resumed. Otherwise playerOpened
					// is set, so onResume makes the attempt.
					if(AccessLevelChecker.getStateFor(2, activity.activityKey) >= AccessLevelChecker.RESUMED)
					{
						activity.tryRestartPlayer();
					}
					else
					{
						activity.playerOpened = true;
					}

					break;
				}
			}

			// Reset after either case, so a parked intent or restore runs at most once.
			activity.pendingIntentState = 0;
		}
	}

	private void showErrorToast(final Exception ex, final String message)
	{
		final String errorMessage = message + ex.toString();
		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends a START intent to SopcastService. No network closes the window, while an empty URL
	 * closes it only when no service is connected. The connectivity alerts are toasts only and
	 * never block the start.
	 */
	private void startStream(final String newStreamUrl, final String newStreamName)
	{
		if(!DeviceUtils.isNetworkConnected(activity))
		{
			Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_LONG).show();
			showInterstitialOrFinish();
			return;
		}

		if(TextUtils.isEmpty(newStreamUrl))
		{
			Toast.makeText(getApplicationContext(), R.string.invalid_url, Toast.LENGTH_LONG).show();
			if(!isServiceConnected()) showInterstitialOrFinish();
			return;
		}

		if(uncommonConnectivityAlert)
		{
			final int connectionType = DeviceUtils.getNetworkType(activity);

			switch(connectionType)
			{
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_ETHERNET:
					break;

				default:
				{
					Toast.makeText(getApplicationContext(), getString(R.string.uncommon_connectivity), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}

		if(slowConnectivityAlert && !DeviceUtils.isHighSpeedNetwork(activity))
		{
			Toast.makeText(getApplicationContext(), R.string.slow_connectivity, Toast.LENGTH_LONG).show();
		}

		updateSafetyCountdown();
		// Arms the one-time auto-start that onStatusChanged fires on state 4 for this stream.
		autoStartDone = false;
		final String streamPath = DeviceUtils.extractPath(newStreamUrl);
		final Intent engineIntent = new Intent(activity, SopcastService.class);
		engineIntent.setAction("com.sellalix.soptohttp.action.START");

		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_SHOW_TRAFFIC", trafficView.getVisibility() == View.VISIBLE);

		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_STREAM_URL", newStreamUrl);
		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_STREAM_NAME", newStreamName);

		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_PRIVATE_STREAM", AppSession.getInstance().privateStream);

		// With no stream name, the notification title falls back to the path that extractPath
		// takes from the URL.
		final String notificationTitle = getString(R.string.app_name) + " - " + (TextUtils.isEmpty(newStreamName) ? streamPath : newStreamName);
		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_NOTIFICATION_TITLE", notificationTitle);
		engineIntent.putExtra("com.sellalix.soptohttp.EXTRA_STARTED_BY", 2);

		if(isServiceConnected())
		{
			// Starting over a connected service sets forcedStop, so an end status (20) from the
			// replaced stream shows no ended message.
			forcedStop = true;
			startService(engineIntent);
		}
		else
		{
			startService(engineIntent);
			bindSopcastService();
			skipInterstitial = false;    // allow the interstitial on the next close
		}
	}

	/**
	 * Only visible views are written, and null texts keep their old values, so a partial stats
	 * report updates just its own fields.
	 */
	private void updateStats(final String newBitrate, final String newSpeed, final String newBytes)
	{
		if(bitrateView.getVisibility() == View.VISIBLE && newBitrate != null) bitrateView.setText(newBitrate);
		if(speedView.getVisibility() == View.VISIBLE && newSpeed != null) speedView.setText(newSpeed);
		if(trafficView.getVisibility() == View.VISIBLE && newBytes != null) trafficView.setText(newBytes);
	}

	/**
	 * When hasInterstitial is true and the level lookup is below 5, nothing is shown now. pendingFinish
	 * makes onResume run showInterstitialOrFinish later. Without an interstitial it always goes straight to
	 * showInterstitialOrFinish.
	 */
	private void onCloseRequest(final boolean hasInterstitial)
	{
		// while not in the foreground, defer closing until resume
		if(hasInterstitial && AccessLevelChecker.getStateFor(2, activityKey) < AccessLevelChecker.RESUMED)
		{
			pendingFinish = true;
			interstitialOnClose = false;
		}
		else showInterstitialOrFinish();
	}

	/**
	 * Restricts the intent to the preferred package and launches it with tracking on. It returns
	 * false when no preference is set or no activity matches; the package stays set on the intent
	 * either way.
	 */
	private boolean playWithVideoPlayerPackage(final Intent intent)
	{
		if(!TextUtils.isEmpty(videoPlayerPackage))
		{
			intent.setPackage(videoPlayerPackage);
			return play(intent, true);
		}

		return false;
	}

	/**
	 * Returns false when the status interstitial is disabled, and true after the daily limit has
	 * passed. Otherwise it passes only when DeviceUtils.randomUpTo, given the stored rate, returns
	 * 0.
	 */
	private static boolean shouldShowInterstitial(final SharedPreferences appPrefs, final SharedPreferences tempPrefs)
	{
		final SharedPreferences prefs = DeviceUtils.choosePreferences("prefInterstitialStatusEnabled", appPrefs, tempPrefs);
		if(!prefs.getBoolean("prefInterstitialStatusEnabled", true)) return false;

		// always allowed once a day has passed since the last one
		final long lastSeen = appPrefs.getLong("prefInterstitialLastTimestamp", 0);
		if((System.currentTimeMillis() - lastSeen) > 86400000L) return true;


		// don't show too often
		return DeviceUtils.randomUpTo(
			DeviceUtils.choosePreferences("prefInterstitialStatusRate", appPrefs, tempPrefs).getInt("prefInterstitialStatusRate", 0))
			== 0;
	}

	/**
	 * True only when the default resolution names an activity that is also among the matching
	 * activities, compared by class name. A resolved activity outside that list, such as a
	 * chooser, gives false; play uses this to decide whether to track the launch.
	 */
	private static boolean hasActivityFor(final PackageManager packageManager, final Intent intent)
	{
		final ResolveInfo defaultInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if(defaultInfo == null) return false;

		final ActivityInfo info = defaultInfo.activityInfo;
		if(info == null) return false;

		final String targetClassName = info.name;
		if(TextUtils.isEmpty(targetClassName)) return false;

		final List<ResolveInfo> intentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if(intentActivities == null) return false;

		// the default activity must be among the matching ones
		for(ResolveInfo resolveInfo : intentActivities)
		{
			if(resolveInfo == null) continue;


			final ActivityInfo activityInfo = resolveInfo.activityInfo;
			if(activityInfo == null) continue;


			final String className = activityInfo.name;
			if(TextUtils.isEmpty(className)) continue;

			if(className.equals(targetClassName)) return true;
		}

		return false;
	}

	/**
	 * Reacts to a new status. It refreshes the local address line, then, per code, saves
	 * preferences, auto-starts the player, creates or releases the interstitial loader and adjusts
	 * close behaviour. Finally it redraws the views once the window is past CREATED.
	 */
	private void onStatusChanged(final int newState)
	{
		//update server address
		if(localUrlView.getVisibility() == View.VISIBLE)
		{
			if(serverPort > 0)
			{
				final String localIp = DeviceUtils.getLocalIpAddress(true);

				if(!TextUtils.isEmpty(localIp))
				{
					final String localAddressText = getString(R.string.s_a_local_url, localIp, serverPort);
					localUrlView.setVisibility(View.VISIBLE);
					localUrlView.setText(localAddressText);
				}
				else
				{
					// No local address: the local-URL setting is removed, so the next onCreate
					// falls back to the resource default, and the line is hidden.
					final SharedPreferences.Editor userPrefsEdit = userPrefs.edit();
					userPrefsEdit.remove("prefStatusLocalUrl");
					userPrefsEdit.apply();

					localUrlView.setVisibility(View.GONE);
				}
			}
			else
			{
				// Port still unknown: the line stays visible with the unknown text.
				localUrlView.setText(R.string.s_a_local_url_unknown);
			}
		}

		switch(newState)
		{
			case 0:

				// save stream to continue playing in case of automatic resume
				if(!TextUtils.isEmpty(streamUrl))
				{
					final SharedPreferences.Editor editor = appPrefs.edit();
					editor.putString("prefLastPlayedStream", streamUrl);
					editor.apply();
				}
				break;

			case 1:
				bufferLevel = -1;   // reset buffer on new connection
				skipInterstitial = false;
				break;

			case 2:
			case 3:
			case 6:
				skipInterstitial = false;
				break;

			case 4:
			{
				skipInterstitial = false;

				final boolean adShowing = interstitialAd != null && interstitialAd.isAdShowing();

				// autoStartDone is false only after startStream, so auto-start fires once per started
				// stream. With both counts unknown (-1 + -1 = -2) the stream counts as unshared.
				if(!adShowing && !autoStartDone && autoStartPlayer &&
					(AccessLevelChecker.getStateFor(2, activityKey) == AccessLevelChecker.RESUMED || backgroundAutoStart) &&
					localClients + remoteClients <= 0)    // auto start player if enabled and stream is not already shared
					play();
				autoStartDone = true;

				// On streaming, a loader with limit 3 is created only if none exists and the gates
				// allow it. requestInterstitialAd then starts loading it, or does nothing while
				// the window is not resumed.
				if(!interstitialBlocked && !proVersion && interstitialAd == null && shouldShowInterstitial(appPrefs, tempPrefs))
				{
					interstitialAd = createInterstitialLoader(activity, 3);
					AnalyticsTracker.sendEvent(TAG, "initInterstitial", "streaming");
				}

				requestInterstitialAd(activity, interstitialAd);
				break;
			}

			case 5:
				// prefLastStreamPlayed is written once per stream; clearLastPlayedFlag resets both
				// it and streamStarted when a new stream starts.
				if(!streamStarted)
				{
					final SharedPreferences.Editor editor = getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE).edit();
					editor.putBoolean("prefLastStreamPlayed", true);
					editor.apply();
					streamStarted = true;
				}
				skipInterstitial = false;
				break;

			case 20:
				if(AccessLevelChecker.getMainActivityState() <= AccessLevelChecker.CREATED)    // applies only when ad config is to show always
				{
					switch(endedAdType)
					{
						case 0:
							releaseInterstitial();
							break;

						case 2:
							interstitialOnClose = false;
							break;
					}
				}
				skipInterstitial = false;
				break;

			case 7:
			case 30:

				if(AccessLevelChecker.getMainActivityState() <= AccessLevelChecker.CREATED)    // applies only when ad config is to show always
				{
					// Status 7 uses offlineAdType and status 30 uses timeoutAdType; each applies
					// only while the main window is at CREATED or below.
					switch(newState == 7 ? offlineAdType : timeoutAdType)
					{
						case 0:
							releaseInterstitial();
							break;

						case 2:
							interstitialOnClose = false;
							break;
					}
				}
				skipInterstitial = false;
				break;

			case 8:
			{
				skipInterstitial = false;

				if(!interstitialBlocked && !proVersion && interstitialAd == null && shouldShowInterstitial(appPrefs, tempPrefs))
				{
					interstitialAd = createInterstitialLoader(activity, 1);
					AnalyticsTracker.sendEvent(TAG, "initInterstitial", "start");
				}

				requestInterstitialAd(activity, interstitialAd);
				break;
			}

			case 50:
				skipInterstitial = false;
				// Reports the failing stream URL as an analytics error event.
				AnalyticsTracker.sendEvent("Error", "StatusActivity", streamUrl);
				break;

			case 99:
				// A stopped status clears forcedStop, so the next end shows its message again.
				forcedStop = false;
				skipInterstitial = false;
				break;
		}

		if(AccessLevelChecker.getStateFor(2, activityKey) > AccessLevelChecker.CREATED) updateStatusView(newState);
	}

	/**
	 * Starts a single load only when the window is past STARTED, the loader is neither started,
	 * showing nor already shown, it is not used up, and the network is up. Because it is static,
	 * it takes the activity and the loader explicitly, and the loader's retry callback can call
	 * it.
	 */
	private static void requestInterstitialAd(final Activity activity, final InterstitialLoader interstitialAd)
	{
		if(interstitialAd == null) return;
		if(AccessLevelChecker.getStateFor(2, activity.hashCode()) <= AccessLevelChecker.STARTED) return;

		if(interstitialAd.state.started || interstitialAd.isAdShowing() || interstitialAd.state.connected) return;
		if(interstitialAd.state.stopped) return;    // the current InterstitialLoader instance cannot be used anymore
		if(!DeviceUtils.isNetworkConnected(activity)) return;

		AnalyticsTracker.sendEvent(TAG, "requestInterstitial", String.valueOf(interstitialAd.state.limit));
		interstitialAd.reset();
		interstitialAd.loadCurrentNetwork();
	}

	/**
	 * Sets the visibility of the optional info lines, plus the player package, extras and forced
	 * flag, from the intent. Each value is read under the package key, then a short key, then the
	 * setting default. Any exception falls back to the setting and shows a toast naming the extra.
	 */
	private void applyIntentExtras(final Intent data)
	{
		try
		{
			memoryView.setVisibility(data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_SHOW_MEMORY", data.getBooleanExtra("show_memory", showMemory)) ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex)
		{
			memoryView.setVisibility(showMemory ? View.VISIBLE : View.GONE);
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_SHOW_MEMORY");
		}

		int infoVisibility;

		try
		{
			infoVisibility = data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_SHOW_TRAFFIC", data.getBooleanExtra("show_traffic", showTraffic)) ? View.VISIBLE : View.GONE;
		}
		catch(Exception ex)
		{
			infoVisibility = showTraffic ? View.VISIBLE : View.GONE;
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_SHOW_TRAFFIC");
		}

		// Traffic, speed and bitrate share one visibility switch, and startStream tells the
		// service about it through the traffic view.
		trafficView.setVisibility(infoVisibility);
		speedView.setVisibility(infoVisibility);
		bitrateView.setVisibility(infoVisibility);

		try
		{
			countToStopView.setVisibility(data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_SHOW_SAFETY_COUNTDOWN", data.getBooleanExtra("show_counter", showCountToStop)) ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex)
		{
			countToStopView.setVisibility(showCountToStop ? View.VISIBLE : View.GONE);
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_SHOW_SAFETY_COUNTDOWN");
		}

		try
		{
			localUrlView.setVisibility(data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_SHOW_LOCAL_ADDRESS", data.getBooleanExtra("show_local_address", showLocalUrl)) ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex)
		{
			localUrlView.setVisibility(showLocalUrl ? View.VISIBLE : View.GONE);
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_SHOW_LOCAL_ADDRESS");
		}

		int clientsVisibility = View.GONE;

		try
		{
			// The clients extra has no short-key fallback and defaults straight to the setting.
			if(data.getBooleanExtra("com.sellalix.soptohttp.EXTRA_SHOW_CLIENTS", showClients)) clientsVisibility = View.VISIBLE;
		}
		catch(Exception ex)
		{
			if(showClients) clientsVisibility = View.VISIBLE;
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_SHOW_CLIENTS");
		}

		clientsView.setVisibility(clientsVisibility);

		try
		{
			final String playerExtra = data.hasExtra("com.sellalix.soptohttp.EXTRA_PLAYER_PACKAGE") ? "com.sellalix.soptohttp.EXTRA_PLAYER_PACKAGE" : "video_player_package";
			playerPackage = data.getStringExtra(playerExtra);
		}
		catch(Exception ex)
		{
			playerPackage = null;
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_PLAYER_PACKAGE");
		}

		try
		{
			final String playerParamsExtra = data.hasExtra("com.sellalix.soptohttp.EXTRA_PLAYER_INTENT_EXTRAS") ? "com.sellalix.soptohttp.EXTRA_PLAYER_INTENT_EXTRAS" : "video_player_extras";
			playerExtras = data.getBundleExtra(playerParamsExtra);
		}
		catch(Exception ex)
		{
			playerExtras = null;
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_PLAYER_INTENT_EXTRAS");
		}

		try
		{
			final String forcedExtra = data.hasExtra("com.sellalix.soptohttp.EXTRA_PLAYER_FORCED") ? "com.sellalix.soptohttp.EXTRA_PLAYER_FORCED" : "video_player_forced";
			playerForced = data.getBooleanExtra(forcedExtra, false);
		}
		catch(Exception ex)
		{
			playerForced = false;
			showErrorToast(ex, "Invalid extra: com.sellalix.soptohttp.EXTRA_PLAYER_FORCED");
		}
	}


	/** Receiver methods */

	protected static void handleClientsMessage(final StatusActivity activity, final Message msg)
	{
		// Applies a clients report: port from arg1, service pid from arg2, local and remote
		// counts, and, in service mode, the service's safety start time. The counts are redrawn
		// only once the window is started.
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) == AccessLevelChecker.DESTROYED) return;

		//extract data
		final Bundle data = msg.getData();
		if(data == null) return;

		//update server address
		activity.serverPort = msg.arg1;
		activity.remotePid = msg.arg2;
		activity.localClients = data.getInt("MESSENGER_DATA_CLIENTS_LOCAL", -1);
		activity.remoteClients = data.getInt("MESSENGER_DATA_CLIENTS_REMOTE", -1);

		if(activity.safetyStopService) activity.safetyStopStartTime = data.getLong("MESSENGER_DATA_SAFETY_STOP_START_TIME", -1);

		//update UI if showing clients view
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) >= AccessLevelChecker.STARTED)
			activity.showClientCounts(activity.localClients, activity.remoteClients);
	}

	/**
	 * Starts MainActivity in a new task with CLEAR_TOP, which clears any activities above an
	 * existing instance. The optional transition slides the main window in.
	 */
	private void openMainActivity(final boolean transition)
	{
		final Intent mainIntent = new Intent(activity, MainActivity.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getApplicationContext().startActivity(mainIntent);
		if(transition) overridePendingTransition(R.anim.transition_main_in, R.anim.transition_delay);
	}

	/**
	 * Corrects the stored state between BUFFERING_LOW and BUFFERING_FULL from the buffer level and
	 * writes the result back. With a threshold of 4: FULL at level 2 becomes LOW, LOW at level 5
	 * becomes FULL, and an unknown level (-1) keeps FULL.
	 */
	private int getCurrentState()
	{
		if(streamState == SopcastService.STATUS_BUFFERING_FULL && bufferLevel < bufferThreshold && bufferLevel >= 0) streamState = SopcastService.STATUS_BUFFERING_LOW;
		else if(streamState == SopcastService.STATUS_BUFFERING_LOW && bufferLevel >= bufferThreshold) streamState = SopcastService.STATUS_BUFFERING_FULL;

		return streamState;
	}

	/**
	 * Caches the three stats texts even while the window is stopped, so onStart can redraw them.
	 * The views update only once the window is started.
	 */
	protected static void handleStatsMessage(final StatusActivity activity, final Message msg)
	{
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) == AccessLevelChecker.DESTROYED) return;

		final Bundle data = msg.getData();
		if(data == null) return;

		activity.bitrateText = data.getString("MESSENGER_DATA_BITRATE_TEXT");
		activity.speedText = data.getString("MESSENGER_DATA_SPEED_TEXT");
		activity.trafficText = data.getString("MESSENGER_DATA_TRAFFIC_TEXT");
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) >= AccessLevelChecker.STARTED)
			activity.updateStats(activity.bitrateText, activity.speedText, activity.trafficText);
	}

	/**
	 * Moves the whole task to the back, leaving the stream running. If that throws, the stream is
	 * stopped and the window closes: through the default back handling when finishOnBack is off
	 * and no transition was asked for, and through showInterstitialOrFinish otherwise.
	 */
	private void sendToBackground(final boolean needTransition)
	{
		Toast.makeText(activity.getApplicationContext(), R.string.moved_to_back, Toast.LENGTH_SHORT).show();

		try
		{
			moveTaskToBack(true);
			if(needTransition)
				overridePendingTransition(R.anim.transition_delay, R.anim.transition_status_slide_right);
			else overridePendingTransition(0, 0);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			AnalyticsTracker.sendException(activity, ex);
			stopServer();

			if(!finishOnBack && !needTransition) super.onBackPressed();
			else showInterstitialOrFinish();
		}
	}

	/**
	 * Bind flags of 0 do not create the service, so startService must run first, as startStream
	 * does; binding to a service that is not running waits until it starts.
	 */
	private void bindSopcastService()
	{
		if(serviceBound) return;

		bindService(new Intent(activity.getApplicationContext(), SopcastService.class), serviceConnection, 0);
		serviceBound = true;
	}

	/**
	 * Derives LOW or FULL straight from the new buffer level, replacing any earlier state. With a
	 * threshold of 4, level 4 gives FULL and level 3 gives LOW. It redraws only once the window is
	 * started.
	 */
	protected static void handleBufferMessage(final StatusActivity activity, final Message msg)
	{
		if(AccessLevelChecker.getStateFor(2, activity.activityKey) == AccessLevelChecker.DESTROYED) return;

		//extract data
		final Bundle data = msg.getData();
		if(data == null) return;

		//update server address
		activity.serverPort = msg.arg1;
		activity.remotePid = msg.arg2;
		activity.bufferLevel = data.getInt("MESSENGER_DATA_BUFFER_LEVEL", -1);
		activity.streamState = activity.bufferLevel >= activity.bufferThreshold ? SopcastService.STATUS_BUFFERING_FULL : SopcastService.STATUS_BUFFERING_LOW;

		if(AccessLevelChecker.getStateFor(2, activity.activityKey) >= AccessLevelChecker.STARTED) activity.updateStatusView(activity.getCurrentState());
	}

	/**
	 * Sends message 2 carrying replyMessenger, the counterpart of the registration in
	 * onServiceConnected, then unbinds. Send and unbind errors are ignored or logged, and
	 * serviceBound is cleared in every case.
	 */
	private void unbindSopcastService()
	{
		if(!serviceBound) return;

		if(serviceMessenger != null)
		{
			try
			{
				final Message msg = Message.obtain(null, 2);
				msg.replyTo = replyMessenger;
				serviceMessenger.send(msg);
			}
			catch(RemoteException ignored)
			{

			}
		}

		try
		{
			unbindService(serviceConnection);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		serviceBound = false;
	}

	/**
	 * Schedules a player reopen after restartDelay seconds. It requires the restart setting on, a
	 * running service, a remote client count that is known and zero, and a buffering stream. It
	 * returns true when scheduled, and playerOpened is cleared first in every case.
	 */
	private boolean tryRestartPlayer()
	{
		playerOpened = false;        // prevents from doing this twice

		// main preference
		if(!restartPlayer) return false;

		// service not running
		if(DeviceUtils.getSopcastServicePid(activity) <= 0) return false;

		// -1 means no client report has arrived yet, so nothing is scheduled.
		if(remoteClients == -1) return false;

		// player still connected
		if(remoteClients > 0) return false;

		final int state = getCurrentState();

		// stream not ready
		if(state != SopcastService.STATUS_BUFFERING_FULL && state != SopcastService.STATUS_BUFFERING_LOW) return false;

		// This message stays visible because updateStatusView skips the status text while
		// restartPending is set.
		messageView.setText(R.string.s_a_restart_player);
		handler.removeCallbacks(restartRunnable);
		handler.postDelayed(restartRunnable, restartDelay * 1000);
		restartPending = true;

		// handle restore only once
		if(pendingIntentState == 2) pendingIntentState = 0;

		return true;
	}

	/**
	 * Reached from keys, touches, new intents, disconnects and player launches. A pending restart
	 * is dropped, the real status text restored, and playerOpened cleared so onResume does not
	 * retry.
	 */
	private void cancelRestartCheck()
	{
		// cancel a pending player restart
		if(restartPending)
		{
			handler.removeCallbacks(restartRunnable);
			restartPending = false;

			setStatusText(messageView, getCurrentState(), forcedStop);
			playerOpened = false;
		}
	}

	private void clearLastPlayedFlag()
	{
		final SharedPreferences.Editor appPrefsEdit = appPrefs.edit();
		appPrefsEdit.remove("prefLastStreamPlayed");
		appPrefsEdit.apply();
		streamStarted = false;
	}

	/**
	 * Shows a ready ad and returns true; the window then finishes from the listener, 400 ms after
	 * dismissal or at once on failure. It returns false with no loader, no ready ad or an
	 * exception, and the caller then finishes.
	 */
	private boolean showInterstitial()
	{
		if(interstitialAd == null) return false;
		if(!interstitialAd.isAdReady()) return false;

		try
		{
			interstitialAd.listener = new InterstitialLoader.InterstitialListener()
			{
				@Override
				public final void onDismissed()
				{
					if(AccessLevelChecker.getStateFor(2, activityKey) != AccessLevelChecker.DESTROYED)
						handler.postDelayed(finishRunnable, 400);
				}

				@Override
				public final void onFailed()
				{
					if(AccessLevelChecker.getStateFor(2, activityKey) != AccessLevelChecker.DESTROYED) finish();
				}
			};

			AnalyticsTracker.sendEvent(TAG, "displayInterstitial");
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public final void run()
				{
					interstitialPending = false;    // cleared two seconds after the ad is shown
				}
			}, 2000);

			interstitialAd.show();
			return true;
		}
		catch(Exception e)
		{
			AnalyticsTracker.sendException(activity, e);
		}

		return false;
	}

	/**
	 * Detaches the callbacks before destroy, so a late retry or dismissal no longer reaches this
	 * window, then nulls the field so a new loader can be made.
	 */
	private void releaseInterstitial()
	{
		if(interstitialAd == null) return;

		interstitialAd.retryCallback = null;
		interstitialAd.listener = null;
		interstitialAd.destroy();
		interstitialAd = null;
	}

	private boolean isServiceConnected()
	{
		return serviceMessenger != null;
	}

	/**
	 * Computes the seconds left from the service start time, or else the window's own start time.
	 * With a delay of 180, 45 s elapsed gives 135, 200 s gives 0, and no start time gives -1. It
	 * stores and displays the value; with no safety mode on, it returns -1 without touching the
	 * field.
	 */
	private int updateSafetyCountdown()
	{
		if(!safetyStopService && !safetyStopStatus) return -1;

		long startTime = -1;

		if(safetyStopStartTime > 0) startTime = safetyStopStartTime;    // service takes precedence
		else if(safetyStatusStart > 0) startTime = safetyStatusStart;

		final int safetyStopDelay = this.safetyStopDelay;

		int safetyCountdown = -1;
		if(startTime > 0)
		{
			long diff = SystemClock.elapsedRealtime() - startTime;    // elapsed time is not affected by clock changes

			if(diff >= 0)
			{
				diff = diff / 1000;
				safetyCountdown = (int)diff > safetyStopDelay ? 0 : safetyStopDelay - (int)diff;
			}
		}
		this.safetyCountdown = safetyCountdown;

		if(countToStopView.getVisibility() == View.VISIBLE)
		{
			final TextView view = countToStopView;
			final long countdown = this.safetyCountdown;
			if(countdown >= 0) view.setText(activity.getString(R.string.s_a_safety_stop_countdown, countdown));
			else view.setText(R.string.s_a_safety_stop_countdown_inactive);
		}

		return this.safetyCountdown;
	}

	private void toggleButtons()
	{
		if(buttonsLayout.getVisibility() == View.VISIBLE) hideButtons();
		else showButtons();
	}


	/** Logic methods, OnClickListeners */

	final boolean showButtons()
	{
		// don't touch animation, it is in middle
		if(animating) return false;

		// Shows the button row instantly when the window is only created and animated once it is
		// started. It does nothing when the window is destroyed or the row is already visible.
		// Focus goes to the stop button, and the result is true only if the row was shown.
		switch(AccessLevelChecker.getStateFor(2, activityKey))
		{
			// do nothing, activity is destroyed
			case AccessLevelChecker.DESTROYED:
				return false;

			case AccessLevelChecker.CREATED:
				if(buttonsLayout.getVisibility() == View.VISIBLE) return false;

				buttonsLayout.setVisibility(View.VISIBLE);
				stopButton.requestFocus();
				return true;

			default:
			{
				if(buttonsLayout.getVisibility() == View.VISIBLE) return false;

				animating = true;
				final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.status_buttons_up);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public final void onAnimationEnd(final Animation animation)
					{
						animating = false;
					}

					@Override
					public final void onAnimationRepeat(final Animation animation)
					{
					}

					@Override
					public final void onAnimationStart(final Animation animation)
					{
						buttonsLayout.setVisibility(View.VISIBLE);
						stopButton.requestFocus();
					}
				});
				buttonsLayout.startAnimation(animation);
				return true;
			}
		}
	}

	private boolean hideButtons()
	{
		// don't touch animation, it is in middle
		if(animating) return false;

		// Mirrors showButtons. The row becomes INVISIBLE and keeps its space; in the animated case
		// this happens only when the animation ends.
		switch(AccessLevelChecker.getStateFor(2, activityKey))
		{
			// do nothing, activity is destroyed
			case AccessLevelChecker.DESTROYED:
				return false;

			case AccessLevelChecker.CREATED:
				if(buttonsLayout.getVisibility() != View.VISIBLE) return false;

				buttonsLayout.setVisibility(View.INVISIBLE);
				return true;

			default:
			{
				if(buttonsLayout.getVisibility() != View.VISIBLE) return false;

				animating = true;

				final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.status_buttons_down);
				animation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public final void onAnimationEnd(final Animation animation)
					{
						buttonsLayout.setVisibility(View.INVISIBLE);
						animating = false;
					}

					@Override
					public final void onAnimationRepeat(final Animation animation)
					{
					}

					@Override
					public final void onAnimationStart(final Animation animation)
					{
					}
				});
				buttonsLayout.startAnimation(animation);
				return true;
			}
		}
	}

	private void play()
	{
		playKeyHeld = false;
		handler.removeCallbacks(playRunnable);

		if(!isServiceConnected())
		{
			Toast.makeText(getApplicationContext(), R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
			return;
		}

		if(serverPort <= 0) return;

		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final String localAddress = useNetworkIp ? DeviceUtils.getLocalIpAddress(true) : "127.0.0.1";

		// No network address was found, so the network-IP setting is removed and the loopback
		// address is used.
		if(TextUtils.isEmpty(localAddress))
		{
			final SharedPreferences.Editor userPrefsEdit = userPrefs.edit();
			userPrefsEdit.remove("prefUseNetworkIp");
			userPrefsEdit.apply();

			intent.setDataAndType(Uri.parse("http://" + "127.0.0.1" + ":" + serverPort), "video/*");
		}
		else intent.setDataAndType(Uri.parse("http://" + localAddress + ":" + serverPort), "video/*");

		if(!playerForced && playWithVideoPlayerPackage(intent)) return;    // try the preferred player first

		if(!TextUtils.isEmpty(playerPackage))    // next, the package and extras given by the intent
		{
			intent.setPackage(playerPackage);
			if(playerExtras != null) intent.putExtras(playerExtras);
			if(play(intent, true)) return;
		}

		if(playerForced && playWithVideoPlayerPackage(intent)) return;

		// Clearing the package opens the intent to any player; extras added for playerPackage stay
		// on it.
		intent.setPackage(null);
		// The launch is tracked only when a real default handler exists, so a chooser launch never
		// arms the restart logic in onResume.
		if(!play(intent, hasActivityFor(getPackageManager(), intent)))
			Toast.makeText(getApplicationContext(), R.string.no_player, Toast.LENGTH_LONG).show();
	}

	/**
	 * Every launch attempt cancels a pending restart first. The title and position extras are
	 * added only when the intent resolves, and playerOpened then takes trackOpened.
	 */
	private boolean play(final Intent intent, final boolean trackOpened)
	{
		cancelRestartCheck();

		if(intent.resolveActivity(getPackageManager()) != null)
		{
			if(!TextUtils.isEmpty(streamName)) intent.putExtra("title", streamName);
			intent.putExtra("position", 0);        // start from the beginning
			getApplicationContext().startActivity(intent);

			playerOpened = trackOpened;
			return true;
		}

		return false;
	}

	/**
	 * Uses the same URL rule as play, but wraps the intent in a chooser and never tracks it, so
	 * onResume will not reopen the player.
	 */
	private void playWith()
	{
		if(!isServiceConnected())
		{
			Toast.makeText(getApplicationContext(), R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
			return;
		}

		if(serverPort <= 0) return;

		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);        // generic action popups list of available apps
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		final String localAddress = useNetworkIp ? DeviceUtils.getLocalIpAddress(true) : "127.0.0.1";

		if(TextUtils.isEmpty(localAddress))
		{
			final SharedPreferences.Editor userPrefsEdit = userPrefs.edit();
			userPrefsEdit.remove("prefUseNetworkIp");
			userPrefsEdit.apply();

			intent.setDataAndType(Uri.parse("http://" + "127.0.0.1" + ":" + serverPort), "video/*");
		}
		else intent.setDataAndType(Uri.parse("http://" + localAddress + ":" + serverPort), "video/*");

		if(!play(Intent.createChooser(intent, getString(R.string.play_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), false))
			Toast.makeText(getApplicationContext(), R.string.no_player, Toast.LENGTH_LONG).show();
	}

	/**
	 * Broadcasts STOP to this package while a service process exists, and escalates on repeated
	 * calls. From the second call it stops the service when findChildAndGrandchildPids returns
	 * zero for both entries, from the third also when only the second entry is zero, and from the
	 * fifth also kills the first pid when it is positive. With no service process, it kills all
	 * stream processes.
	 */
	private void stopServer()
	{
		// if called here, force stop is intentional
		forcedStop = true;
		skipInterstitial = false;    // allow the interstitial on close

		if(DeviceUtils.getSopcastServicePid(activity) > 0)
		{
			final Intent engineIntent = new Intent();
			engineIntent.setAction("com.sellalix.soptohttp.action.STOP");
			engineIntent.setPackage(getPackageName());
			sendBroadcast(engineIntent);

			// escalate on repeated stop attempts
			if(stopAttempts > 0)
			{
				final int[] pids = DeviceUtils.findChildAndGrandchildPids();

				// pids are not found, wipe service instance
				if(pids[0] == 0 && pids[1] == 0)
				{
					stopService(new Intent(this, SopcastService.class));
				}
				else if(stopAttempts >= 2 && pids[0] >= 0 && pids[1] == 0)
				{
					stopService(new Intent(this, SopcastService.class));

					if(stopAttempts >= 4 && pids[0] > 0)
					{
						SopUtils.killPid(pids[0]);
					}
				}
			}

			stopAttempts++;
		}
		else
		{
			SopUtils.killAllSopProcesses();
		}
	}

	/** Finishing */

	public final void showInterstitialOrFinish()
	{
		// With skipInterstitial set, this only schedules reinitRunnable. Otherwise it unbinds, and
		// if a loader exists, the screen is on, the window is resumed and the minimum interval has
		// passed, it waits for, replaces or shows the ad. Any other outcome logs why no ad was
		// shown and finishes.
		if(skipInterstitial)
		{
			handler.postDelayed(reinitRunnable, 1000);
			return;
		}

		// With a used-up loader, the window stays open unless the back key was pressed after
		// interstitialPending cleared; for example, a back press more than two seconds after the
		// ad showed continues to finish.
		if(interstitialAd != null && interstitialAd.state.stopped && (!backPressed || interstitialPending)) return;

		unbindSopcastService();
		DeviceUtils.getSopcastServicePid(activity);

		final boolean screenOn = DeviceUtils.isScreenOn(activity);
		// delayed is true once more than the minimum interval, 4000 ms by default, has passed
		// since AdManager's last shown time.
		final boolean delayed = SystemClock.elapsedRealtime() - AdManager.getInstance().lastShownTime
			> DeviceUtils.choosePreferences("prefInterstitialStatusMinInterval", appPrefs, tempPrefs).getLong("prefInterstitialStatusMinInterval", 4000L);

		if(interstitialAd != null && !interstitialAd.state.stopped && !interstitialAd.state.connected && screenOn
			&& AccessLevelChecker.getStateFor(2, activityKey) >= AccessLevelChecker.RESUMED && delayed)
		{
			if(!interstitialAd.isAdReady())
			{
				// wait a little for a request still loading
				if(!backPressed && interstitialAd.state.started && SystemClock.elapsedRealtime() - interstitialAd.state.startedAt < 5000)
				{
					handler.removeCallbacks(checkInterstitialRunnable);
					handler.postDelayed(checkInterstitialRunnable, 500);
					return;
				}

				// A loader that is still not ready is replaced by a new one with limit 5,
				// requested at once, before the show attempt below.
				releaseInterstitial();

				if(!interstitialBlocked && !proVersion && interstitialAd == null && shouldShowInterstitial(appPrefs, tempPrefs))
				{
					interstitialAd = createInterstitialLoader(activity, 5);
					AnalyticsTracker.sendEvent(TAG, "initInterstitial", "backup");
				}

				requestInterstitialAd(activity, interstitialAd);
			}

			// With interstitialOnClose off and no back press, this returns without finishing, so the window
			// stays open until a later close or back press.
			if(!interstitialOnClose && !backPressed) return;

			if(showInterstitial()) return;
		}

		// Collects the loader state for the skip event; without a loader only initInstance:false
		// is sent.
		final String options = String.format(Locale.US, "initInstance:%b", interstitialAd != null);
		final String details = interstitialAd != null ? String.format(Locale.US, "%s, requested:%b, loaded:%b, wasDisplayed:%b, deviceInteractive:%b, statusActivity:%d, delayed:%b, consumed:%b",
			options, interstitialAd.state.started, interstitialAd.isAdReady(), interstitialAd.state.connected, screenOn, AccessLevelChecker.getStateFor(2, activityKey), delayed, interstitialAd.state.stopped) : options;

		AnalyticsTracker.sendEvent(TAG, "Interstitial skipped", details);

		pendingFinish = false;

		// After a back press, finish runs unconditionally; otherwise it runs only while the window
		// is not destroyed.
		if(backPressed)
		{
			finish();
			return;
		}

		if(AccessLevelChecker.getStateFor(2, activityKey) != AccessLevelChecker.DESTROYED) finish();
	}

	/**
	 * Listeners are called once in onDestroy and then cleared.
	 */
	public final void addCloseListener(final Callback listener)
	{
		listeners.add(listener);
	}


	/** Activity methods */

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event)
	{
		// Any key event cancels a pending player restart before normal dispatch.
		cancelRestartCheck();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void finish()
	{
		// Several paths (listener, timer, close) can reach finish; only the first one takes
		// effect, and onCreate clears the flag.
		if(finishing) return;
		finishing = true;
		super.finish();
	}

	/**
	 * Sets backPressed, which stops showInterstitialOrFinish from waiting for a loading ad.
	 * Without a service process the window closes. With one, it stops the stream and closes when
	 * stopOnBack is set, and otherwise moves to the background so the stream keeps running.
	 */
	@Override
	public void onBackPressed()
	{
		backPressed = true;
		cancelRestartCheck();

		if(DeviceUtils.getSopcastServicePid(activity) <= 0)
		{
			if(interstitialAd != null)
			{
				AnalyticsTracker.sendEvent("Error", TAG, "Status window manually closed. (ad was shown:" + interstitialAd.state.connected + " ad network:" + interstitialAd.currentNetwork() + ")");
			}

			// finishOnBack is false only after a restore; then the default back handling runs
			// instead.
			if(finishOnBack) showInterstitialOrFinish();
			else super.onBackPressed();
		}
		else
		{
			if(stopOnBack)    // optionally force stop on back key
			{
				stopServer();

				if(finishOnBack) showInterstitialOrFinish();
				else super.onBackPressed();
			}
			else
			{
				if(isServiceConnected() && getCurrentState() == SopcastService.STATUS_SERVICE_DESTROYED)
				{
					AnalyticsTracker.sendEvent("Error", TAG, "Service is running and status is stopped");
				}

				sendToBackground(false);
			}
		}
	}

	/**
	 * Loads the settings, shapes the floating window, binds views and listeners, creates a first
	 * interstitial loader, binds to an already running service and handles the launch intent. The
	 * update-dialog path returns before the intent is handled.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		activity = this;
		activityKey = hashCode();

		appPrefs = getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		userPrefs = getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
		tempPrefs = getSharedPreferences("pref_sellalix_temp", Context.MODE_PRIVATE);

		// Service replies arrive on a handler built around this activity.
		replyMessenger = new Messenger(new StatusMessageHandler(this));
		finishing = false;
		backPressed = false;

		AdManager.getInstance().setSecondaryAd(null);

		// Display mode 0 follows the user's rotation and 2 uses sensor portrait; 1 and other
		// values keep the declared orientation.
		final int screenOrientation = DeviceUtils.getIntPref(userPrefs, "prefDisplayMode", 1);

		switch(screenOrientation)
		{
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
				break;

			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
		}

		activityStartTime = SystemClock.elapsedRealtime();

		final Resources res = getResources();
		useNetworkIp = userPrefs.getBoolean("prefUseNetworkIp", res.getBoolean(R.bool.prefUseNetworkIpDefault));

		final boolean safetyOn = userPrefs.getBoolean("prefSafetyStop", res.getBoolean(R.bool.prefSafetyStopDefault));

		if(safetyOn)
		{
			safetyStopService = userPrefs.getBoolean("prefSafetyStopService", res.getBoolean(R.bool.prefSafetyStopServiceDefault));
			if(!safetyStopService) safetyStopStatus = userPrefs.getBoolean("prefSafetyStopStatus", res.getBoolean(R.bool.prefSafetyStopStatusDefault));

			if(safetyStopStatus || safetyStopService)
			{
				try
				{
					// The delay is stored as a string; a value that does not parse falls back to
					// 180 seconds.
					safetyStopDelay = Integer.parseInt(userPrefs.getString("prefSafetyStopDelay", "180"));
				}
				catch(Exception e)
				{
					safetyStopDelay = 180;
				}
				safetyCountdown = safetyStopDelay;
			}
		}

		autoStartPlayer = userPrefs.getBoolean("prefAutoStartPlayer", res.getBoolean(R.bool.prefAutoStartPlayerDefault));
		restartPlayer = userPrefs.getBoolean("prefRestartPlayer", res.getBoolean(R.bool.prefRestartPlayerDefault));
		backgroundAutoStart = userPrefs.getBoolean("prefBackgroundAutoStartPlayer", res.getBoolean(R.bool.prefBackgroundAutoStartPlayerDefault));

		if(restartPlayer)
		{
			try
			{
				restartDelay = Integer.parseInt(userPrefs.getString("prefRestartPlayerDelay", "3"));
			}
			catch(Exception e)
			{
				restartDelay = 3;
			}

			// A delay outside 1 to 9 seconds, such as 0 or 10, turns restarting off.
			if(restartDelay <= 0 || restartDelay >= 10) restartPlayer = false;
		}

		rememberLastChannel = userPrefs.getBoolean("prefRememberLastChannel", true);
		statusMenu = userPrefs.getBoolean("prefStatusMenu", res.getBoolean(R.bool.prefStatusMenuDefault));
		stopOnBack = userPrefs.getBoolean("prefStopOnBack", false);

		showLocalUrl = userPrefs.getBoolean("prefStatusLocalUrl", res.getBoolean(R.bool.prefStatusLocalUrlDefault));
		showMemory = userPrefs.getBoolean("prefStatusSystem", res.getBoolean(R.bool.prefStatusSystemDefault));
		showTraffic = userPrefs.getBoolean("prefStatusTraffic", res.getBoolean(R.bool.prefStatusTrafficDefault));
		showCountToStop = userPrefs.getBoolean("prefStatusCountToStop", res.getBoolean(R.bool.prefStatusCountToStopDefault));
		showClients = userPrefs.getBoolean("prefStatusClients", res.getBoolean(R.bool.prefStatusClientsDefault));

		uncommonConnectivityAlert = userPrefs.getBoolean("prefAlertUncommonConnectivity", res.getBoolean(R.bool.prefAlertUncommonConnectivityDefault));
		slowConnectivityAlert = userPrefs.getBoolean("prefAlertSlowConnectivity", res.getBoolean(R.bool.prefAlertSlowConnectivityDefault));
		videoPlayerPackage = userPrefs.getString("prefVideoPlayerPackage", null);

		// buffer level at which the stream counts as playable
		bufferThreshold = SopUtils.readStartBuffer(userPrefs);

		offlineAdType = DeviceUtils.choosePreferences("prefShowAdOnOfflineType", appPrefs, tempPrefs).getInt("prefShowAdOnOfflineType", 0);
		timeoutAdType = DeviceUtils.choosePreferences("prefShowAdOnTimeoutType", appPrefs, tempPrefs).getInt("prefShowAdOnTimeoutType", 2);
		endedAdType = DeviceUtils.choosePreferences("prefShowAdOnEndedType", appPrefs, tempPrefs).getInt("prefShowAdOnEndedType", 2);


		AnalyticsTracker.setCustomDimension(TAG);
		DeviceUtils.applyOverscan(activity);

		// Read before the cleanup thread starts. This pid decides the bind below and the player
		// restore at the end.
		final int pid = DeviceUtils.getSopcastServicePid(this);

		new Thread()
		{
			@Override
			public final void run()
			{
				// The same cleanup call that onDestroy makes, here with false, as onDestroy passes
				// when a service is running.
				SopUtils.killSopServices(false);
			}
		}.start();

		// NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
		// WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
		getWindow().addFlags(
			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// dock at the bottom right
		getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		final WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);

		setContentView(R.layout.status_activity);

		if(!windowFlagSet)
		{
			final Window window = getWindow();

			if(window != null)
			{
				window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				windowFlagSet = true;
			}
		}

		// set buttons and labels
		messageView = (TextView)findViewById(R.id.status_activity_message);
		graphView = (ImageView)findViewById(R.id.status_activity_graph);
		streamView = (TextView)findViewById(R.id.status_activity_stream);
		nameView = (TextView)findViewById(R.id.status_activity_name);
		localUrlView = (TextView)findViewById(R.id.status_activity_local_url);
		memoryView = (TextView)findViewById(R.id.status_activity_memory);
		trafficView = (TextView)findViewById(R.id.status_activity_traffic);
		clientsView = (TextView)findViewById(R.id.status_activity_clients);
		countToStopView = (TextView)findViewById(R.id.status_activity_count_to_stop);
		speedView = (TextView)findViewById(R.id.status_activity_speed);
		bitrateView = (TextView)findViewById(R.id.status_activity_bitrate);

		playButton = (Button)findViewById(R.id.status_play);
		stopButton = (Button)findViewById(R.id.status_stop);
		saveButton = (Button)findViewById(R.id.status_save);
		playWithButton = (Button)findViewById(R.id.status_play_with);
		buttonsLayout = (LinearLayout)findViewById(R.id.status_buttons);

		progressBar = (ProgressBar)findViewById(R.id.status_activity_working);

		proVersion = DeviceUtils.choosePreferences("prefVersionPro", appPrefs, tempPrefs).getBoolean("prefVersionPro", false);

		final Intent requestIntent = getIntent();

		final IntentFilter intentFilter = new IntentFilter("com.sellalix.soptohttp.action.EVENT");
		intentFilter.addAction("com.sellalix.soptohttp.action.STATS");
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver these actions to it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(statusReceiver, intentFilter);

		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				play();
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				stopServer();
			}
		});

		playWithButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				playWith();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public final void onClick(final View view)
			{
				if(!saveStream()) Toast.makeText(getApplicationContext(), R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
			}
		});

		// touch gestures
		setupGestures(findViewById(R.id.status_window), true);
		// status_window allows the swipe-to-background and tap-to-open gestures; status_main only
		// handles vertical scrolls.
		setupGestures(findViewById(R.id.status_main), false);

		// A loader with limit 1 is created here unless the init-on-create preference is off.
		if(DeviceUtils.choosePreferences("prefInterstitialStatusInitOnCreate", appPrefs, tempPrefs).getBoolean("prefInterstitialStatusInitOnCreate", true))
		{
			if(!interstitialBlocked && !proVersion && interstitialAd == null && shouldShowInterstitial(appPrefs, tempPrefs))
			{
				interstitialAd = createInterstitialLoader(activity, 1);
				AnalyticsTracker.sendEvent(TAG, "initInterstitial", "start");
			}
		}
		else AnalyticsTracker.sendEvent(TAG, "initInterstitial skipped", "start");

		// bind to service if it was started already
		if(pid > 0) bindSopcastService();

		// When the stored value exceeds 542, a dialog is shown and onCreate returns before
		// applying extras or handling the intent.
		if(DeviceUtils.choosePreferences("prefShowStatusUpdateDialogVer", appPrefs, tempPrefs).getInt("prefShowStatusUpdateDialogVer", 0) > 542)
		{
			final FragmentTransaction transaction = getFragmentManager().beginTransaction();
			final Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
			if(prevDialog != null) transaction.remove(prevDialog);
			transaction.addToBackStack(null);

			final UpdateDialogFragment dialog = new UpdateDialogFragment();
			dialog.show(transaction, "dialog");

			return;
		}

		// is_recreated is written by onSaveInstanceState, so it is true only for a restored
		// window.
		final boolean wasRecreated = savedInstanceState != null && savedInstanceState.getBoolean("is_recreated", false);

		if(requestIntent == null) return;

		applyIntentExtras(requestIntent);

		// update capable views with initial state
		if(clientsView.getVisibility() == View.VISIBLE) showClientCounts(-1, -1);
		// Placeholder "?" texts stay until the first stats report.
		if(trafficView.getVisibility() == View.VISIBLE)
		{
			bitrateText = getString(R.string.s_a_network_bitrate, "?");
			speedText = getString(R.string.s_a_network_speed, "?", "?");
			trafficText = getString(R.string.s_a_network_traffic, "?", "?");

			updateStats(bitrateText, speedText, trafficText);
		}

		handleIntent(requestIntent, wasRecreated);

		// reopen the player after recreation if it was open before
		final boolean shouldRestorePlayer = wasRecreated && restartPlayer && savedInstanceState.getBoolean("should_restart_player", false);

		// Marks the restore. handleStatusMessage later calls tryRestartPlayer or sets
		// playerOpened, and onPause drops the mark.
		if(shouldRestorePlayer && pid > 0 && Intent.ACTION_VIEW.equals(requestIntent.getAction()))
		{
			pendingIntentState = 2;
		}
	}

	/**
	 * Notifies the close listeners, cancels every post on handler, logs ad timings, clears views
	 * and click listeners, releases the ad, unregisters the receiver, unbinds and cleans up stream
	 * processes on a thread.
	 */
	@Override
	protected void onDestroy()
	{
		for(final Callback listener: listeners) listener.onComplete();
		listeners.clear();

		handler.removeCallbacksAndMessages(null);

		// Read before unbinding, and passed to the cleanup, which kills everything only when no
		// service process runs.
		final int pid = DeviceUtils.getSopcastServicePid(this);

		if(interstitialAd != null)
		{
			final String details = String.format(Locale.US,
				"serviceRunning=%b, screenOn=%b, network=%d, isRequested=%b, isLoaded=%b, isDisplayed=%b, wasDisplayed=%b", pid > 0,
				DeviceUtils.isScreenOn(activity), interstitialAd.currentNetwork(), interstitialAd.state.started, interstitialAd.isAdReady(), interstitialAd.isAdShowing(), interstitialAd.state.connected);
			AnalyticsTracker.sendEvent("Interstitial", "StatusActivity-activity timer", details, SystemClock.elapsedRealtime() - activityStartTime);

			if(interstitialAd.state.started)
			{
				AnalyticsTracker.sendEvent("Interstitial", "StatusActivity-ad request timer", details, SystemClock.elapsedRealtime() - interstitialAd.state.startedAt);
			}
		}

		nameView.setText(null);
		streamView.setText(null);

		playButton.setOnClickListener(null);
		stopButton.setOnClickListener(null);
		playWithButton.setOnClickListener(null);
		saveButton.setOnClickListener(null);

		releaseInterstitial();

		unregisterReceiver(statusReceiver);

		unbindSopcastService();

		new Thread()
		{
			@Override
			public final void run()
			{
				SopUtils.killSopServices(pid <= 0);    // kill all if the service is not running
			}
		}.start();

		super.onDestroy();
	}

	/**
	 * Acts only while the window is resumed. Up shows the buttons, down hides them while stop has
	 * focus, menu toggles them, enter opens the main window, stop keys stop a running service,
	 * play keys play, and guide saves the stream. A handled key is recorded, so onKeyUp swallows
	 * its release.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		pressedKeyCode = -1;

		// prevent background actions
		if(AccessLevelChecker.getStateFor(2, activityKey) != AccessLevelChecker.RESUMED) return super.onKeyDown(keyCode, event);

		switch(keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_PAGE_UP:
			{
				final boolean handled = showButtons();
				if(handled) pressedKeyCode = keyCode;

				return handled;
			}

			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_PAGE_DOWN:
			{
				if(stopButton.isFocused())
				{
					final boolean handled = hideButtons();
					if(handled) pressedKeyCode = keyCode;

					return handled;
				}
				break;
			}

			case KeyEvent.KEYCODE_MENU:
			{
				toggleButtons();

				pressedKeyCode = keyCode;
				return true;
			}

			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_NUMPAD_ENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				openMainActivity(true);

				pressedKeyCode = keyCode;
				return true;
			}

			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_CLEAR:
			case KeyEvent.KEYCODE_X:
			case KeyEvent.KEYCODE_DEL:
			case KeyEvent.KEYCODE_MEDIA_STOP:
			case KeyEvent.KEYCODE_BUTTON_X:
			case KeyEvent.KEYCODE_MEDIA_CLOSE:
			case KeyEvent.KEYCODE_MEDIA_EJECT:
			case KeyEvent.KEYCODE_TV_POWER:
			case KeyEvent.KEYCODE_STB_POWER:
			{
				if(DeviceUtils.getSopcastServicePid(activity) > 0)
				{
					stopServer();

					pressedKeyCode = keyCode;
					return true;
				}
				break;
			}

			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_MEDIA_PLAY:
			case 238:
			case 239:
			case 240:
			case 241:
			{
				final int state = getCurrentState();

				if(isServiceConnected() && (state == SopcastService.STATUS_BUFFERING_LOW || state == SopcastService.STATUS_BUFFERING_FULL))
				{
					// play on release or after one second held
					playKeyHeld = true;
					handler.postDelayed(playRunnable, 1000);
				}
				else
				{
					Toast.makeText(activity, R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
				}

				pressedKeyCode = keyCode;
				return true;
			}

			case KeyEvent.KEYCODE_GUIDE:
			{
				if(!saveStream()) Toast.makeText(activity, R.string.stream_not_ready, Toast.LENGTH_SHORT).show();

				pressedKeyCode = keyCode;
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A release that matches the recorded key is consumed; for play keys it plays only if the
	 * one-second timer has not already played. Other releases, while resumed, toggle the buttons
	 * on menu or play on codes 238 to 241.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event)
	{
		cancelRestartCheck();

		// key already handled on key down
		if(pressedKeyCode == keyCode)
		{
			pressedKeyCode = -1;

			switch(keyCode)
			{
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case 238:
				case 239:
				case 240:
				case 241:
					if(playKeyHeld) play();
					break;
			}

			return true;
		}

		pressedKeyCode = -1;

		// prevent background actions
		if(AccessLevelChecker.getStateFor(2, activityKey) >= AccessLevelChecker.RESUMED)
		{
			if(keyCode == KeyEvent.KEYCODE_MENU)
			{
				toggleButtons();
				return true;

			}

			switch(keyCode)
			{
				case 238:
				case 239:
				case 240:
				case 241:
				{
					final int state = getCurrentState();

					if(isServiceConnected() && (state == SopcastService.STATUS_BUFFERING_LOW || state == SopcastService.STATUS_BUFFERING_FULL))
					{
						play();
					}
					else
					{
						Toast.makeText(activity, R.string.stream_not_ready, Toast.LENGTH_SHORT).show();
					}
					return true;
				}

			}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Binds if needed, cancels a restart and records the lifecycle level for SHOW_MAIN. It marks
	 * sop VIEW intents to skip the interstitial and renews a loader that already showed its ad
	 * when the intent carries CLEAR_TOP. It applies VIEW display extras, then handles the intent
	 * now if resumed, or in onResume.
	 */
	@Override
	protected void onNewIntent(final Intent intent)
	{
		if(!serviceBound && DeviceUtils.getSopcastServicePid(activity) > 0) bindSopcastService();

		cancelRestartCheck();

		stateAtNewIntent = AccessLevelChecker.getStateFor(2, activityKey);

		final String action = intent.getAction();
		final String scheme = intent.getScheme();

		if(action != null && action.equals(Intent.ACTION_VIEW) && scheme != null && "sop".equals(scheme))
		{
			skipInterstitial = true;
		}

		// reload the interstitial if one was already shown
		if(interstitialAd != null && interstitialAd.state.connected)
		{
			final int flags = intent.getFlags();

			if((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
			{
				releaseInterstitial();

				if(!interstitialBlocked && !proVersion && interstitialAd == null && shouldShowInterstitial(appPrefs, tempPrefs))
				{
					interstitialAd = createInterstitialLoader(activity, streamState == 2 || streamState == 4 ? 3 : 1);
					AnalyticsTracker.sendEvent(TAG, "initInterstitial", "newIntent");
				}
				requestInterstitialAd(activity, interstitialAd);
			}
		}

		// apply display extras of new VIEW intents
		if(Intent.ACTION_VIEW.equals(action)) applyIntentExtras(intent);

		if(AccessLevelChecker.getStateFor(2, activityKey) == AccessLevelChecker.RESUMED)
		{
			handleIntent(intent, false);
		}
		else pendingNewIntent = intent;    // handled on resume
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		for(final Callback listener: listeners)
		{
		}

		// if coming from restored instance, cancel
		if(pendingIntentState == 2) pendingIntentState = 0;
	}

	/**
	 * A restored window whose service process is gone closes right away.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if(savedInstanceState != null && savedInstanceState.getBoolean("is_recreated", false) && DeviceUtils.getSopcastServicePid(activity) <= 0)
		{
			onCloseRequest(interstitialAd != null);
		}
	}

	/**
	 * After a restore, back uses the default handling instead of closing; onSaveInstanceState sets
	 * the flag back to true.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		finishOnBack = false;
	}

	/**
	 * Order matters here. A player restart is tried first, and when one is scheduled it suppresses
	 * the delayed button reveal. Next a parked new intent is handled. Last, a deferred close runs,
	 * or else the status is refreshed and an ad requested.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		for(final Callback listener: listeners)
		{
		}


		pressedKeyCode = -1;

		boolean isPending = false;

		if(playerOpened && tryRestartPlayer()) isPending = true;

		// With the statusMenu setting, the buttons appear 500 ms after resume, but not while a
		// player restore is pending.
		if(!isPending && statusMenu && buttonsLayout.getVisibility() != View.VISIBLE && pendingIntentState != 2)
		{
			handler.postDelayed(new Runnable()
			{
				@Override
				public final void run()
				{
					if(AccessLevelChecker.getStateFor(2, activityKey) >= AccessLevelChecker.RESUMED) showButtons();
				}
			}, 500);
		}

		if(pendingNewIntent != null)
		{
			handleIntent(pendingNewIntent, false);
			pendingNewIntent = null;
		}

		if(pendingFinish)    // a close was requested while in the background
		{
			showInterstitialOrFinish();
		}
		else
		{
			if(DeviceUtils.getSopcastServicePid(activity) > 0)
			{
				updateStatusView(getCurrentState());
			}

			requestInterstitialAd(activity, interstitialAd);
		}
	}

	/**
	 * The restore path reads should_restart_player, which needs a tracked player launch and the
	 * restart setting.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState)
	{
		finishOnBack = true;

		savedInstanceState.putBoolean("is_recreated", true);
		savedInstanceState.putBoolean("should_restart_player", playerOpened && restartPlayer);

		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Restarts the periodic tasks that onStop cancels, and redraws the cached client, status and
	 * stats data when a service runs. The status-mode countdown restarts from now each time the
	 * window starts.
	 */
	@Override
	protected void onStart()
	{
		AnalyticsTracker.setCustomDimension(TAG);
		super.onStart();

		if(safetyStopDelay > 0 && (safetyStopStatus || safetyStopService))
		{
			if(safetyStopStatus) safetyStatusStart = SystemClock.elapsedRealtime();
			handler.removeCallbacks(safetyCountdownRunnable);
			handler.post(safetyCountdownRunnable);
		}

		if(memoryView.getVisibility() == View.VISIBLE)
		{
			handler.removeCallbacks(memoryRunnable);
			handler.post(memoryRunnable);
		}

		if(DeviceUtils.getSopcastServicePid(activity) > 0)
		{
			showClientCounts(localClients, remoteClients);

			// refresh status on start
			updateStatusView(getCurrentState());

			updateStats(bitrateText, speedText, trafficText);
		}
	}

	/**
	 * Stops the periodic tasks and clears the local countdown start; the buttons hide unless
	 * statusMenu keeps them.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		handler.removeCallbacks(memoryRunnable);
		handler.removeCallbacks(safetyCountdownRunnable);
		safetyStatusStart = -1;

		if(!statusMenu) hideButtons();
	}

	/**
	 * Any touch that reaches the activity cancels a pending restart; returning false leaves the
	 * event unhandled.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		cancelRestartCheck();

		// touches outside the window are ignored
		if(MotionEvent.ACTION_OUTSIDE == event.getAction())
		{
		}

		return false;
	}

	/**
	 * Every user interaction also cancels a pending player restart.
	 */
	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
		cancelRestartCheck();
	}


	/** Public access */

	public boolean saveStream()
	{
		// Refuses in the connecting, destroyed and unknown states. Otherwise it saves the current
		// URL and name through DeviceUtils and returns true, and callers show a not-ready toast on
		// false.
		final int state = getCurrentState();

		// if untouched or stopped or forced stop, disable
		if(state == SopcastService.STATUS_CONNECTING || state == SopcastService.STATUS_SERVICE_DESTROYED || state == SopcastService.STATUS_UNKNOWN) return false;

		DeviceUtils.saveStream(activity, streamUrl, streamName);
		return true;
	}
}
