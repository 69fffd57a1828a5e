/*
 * Adapts the com.facebook.ads SDK to Google Mobile Ads custom-event mediation for banners and
 * interstitials, keyed by the placement id passed as serverParameter. Each request runs the same
 * checks in order: listener, context, API level, placement id, AdManager.checkSdk15, then
 * AdManager.shouldSkipRequest over a stored attempt time and failure count. It then builds the SDK
 * ad and attaches a callback object that logs analytics, updates those counts and posts results to
 * the mediation listener. releaseInterstitial is reached from onDestroy, from the host activity's
 * close or cleanup callback when no interstitial is showing, and from dismissCheck once the host
 * activity is reported destroyed.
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
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.ads.a_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;

public class AdMediationFacebookAudience implements CustomEventBanner, CustomEventInterstitial {

  /**
   * Shared by all instances; every result forwarded from an SDK callback is posted through this
   * main-looper handler, and dismissCheck is scheduled and cancelled on it.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  private com.facebook.ads.g bannerAd = null;
  private com.facebook.ads.j interstitialAd = null;
  private RelativeLayout bannerContainer = null;
  private SharedPreferences prefs = null;
  /**
   * Set by the first error that arrives while interstitialLoaded is true and never cleared, so the
   * reload on error code 2001 can happen at most once per adapter instance.
   */
  private boolean failureHandled = false;
  /**
   * True from the load callback until the next error callback; showInterstitial does nothing while
   * it is false.
   */
  private boolean interstitialLoaded = false;
  /**
   * Set in the callback that logs Interstitial_Showed and cleared in the one that logs
   * Interstitial_Closed; while it is true, the activity close and cleanup callbacks leave the
   * interstitial in place.
   */
  private boolean interstitialShown = false;
  private Context context = null;
  /**
   * Maps the context to 1 for MainActivity, 2 for StatusActivity and 0 otherwise, then releases
   * the interstitial only if AccessLevelChecker reports that activity instance, keyed by its
   * hashCode, as DESTROYED.
   */
  private Runnable dismissCheck = new Runnable() {
    @Override
    public final void run() {
      int activityType = 0;
      if (context instanceof MainActivity) {
        activityType = 1;
      } else if (context instanceof StatusActivity) {
        activityType = 2;
      }
      if (AccessLevelChecker.getStateFor(activityType, context.hashCode()) == AccessLevelChecker.DESTROYED) {
        releaseInterstitial();
      }
    }
  };

  private void releaseInterstitial() {
    // Drops any queued dismissCheck first, so no delayed check is left pending once the
    // interstitial is released.
    mainHandler.removeCallbacks(dismissCheck);
    if (interstitialAd != null) {
      try {
        interstitialAd.b();
        // Clearing b_3 leaves the SDK object without a reference to the anonymous callback, which
        // captures this adapter and the listener.
        interstitialAd.b_3 = null;
        interstitialAd = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  @Keep
  public void onDestroy() {
    if (bannerAd != null) {
      try {
        com.facebook.ads.g.b();
        bannerAd.a();
        bannerAd.setAdListener(null);
        bannerAd = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (bannerContainer != null) {
      try {
        bannerContainer.removeAllViews();
        bannerContainer = null;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    releaseInterstitial();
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
  public void requestBannerAd(Context context, com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener listener, String serverParameter, final com.google.android.gms.ads.AdSize gmsAdSize,
      com.google.android.gms.ads.mediation.MediationAdRequest mediationExtras, Bundle bundle) {
    // Saved before any check, so even a request that is refused below replaces the stored context.
    this.context = context;
    if (listener == null) {
      return;
    }
    if (context == null) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    // Devices below API 15 (ICE_CREAM_SANDWICH_MR1) are answered with no fill rather than an
    // error.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      listener.a(AdRequest.ERROR_CODE_NO_FILL);
      return;
    }
    if (TextUtils.isEmpty(serverParameter)) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Error", "Admob_mediation (Missing server parameter)");
      return;
    }
    if (!AdManager.getInstance().checkSdk15()) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    // Keys carry the placement id as a suffix, so each placement keeps its own attempt time and
    // failure count.
    prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
    final String serverId = serverParameter;
    final String failedKey = "prefFANFailed_" + serverId;
    final String attemptKey = "prefFANAttempt_" + serverId;
    // When AdManager.shouldSkipRequest returns true for this placement's last attempt time and failure
    // count, the request is refused with 1 before any ad is built.
    if (AdManager.shouldSkipRequest(prefs.getLong(attemptKey, 0), prefs.getInt(failedKey, 0))) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    // Any exception from here to the load call is printed and reported as
    // ERROR_CODE_INTERNAL_ERROR, including the ClassCastException thrown when context is not an
    // Activity.
    try {
      com.facebook.ads.f fbSize = null;
      // The first matching branch wins. If gmsAdSize.a() is true, AdManager picks the size from
      // the activity. Otherwise AdSize.a gives f.c. AdSize.d, or fitsScreen(450, 450), gives f.d.
      // AdSize.e, or k in 300..360 with l equal to f.e.g_3, gives f.e. AdSize.c, AdSize.b, l equal
      // to f.c.g_3, or fitsScreen(321, -1) gives f.c. Because fitsScreen(450, 450) is tested
      // first, an AdSize.e request gets f.d whenever that test passes.
      if (gmsAdSize.a()) {
        fbSize = AdManager.getFacebookBannerSize((Activity) context);
      } else {
        Activity activity = (Activity) context;
        if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.a)) {
          fbSize = com.facebook.ads.f.c;
        } else if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.d) || AdManager.fitsScreen(activity, 450, 450)) {
          fbSize = com.facebook.ads.f.d;
        } else if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.e) || (gmsAdSize.k >= 300 && gmsAdSize.k <= 360 && gmsAdSize.l == com.facebook.ads.f.e.g_3)) {
          fbSize = com.facebook.ads.f.e;
        } else if (AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.c) || AdManager.sameSize(gmsAdSize, com.google.android.gms.ads.AdSize.b)
            || gmsAdSize.l == com.facebook.ads.f.c.g_3 || AdManager.fitsScreen(activity, 321, -1)) {
          fbSize = com.facebook.ads.f.c;
        }
      }
      // No branch matched, so there is no size to request and the call ends as no fill.
      if (fbSize == null) {
        listener.a(AdRequest.ERROR_CODE_NO_FILL);
        return;
      }
      // The ad view sits bottom-centred in a full-width, wrap-content RelativeLayout, and that
      // container, not the ad view, is what the listener receives on load.
      bannerAd = new com.facebook.ads.g(context, serverId, fbSize);
      bannerContainer = new RelativeLayout(context);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      bannerContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL);
      bannerAd.setLayoutParams(params);
      bannerContainer.addView(bannerAd);
      bannerAd.setAdListener(new com.facebook.ads.d() {
        @Override
        public final void a(a_2 ad) {
          // A successful load clears the failure counter, so shouldSkipRequest starts counting again
          // from zero.
          prefs.edit().remove(failedKey).apply();
          AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Loaded", "Admob_mediation");
          // onDestroy may already have cleared the container; in that case the load is logged but
          // not reported.
          if (bannerContainer != null) {
            mainHandler.post(new Runnable() {
              @Override
              public final void run() {
                listener.a(bannerContainer);
              }
            });
          }
        }

        @Override
        public final void a(final com.facebook.ads.c adError) {
          // Only code 1001 increments the persisted failure count that shouldSkipRequest reads. Other
          // codes are reported but not counted.
          if (adError.k == 1001) {
            SharedPreferences.Editor editor = prefs.edit();
            // A missing key reads as 0, so the first counted failure stores 1 and a stored 2
            // becomes 3.
            int count = prefs.getInt(failedKey, 0) + 1;
            editor.putInt(failedKey, count);
            editor.apply();
          }
          AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Error", "Admob_mediation " + adError.l);
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              // SDK code 1000 maps to network error, 1001 to no fill, 1002 and 2002 to invalid
              // request, and any other code, such as 2001, to internal error.
              int err = AdRequest.ERROR_CODE_INTERNAL_ERROR;
              if (adError.k == 1000) {
                err = AdRequest.ERROR_CODE_NETWORK_ERROR;
              } else if (adError.k == 1001) {
                err = AdRequest.ERROR_CODE_NO_FILL;
              } else if (adError.k == 1002 || adError.k == 2002) {
                err = AdRequest.ERROR_CODE_INVALID_REQUEST;
              }
              listener.a(err);
            }
          });
        }

        @Override
        public final void a() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Clicked", "Admob_mediation");
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              // A click is forwarded as three listener calls, always in the order a, b, d.
              listener.a();
              listener.b();
              listener.d();
            }
          });
        }

        @Override
        public final void b() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Showed", "Admob_mediation");
        }
      });
      // The attempt time is written before loading starts, so the next shouldSkipRequest check
      // sees it even if no SDK callback ever arrives.
      prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();
      // The last argument is the milliseconds on the elapsedRealtime clock since
      // AdRefreshHandler.facebookLastRequest, which is then moved to now for the next request.
      AnalyticsTracker.sendEvent("FacebookAudience", "Banner_Requested", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.facebookLastRequest);
      AdRefreshHandler.facebookLastRequest = SystemClock.elapsedRealtime();
      bannerAd.a_4.b();
      com.facebook.ads.g.b();
    } catch (Exception e) {
      e.printStackTrace();
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
  }

  @Override
  @Keep
  public void requestInterstitialAd(Context context, com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener listener, String serverParameter, com.google.android.gms.ads.mediation.MediationAdRequest mediationExtras,
      Bundle bundle) {
    this.context = context;
    if (listener == null) {
      return;
    }
    if (context == null) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      listener.a(AdRequest.ERROR_CODE_NO_FILL);
      return;
    }
    if (TextUtils.isEmpty(serverParameter)) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
    if (!AdManager.getInstance().checkSdk15()) {
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
      return;
    }
    final String serverId = serverParameter;
    final String failedKey = "prefFANFailed_" + serverId;
    final String attemptKey = "prefFANAttempt_" + serverId;
    // Uses the same prefFAN keys as requestBannerAd, so banner and interstitial requests for one
    // placement id share a failure count and attempt time.
    if (AdManager.shouldSkipRequest(prefs.getLong(attemptKey, 0), prefs.getInt(failedKey, 0))) {
      listener.a(AdRequest.ERROR_CODE_INVALID_REQUEST);
      return;
    }
    try {
      interstitialAd = new com.facebook.ads.j(context, serverId);
      // The registered callback releases the interstitial only while none is showing; when one is
      // showing, release is left to dismissCheck after the close callback.
      if (context instanceof StatusActivity) {
        ((StatusActivity) context).addCloseListener(new Callback() {
          @Override
          public final void onComplete() {
            if (!interstitialShown) {
              releaseInterstitial();
            }
          }
        });
      } else if (context instanceof MainActivity) {
        ((MainActivity) context).addCleanupCallback(new Callback() {
          @Override
          public final void onComplete() {
            if (!interstitialShown) {
              releaseInterstitial();
            }
          }
        });
      }
      interstitialAd.b_3 = new com.facebook.ads.m() {
        @Override
        public final void a(a_2 ad) {
          // Marks the ad as ready for showInterstitial and resets the shared failure count to
          // absent.
          interstitialLoaded = true;
          prefs.edit().remove(failedKey).apply();
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Loaded", "Admob_mediation");
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              listener.e();
            }
          });
        }

        @Override
        public final void b() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Impression", "Admob_mediation");
        }

        @Override
        public final void d() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Closed", "Admob_mediation");
          // Cleared before the close is reported, so a later activity close or cleanup callback
          // may release the ad.
          interstitialShown = false;
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              listener.c();
            }
          });
          // The destroyed-activity check waits 200 ms and is scheduled only if the interstitial
          // has not been released already.
          if (interstitialAd != null) {
            mainHandler.postDelayed(dismissCheck, 200L);
          }
        }

        @Override
        public final void c() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Showed", "Admob_mediation");
          interstitialShown = true;
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              listener.b();
            }
          });
        }

        @Override
        public final void a() {
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Clicked", "Admob_mediation");
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              listener.a();
              listener.d();
            }
          });
        }

        @Override
        public final void a(final com.facebook.ads.c adError) {
          if (adError.k == 1001) {
            SharedPreferences.Editor editor = prefs.edit();
            int count = prefs.getInt(failedKey, 0) + 1;
            editor.putInt(failedKey, count);
            editor.apply();
          }
          // An error after a successful load clears the loaded flag. For code 2001, the first such
          // error also records a new attempt time and calls interstitialAd.a() again, the same
          // call that starts the request below. Later errors do not trigger this.
          if (interstitialLoaded) {
            interstitialLoaded = false;
            if (adError.k == 2001 && !failureHandled) {
              prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();
              interstitialAd.a();
            }
            failureHandled = true;
          }
          AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Error", "Admob_mediation " + adError.l);
          mainHandler.post(new Runnable() {
            @Override
            public final void run() {
              // Same code mapping as the banner path, so a 2001 error is reported as internal
              // error even when a reload was started above.
              int err = AdRequest.ERROR_CODE_INTERNAL_ERROR;
              if (adError.k == 1000) {
                err = AdRequest.ERROR_CODE_NETWORK_ERROR;
              } else if (adError.k == 1001) {
                err = AdRequest.ERROR_CODE_NO_FILL;
              } else if (adError.k == 1002 || adError.k == 2002) {
                err = AdRequest.ERROR_CODE_INVALID_REQUEST;
              }
              listener.a(err);
            }
          });
          if (interstitialAd != null) {
            mainHandler.postDelayed(dismissCheck, 200L);
          }
        }
      };
      AnalyticsTracker.sendEvent("FacebookAudience", "Interstitial_Requested", "Admob_mediation");
      // As in the banner path, the attempt time is stored before the load call.
      prefs.edit().putLong(attemptKey, System.currentTimeMillis()).apply();
      interstitialAd.a();
    } catch (Exception e) {
      e.printStackTrace();
      listener.a(AdRequest.ERROR_CODE_INTERNAL_ERROR);
    }
  }

  @Override
  @Keep
  public void showInterstitial() {
    // Shows only after the load callback has set interstitialLoaded and while the SDK object's a_4
    // flag is true; otherwise the call does nothing.
    if (interstitialAd != null && interstitialLoaded) {
      if (interstitialAd.a_4) {
        interstitialAd.c();
      }
    }
  }
}
