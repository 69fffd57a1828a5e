/*
 * Adapts the AppBrain SDK to Google Mobile Ads custom-event mediation for banners and
 * interstitials. Both request paths fail early with an internal error unless AdManager reports
 * AppBrain as ready. After that check they build the SDK object, attach a listener that logs
 * analytics events and forwards results to the mediation listener, and start loading. The
 * interstitial request stores its context and listener in fields, and showInterstitial later uses
 * them to display the ad and to report a failed show.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.appbrain.a_2;
import com.appbrain.e_2;
import com.appbrain.g_2;
import com.appbrain.h_2;
import com.appbrain.i_2;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdMediationAppbrain implements CustomEventBanner, CustomEventInterstitial {

    private static final String LOG_TAG = "AdMediationAppbrain";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private h_2 interstitialAd;
    /**
     * Set only by requestInterstitialAd, after its null checks, and passed to the SDK when
     * showing.
     */
    private Context context = null;
    private CustomEventInterstitialListener interstitialListener = null;

    @Override
    @Keep
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener listener,
								String serverParameter,
                                AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {

    	if (listener == null) return;

        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // A not-ready SDK is reported as an internal error, not as no fill.
        if (!AdManager.getInstance().isAppBrainReady()) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // The server parameter is not read for banners; the ad id comes from a fixed string below.
        e_2 banner = new e_2(context, '\0');
        final RelativeLayout layout = new RelativeLayout(context);
        // The banner is full width with wrapped height, pinned to the bottom centre of the wrapper
        // layout. The wrapper layout is the view handed to the listener on load.
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(banner, bannerParams);
        banner.setIsMediatedBanner$2598ce09("admob");
        banner.setAdId(a_2.a("ban-2178bb"));
        banner.setBannerListener(new g_2() {
			
			@Override
			public void a(boolean adAvailable) {
                // The SDK reports a single boolean result. True is relayed as loaded with the
                // wrapper layout, and false as no fill. Both go through the main-looper handler.
                if (adAvailable) {
    				AnalyticsTracker.sendEvent("Appbrain", "Banner_Showed", "Admob_mediation");
    				mainHandler.post(new Runnable(){
    					@Override
    					public void run() {
    		                listener.onAdLoaded(layout);
    					}
    				});
                } else {
                    AnalyticsTracker.sendEvent("Appbrain", "Banner_Error", "Admob_mediation" + " No ad available");
                    mainHandler.post(new Runnable(){
                        @Override
                        public void run() {
                            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                        }
                    });
                }
			}
			
			@Override
			public void a() {
				AnalyticsTracker.sendEvent("Appbrain", "Banner_Clicked", "Admob_mediation");
				mainHandler.post(new Runnable(){
					@Override
					public void run() {
		                listener.a();
					}
				});
			}
		});
		AnalyticsTracker.sendEvent("Appbrain", "Banner_Requested", "Admob_mediation");
        banner.a();
    }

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
    public void requestInterstitialAd(
			final Context context, final CustomEventInterstitialListener listener, String serverParameter,
			MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
    	if (listener == null) return;

        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        this.context = context;
        interstitialListener = listener;

        // The context and listener are stored before this check, so they stay set even when the
        // request fails here.
        if (!AdManager.getInstance().isAppBrainReady()) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        // Load Appbrain ad
        if (TextUtils.isEmpty(serverParameter)) {
            serverParameter = "int-2391b3";
        }
        
        final a_2 adId = a_2.a(serverParameter);
        interstitialAd = h_2.a();
        interstitialAd.a(adId);
        interstitialAd.a("admob_int");
        // Unlike the banner, these callbacks call the mediation listener directly on whichever
        // thread the SDK uses, and then log the event.
        interstitialAd.a(new i_2() {

			@Override
			public void a() {
				listener.b();
				AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Showed", "Admob_mediation");
			}

			@Override
			public void a(boolean userInitiated) {
				listener.c();
				AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Closed", "Admob_mediation");
			}

			@Override
			public void a(i_2.a reason) {
				// Only the reason with ordinal 1 maps to no fill; every other reason is reported
				// as an internal error.
				int errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
                if (reason.ordinal() == 1)
                    errorCode = AdRequest.ERROR_CODE_NO_FILL;
				listener.onAdFailedToLoad(errorCode);

				AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Error", "Admob_mediation" + " " + reason.toString());
			}

			@Override
			public void b() {
				listener.a();
				
				AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Clicked", "Admob_mediation");
			}

			@Override
			public void c() {
				listener.e();
				AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Loaded", "Admob_mediation");
			}
		});
        interstitialAd.a(context);
		AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Requested", "Admob_mediation");
    }

    @Override
    @Keep
    public void showInterstitial() {
    	if (interstitialAd == null) return;
    	// When b(context) returns false, a show error is logged and the stored listener gets b()
    	// and then c(). A true result reports nothing from here.
    	if (!interstitialAd.b(context)) {
            AnalyticsTracker.sendEvent("Appbrain", "Interstitial_Error", "Admob_mediation" + " Show failed");
            if (interstitialListener != null) {
                interstitialListener.b();
                interstitialListener.c();
            }
        }
    }
}
