package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.a.ad;
import com.appbrain.a.au;
import com.appbrain.a.bf;
import com.appbrain.c_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity {
	
	private static final String LOG_TAG = "MainActivity";
	/**
	 * Stays -1 until onCreate stores hashCode(); every AccessLevelChecker query in this class uses
	 * it as the key, so lifecycle checks are only meaningful after onCreate.
	 */
	protected int instanceId = -1;
	/**
	 * Set to this in onCreate and used as the Context for helpers, intents and dialogs.
	 */
	Activity hostActivity = null;
	private InterstitialLoader interstitial = null;
	private boolean serviceBound = false;
	private AdBannerManager bannerAd = null;
	SharedPreferences appPrefs = null;
	private SharedPreferences userPrefs = null;
	private SharedPreferences tempPrefs = null;
	/**
	 * Status string last chosen by refreshStreamStatus; resetCounterState puts it back on screen
	 * after the countdown text, and falls back to the streaming text while it is not positive.
	 */
	private int lastStatusResId = -1;
	private Animation blinkAnimation = null;
	/**
	 * From prefAlphaInput; when true the channel field keeps a text keyboard even if its content
	 * is all digits.
	 */
	private boolean alphaInput = false;
	/**
	 * True after a stop this screen requested, or when a broadcast says the stop was forced; while
	 * true, refreshStreamStatus keeps the previous message instead of showing offline, ended or
	 * timeout.
	 */
	private boolean forcedStop = false;
	private boolean safetyStopEnabled = false;
	/**
	 * Buffer level at which a low-buffer state counts as full; 4 is only the starting value, since
	 * loadSettings replaces it from preferences.
	 */
	private int bufferThreshold = 4;
	/**
	 * Non-null only between onServiceConnected and the next unbind or disconnect.
	 */
	private Messenger serviceMessenger = null;
	private String streamUrl = null;
	private String streamName = null;
	private int streamState = SopcastService.STATUS_SERVICE_DESTROYED;
	private boolean streamPrivate = false;
	/**
	 * Values below are copied from service messages; -1 means none received yet.
	 */
	private int safetyStopTimeout = -1;
	private int remoteClients = -1;
	private int bufferLevel = -1;
	/**
	 * Milliseconds from resume (or connect) until the stop countdown begins; set by loadSettings
	 * only when safety stop is enabled.
	 */
	private int safetyStopDelayMs = -1;
	/**
	 * onSaveInstanceState sets it to true and onRestoreInstanceState to false; back handling then
	 * picks finish() or the default back behaviour from it.
	 */
	private boolean finishOnBack = true;
	/**
	 * Dialog currently shown by this screen; cancel listeners reset it to null so the next dialog
	 * does not cancel a stale one.
	 */
	Dialog currentDialog = null;
	/**
	 * Last orientation seen, so onConfigurationChanged rebuilds the banner only when the
	 * orientation itself changes.
	 */
	private int orientation = -1;
	private boolean proVersion = false;
	private boolean bannerEnabled = true;
	private boolean interstitialEnabled = true;
		
	private final Handler uiHandler = new Handler();
	/**
	 * True while stopCounter is counting down; setStatusMessage ignores new text during that time
	 * so the countdown message stays visible.
	 */
	private boolean counterRunning = false;
	
	private TextView messageView = null;
	private TextView streamView = null;
	private Button startButton = null;
	private Button playButton = null;
	private Button playWithButton = null;
	private Button statusButton = null;
	private LinearLayout streamingLayout = null;
	private LinearLayout stoppedLayout = null;
	private AutoCompleteEditText channelInput = null;
	private ProgressBar workingProgress = null;
	private Button saveButton = null;
	private ImageView graphView = null;
	private RadioGroup serverGroup = null;
	private RadioButton server1Button = null;
	private RadioButton server2Button = null;
	private RadioButton server3Button = null;
	private RadioButton server4Button = null;
	private ProgressBar loadingProgress = null;
	/**
	 * Copied from msg.arg2 of each service message.
	 */
	private int servicePid = -1;
	/**
	 * Last id reported by the radio group listener; -1 after the group is cleared, so the input
	 * watcher can restore a user's choice when digits are typed again.
	 */
	private int checkedServerId = -1;
	/**
	 * Wraps a MainHandler bound to this activity; passed as replyTo so service replies come back
	 * to this instance.
	 */
	private Messenger replyMessenger = null;
	/**
	 * Back presses that sent the task to the background without onStop resetting the count.
	 */
	private int backPressCount = 0;
	
	/**
	 * Cleanup callbacks; onDestroy runs each one once and then empties the list.
	 */
	private final List<Callback> listeners = new ArrayList<>();
	
	/**
	 * Delayed banner retry posted by onStart. It holds the context and ad manager through weak
	 * references, so a pending post does not keep them reachable, and rechecks the activity state
	 * when it finally runs.
	 */
	static final class AdRefreshTask implements Runnable {
        private final WeakReference<Context> contextRef;
        private final WeakReference<AdBannerManager> adHolderRef;
        private final int activityId;
        
        AdRefreshTask(Context context, AdBannerManager adHolder, int activityId) {
            adHolderRef = new WeakReference<AdBannerManager>(adHolder);
            contextRef = new WeakReference<Context>(context);
            this.activityId = activityId;
        }
        
        @Override
        public final void run() {
        	// Does nothing unless the activity has reached at least the started level.
        	if (AccessLevelChecker.getStateFor(1, activityId) < AccessLevelChecker.STARTED) {return;}
            AdBannerManager adHolder = adHolderRef.get();
            Context context = contextRef.get();
            
            // Either referent may already have been collected.
            if (adHolder == null || context == null) {return;}
            
            // ignore if last attempt was less than 15 seconds ago
            if (SystemClock.elapsedRealtime() - adHolder.lastAttemptTime < 15000) {return;}
            
            // internet not reachable, skip
            if (!DeviceUtils.isNetworkConnected(context)) {return;}
            
            // Clears the manager's slot progress before loading again from the current slot.
            adHolder.reset();
            adHolder.tryCurrentSlot();
        }
    }
	
   /**
    * Posted with safetyStopDelayMs after resume or service connect; when it fires on a resumed
    * screen it begins the visible stop countdown.
    */
   private final Runnable safetyStopRunnable = new Runnable() {
		
		@Override
		public final void run() {
			if (!isInstanceReady(AccessLevelChecker.RESUMED)) {return;}
            // Drops any other pending copy so the countdown is not started twice.
            uiHandler.removeCallbacks(safetyStopRunnable);
			startStopCounter();
		}
	};
	
	/**
	 * Registered in onStart and unregistered in onStop, so events are only seen while the screen
	 * is started.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        
        @Override
        public final void onReceive(Context context, Intent intent) {
        	if (!isInstanceReady()) {return;}
        	final int originalState = intent.getIntExtra("com.sellalix.soptohttp.EXTRA_STATUS", -1);
        	forcedStop = intent.getBooleanExtra("com.sellalix.soptohttp.EXTRA_FORCED_STOP", false);
        	int startedBy = intent.getIntExtra("com.sellalix.soptohttp.EXTRA_STARTED_BY", -1);
            
            // Binds lazily when the service is running but this screen has no messenger yet, for
            // example when the service came up after onCreate.
            if (serviceMessenger == null && DeviceUtils.getSopcastServicePid(hostActivity) > 0) {bindSopcastService();}
        	
        	switch (originalState) {
        	
			// An event code of 5 is dropped before the test check and without any redraw.
			case 5:
				return;
				
			case SopcastService.EVENT_SERVICE_DESTROYED:
				// Reloads the autocomplete list from appPrefs when the service has gone away.
				loadAutoCompleteEntries();
				break;
				
			default: {break;}
        	}
        	
        	// Events from a test start change no UI.
        	if (startedBy == SopcastService.STARTED_BY_TEST) {
        		return;
        	}
        	
        	if (isInstanceReady(AccessLevelChecker.STARTED)) {
        		updatePlayButtons();
        		updateGraph();
        		
        		// Buffer-level events only redraw the buttons and graph; the status text and
        		// layouts are left as they are.
        		if (originalState != SopcastService.EVENT_BUFFER_LEVEL) {
        			refreshStreamStatus();
        		}
        	}
    }
	};
	
	/**
	 * Counts down 10 seconds with a tick each second; reaching zero stops the service with code 7.
	 */
	private final CountDownTimer stopCounter = new CountDownTimer(10000, 1000) {
		
		@Override
		public final void onTick(final long millisUntilFinished) {
			// The countdown is cancelled if the screen dropped below started or the service
			// process is gone.
			if (!isInstanceReady(AccessLevelChecker.STARTED) || DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {
				resetCounterState(true);
				return;
			}
			
			// Losing the network stops the service at once with code 9 instead of finishing the
			// count.
			if (!DeviceUtils.isNetworkConnected(hostActivity)) {
				stopServer(9);
				return;
			}
			
			// Writes the text directly, bypassing setStatusMessage's countdown guard. The cast
			// binds before the division, so 7400 ms left shows 7.
			messageView.setText(getString(R.string.status_stop_counter, (int) millisUntilFinished / 1000));
		}

		@Override
		public final void onFinish() {
			// Passes false because the timer has already finished and needs no cancel.
			resetCounterState(false);
			stopServer(7);
		}
	};
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binderService) {
			if (!isInstanceReady()) {return;}
			serviceMessenger = new Messenger(binderService);
			try {
                // Sends message 3 with arg1 1 and arg2 11, carrying replyMessenger as replyTo so
                // the service's answers reach this instance.
                Message msg = Message.obtain(null, 3);
                msg.arg1 = 1;
                msg.arg2 = 11;
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {/* ignore */}
			// Arms the safety stop once connected, but only on a resumed screen with no countdown
			// already running.
			if (safetyStopEnabled && !counterRunning && isInstanceReady(AccessLevelChecker.RESUMED)) {
				uiHandler.removeCallbacks(safetyStopRunnable);
				uiHandler.postDelayed(safetyStopRunnable, safetyStopDelayMs);
			}
		}
		
		@Override
        public final void onServiceDisconnected(final ComponentName className) {
			// Cached stream data is cleared before the lifecycle check, so even a destroyed
			// instance is left with no stale service state.
			serviceMessenger = null;
			streamUrl = null;
        	streamState = SopcastService.STATUS_SERVICE_DESTROYED;
        	servicePid = -1;
        	streamPrivate = false;
        	bufferLevel = -1;
			if (!isInstanceReady()) {return;}
			resetCounterState(true);
			uiHandler.removeCallbacks(safetyStopRunnable);
			refreshStreamStatus();
			updatePlayButtons();
			updateGraph();
            // Unbinding resets serviceBound, which lets a later bindSopcastService bind again.
            unbindSopcastService();
        }
		};
	
	/**
	 * Returns the URL prefix for server 1 to 4; any other number falls back to server 1. The value
	 * comes from the preferences chosen for the key, else the stored default under the matching
	 * Default key in user prefs, else the string resource.
	 */
	private static String getServerPrefix(final Context context, final int server) {
		final SharedPreferences prefs = context.getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
		int defaultResId;
		String key;
		String defaultKey;
		
		switch (server) {
			case 2:
				defaultResId = R.string.prefSopcastPrefix2Default;
				key = "prefSopcastPrefix2";
				defaultKey = "prefSopcastPrefix2Default";
				break;
			case 3:
				defaultResId = R.string.prefSopcastPrefix3Default;
				key = "prefSopcastPrefix3";
				defaultKey = "prefSopcastPrefix3Default";
				break;
			case 4:
				defaultResId = R.string.prefSopcastPrefix4Default;
				key = "prefSopcastPrefix4";
				defaultKey = "prefSopcastPrefix4Default";
				break;
			default:
				defaultResId = R.string.prefSopcastPrefix1Default;
				key = "prefSopcastPrefix1";
				defaultKey = "prefSopcastPrefix1Default";
				break;
		}
		
		return DeviceUtils.choosePreferences(key, prefs, context).getString(key, prefs.getString(defaultKey, context.getString(defaultResId)));
	}
	
	/**
	 * Bind flags of 0 leave out auto-create, so this attaches only to a service that is already
	 * running; serviceBound guards against a second bind.
	 */
	private void bindSopcastService() {
		if (serviceBound) {return;}
		bindService(new Intent(hostActivity.getApplicationContext(), SopcastService.class), serviceConnection, 0);
		serviceBound = true;
	}
	
	/**
	 * Values of zero or below are ignored, as are calls during the countdown.
	 */
	private void setStatusMessage(final int resId) {
    	if (counterRunning) {return;}
    	if (resId > 0) {messageView.setText(resId);}
    }
	
    /**
     * A STOP_COUNTER action starts the countdown unless one is already running.
     */
    private void handleIntent(final Intent intent) { 
    	if (intent == null) {return;}
    	final String action = intent.getAction();
    	if (!counterRunning && "com.sellalix.soptohttp.action.STOP_COUNTER".equals(action)) {
    		startStopCounter();
    	}
    }
    
    /**
     * True for every level except destroyed.
     */
    private boolean isInstanceReady() {
    	return AccessLevelChecker.getStateFor(1, instanceId) != AccessLevelChecker.DESTROYED;
    }
    
    /**
     * Levels are compared numerically, so a higher minimum means a later lifecycle stage.
     */
    private boolean isInstanceReady(final int minimumLevel) {
    	return AccessLevelChecker.getStateFor(1, instanceId) >= minimumLevel;
    }
    
    /**
     * Applies a full state snapshot from the service. Client count, safety timeout and buffer
     * level are read only when the state is one of the two buffering states; otherwise they keep
     * their earlier values.
     */
    protected static void handleStateMessage(final MainActivity instance, final Message msg) {
    	if (!instance.isInstanceReady()) {return;}
        final Bundle data = msg.getData();
        if (data == null) {return;}
        instance.streamUrl = data.getString("MESSENGER_DATA_STREAM_URL", null);
        instance.streamName = data.getString("MESSENGER_DATA_STREAM_NAME", null);
        instance.streamState = data.getInt("MESSENGER_DATA_STATE", -1);
        instance.servicePid = msg.arg2;
        instance.streamPrivate = data.getBoolean("MESSENGER_DATA_PRIVATE", false);
        
        if (instance.streamState == SopcastService.STATUS_BUFFERING_LOW || instance.streamState == SopcastService.STATUS_BUFFERING_FULL) {
        	instance.remoteClients = data.getInt("MESSENGER_DATA_CLIENTS_REMOTE", -1);
        	instance.safetyStopTimeout = data.getInt("MESSENGER_DATA_SAFETY_STOP_TIMEOUT", -1);
        	instance.bufferLevel = data.getInt("MESSENGER_DATA_BUFFER_LEVEL", -1);
        	
        	if (instance.isInstanceReady(AccessLevelChecker.STARTED)) {
        		instance.updatePlayButtons();
        		instance.updateGraph();
    		}
        }
        
        if (instance.isInstanceReady(AccessLevelChecker.STARTED)) {instance.refreshStreamStatus();}
	}
    
    /**
     * Updates counters only; nothing on screen is redrawn here.
     */
    protected static void handleClientsMessage(final MainActivity instance, final Message msg) {
    	if (!instance.isInstanceReady()) {return;}
        final Bundle data = msg.getData();
        if (data == null) {return;}
        instance.servicePid = msg.arg2;
        instance.remoteClients = data.getInt("MESSENGER_DATA_CLIENTS_REMOTE", -1);
        instance.safetyStopTimeout = data.getInt("MESSENGER_DATA_SAFETY_STOP_TIMEOUT",-1);
	}
    
    /**
     * Derives the state from the buffer level alone: with threshold 4, level 3 gives BUFFERING_LOW
     * and level 4 gives BUFFERING_FULL, replacing whatever state was held before.
     */
    protected static void handleBufferMessage(final MainActivity instance, final Message msg) {
    	if (!instance.isInstanceReady()) {return;}
        final Bundle data = msg.getData();
        if (data == null) {return;}
        instance.servicePid = msg.arg2;
        instance.bufferLevel = data.getInt("MESSENGER_DATA_BUFFER_LEVEL", -1);
        instance.streamState = instance.bufferLevel >= instance.bufferThreshold ? SopcastService.STATUS_BUFFERING_FULL : SopcastService.STATUS_BUFFERING_LOW;
    	
    	if (instance.isInstanceReady(AccessLevelChecker.STARTED)) {
    		instance.updatePlayButtons();
    		instance.updateGraph();
		}
	}
    
    /**
     * Handles three inputs: null means no running stream, so the field is unlocked for editing; an
     * empty or path-less URL clears the server choice; a real URL is shown and locked while the
     * service runs.
     */
    private void updateChannelField(final String urlOriginal) {
    	if (urlOriginal == null) {
    		// Removes the private-stream placeholder left from an earlier private stream.
    		if (channelInput.getText().toString().equals(getString(R.string.url_private))) {
    			channelInput.setText("");
    			AppSession.getInstance().privateStream = false;
    		}
    		
    		// TextUtils.isDigitsOnly is also true for empty text, so an empty field enables the
    		// servers too and checks server 1 if none is checked.
    		if (TextUtils.isDigitsOnly(channelInput.getText())) {
    			setServersEnabled(true);
    			
    			if (serverGroup.getCheckedRadioButtonId() == -1) {
    				server1Button.setChecked(true);
    			}
    		} else {
    			setServersEnabled(false);
    		}
    		
    		channelInput.setEnabled(true);
    		return;
    	}
    	
    	if (TextUtils.isEmpty(urlOriginal)) {
    		serverGroup.clearCheck();
    		setServersEnabled(false);
    		return;
    	}
    	
    	final String urlPath = DeviceUtils.extractPath(urlOriginal);
    	
    	if (TextUtils.isEmpty(urlPath)) {
    		serverGroup.clearCheck();
    		setServersEnabled(false);
    		return;
    	}
    	
    	// A private stream's URL is never shown; the field holds the placeholder and all inputs
    	// are locked.
    	if (AppSession.getInstance().privateStream) {
    		channelInput.setText(R.string.url_private);
    		channelInput.setEnabled(false);
    		serverGroup.clearCheck();
    		setServersEnabled(false);
    		return;
    	}
    	
    	// With a known prefix P, the URL P + 123456 puts just the extracted path in the field and
    	// leaves that server checked.
    	if (selectServerFor(urlOriginal)) {
    		channelInput.setText(urlPath);
    		setServersEnabled(true);
    	} else {
    		// Unknown prefix: the whole URL is shown, and server choice is offered only if it is
    		// plain digits.
    		if (TextUtils.isDigitsOnly(urlOriginal)) {
    			setServersEnabled(true);
    		} else {
    			setServersEnabled(false);
    		}
    		
    		channelInput.setText(urlOriginal);
    	}
    	
    	// While the service process exists the field and servers are locked, overriding the
    	// enables above.
    	if (DeviceUtils.getSopcastServicePid(hostActivity) > 0) {
    		setServersEnabled(false);
    		channelInput.setEnabled(false);
    	} else {
    		channelInput.setEnabled(true);
    	}
    }
    
    /**
     * Ends a running countdown: the blink stops, the text goes back to white with the last status,
     * and the safety stop is re-armed when it is enabled, the service is running and the screen is
     * resumed. Pass false when the timer itself has finished.
     */
    private void resetCounterState(final boolean stopCounter) {
    	if (!counterRunning) {return;}
    	counterRunning = false;
    	if (stopCounter) {this.stopCounter.cancel();}
		blinkAnimation.cancel();
		messageView.clearAnimation();
		messageView.setTextColor(Color.WHITE);
		setStatusMessage(lastStatusResId > 0 ? lastStatusResId : R.string.s_a_streaming);
		uiHandler.removeCallbacks(safetyStopRunnable);
		if (!safetyStopEnabled || DeviceUtils.getSopcastServicePid(hostActivity) <= 0 || !isInstanceReady(AccessLevelChecker.RESUMED)) {return;}
		uiHandler.postDelayed(safetyStopRunnable, safetyStopDelayMs);
	}
	
	/**
	 * Sends message 2 with replyMessenger as replyTo before unbinding; a RemoteException is
	 * ignored so the unbind still happens.
	 */
	private void unbindSopcastService() {
		if (!serviceBound) {return;}
		if (serviceMessenger != null) {
            try {
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {/* ignore */}
        }
        serviceMessenger = null;
		unbindService(serviceConnection);
		serviceBound = false;
    }
	
	/**
	 * Starts loading an interstitial only when the activity is past started, no ad is showing or
	 * connected, the state is neither stopped nor started, and the network is up.
	 */
	private static void showInterstitialIfReady(final Activity activity, final InterstitialLoader interstitialInstance) {
		if (AccessLevelChecker.getStateFor(1, activity.hashCode()) <= AccessLevelChecker.STARTED) {return;}
		
		if (interstitialInstance.isAdShowing() || interstitialInstance.state.connected) {return;}
		
		if (interstitialInstance.state.stopped) {
			return;
		}		
		
		if (interstitialInstance.state.started) {return;}
		
		if (!DeviceUtils.isNetworkConnected(activity)) {return;}

		// Clears earlier attempt state before loading from the current network.
		interstitialInstance.reset();
		interstitialInstance.loadCurrentNetwork();
 	}
	
	/**
	 * The retry callback reruns the readiness checks, so each retry respects the same lifecycle
	 * and network rules.
	 */
	private static InterstitialLoader createInterstitial(final Activity activity) {
		final InterstitialLoader interstitialInstance = new InterstitialLoader(activity, 2, false);
		interstitialInstance.retryCallback = new InterstitialLoader.LoadCallback() {
            @Override
            public final void onRetry() {
                showInterstitialIfReady(activity, interstitialInstance);
            }
        };
		return interstitialInstance;
	}
	
	private void setServersEnabled(final boolean enable) {
		server1Button.setEnabled(enable);
		server2Button.setEnabled(enable);
		server3Button.setEnabled(enable);
		server4Button.setEnabled(enable);
	}
	
	/**
	 * The group is cleared first, so a URL with no known prefix leaves no server checked; returns
	 * whether a server was selected.
	 */
	private boolean selectServerFor(final String url) {
		serverGroup.clearCheck();
		final int buttonId = getServerIdForUrl(url);
		
		if (buttonId != 0) {
			serverGroup.check(buttonId);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Brings the state in line with the buffer level and writes it back. With threshold 4: FULL
	 * with level 2 becomes LOW, LOW with level 5 becomes FULL, and FULL with level -1 stays FULL
	 * because a negative level means unknown.
	 */
	private int resolveStreamState() {
		if (streamState == SopcastService.STATUS_BUFFERING_FULL && bufferLevel < bufferThreshold && bufferLevel >= 0) {
			streamState = SopcastService.STATUS_BUFFERING_LOW;
		} else if (streamState == SopcastService.STATUS_BUFFERING_LOW && bufferLevel >= bufferThreshold) {
			streamState = SopcastService.STATUS_BUFFERING_FULL;
		}
		
		return streamState;
	}
	
	/**
	 * Prefixes are tried in order 1 to 4 and the first match wins, so if one prefix begins
	 * another, the lower server number is returned.
	 */
	private int getServerIdForUrl(final String url) {
		if (url == null) {return 0;}
		if (url.startsWith(getServerPrefix(hostActivity, 1))) {return R.id.server_1;}
		if (url.startsWith(getServerPrefix(hostActivity, 2))) {return R.id.server_2;}
		if (url.startsWith(getServerPrefix(hostActivity, 3))) {return R.id.server_3;}
		if (url.startsWith(getServerPrefix(hostActivity, 4))) {return R.id.server_4;}
		return 0; // ID 0 returned when no match found
	}
	
	/**
	 * Shows the container and gives it to a new manager; loading is started separately by the
	 * callers.
	 */
	private void createBannerAd() {
    	RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.adView);
    	adContainer.setVisibility(View.VISIBLE);
    	bannerAd = new AdBannerManager(hostActivity, adContainer);
	}
	
	/**
	 * Each possible ad view is detached, removed from the container and destroyed. Each step sits
	 * in its own try block, so a failure in one is reported to analytics and the rest still run;
	 * the manager reference is dropped at the end.
	 */
	private void destroyBannerAd() {
		if (bannerAd == null) {return;}
		final AdBannerManager manager = bannerAd;
		
		if (manager.refreshHandler != null) {
			// Removes queued messages with code 4 and unhooks the listener so no refresh runs
			// after teardown.
			manager.refreshHandler.removeMessages(4);
			manager.refreshHandler.listener = null;
			manager.refreshHandler = null;
		}
		
		if (manager.adView != null) {
			try {
				manager.adView.setAdListener(null);
				manager.container.removeAllViews();
				manager.adView.c();
				manager.adView = null;
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsTracker.sendEvent("Error", AdBannerManager.TAG, SopUtils.stackTraceToString(e));
			}
		}
		
		if (manager.millennialAd != null) {
			manager.millennialAd.setListener(null);
			manager.container.removeAllViews();
			manager.millennialAd = null;
		}
		
		if (manager.adLayout != null) {
			try {
				manager.adLayout.setListener(null);
				manager.container.removeAllViews();
				manager.adLayout.destroy();
				manager.adLayout = null;
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsTracker.sendEvent("Error", AdBannerManager.TAG, SopUtils.stackTraceToString(e));
			}
		}
		
		if (manager.facebookAdView != null) {
			try {
				com.facebook.ads.g.b();
				manager.container.removeAllViews();
				manager.facebookAdView.a();
				manager.facebookAdView.setAdListener(null);
				manager.facebookAdView = null;
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsTracker.sendEvent("Error", AdBannerManager.TAG, SopUtils.stackTraceToString(e));
			}
		}
		
		if (manager.bannerView != null) {
			try {
				manager.container.removeAllViews();
				manager.bannerView.destroy();
				manager.bannerView.setBannerAdListener(null);
				manager.bannerView = null;
			} catch (Exception e) {
				e.printStackTrace();
				AnalyticsTracker.sendEvent("Error", AdBannerManager.TAG, SopUtils.stackTraceToString(e));
			}
		}
		
		bannerAd = null;
	}
	
	/**
	 * Hides buttons on narrow screens by width in dp: above 500 both show, at 480 only the status
	 * button shows, and at 400 or less neither does.
	 */
	private void updateButtonVisibility() {
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final float dpWidth = DeviceUtils.pxToDp(dm.widthPixels);
		playButton.setVisibility(dpWidth > 500 ? View.VISIBLE : View.GONE);
		statusButton.setVisibility(dpWidth > 400 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Callbacks are cleared before destroy so the loader cannot call back into a dead activity.
	 */
	private void destroyInterstitial() {
		if (interstitial == null) {return;}
		interstitial.retryCallback = null;
		interstitial.listener = null;
		interstitial.destroy();
		interstitial = null;
	}

	private void setupInputMode() {
		// Text mode is used when the preference asks for it or the field already holds non-digits;
		// otherwise a number-only keyboard is set.
		final boolean alphaMode = alphaInput || !TextUtils.isDigitsOnly(channelInput.getText());		
		channelInput.setInputType(alphaMode ? EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI : EditorInfo.TYPE_CLASS_NUMBER);
		AutoCompleteEditText.OnTextPasteListener pasteListener;
		
		if (alphaMode) {
			pasteListener = null;
		} else {
			// in numbers-only mode, pasted text is accepted only if it is digits or a known server url
			pasteListener = new AutoCompleteEditText.OnTextPasteListener() {

				@Override
				public final void onTextPaste() {
					// Pasted text is checked against the clipboard and routed through
					// updateChannelField, which picks the server for a known prefix.
					final String clipText = DeviceUtils.getClipboardSopUrl(hostActivity);
					if (clipText == null) {return;}
					
					if (TextUtils.isDigitsOnly(clipText)) {
						updateChannelField(clipText);
					} else if (getServerIdForUrl(clipText) != 0) {
						updateChannelField(clipText);
					} else {
						Toast.makeText(hostActivity, R.string.alert_letters_disabled, Toast.LENGTH_LONG).show();
					}
				}
				
			};
		}
		
		channelInput.setOnTextPasteListener(pasteListener);
	}
	
	/**
	 * Safety stop requires the general switch on, the service-side variant off, and the
	 * main-screen variant on. The delay preference is in seconds: the default 180 becomes 180000
	 * ms, and 0 or less turns the feature off.
	 */
	private void loadSettings() {
		if (userPrefs.getBoolean("prefSafetyStop", getResources().getBoolean(R.bool.prefSafetyStopDefault))) {
			safetyStopEnabled = !userPrefs.getBoolean("prefSafetyStopService", getResources().getBoolean(R.bool.prefSafetyStopServiceDefault)) && userPrefs.getBoolean("prefSafetyStopMain", getResources().getBoolean(R.bool.prefSafetyStopMainDefault));
			
			if (safetyStopEnabled) {
				safetyStopDelayMs = DeviceUtils.getIntPref(userPrefs, "prefSafetyStopDelay", 180) * 1000;
				if (safetyStopDelayMs <= 0) {safetyStopEnabled = false;}
			}
		} else {
			safetyStopEnabled = false;
		}
		
		// Also refreshes the buffer threshold used by resolveStreamState and handleBufferMessage.
		bufferThreshold = SopUtils.readStartBuffer(userPrefs);
		alphaInput = userPrefs.getBoolean("prefAlphaInput", getResources().getBoolean(R.bool.prefAlphaInputDefault));
	}
    
    private void loadAutoCompleteEntries() {
    	// With no stored set the existing adapter, if any, is kept.
    	final Set<String> previousUrls = appPrefs.getStringSet("prefAutoCompleteTextView", null);
        
        if (previousUrls != null) {
        	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>(previousUrls));
    		channelInput.setAdapter(adapter);
        }
    }
    
    /**
     * Refreshes the status while counterRunning is still false, so the current message is chosen
     * and shown before the countdown text replaces it.
     */
    private void startStopCounter() {
		if (counterRunning) {return;}
		refreshStreamStatus();
		uiHandler.removeCallbacks(safetyStopRunnable);
		counterRunning = true;
		messageView.setTextColor(Color.RED);
		messageView.startAnimation(blinkAnimation);
		stopCounter.start();
    }
    
    /**
     * Play buttons become usable once the buffer level exceeds 1; with no service process they are
     * left as they are.
     */
    private void updatePlayButtons() {
    	if (DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {return;}
    	final boolean enabled = bufferLevel > 1;
    	// setEnabled is called only when the state actually changes.
    	if (playButton.isEnabled() && !enabled || !playButton.isEnabled() && enabled) {playButton.setEnabled(enabled);}
    	if (playWithButton.isEnabled() && !enabled || !playWithButton.isEnabled() && enabled) {playWithButton.setEnabled(enabled);}
    }
    
    /**
     * Picks a drawable named graph_ plus the buffer level, so level 3 shows graph_3. If no such
     * resource exists (lookup returns -1), the current image stays.
     */
    private void updateGraph() {
    	if (DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {
    		graphView.setVisibility(View.INVISIBLE);
    		return;
    	}
    	
    	final int state = resolveStreamState();
        final int bufferLevel = this.bufferLevel;
        
    	switch (state) {
		case SopcastService.STATUS_CONNECTING: {
			graphView.setImageResource(R.drawable.graph_0);
			return;
		}
		case SopcastService.STATUS_SERVICE_DESTROYED: {
			graphView.setVisibility(View.INVISIBLE);
			graphView.setImageResource(R.drawable.graph_0);
			return;
		}
		// A low buffer with level 0 or less shows the empty graph; a negative level then returns
		// before the name lookup.
		case SopcastService.STATUS_BUFFERING_LOW:
			if (bufferLevel <= 0) {graphView.setImageResource(R.drawable.graph_0);}
            graphView.setVisibility(View.VISIBLE);
            break;
        case SopcastService.STATUS_BUFFERING_FULL:
            graphView.setVisibility(View.VISIBLE);
            break;
        default:
            break;
    	}
    	
        if (bufferLevel < 0) {return;}
        graphView.setVisibility(View.VISIBLE);
        final int resId = DeviceUtils.getIntField("graph_" + bufferLevel);
        if (resId != -1) {graphView.setImageResource(resId);}
    }
    
    /**
     * Works in three steps: lay out the screen for the service and URL state, choose and show the
     * status text, and end the countdown when the stream has failed or the service is gone.
     */
    private void refreshStreamStatus() {
    	final int streamState = resolveStreamState();
    	final String streamUrl = this.streamUrl;
    	final boolean streamPrivate = this.streamPrivate;
    	final int pid = DeviceUtils.getSopcastServicePid(hostActivity);
    	
    	if (pid > 0) {
    		// With a URL and an active state, the stream panel is shown; states outside the four
    		// listed change no layout here.
    		if (streamUrl != null) {
    			switch (streamState) {
                    case SopcastService.STATUS_CONNECTING:
                    case SopcastService.STATUS_CONNECTED:
                    case SopcastService.STATUS_BUFFERING_LOW:
                    case SopcastService.STATUS_BUFFERING_FULL: {
                        if (streamPrivate) {
                            saveButton.setEnabled(false);
                            streamView.setText(R.string.url_private);
                        } else {
                            saveButton.setEnabled(true);
                            streamView.setText(streamUrl);
                        }
                        updateChannelField(streamUrl);
                        workingProgress.setVisibility(View.VISIBLE);
                        streamingLayout.setVisibility(View.VISIBLE);
                        stoppedLayout.setVisibility(View.INVISIBLE);
                        loadingProgress.setVisibility(View.INVISIBLE);
                        break;
                    }
                }
    		} else {
    			// The service exists but has not yet reported a URL, so only the loading spinner
    			// shows and input is locked.
    			streamingLayout.setVisibility(View.INVISIBLE);
    			stoppedLayout.setVisibility(View.INVISIBLE);
    			loadingProgress.setVisibility(View.VISIBLE);
    			setServersEnabled(false);
    			channelInput.setEnabled(false);
    		}
    		// The screen is kept on for as long as the service process exists.
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		loadingProgress.setVisibility(View.INVISIBLE);
    		
    		saveButton.setEnabled(false);
    		streamingLayout.setVisibility(View.INVISIBLE);
    		stoppedLayout.setVisibility(View.VISIBLE);
    		workingProgress.setVisibility(View.INVISIBLE);
    		streamView.setText("");
    		updateChannelField(null);
    		
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
    	
    	channelInput.dismissDropDown();
    	
    	if (DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {
    		lastStatusResId = R.string.status_stopped;
    	} else {
    		switch (resolveStreamState()) {
				case SopcastService.STATUS_BUFFERING_FULL: {
					lastStatusResId = R.string.s_a_streaming;
					break;
				}
				
				case SopcastService.STATUS_STREAM_FAILED: {
					if (!forcedStop) {
						lastStatusResId = R.string.status_offline;
					}
					break;
				}
				
				case SopcastService.STATUS_ENDED_COMPLETE: {
					if (!forcedStop) {
						lastStatusResId = R.string.status_ended;
					}
					break;
				}
				
				case SopcastService.STATUS_ERROR: {
					if (!forcedStop) {
						lastStatusResId = R.string.status_timeout;
					}
					break;
				}
				
				// The literal state 50 is shown as a generic error.
				case 50: {
					lastStatusResId = R.string.status_error;
					break;
				}
				
				case SopcastService.STATUS_WARNING: {
					lastStatusResId = R.string.status_player_disconnected;
					break;
				}
				
				case SopcastService.STATUS_SERVICE_DESTROYED: {
					lastStatusResId = R.string.status_stopped;
					break;
				}
				
				case SopcastService.STATUS_CONNECTING: {
					lastStatusResId = R.string.s_a_connecting;
					break;
				}
				
				case SopcastService.STATUS_CONNECTED: {
					// Any previous buffer level is dropped on a fresh connection.
					bufferLevel = -1;
					lastStatusResId = R.string.s_a_connected;
					break;
				}
				
				case SopcastService.STATUS_BUFFERING_LOW: {
					lastStatusResId = R.string.s_a_buffering;
					break;
				}
    		}
    	}

    	setStatusMessage(lastStatusResId);
    	
    	// Past this point only a running countdown is affected.
    	if (!counterRunning) {return;}
    	
    	if (pid > 0) {
    		// The countdown survives only while the service runs in a non-failure state; for
    		// example STREAM_FAILED breaks out and the reset below cancels it.
    		switch (streamState) {
				case SopcastService.STATUS_STREAM_FAILED:
				case SopcastService.STATUS_ENDED_COMPLETE:
				case SopcastService.STATUS_ERROR:
				case 50:
				case SopcastService.STATUS_WARNING: {
					break;
				}
				default: {
					return; 
				}
    		}
    	}
    	
    	resetCounterState(true);
    }
    
    /**
     * Skipped once the user chose not to see it again. The ABI names are joined with commas and
     * blanks skipped, so ["x86", "", "x86_64"] gives "x86,x86_64".
     */
    private void showNotSupportedDialog() {
    	if (appPrefs.getBoolean("prefDontShowNotSupportedDialog", false)) {return;}
    	dismissDialog();
    	String abiList = "";
		final List<String> abis = DeviceUtils.getSupportedAbis();
		
		for (String abi : abis) {
			if (!TextUtils.isEmpty(abi)) {
				if (!TextUtils.isEmpty(abiList)) {abiList += ",";}
				abiList += abi;
			}
		}
    	
    	currentDialog = new AlertDialog.Builder(hostActivity, R.style.CustomTheme_Holo_Alert)
        .setMessage(getString(R.string.not_supported_message, abiList))
        .setTitle(R.string.not_supported_title)
        .setCancelable(true)
        .setNeutralButton(android.R.string.cancel, null)
        .setNegativeButton(getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
            
            public final void onClick(final DialogInterface dialog, final int which) {
                SharedPreferences.Editor editPreferences = appPrefs.edit();
                editPreferences.putBoolean("prefDontShowNotSupportedDialog", true);
                editPreferences.apply();
            }

        }).show();
    	
    	// The cancel listener is attached after show(), and clears currentDialog when the dialog
    	// is cancelled.
    	currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		
			@Override
			public final void onCancel(final DialogInterface dialogDetails) {currentDialog = null;}
		});
    }
    
    private void dismissDialog() {
    	if (currentDialog == null) {return;}
        // cancel() also runs the dialog's cancel listener, which clears currentDialog for dialogs
        // that set one.
        try {currentDialog.cancel();} catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Returns false when there is no service or the stream is still connecting or gone; otherwise
     * the current URL and name are saved.
     */
    private boolean saveStream() {
    	if (DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {return false;}
    	
        switch (resolveStreamState()) {
            case SopcastService.STATUS_CONNECTING:
            case SopcastService.STATUS_SERVICE_DESTROYED:
                return false;
                
            default: {
            	DeviceUtils.saveStream(hostActivity, streamUrl, streamName);
                return true;
            }
        }
    }
	
	/**
	 * The listener is run once from onDestroy.
	 */
	public final void addCleanupCallback(final Callback listener) {
		listeners.add(listener);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only result code 3 from the preferences screen reloads settings and the keyboard mode.
		if (resultCode != 3) {return;}		
		loadSettings();
		setupInputMode();
	}
	
	/**
	 * Runs after an interstitial is dismissed, choosing between finishing and default back
	 * handling.
	 */
	private Runnable backPressRunnable = new Runnable() {
        
        public final void run() {
            if (finishOnBack) {
                finish();
            } else {
                MainActivity.super.onBackPressed();
            }
        }
    };
    
	/**
	 * While the service runs, back sends the task to the background instead of closing. If three
	 * such moves happen without an onStop in between, the current SDK level is stored and from
	 * then on back finishes the activity on that SDK: the fourth press stores it and finishes at
	 * once.
	 */
	@Override
	public void onBackPressed() {
		if (!isInstanceReady(AccessLevelChecker.RESUMED)) {return;}
		try {
			if (DeviceUtils.getSopcastServicePid(hostActivity) > 0) {
	    		showStatus(null);
	    		
	    		if (backPressCount >= 3) {
	    			final SharedPreferences.Editor editor = appPrefs.edit();
	    			editor.putInt("prefMoveMainToBack", Build.VERSION.SDK_INT);
	    			editor.apply();
	    			AnalyticsTracker.sendEvent(LOG_TAG, "moveTaskToBack disabled");
	    		}
	    		
	    		if (appPrefs.getInt("prefMoveMainToBack", 0) == Build.VERSION.SDK_INT) {
	    			finish();
	    		} else {
	    			moveTaskToBack(true);
		    		backPressCount++;
	    		}
	    		
	    		overridePendingTransition(R.anim.transition_delay, R.anim.transition_main_out);
	    		return;
	    	}
	    	
	    	// A ready interstitial is shown first; exit happens after it is dismissed (with a 400
	    	// ms delay) or fails.
	    	if (interstitial != null && interstitial.isAdReady()) { 
	    		interstitial.listener = new InterstitialLoader.InterstitialListener() {
					
					@Override
					public final void onDismissed() {
						if (!isInstanceReady()) {return;}
						uiHandler.postDelayed(backPressRunnable, 400);
					}
					
					@Override
					public final void onFailed() {
						if (!isInstanceReady()) {return;}
						if (finishOnBack) {
			                finish();
			            } else {
			                MainActivity.super.onBackPressed();
			            }
					}
				};
				interstitial.show();
	    		return;
	    	}
	    		
	    	// Records why no interstitial was shown before leaving.
	    	String details = String.format(Locale.US, "initInstance:%b", interstitial != null);

	    	if (interstitial != null) {
	    		details = String.format(Locale.US, "%s, requested:%b, loaded:%b, wasDisplayed:%b", details, 
	    				interstitial.state.started,
	    				interstitial.isAdReady(),
	    				interstitial.state.connected);
	    	}

	    	AnalyticsTracker.sendEvent(LOG_TAG, "Interstitial skipped", details);
	    	if (finishOnBack) {
	            finish();
	        } else {
	            super.onBackPressed();
	        }
		} catch (Exception e) {
			e.printStackTrace();
			AnalyticsTracker.sendEvent("Error", LOG_TAG, SopUtils.stackTraceToString(e));
		}
		
	}
	
	@Override
    public void onConfigurationChanged(final Configuration newConfig) {
		// Only a real orientation change rebuilds the banner; other configuration changes just
		// pass through.
		if (orientation != newConfig.orientation) {
			updateButtonVisibility();
			if (bannerAd != null && isInstanceReady(AccessLevelChecker.RESUMED)) {bannerAd.stopRefresh();}
			destroyBannerAd();
			
			if (bannerEnabled) {
				createBannerAd();
				if (isInstanceReady(AccessLevelChecker.STARTED)) {
					// Loading starts only on a started screen, and refreshing only on a resumed
					// one.
					bannerAd.tryCurrentSlot();
				}
				if (isInstanceReady(AccessLevelChecker.RESUMED)) {
					bannerAd.refreshOrShow();
				}
			}
		}
		
		orientation = newConfig.orientation;
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(final Bundle savedState) {
		hostActivity = this;
		appPrefs = getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		userPrefs = getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
		tempPrefs = getSharedPreferences("pref_sellalix_temp", Context.MODE_PRIVATE);
		// Must be set before any lifecycle check, since every check is keyed by it.
		instanceId = hashCode();
		replyMessenger = new Messenger(new MainHandler(this));
		AdManager.getInstance().setPrimaryAd(null);
		final AdManager adManager = AdManager.getInstance();
		if (adManager.pendingAds != null) {adManager.pendingAds.clear();}
		orientation = getResources().getConfiguration().orientation;
		loadSettings();
		// The service pid is read before the cleanup thread starts.
		final int pid = DeviceUtils.getSopcastServicePid(hostActivity);
		
		new Thread() {
			
			public final void run() {
				SopUtils.killSopServices(false);
			}
		}.start();
		
		// requestWindowFeature has to come before setContentView, which is why window setup
		// happens ahead of the layout.
		try {requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);} catch (Exception e) {e.printStackTrace(); AnalyticsTracker.sendEvent("Error", LOG_TAG, SopUtils.stackTraceToString(e));}
		DeviceUtils.applyOverscan(hostActivity);
		AnalyticsTracker.setCustomDimension(LOG_TAG);
		// Display mode 0 lets the user rotate, 2 forces sensor portrait, and the default 1 or any
		// other value leaves the manifest orientation.
		final int displayMode = DeviceUtils.getIntPref(userPrefs, "prefDisplayMode", 1);
		
		switch (displayMode) {
		case 0: {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			break;
		}
		case 2: {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		}
		}
		
		super.onCreate(savedState);
		// Fades from opaque to clear in 70 ms and reverses without end, giving the countdown text
		// a fast blink.
		blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
		blinkAnimation.setDuration(70);
		blinkAnimation.setRepeatMode(Animation.REVERSE);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
        lastStatusResId = R.string.status_stopped;
		setContentView(R.layout.main_activity);

		messageView = (TextView) findViewById(R.id.message);
		streamView = (TextView) findViewById(R.id.stream);
		channelInput = (AutoCompleteEditText) findViewById(R.id.channel_id);
		startButton = (Button) findViewById(R.id.buttonStart);
		playButton = (Button) findViewById(R.id.buttonPlay);
		playWithButton = (Button) findViewById(R.id.buttonPlayWith);
		statusButton = (Button) findViewById(R.id.show_status);
		graphView = (ImageView) findViewById(R.id.main_graph);
		workingProgress = (ProgressBar) findViewById(R.id.working);
		saveButton = (Button) findViewById(R.id.save);
		serverGroup = (RadioGroup) findViewById(R.id.servers);
		server1Button = (RadioButton) findViewById(R.id.server_1);
		server2Button = (RadioButton) findViewById(R.id.server_2);
		server3Button = (RadioButton) findViewById(R.id.server_3);
		server4Button = (RadioButton) findViewById(R.id.server_4);
        updateButtonVisibility();
		
		loadingProgress = (ProgressBar) findViewById(R.id.loading);
        streamingLayout = (LinearLayout) findViewById(R.id.layoutStreaming);
        stoppedLayout = (LinearLayout) findViewById(R.id.layoutStopped);
		
        loadAutoCompleteEntries();
        // Binds at creation only if the service is already running; otherwise the receiver binds
        // later.
        if (pid > 0) {bindSopcastService();}
        
    	// A pro flag turns off both banner and interstitial whatever their own flags say.
    	proVersion = DeviceUtils.choosePreferences("prefVersionPro", appPrefs, tempPrefs).getBoolean("prefVersionPro", false);
        bannerEnabled = !proVersion && DeviceUtils.choosePreferences("prefBannerEnabled", appPrefs, tempPrefs).getBoolean("prefBannerEnabled", true);
		interstitialEnabled = !proVersion && DeviceUtils.choosePreferences("prefInterstitialMainEnabled", appPrefs, tempPrefs).getBoolean("prefInterstitialMainEnabled", true);
		if (bannerAd == null && bannerEnabled) {createBannerAd();}
		if (interstitial == null && interstitialEnabled) {interstitial = createInterstitial(hostActivity);}
		
		if (!DeviceUtils.hasArmAbi(DeviceUtils.getSupportedAbis())) {
	   	   showNotSupportedDialog();
		}
		
		handleIntent(getIntent());
		
		// At more than two characters, digits enable the servers and restore a selection, and
		// anything else clears and disables them; at two or fewer they are only disabled. So "12"
		// disables and "123" enables.
		final TextWatcher inputWatcher = new TextWatcher() {
			
			@Override
			public final void beforeTextChanged(final CharSequence sequence, final int start, final int count, final int after) {}
			
			@Override
			public final void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {}
			
			@Override
			public final void afterTextChanged(final Editable editable) {
				if (editable.length() > 2) {
					if (TextUtils.isDigitsOnly(editable)) {
						setServersEnabled(true);
						if (serverGroup.getCheckedRadioButtonId() != -1) {return;}
						
						// Restores the user's last radio choice, or else the server matching the
						// last played stream.
						if (checkedServerId != -1) {
							((RadioButton) findViewById(checkedServerId)).setChecked(true);
						} else {
							selectServerFor(appPrefs.getString("prefLastPlayedStream", null));
						}
						
						return;
					}
					serverGroup.clearCheck();
				}
				setServersEnabled(false);
			}
		};
		
		final View.OnClickListener showKeyboardListener = new View.OnClickListener() {
			
			@Override
			public final void onClick(final View v) {
				final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        	if (keyboard == null) {return;}
	            keyboard.showSoftInput(v, 0);
			}
		};
		
		channelInput.setOnClickListener(showKeyboardListener);
		channelInput.addTextChangedListener(inputWatcher);
		
		// Hides the keyboard on any editor action; GO starts the stream, and other actions move
		// focus to the servers or the start button.
		final TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			
			@Override
			public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				final InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        	if (keyboard != null) {keyboard.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);}
	            
	            if (actionId == EditorInfo.IME_ACTION_GO) {
	            	startServer(null);
	            	return true;
	            }
	            
	            if (server1Button.isEnabled()) {
	            	server1Button.requestFocus();
	            } else {
	            	startButton.requestFocus();
	            }
	            return false;
			}
		};
		
		channelInput.setOnEditorActionListener(editorListener);
		final RadioGroup.OnCheckedChangeListener buttonCheckListener = new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
				checkedServerId = checkedId;
			}
		};
		
		serverGroup.setOnCheckedChangeListener(buttonCheckListener);
		final boolean loadPrevious = userPrefs.getBoolean("prefRememberLastChannel", true);
		
		// Prefills the last played stream when the user keeps that preference on.
		if (loadPrevious) {updateChannelField(appPrefs.getString("prefLastPlayedStream", null));}
		setupInputMode();
	}
	
	/**
	 * Adds an extra menu entry unless pro or disabled, and from API 14 a share action, but only
	 * when some app can handle the send intent.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {		
		try {
			getMenuInflater().inflate(R.menu.main_menu, menu);
		
			if (!DeviceUtils.choosePreferences("prefVersionPro", appPrefs, tempPrefs).getBoolean("prefVersionPro", false) && !DeviceUtils.choosePreferences("prefAppbrainMenuDisabled", appPrefs, tempPrefs).getBoolean("prefAppbrainMenuDisabled", false)) {
				if (AdManager.getInstance().initAppBrain()) {
					final c_2 appbrainObj = bf.a().c() ? au.a() : new ad.a();
					appbrainObj.a(hostActivity, menu.add(appbrainObj.a(hostActivity)));
				}
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				final Intent sendIntent = new Intent();
		    	sendIntent.setAction(Intent.ACTION_SEND);
		    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sop to Http");
		    	sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.menu_share, DeviceUtils.choosePreferences("prefShareUrl", appPrefs, tempPrefs).getString("prefShareUrl", "https://play.google.com/store/apps/details?id=" + getPackageName())));
				sendIntent.setType("text/plain");
				if (sendIntent.resolveActivity(getPackageManager()) != null) {
					  try {
					    getMenuInflater().inflate(R.menu.action_bar_share_menu, menu);
					    final ShareActionProvider share = (ShareActionProvider) menu.findItem(R.id.menu_item_share).getActionProvider();
					    share.setShareIntent(sendIntent);
					  } catch (Exception e) {e.printStackTrace();}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Pending posts are removed first so no runnable touches views during teardown; ads, dialog
	 * and callbacks are released before the service is unbound.
	 */
	@Override
	protected void onDestroy() {
		uiHandler.removeCallbacksAndMessages(null);
		destroyBannerAd();
		dismissDialog();
		destroyInterstitial();
		
		for (final Callback callback : listeners) {
			callback.onComplete();
		}
		
		listeners.clear();
		unbindSopcastService();
		final int pid = DeviceUtils.getSopcastServicePid(hostActivity);
		
		new Thread() {
			
			public final void run() {
				// The cleanup is told whether the service process was already gone.
				SopUtils.killSopServices(pid <= 0);
			}
		}.start();
		
		super.onDestroy();
	}
	
	/**
	 * Keys are handled only while exactly resumed: stop-like keys send stop code 4, play keys
	 * start playback only on a full buffer, and the guide key saves the stream. super is called in
	 * every case.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (AccessLevelChecker.getStateFor(1, instanceId) == AccessLevelChecker.RESUMED) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_POWER:
				case KeyEvent.KEYCODE_CLEAR:
				case KeyEvent.KEYCODE_X:
				case KeyEvent.KEYCODE_DEL:
				case KeyEvent.KEYCODE_MEDIA_STOP:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_MEDIA_CLOSE:
				case KeyEvent.KEYCODE_MEDIA_EJECT:
				case KeyEvent.KEYCODE_TV_POWER:
				case KeyEvent.KEYCODE_STB_POWER: {
			    	if (DeviceUtils.getSopcastServicePid(hostActivity) > 0) {stopServer(4);}
			    	break;
			    }
			    case KeyEvent.KEYCODE_SPACE:
			    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			    case KeyEvent.KEYCODE_MEDIA_PLAY: {
			    	final int state = resolveStreamState();
			    	if (DeviceUtils.getSopcastServicePid(hostActivity) > 0 && state == SopcastService.STATUS_BUFFERING_FULL) {play(null);}
			    	break;
			    }
			    case KeyEvent.KEYCODE_GUIDE: {
			    	saveStream();
			    	break;
			    }
			    default: {break;}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Satellite and network TV keys start playback only when the service runs with a full buffer.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (AccessLevelChecker.getStateFor(1, instanceId) == AccessLevelChecker.RESUMED) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_TV_SATELLITE_BS:
			case KeyEvent.KEYCODE_TV_SATELLITE_CS:
			case KeyEvent.KEYCODE_TV_SATELLITE_SERVICE:
			case KeyEvent.KEYCODE_TV_NETWORK: {
				if (DeviceUtils.getSopcastServicePid(hostActivity) > 0 && resolveStreamState() == SopcastService.STATUS_BUFFERING_FULL) {play(null);}
				break;
			}
			default: {break;}
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
    
    /**
     * When a connected interstitial exists and the intent clears the top, the loader is rebuilt
     * and loading retried before the action is handled.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
    	if (interstitial != null && interstitial.state.connected) {
	    	if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
	    		destroyInterstitial();
	    		interstitial = createInterstitial(hostActivity);
	    		showInterstitialIfReady(hostActivity, interstitial);
	    	}
    	}
    	
        handleIntent(intent);
    }
    
    /**
     * Preferences open with request code 1, which onActivityResult answers; unknown items are
     * still reported as handled.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_prefs: {
            	startActivityForResult(new Intent(hostActivity, PreferencesActivity.class), 1);
                return true;
            }
            case R.id.menu_about: {
            	dismissDialog();
            	currentDialog = new AboutDialog(hostActivity);
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        			
        			@Override
        			public final void onCancel(final DialogInterface dialogDetails) {currentDialog = null;}
        		};
        		currentDialog.setOnCancelListener(cancelListener);
            	currentDialog.show();
                return true;
            }
            case R.id.menu_documentation: {
            	if (!DeviceUtils.isNetworkConnected(hostActivity)) {
            		Toast.makeText(hostActivity, R.string.no_connectivity, Toast.LENGTH_SHORT).show();
            		return true;
            	}
            	intent = new Intent(hostActivity, WebviewActivity.class);
            	intent.putExtra("page", 1);
	            startActivity(intent);
            	return true;
            }
            case R.id.menu_privacy: {
            	intent = new Intent(hostActivity, WebviewActivity.class);
            	intent.putExtra("page", 2);
	            startActivity(intent);
            	return true;
            }
            case R.id.menu_set_default_video_player: {
            	dismissDialog();
            	currentDialog = new PlayerAssignDialog(hostActivity);
            	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        			
        			@Override
        			public final void onCancel(final DialogInterface dialogDetails) {currentDialog = null;}
        		};
        		currentDialog.setOnCancelListener(cancelListener);
                currentDialog.show();
                return true;
            }
        }
        
        return true;
	}

	@Override
	protected void onPause() {
		// Stops the banner refresh and cancels a pending safety stop while the screen is hidden.
		if (bannerAd != null) {bannerAd.stopRefresh();}
		super.onPause();
		
		for (final Callback callback : listeners) {}
		
		uiHandler.removeCallbacks(safetyStopRunnable);
	}
	
	@Override
    protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

        // A stored dialog version above 542 shows the update dialog, replacing any earlier one
        // with the same tag; otherwise the rate prompt logic runs.
        if (DeviceUtils.choosePreferences("prefShowUpdateDialogVer", appPrefs, tempPrefs).getInt("prefShowUpdateDialogVer", 0) > 542) {
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            final Fragment previous = getFragmentManager().findFragmentByTag("dialog");
            if (previous != null) {transaction.remove(previous);}
            transaction.addToBackStack(null);

            new UpdateDialogFragment().show(transaction, "dialog");
		} else if (!DeviceUtils.choosePreferences("prefDontShowRateDialog", appPrefs, tempPrefs).getBoolean("prefDontShowRateDialog", false) && System.currentTimeMillis() - appPrefs.getLong("prefLastLaunchDay", 0) > 24*3600*1000) {
			long currentCount = appPrefs.getLong("prefLaunchCount", 0) + 1;
			SharedPreferences.Editor editLaunch = appPrefs.edit();
			editLaunch.putLong("prefLaunchCount", currentCount);
			editLaunch.putLong("prefLastLaunchDay", System.currentTimeMillis());
			editLaunch.apply();
			
			if (currentCount >= appPrefs.getInt("prefRateLaunchUntilPrompt", 7) && appPrefs.getBoolean("prefLastStreamPlayed", false)) {
				dismissDialog();
				currentDialog = new AlertDialog.Builder(hostActivity, R.style.CustomTheme_Holo_Alert)
                .setMessage(getString(R.string.rate_text, "Sop to Http"))
                .setTitle(getString(R.string.rate_title, "Sop to Http"))
                .setIcon(getApplicationInfo().icon)
                .setCancelable(true)
                .setPositiveButton(getString(R.string.rate_now), new DialogInterface.OnClickListener() {
                    
                    public final void onClick(final DialogInterface dialog, final int which) {
                    	appPrefs.edit().putBoolean("prefDontShowRateDialog", true).apply();
                        try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); 
						} catch (Exception e) {
							Toast.makeText(hostActivity.getApplicationContext(), R.string.missing_market_app, Toast.LENGTH_LONG).show();
						}
                    }
                })
                .setNeutralButton(getString(R.string.rate_later), null)
                .setNegativeButton(getString(R.string.rate_never), new DialogInterface.OnClickListener() {
                    
                    public final void onClick(final DialogInterface dialog, final int which) {
                    	SharedPreferences.Editor editPreferences = appPrefs.edit();
                        editPreferences.putBoolean("prefDontShowRateDialog", true);
                        editPreferences.apply();
                    }

                }).show();
				
				currentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		
					@Override
					public final void onCancel(final DialogInterface dialogDetails) {currentDialog = null;}
				});
			}
		}
		
        // The interstitial loader is created here as well if onCreate did not create one.
        if (interstitial == null && interstitialEnabled) {interstitial = createInterstitial(hostActivity);}
	}
	
	@Override
    protected void onRestart() {
        super.onRestart();
    }
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		finishOnBack = false;
	}

	@Override
	protected void onResume() {
		// Re-arms the safety stop from now; the status is refreshed only when no countdown owns
		// the message line.
		super.onResume();
		if (bannerAd != null) {bannerAd.refreshOrShow();}
		
		for (final Callback callback : listeners) {}
		
		if (safetyStopEnabled && DeviceUtils.getSopcastServicePid(hostActivity) > 0) {
			uiHandler.removeCallbacks(safetyStopRunnable);
			uiHandler.postDelayed(safetyStopRunnable, safetyStopDelayMs);
		}
		
		channelInput.dismissDropDown();
		if (!counterRunning) {refreshStreamStatus();}
		if (interstitial != null) {showInterstitialIfReady(hostActivity, interstitial);}
	}
	
	@Override
    protected void onSaveInstanceState(final Bundle outState) {
		finishOnBack = true;
        super.onSaveInstanceState(outState);
    }
	
	@Override
	protected void onStart() {
		// The status is drawn before the receiver is registered, so the screen starts from the
		// current service state.
		AnalyticsTracker.setCustomDimension(LOG_TAG);
		super.onStart();
		refreshStreamStatus();
    	updatePlayButtons();
		updateGraph();		
		registerReceiver(statusReceiver, new IntentFilter("com.sellalix.soptohttp.action.EVENT"));
		
		if (bannerAd == null) {return;}
		final boolean interstitialVisible = interstitial != null && interstitial.state.connected;
		if (interstitialVisible) {return;}
		
		// Nothing is done when a banner from the first active slot or an earlier one is already
		// visible.
		if (bannerAd.slotIndex <= bannerAd.indexOfFirstActiveSlot() && bannerAd.isAnyBannerVisible()) {return;}
		if (adLoadTask != null) {uiHandler.removeCallbacks(adLoadTask);}
        // With no banner visible the load restarts at once; otherwise a retry is scheduled.
        if (!bannerAd.isAnyBannerVisible() && isInstanceReady(AccessLevelChecker.STARTED)) {
        	bannerAd.reset();
        	bannerAd.tryCurrentSlot();
		} else {
        	// The delay targets 30 s after the last attempt, with a 10 s floor: 25 s elapsed gives
        	// 5 s, raised to 10 s; 5 s elapsed gives 25 s.
        	long nextAttemptDelay = 30000 - (SystemClock.elapsedRealtime() - bannerAd.lastAttemptTime);
     		if (nextAttemptDelay < 10000) {nextAttemptDelay = 10000;}
        	adLoadTask = new AdRefreshTask(hostActivity, bannerAd, instanceId);
        	uiHandler.postDelayed(adLoadTask, nextAttemptDelay);
		}
	}
	
	/**
	 * Latest scheduled banner retry, removed in onStop and before a new one is posted.
	 */
	private Runnable adLoadTask;
	
	@Override
	protected void onStop() {
		if (adLoadTask != null) {
			uiHandler.removeCallbacks(adLoadTask);
		}
		
		// A stopped screen cannot show the countdown, so it is cancelled together with any pending
		// banner retry.
		resetCounterState(true);
		unregisterReceiver(statusReceiver);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {dismissDialog();}
		super.onStop();
		// A real stop resets the back-press count used by onBackPressed.
		backPressCount = 0;
	}
	
	@Override
	public void onUserInteraction() {
	    super.onUserInteraction();
		// Any touch or key cancels a running stop countdown.
		resetCounterState(true);
	}
	
	public void play(final View v) {
		resetCounterState(true);
		// playWith differs only in passing true to DeviceUtils.play.
		DeviceUtils.play(getApplicationContext(), false);
	}
	
	public void playWith(final View v) {
		resetCounterState(true);
		DeviceUtils.play(getApplicationContext(), true);
	}
	
	public void saveStream(final View v) {
		saveStream();
	}
	
	public void showStatus(final View v) {
		DeviceUtils.showStatus(hostActivity.getApplicationContext(), -1);
	}
	
	public void startServer(final View v) {
		if (!DeviceUtils.isNetworkConnected(hostActivity)) {
			Toast.makeText(hostActivity.getApplicationContext(), getString(R.string.no_connectivity), Toast.LENGTH_LONG).show();
			return;
		}
		final String channelText = channelInput.getText().toString().trim().toLowerCase(Locale.US);
		
		if (!TextUtils.isEmpty(channelText) && !TextUtils.isDigitsOnly(channelText) && !channelText.startsWith("sop://")) {
			if (channelText.matches("[\\sa-zA-Z0-9]+")) {
				final ConfigFetchTask configFetch = new ConfigFetchTask(hostActivity.getApplicationContext());
				configFetch.extraParams = channelText;
				configFetch.execute();
			}
		}
		
		if (channelText.length() <= 2) {
			return;
		}
		
		String urlForPlayer = "";
		
		if (channelText.startsWith("sop://")) {
			final String parsedChannelText = DeviceUtils.extractPath(channelText);
			
			if (!parsedChannelText.matches("[0-9]+") || parsedChannelText.length() <= 2) {
				Toast.makeText(hostActivity.getApplicationContext(), getString(R.string.invalid_url), Toast.LENGTH_LONG).show();
				return;
			}
			
			urlForPlayer = channelText;
		} else {
			if (!channelText.matches("[0-9]+")) {
				Toast.makeText(hostActivity.getApplicationContext(), getString(R.string.invalid_url), Toast.LENGTH_LONG).show();
				return;
			}
			
			switch (serverGroup.getCheckedRadioButtonId()) {
				case R.id.server_1: {
					urlForPlayer = getServerPrefix(hostActivity, 1) + channelText;
					break;
				}
				
				case R.id.server_2: {
					urlForPlayer = getServerPrefix(hostActivity, 2) + channelText;
					break;
				}
				
				case R.id.server_3: {
					urlForPlayer = getServerPrefix(hostActivity, 3) + channelText;
					break;
				}
				
				case R.id.server_4: {
					urlForPlayer = getServerPrefix(hostActivity, 4) + channelText;
					break;
				}
				
				default: {
					Toast.makeText(hostActivity.getApplicationContext(), getString(R.string.no_server_selected), Toast.LENGTH_LONG).show();
					if (server1Button.isEnabled()) {server1Button.requestFocus();}
					return;
				}
			}
			
			if (!urlForPlayer.startsWith("sop://")) {
				Toast.makeText(hostActivity.getApplicationContext(), getString(R.string.invalid_url_prefix), Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		// StatusActivity starts in a new cleared task with the final URL as its data.
		stoppedLayout.setVisibility(View.INVISIBLE);
		forcedStop = false;
		Intent intent = new Intent(this, StatusActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(urlForPlayer));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		AdManager.getInstance().setSecondaryAd(null);
		startActivity(intent);
	}
	
	public void stopServer(final View v) {
		// Stop button uses code 3.
		stopServer(3);
	}
	
	public void stopServer(final int stopCode) {
		// The countdown is cancelled first; forcedStop is set before the request so the status
		// that follows keeps the previous message.
		resetCounterState(true);
		if (DeviceUtils.getSopcastServicePid(hostActivity) <= 0) {return;}
		forcedStop = true;
		DeviceUtils.requestStop(getApplicationContext(), stopCode);
	}
}
