/*
 * Adapts the com.millennialmedia SDK to Google Mobile Ads custom-event mediation for banners and
 * interstitials. Each request is checked in order: listener, context, API level, placement id,
 * AdManager.checkSdk16, then AdManager.shouldSkipRequest over a stored attempt time and failure
 * count. It then attaches an SDK listener that logs analytics, updates those counts and posts what
 * it forwards to the mediation listener on the main thread. Banner and interstitial use the same
 * prefMM keys for a placement id. The interstitial and its request context are kept in fields for
 * showInterstitial, and the lifecycle methods do nothing.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.millennialmedia.InlineAd;
import com.millennialmedia.InterstitialAd;

public class AdMediationMillennialMedia implements CustomEventBanner, CustomEventInterstitial {

  /**
   * Every listener call forwarded from an SDK callback is posted through this main-looper handler,
   * so it runs on the main thread whichever thread the SDK calls back on.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by requestInterstitialAd and reset to null there if setup throws; showInterstitial reads
   * it.
   */
  private InterstitialAd interstitialAd = null;
  /**
   * Assigned only in requestInterstitialAd, right after the SDK instance is created, and passed to
   * show.
   */
  private Context context = null;
  private SharedPreferences prefs = null;

  @Override
  @Keep
  public void onDestroy() {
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
  public void requestBannerAd(Context context, com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener listener, String serverParameter,
      com.google.android.gms.ads.AdSize gmsAdSize, com.google.android.gms.ads.mediation.MediationAdRequest mediationExtras, Bundle bundle) {
    if (listener == null) {
      return;
    }
    if (context == null) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    // API levels below 16 (JELLY_BEAN) are answered with no fill.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      listener.a(AdRequest.ERROR_CODE_NO_FILL);
      return;
    }
    if (TextUtils.isEmpty(serverParameter)) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    if (!AdManager.getInstance().checkSdk16()) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
    final String adPlacementId = serverParameter;
    final String failedKey = "prefMMFailed_" + adPlacementId;
    final String attemptKey = "prefMMAttempt_" + adPlacementId;
    // Refused before any view is built whenever AdManager.shouldSkipRequest says so for this
    // placement's stored attempt time and failure count.
    if (AdManager.shouldSkipRequest(prefs.getLong(attemptKey, 0), prefs.getInt(failedKey, 0))) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    // AdSize.a and AdSize.c both map to BANNER, and AdSize.d maps to LEADERBOARD. Any other size
    // falls back to AdManager.getMillennialBannerSize, which receives the context cast to
    // Activity.
    InlineAd.AdSize adSize = null;
    if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.a)) {
      adSize = InlineAd.AdSize.BANNER;
    } else if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.c)) {
      adSize = InlineAd.AdSize.BANNER;
    } else if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.d)) {
      adSize = InlineAd.AdSize.LEADERBOARD;
    } else {
      adSize = AdManager.getMillennialBannerSize((Activity) context);
    }
    final RelativeLayout container = new RelativeLayout(context);
    container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // The container is sized to the chosen ad size after DeviceUtils.dpToPx and anchored
    // bottom-centre with FrameLayout parameters.
    container.setLayoutParams(new FrameLayout.LayoutParams(DeviceUtils.dpToPx(adSize.width), DeviceUtils.dpToPx(adSize.height), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    InlineAd.InlineListener inlineListener = new InlineAd.InlineListener() {
      @Override
      public final void onClicked(InlineAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Clicked", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.a();
          }
        });
      }

      @Override
      public final void onResize(InlineAd ad, int width, int height) {

      }

      @Override
      public final void onResized(InlineAd ad, int width, int height, boolean toOriginalSize) {

      }

      @Override
      public final void onAdLeftApplication(InlineAd ad) {

      }

      @Override
      public final void onExpanded(InlineAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Showed", "Admob_mediation");
        mainHandler.post(new Runnable() {
          public final void run() {
            listener.b();
          }
        });
      }

      @Override
      public final void onCollapsed(InlineAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Closed", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.c();
          }
        });
      }

      @Override
      public final void onRequestSucceeded(InlineAd ad) {
        // Recentres the container's first child. An exception, whether from no child (null) or
        // from a child that is not a RelativeLayout, is printed and does not stop the success
        // report.
        try {
          ((RelativeLayout) container.getChildAt(0)).setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // A successful load removes the failure count, and AdManager.setWebViewTransparent is
        // applied to the container before it is passed to the listener.
        prefs.edit().remove(failedKey).apply();
        AdManager.setWebViewTransparent(container);
        AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Loaded", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.a(container);
          }
        });
      }

      @Override
      public final void onRequestFailed(InlineAd ad, InlineAd.InlineErrorStatus errorStatus) {
        // SDK codes 2 and 6 map to network error, 5 to no fill, and any other code to internal
        // error. Only a no-fill result adds to the stored count, so code 5 with a stored count of
        // 1 stores 2.
        int err = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        switch (errorStatus.getErrorCode()) {
          case 2: {
            err = AdRequest.ERROR_CODE_NETWORK_ERROR;
            break;
          }
          case 5: {
            err = AdRequest.ERROR_CODE_NO_FILL;
            break;
          }
          case 6: {
            err = AdRequest.ERROR_CODE_NETWORK_ERROR;
            break;
          }
        }
        if (err == AdRequest.ERROR_CODE_NO_FILL) {
          SharedPreferences.Editor editor = prefs.edit();
          int count = prefs.getInt(failedKey, 0) + 1;
          editor.putInt(failedKey, count);
          editor.apply();
        }
        AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Error", "Admob_mediation " + errorStatus.toString());
        final int errFinal = err;
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.a(errFinal);
          }
        });
      }
    };
    try {
      // The attempt time is written, and the time since AdRefreshHandler.millennialLastRequest
      // logged, before the SDK instance exists. An exception in createInstance or request
      // therefore still counts as an attempt.
      prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();
      AnalyticsTracker.sendEvent("MillennialMedia", "Banner_Requested", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.millennialLastRequest);
      AdRefreshHandler.millennialLastRequest = SystemClock.elapsedRealtime();
      InlineAd inlineAd = InlineAd.createInstance(adPlacementId, container);
      InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(adSize);
      inlineAd.setListener(inlineListener);
      inlineAd.request(inlineAdMetadata);
    } catch (Exception e) {
      e.printStackTrace();
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
  }

  @Override
  @Keep
  public void requestInterstitialAd(Context context, final com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener listener, final String serverParameter,
      com.google.android.gms.ads.mediation.MediationAdRequest mediationExtras, Bundle bundle) {
    if (listener == null) {
      return;
    }
    if (context == null) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      listener.a(AdRequest.ERROR_CODE_NO_FILL);
      return;
    }
    if (TextUtils.isEmpty(serverParameter)) {
      // An empty placement id is reported through mainHandler; the other refusals in this method
      // call the listener directly.
      mainHandler.post(new Runnable() {
        public final void run() {
          listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
      });
      return;
    }
    if (!AdManager.getInstance().checkSdk16()) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
    final String adPlacementId = serverParameter;
    final String failedKey = "prefMMFailed_" + adPlacementId;
    final String attemptKey = "prefMMAttempt_" + adPlacementId;
    // Uses the same prefMM keys as requestBannerAd, so banner and interstitial no-fill results for
    // one placement id add to a single count.
    if (AdManager.shouldSkipRequest(prefs.getLong(attemptKey, 0), prefs.getInt(failedKey, 0))) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    InterstitialAd.InterstitialListener interstitialListener = new InterstitialAd.InterstitialListener() {
      @Override
      public final void onLoaded(InterstitialAd ad) {
        prefs.edit().remove(failedKey).apply();
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Loaded", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.e();
          }
        });
      }

      @Override
      public final void onLoadFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus err) {
        int errType = AdRequest.ERROR_CODE_INTERNAL_ERROR;
        // Error 203 is treated as a load success. It is logged as Interstitial_Was_Loaded and
        // reported through listener.e(), the same call onLoaded makes, with no error report and no
        // change to the failure count.
        if (err.getErrorCode() == 203) {
          AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Was_Loaded", "Admob_mediation");
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              listener.e();
            }
          });
          return;
        }
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Error", "Admob_mediation " + err.toString());
        // Code 2 maps to network error, 5 and 202 to no fill, and 201 to the plain value 100.
        // Anything else stays internal error.
        switch (err.getErrorCode()) {
          case 2: {
            errType = AdRequest.ERROR_CODE_NETWORK_ERROR;
            break;
          }
          case 5: {
            errType = AdRequest.ERROR_CODE_NO_FILL;
            break;
          }
          case 201: {
            errType = 100;
            break;
          }
          case 202: {
            errType = AdRequest.ERROR_CODE_NO_FILL;
            break;
          }
          case 203: {
            mainHandler.post(new Runnable() {
              @Override
              public final void run() {
                listener.e();
              }
            });
            return;
          }
        }
        // Only no-fill results, from codes 5 and 202, raise the stored count; code 202 with no
        // stored count yields 1.
        if (errType == AdRequest.ERROR_CODE_NO_FILL) {
          SharedPreferences.Editor editor = prefs.edit();
          int count = prefs.getInt(failedKey, 0) + 1;
          editor.putInt(failedKey, count);
          editor.apply();
        }
        final int errFinal = errType;
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.a(errFinal);
          }
        });
      }

      @Override
      public final void onShowFailed(InterstitialAd ad, InterstitialAd.InterstitialErrorStatus err) {
        // A show failure is only logged; nothing reaches the mediation listener.
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Show_Failed", "Admob_mediation");
      }

      @Override
      public final void onShown(InterstitialAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Showed", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.b();
          }
        });
      }

      @Override
      public final void onClicked(InterstitialAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Clicked", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.a();
          }
        });
      }

      @Override
      public final void onAdLeftApplication(InterstitialAd ad) {

      }

      @Override
      public final void onClosed(InterstitialAd ad) {
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Closed", "Admob_mediation");
        mainHandler.post(new Runnable() {
          @Override
          public final void run() {
            listener.c();
          }
        });
      }

      @Override
      public final void onExpired(InterstitialAd ad) {
        // Expiry is likewise only logged and not forwarded.
        AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Expired", "Admob_mediation");
      }
    };
    try {
      // The attempt time is stored before the instance is created, so a setup exception still
      // counts as an attempt for shouldSkipRequest.
      prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();
      AnalyticsTracker.sendEvent("MillennialMedia", "Interstitial_Requested", "Admob_mediation");
      interstitialAd = InterstitialAd.createInstance(adPlacementId);
      this.context = context;
      interstitialAd.setListener(interstitialListener);
      interstitialAd.load(context, null);
    } catch (Exception e) {
      e.printStackTrace();
      // Clearing the field on failure means showInterstitial finds no instance and does nothing.
      interstitialAd = null;
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
  }

  @Override
  @Keep
  public void showInterstitial() {
    // Shows only when an instance exists and the SDK reports it ready. An exception from show is
    // printed and nothing is reported to the listener.
    if (interstitialAd != null) {
      if (interstitialAd.isReady()) {
        try {
          interstitialAd.show(context, null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
