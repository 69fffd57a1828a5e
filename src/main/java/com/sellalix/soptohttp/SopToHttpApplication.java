/*
 * Application entry point that installs a chaining crash handler and starts analytics in every
 * process. In the service process, identified by pid, it stops there. Elsewhere it registers
 * AccessLevelChecker, starts ads, reads the low-memory alert flag, and runs a one-time cleanup of
 * "pref_sellalix_app". When the update delay has passed and the network is up, it starts a
 * ConfigFetchTask. The counters read before that fetch are compared with their values afterwards
 * to decide which preference files to wipe. appPreferences is shared by onCreate and the fetch
 * listener.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.Toast;

public class SopToHttpApplication extends Application {
	private static final String TAG = SopToHttpApplication.class.getSimpleName();
	private SharedPreferences appPreferences = null;
	/**
	 * The handler that was installed before this one, kept so that crashes can still be passed on
	 * to it.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private boolean lowMemoryAlertEnabled = false;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	public void onCreate() {
		super.onCreate();
		
		appPreferences = getSharedPreferences("pref_sellalix_app", MODE_PRIVATE);
		
		// Saved before replacement, so the new handler can delegate to the previous one.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
		
		// The service process runs only the crash handler and analytics; the rest of onCreate is
		// skipped there.
		boolean isServiceProcess = DeviceUtils.getSopcastServicePid(this) == android.os.Process.myPid();
		
		AnalyticsTracker.init();
		AnalyticsTracker.getInstance().initialize(this, isServiceProcess);
		
		if (isServiceProcess) {
			return;
		}
		
		AppSession.init();
		
	    registerActivityLifecycleCallbacks(new AccessLevelChecker());
	    AdManager.init(this);

        // Read once at startup, so later changes to the setting reach onLowMemory only after the
        // process restarts.
        lowMemoryAlertEnabled = getSharedPreferences("pref_sellalix_user", MODE_PRIVATE)
                .getBoolean("prefAlertLowMemory", getResources().getBoolean(R.bool.prefAlertLowMemoryDefault));
	    
        SharedPreferences tempPreferences = getSharedPreferences("pref_sellalix_temp", MODE_PRIVATE);
        final SharedPreferences.Editor editor = appPreferences.edit();
        // The default is true, so the first launch runs the cleanup and then stores false.
        if (appPreferences.getBoolean("prefClearPreferences", true)) {
	        SopUtils.saveTvDisplayPref(this);
        	editor.remove("prefBannerRatio");
        	editor.remove("prefBannerAdNetworkA");
        	editor.remove("prefUpdateTimestamp");
        	editor.remove("prefSopcastPrefix");
        	editor.putBoolean("prefClearPreferences", false);
        	editor.apply();
        }
        
        // The delay is in days, default 7, read from whichever file choosePreferences returns; 7
        // days is 604,800,000 ms. The long arithmetic avoids int overflow.
        if ((System.currentTimeMillis() - appPreferences.getLong("prefUpdateTimestamp", 0)) >
		    (SopUtils.choosePreferences("prefUpdateDelay", appPreferences, tempPreferences).getLong("prefUpdateDelay", 7) * 24*60*60*1000)) {
        	if (SopUtils.isNetworkConnected(this)) {
        		// With a high click ratio the next update check is due one day earlier
        		long bannerClicks = appPreferences.getLong("prefBannerClicks", 0);
        		long interstitialClicks = appPreferences.getLong("prefInterstitialClicks", 0);
        		// Views per click use integer division. For example, 300 banner views with 19
        		// clicks gives 301/20 = 15, under 20, with more than 5 clicks. The timestamp is
        		// then set (delay − 1) days in the past, so with a delay of 7 the next check comes
        		// about one day later.
        		if ((((appPreferences.getLong("prefBannerViews", 0) + 1) / (bannerClicks + 1)) < 20 && bannerClicks > 5) 
        				|| (((appPreferences.getLong("prefInterstitialViews", 0) + 1) / (interstitialClicks + 1) < 20) && interstitialClicks > 5)) {
            			editor.putLong("prefUpdateTimestamp", 
            					System.currentTimeMillis() - (SopUtils.choosePreferences("prefUpdateDelay", appPreferences, tempPreferences).getLong("prefUpdateDelay", 7) - 1) * 24*60*60*1000);
        		} else {
        			editor.putLong("prefUpdateTimestamp", System.currentTimeMillis());
        		}
				editor.apply();
				
				// These counters are read before the fetch. A counter that is higher after
				// completion triggers the matching wipe.
				final int appDataCount = appPreferences.getInt("prefClearApplicationData", 0);
				final int appPrefsCount = appPreferences.getInt("prefClearAppPreferences", 0);
				final int servicePrefsCount = appPreferences.getInt("prefClearServicePreferences", 0);
				final int userPrefsCount = appPreferences.getInt("prefClearUserPreferences", 0);
				final int tempPrefsCount = appPreferences.getInt("prefClearTempPreferences", 0);
				
				final ConfigFetchTask confUpdater = new ConfigFetchTask(this);
				confUpdater.listener = new ConfigFetchTask.OnCompleteListener() {
					@Override
					public void onComplete() {
						if (appDataCount < appPreferences.getInt("prefClearApplicationData", 0)) {
							SopUtils.clearAppData(SopToHttpApplication.this);
						}
						
						int currValue = appPreferences.getInt("prefClearAppPreferences", 0);
						if (appPrefsCount < currValue) {
							// Clearing this file would also drop the counter, so the new value is
							// written back to keep it as the baseline for later runs.
							appPreferences.edit().clear().putInt("prefClearAppPreferences", currValue).apply();
						}
						
						currValue = appPreferences.getInt("prefClearServicePreferences", 0);
						if (servicePrefsCount < currValue) {
							getSharedPreferences("pref_sellalix_service", MODE_PRIVATE).edit().clear().apply();
						}
						
						currValue = appPreferences.getInt("prefClearUserPreferences", 0);
						if (userPrefsCount < currValue) {
							getSharedPreferences("pref_sellalix_user", MODE_PRIVATE).edit().clear().apply();
						}
						
						currValue = appPreferences.getInt("prefClearTempPreferences", 0);
						if (tempPrefsCount < currValue) {
							getSharedPreferences("pref_sellalix_temp", MODE_PRIVATE).edit().clear().apply();
						}
					}
				};
				confUpdater.execute();
        	}
        }
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (lowMemoryAlertEnabled) {
			Toast.makeText(this, getString(R.string.low_memory), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	/**
	 * A trace from certain third-party ad or webview packages is reported and, off the main
	 * thread, swallowed. Traces from the first, excluded package skip this path. With no previous
	 * handler, the crash is reported and rethrown wrapped; otherwise it is reported and then
	 * passed to the previous handler.
	 */
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public final void uncaughtException(Thread thread, Throwable ex) {
		    String stackTrace = SopUtils.stackTraceToString(ex);
		    String adPackage = null;
			if (!stackTrace.contains("com.google.android.gms.ads")) {
				if (stackTrace.contains("com.mopub.mobileads.")) {
					adPackage = "Mopub";
				} else if (stackTrace.contains("com.ironsource.mobilcore.")) {
					adPackage = "Mobilecore";
				} else if (stackTrace.contains("com.appbrain.")) {
					adPackage = "Appbrain";
				} else if (stackTrace.contains("com.amazon.device.ads")) {
					adPackage = "AmazonAds";
				} else if (stackTrace.contains("com.facebook.ads")) {
					adPackage = "FacebookAudience";
				} else if (stackTrace.contains("com.millennialmedia.")) {
					adPackage = "MillennialMedia";
				} else if (stackTrace.contains("com.inmobi.")) {
					adPackage = "inmobi";
				} else if (stackTrace.contains("android.webkit.")) {
					adPackage = "webkit";
				}
			}
			if (adPackage != null) {
				AnalyticsTracker.sendEvent("uncaughtException", adPackage + "-" + thread.getName(), stackTrace);
				// On the main thread the looper has ended, so the default handler ends the app.
				if (defaultExceptionHandler != null && thread == Looper.getMainLooper().getThread())
					defaultExceptionHandler.uncaughtException(thread, ex);
			} else if (defaultExceptionHandler == null) {
				AnalyticsTracker.sendEvent("uncaughtException", "no defaultHandler-" + thread.getName(), stackTrace);
				throw new RuntimeException("No default uncaught exception handler.", ex);
			} else {
				AnalyticsTracker.sendEvent("uncaughtException", thread.getName(), stackTrace);
				defaultExceptionHandler.uncaughtException(thread, ex);
			}
		}
	};

}
