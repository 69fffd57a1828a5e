/*
 * Adapts MoPub banner and interstitial ads to the Google Mobile Ads custom-event banner and
 * interstitial interfaces. Each request opens the "pref_sellalix_app" preferences, picks an ad
 * unit ID when the server parameter is empty, and asks AdManager.shouldSkipRequest whether to
 * skip, based on that unit's stored last-attempt time and no-fill count. If not skipped, it builds
 * the MoPub view or interstitial, attaches a listener, stores the attempt time and starts loading.
 * The listeners clear the no-fill count on a load, raise it on NO_FILL, send analytics events and
 * forward results to the mediation listener, with errors translated by getRetryHint. Fields hold
 * the latest banner and interstitial; showInterstitial needs a finished requestInterstitialAd, and
 * onDestroy releases both.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

public class AdMediationMoPub implements CustomEventBanner, CustomEventInterstitial {
    private static final String TAG = "AdMediationMoPub";

    /**
     * Static handler on the main looper, used to run destroyInterstitial 1000 ms after a failure
     * or dismissal when the hosting activity reports DESTROYED.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reassigned on every request. It points at the same "pref_sellalix_app" file that
     * PrefSafetyStopFragment reads the interstitial flags from.
     */
    private SharedPreferences prefs;

    /**
     * Set by requestBannerAd and released and nulled by onDestroy; a second banner request
     * replaces the reference.
     */
    private MoPubView banner = null;
    private MoPubInterstitial interstitial = null;
    /**
     * True from onInterstitialShown until onInterstitialDismissed; while it is true, the activity
     * cleanup callbacks leave the interstitial alone.
     */
    private boolean interstitialShown = false;

    @Override
    @Keep
    public void onDestroy() {
        // The view is destroyed before its listener is detached, and any exception is caught so
        // that destroyInterstitial below still runs.
        if (banner != null) {
            try {
                banner.destroy();
                banner.setBannerAdListener(null);
                banner = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        destroyInterstitial();
    }
    @Override
    @Keep
    public void onPause() {
    }
    @Override
    @Keep
    public void onResume() {
    }

    @Override
    @Keep
    public void requestBannerAd(Context context, final CustomEventBannerListener listener, String serverParameter, AdSize size, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        // Without a listener there is nowhere to report a result, so the request ends silently; a
        // null context is reported as an internal error.
        if (listener == null) {
            return;
        }
        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        // Below API level 16 (Jelly Bean), the request reports no fill without creating any MoPub
        // object.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        // Stored in the field because the listener callbacks below read prefs when they run later.
        prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);

        if (TextUtils.isEmpty(serverParameter)) {
            // An empty parameter gets the leaderboard unit only when the size matches neither
            // AdSize.a nor AdSize.c, and either matches AdSize.d or AdManager.fitsScreen accepts
            // 728x450 for the activity. The cast needs the context to be an Activity, and it runs
            // outside the try block.
            if (!AdManager.sameSize(size, AdSize.a) &&
                !AdManager.sameSize(size, AdSize.c) &&
                (AdManager.sameSize(size, AdSize.d) || AdManager.fitsScreen((Activity)context, 728, 450))) {
                serverParameter = "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID";
            }
            else {
                serverParameter = "YOUR_MOPUB_BANNER_AD_UNIT_ID";
            }
        }

        int bannerHeight;
        // Height in dp: 90 for the leaderboard unit, 50 for the banner unit. Any other unit ID
        // from the server is sized by the screen, so an ID "X" on a screen that fits 728x450 gets
        // 90.
        switch (serverParameter) {
            case "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID":
                bannerHeight = 90;
                break;
            case "YOUR_MOPUB_BANNER_AD_UNIT_ID":
                bannerHeight = 50;
                break;
            default:
                if (AdManager.fitsScreen((Activity)context, 728, 450)) {
                    bannerHeight = 90;
                }
                else {
                    bannerHeight = 50;
                }
        }

        // The keys are per unit ID, so each unit keeps its own throttling state; unit "X" uses
        // "prefMoPubFailed_X" and "prefMoPubAttempt_X".
        final String failedKey = "prefMoPubFailed_" + serverParameter;
        String attemptKey = "prefMoPubAttempt_" + serverParameter;
        // A unit that was never tried reads as attempt time 0 and failure count 0.
        long lastAttempt = prefs.getLong(attemptKey, 0);
        int failedCount = prefs.getInt(failedKey, 0);
        // AdManager.shouldSkipRequest decides from these two values. A skipped request reports code 1
        // without touching the network.
        if (AdManager.shouldSkipRequest(lastAttempt, failedCount)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Any exception while building or loading the view is reported as an internal error
        // instead of reaching the caller.
        try {
            banner = new MoPubView(context);
            banner.setAdUnitId(serverParameter);

            // The banner sits in a full-width RelativeLayout with a height of
            // dpToPx(bannerHeight), anchored at the bottom centre; this container, not the bare
            // MoPubView, is what onAdLoaded receives.
            RelativeLayout layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams adParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            DeviceUtils.dpToPx(bannerHeight));
            adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            layout.addView(banner, adParams);
            final RelativeLayout container = layout;

            banner.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView mopubView) {
                    // A successful load clears the no-fill count, but the stored attempt time is
                    // kept.
                    prefs.edit().remove(failedKey).apply();

                    AnalyticsTracker.sendEvent("MoPub", "Banner_Loaded", "Admob_mediation");
                    listener.onAdLoaded(container);
                }
                @Override
                public void onBannerFailed(MoPubView mopubView, MoPubErrorCode errorCode) {
                    // Only NO_FILL raises the count. Other errors, including NETWORK_NO_FILL,
                    // leave it unchanged; for example, three NO_FILL failures in a row store 3.
                    if (errorCode == MoPubErrorCode.NO_FILL) {
                        prefs.edit().putInt(failedKey, prefs.getInt(failedKey, 0) + 1).apply();
                    }

                    AnalyticsTracker.sendEvent("MoPub", "Banner_Error",
                            "Admob_mediation " + errorCode.toString());
                    listener.onAdFailedToLoad(getRetryHint(errorCode));
                }
                @Override
                public void onBannerClicked(MoPubView mopubView) {
                    AnalyticsTracker.sendEvent("MoPub", "Banner_Clicked", "Admob_mediation");
                    listener.a();
                }
                @Override
                public void onBannerExpanded(MoPubView mopubView) {
                    AnalyticsTracker.sendEvent("MoPub", "Banner_Showed", "Admob_mediation");
                    listener.b();
                }
                @Override
                public void onBannerCollapsed(MoPubView mopubView) {
                    AnalyticsTracker.sendEvent("MoPub", "Banner_Closed", "Admob_mediation");
                    listener.c();
                }
            });

            // The attempt time is stored only after the view and listener are built, so an
            // exception while building them leaves the previous time in place.
            prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();

            AnalyticsTracker.sendEvent("MoPub", "Banner_Requested", "Admob_mediation");
            // The listener is attached before loading starts, so no load callback can arrive
            // without it.
            banner.loadAd();
        }
        catch (Exception e) {
            e.printStackTrace();
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    @Keep
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        if (listener == null) {
            return;
        }
        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            return;
        }

        // As with banners, the field is refreshed so the interstitial callbacks read the current
        // preferences file.
        prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);

        if (TextUtils.isEmpty(serverParameter)) {
            // An empty parameter takes its unit ID from AdManager for this activity; the cast
            // needs an Activity and runs outside the try block.
            serverParameter = AdManager.getInterstitialAdUnitId((Activity)context);
        }
        // The same per-unit key scheme and skip check are used as for banners, so a banner and an
        // interstitial that share a unit ID also share the count.
        final String failedKey = "prefMoPubFailed_" + serverParameter;
        String attemptKey = "prefMoPubAttempt_" + serverParameter;
        long lastAttempt = prefs.getLong(attemptKey, 0);
        int failedCount = prefs.getInt(failedKey, 0);
        if (AdManager.shouldSkipRequest(lastAttempt, failedCount)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // The cleanup callback is registered only with MainActivity or StatusActivity. When that
        // activity runs the callback, the interstitial is destroyed unless it is currently on
        // screen; other context types register nothing.
        if (context instanceof MainActivity) {
            ((MainActivity)context).addCleanupCallback(new Callback() {
                @Override
                public void onComplete() {
                    // interstitial can be closed on either activity
                    if (!interstitialShown) {
                        destroyInterstitial();
                    }
                }
            });
        }
        else if (context instanceof StatusActivity) {
            ((StatusActivity)context).addCloseListener(new Callback() {
                @Override
                public void onComplete() {
                    // interstitial can be closed on either activity
                    if (!interstitialShown) {
                        destroyInterstitial();
                    }
                }
            });
        }

        try {
            // MoPubInterstitial is built with the activity itself, so a non-Activity context
            // throws here, and the catch below reports an internal error.
            interstitial = new MoPubInterstitial((Activity)context, serverParameter);

            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    // Clears the no-fill count on a load, as the banner listener does.
                    prefs.edit().remove(failedKey).apply();

                    AnalyticsTracker.sendEvent("MoPub", "Interstitial_Loaded", "Admob_mediation");
                    listener.e();
                }
                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    if (errorCode == MoPubErrorCode.NO_FILL) {
                        prefs.edit().putInt(failedKey, prefs.getInt(failedKey, 0) + 1).apply();
                    }

                    AnalyticsTracker.sendEvent("MoPub", "Interstitial_Error",
                            "Admob_mediation " + errorCode.toString());
                    listener.onAdFailedToLoad(getRetryHint(errorCode));
                    // The activity type is 1 for MainActivity, 2 for StatusActivity and 0
                    // otherwise. It is passed with context.hashCode() to AccessLevelChecker; only
                    // a DESTROYED state schedules the delayed destroy.
                    int activityType = 0;
                    if (context instanceof MainActivity) {
                        activityType = 1;
                    }
                    else if (context instanceof StatusActivity) {
                        activityType = 2;
                    }

                    if (AccessLevelChecker.DESTROYED == AccessLevelChecker.getStateFor(activityType, context.hashCode())) {
                        // The destroy is posted to the main looper 1000 ms later instead of
                        // running inside this callback.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                destroyInterstitial();
                            }
                        }, 1000L);
                    }
                }
                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    AnalyticsTracker.sendEvent("MoPub", "Interstitial_Showed", "Admob_mediation");
                    // Set before the listener is told, so a cleanup callback that runs after the
                    // interstitial appears does not destroy it.
                    interstitialShown = true;
                    listener.b();
                }
                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {
                    AnalyticsTracker.sendEvent("MoPub", "Interstitial_Clicked", "Admob_mediation");
                    listener.a();
                }
                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    AnalyticsTracker.sendEvent("MoPub", "Interstitial_Closed", "Admob_mediation");
                    // Cleared on dismissal, so later activity cleanup callbacks may destroy the
                    // interstitial again.
                    interstitialShown = false;
                    listener.c();

                    int activityType = 0;
                    if (context instanceof MainActivity) {
                        activityType = 1;
                    }
                    else if (context instanceof StatusActivity) {
                        activityType = 2;
                    }

                    // Same delayed release as on failure: it applies only when AccessLevelChecker
                    // reports the hosting activity DESTROYED.
                    if (AccessLevelChecker.DESTROYED == AccessLevelChecker.getStateFor(activityType, context.hashCode())) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                destroyInterstitial();
                            }
                        }, 1000L);
                    }
                }
            });

            prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();

            AnalyticsTracker.sendEvent("MoPub", "Interstitial_Requested", "Admob_mediation");
            interstitial.load();
        }
        catch (Exception e) {
            e.printStackTrace();
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        }
    }

    @Override
    @Keep
    public void showInterstitial() {
        // Shows nothing when no interstitial exists, when it was destroyed, or when it is not
        // ready yet; such a call is ignored silently.
        if (this.interstitial != null && interstitial.isReady()) {
            interstitial.show();
        }
    }

    /**
     * Releases the interstitial and detaches its listener.
     */
    final void destroyInterstitial() {
        // Destroys the interstitial, detaches its listener and nulls the field, so a later
        // showInterstitial does nothing; exceptions are only logged.
        if (interstitial != null) {
            try {
                interstitial.destroy();
                interstitial.setInterstitialAdListener(null);
                interstitial = null;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a MoPub error to the mediation failure code; -1 for expired ads.
     */
    static int getRetryHint(MoPubErrorCode errorCode) {
        // Checks run in order and the first match wins. For example, NO_CONNECTION maps to a
        // network error, EXPIRED maps to -1, which is none of the AdRequest codes, and UNSPECIFIED
        // or any code not listed falls through to an internal error.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            return AdRequest.ERROR_CODE_NO_FILL;
        }

        if (errorCode == MoPubErrorCode.WARMUP) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.INTERNAL_ERROR) {
            return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
        if (errorCode == MoPubErrorCode.NETWORK_TIMEOUT) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.SERVER_ERROR) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.CANCELLED) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.NO_CONNECTION) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.EXPIRED) {
            return -1;
        }
        if (errorCode == MoPubErrorCode.ADAPTER_NOT_FOUND) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.NETWORK_TIMEOUT) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.NETWORK_NO_FILL) {
            return AdRequest.ERROR_CODE_NO_FILL;
        }
        if (errorCode == MoPubErrorCode.NETWORK_INVALID_STATE) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.MRAID_LOAD_ERROR) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.VIDEO_CACHE_ERROR) {
            return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
        if (errorCode == MoPubErrorCode.VIDEO_DOWNLOAD_ERROR) {
            return AdRequest.ERROR_CODE_NETWORK_ERROR;
        }
        if (errorCode == MoPubErrorCode.VIDEO_NOT_AVAILABLE) {
            return AdRequest.ERROR_CODE_NO_FILL;
        }
        if (errorCode == MoPubErrorCode.VIDEO_PLAYBACK_ERROR) {
            return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
        if (errorCode == MoPubErrorCode.REWARDED_CURRENCIES_PARSING_ERROR) {
            return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }
        if (errorCode == MoPubErrorCode.REWARD_NOT_SELECTED) {
            return AdRequest.ERROR_CODE_INVALID_REQUEST;
        }
        if (errorCode == MoPubErrorCode.UNSPECIFIED) {
            return AdRequest.ERROR_CODE_INTERNAL_ERROR;
        }

        return AdRequest.ERROR_CODE_INTERNAL_ERROR;
    }
}
