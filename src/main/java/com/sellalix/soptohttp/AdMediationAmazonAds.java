/*
 * Adapts the Amazon ads SDK to Google Mobile Ads custom-event mediation, for both banners and
 * interstitials. Each request method checks its inputs and asks AdManager whether to skip, based
 * on a stored last-attempt time and a no-fill counter in the "pref_sellalix_app" preferences. It
 * then sets the app key from the server parameter and loads an ad. SDK callbacks log an analytics
 * event, update the no-fill counter and relay results to the mediation listener by posting to a
 * main-looper Handler. Banner requests are also throttled by a timestamp held on AdRefreshHandler,
 * and showInterstitial needs an earlier requestInterstitialAd to have created the ad.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

public class AdMediationAmazonAds implements CustomEventBanner, CustomEventInterstitial {

    private static final String LOG_TAG = "AdMediationAmazonAds";

	/**
	 * Shared by all instances; posting through it runs the listener calls on the main thread,
	 * whatever thread the SDK calls back on.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private AdLayout adLayout = null;
	private InterstitialAd interstitialAd = null;
	/**
	 * Assigned by each request method before its SDK listener is set, and read by those listeners
	 * to update the no-fill counter. Both methods open the same preferences file.
	 */
	private SharedPreferences prefs = null;
	/**
	 * Kept so showInterstitial can report to the listener of the last interstitial request. It is
	 * stored before the null check, so a request with a null listener clears it.
	 */
	private CustomEventInterstitialListener interstitialListener = null;

    @Override
    @Keep
    public void requestBannerAd(final Context context,
                                final CustomEventBannerListener listener,
								String serverParameter,
                                com.google.android.gms.ads.AdSize adSize,
                                MediationAdRequest mediationAdRequest,
                                Bundle customEventExtras) {
    	// With no listener there is nobody to report to, so the request is dropped silently.
    	if (listener == null) return;

        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }
        
        if (TextUtils.isEmpty(serverParameter)) {
        	listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        	return;
        }

        // A banner request within 15,000 ms of the previous one fails at once. For example, if the
        // last request was 9,000 ms ago, the listener gets ERROR_CODE_INVALID_REQUEST and 9000 is
        // logged as the elapsed value. elapsedRealtime counts from boot, so changes to the wall
        // clock do not affect this gap.
        if (SystemClock.elapsedRealtime() - AdRefreshHandler.amazonLastRequest < 15_000) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            AnalyticsTracker.sendEvent("AmazonAds", "Banner_Error", "Admob_mediation (Request too fast)", SystemClock.elapsedRealtime() - AdRefreshHandler.amazonLastRequest);
            return;
        }

    	prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		// A skipped request fails as invalid without touching the SDK. AdManager decides from the
		// last attempt time in wall-clock milliseconds and the number of no-fills since the last
		// successful load.
		if (AdManager.shouldSkipRequest(prefs.getLong("prefAmazonAdsBannerLastAttempt", 0), prefs.getInt("prefAmazonAdsBannerNotWorking", 0))) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

    	// Any exception in setup or loading is reported as an internal error, including a
    	// ClassCastException from the Activity casts below when the context is not an Activity.
    	try {
    		AdRegistration.setAppKey(serverParameter);
			
			AdSize size = null;
			// When adSize.a() is true, the Amazon size comes from AdManager.getAmazonBannerSize.
			// Otherwise the request is matched against three Google size constants or the exact
			// 320x50, 728x90 and 300x250 dimensions, and anything else falls back to SIZE_AUTO.
			// For example, a request with k of 728 and l of 90 gets SIZE_728x90.
			if (adSize.a()) {
				size = AdManager.getAmazonBannerSize((Activity) context);
			} else if (!adSize.a()) {
				if (AdManager.sameSize(adSize, com.google.android.gms.ads.AdSize.a) || AdManager.sameSize(adSize, com.google.android.gms.ads.AdSize.c)
						|| (adSize.k == AdSize.SIZE_320x50.getWidth() && adSize.l == AdSize.SIZE_320x50.getHeight()) ) {
					size = AdSize.SIZE_320x50;
				} else if (AdManager.sameSize(adSize, com.google.android.gms.ads.AdSize.d)
						|| (adSize.k == AdSize.SIZE_728x90.getWidth() && adSize.l == AdSize.SIZE_728x90.getHeight()) ) {
					size = AdSize.SIZE_728x90;
				} else if (AdManager.sameSize(adSize, com.google.android.gms.ads.AdSize.e)
						|| (adSize.k == AdSize.SIZE_300x250.getWidth() && adSize.l == AdSize.SIZE_300x250.getHeight()) ) {
					size = AdSize.SIZE_300x250;
				} else {
					size = AdSize.SIZE_AUTO;
				}
			} else {
				size = AdSize.SIZE_AUTO;
			}
			
	        adLayout = new AdLayout(context, size);
	
			DisplayMetrics displayMetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			
			// The ad sits at the bottom centre of a RelativeLayout sized to the Amazon size in
			// pixels. That layout fills the screen width inside a FrameLayout, and the FrameLayout
			// is the view handed to the listener on load.
			final RelativeLayout layout = new RelativeLayout(context);
			layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			layout.addView(adLayout, new RelativeLayout.LayoutParams(
					DeviceUtils.dpToPx(size.getWidth()), DeviceUtils.dpToPx(size.getHeight())));
			
			final FrameLayout frameLayout = new FrameLayout(context);
			// The frame's height is the value from adSize.a(context), unless the ad's own pixel
			// height exceeds it, in which case the frame wraps its content. For example, if dpToPx
			// gives 750 for a 250-high ad against a value of 500, the frame uses WRAP_CONTENT.
			frameLayout.addView(layout,
					new FrameLayout.LayoutParams(
							displayMetrics.widthPixels,
							DeviceUtils.dpToPx(size.getHeight()) > adSize.a(context) ?
										 ViewGroup.LayoutParams.WRAP_CONTENT
										 :
										 adSize.a(context)
					));

	        adLayout.setListener(new AdListener() {
				
				@Override
				public void onAdExpanded(Ad ad) {
					AnalyticsTracker.sendEvent("AmazonAds", "Banner_Clicked", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.a();
			                listener.b();
						}
					});
				}
				
				@Override
				public void onAdDismissed(Ad ad) {
					AnalyticsTracker.sendEvent("AmazonAds", "Banner_Dismissed", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.c();
						}
					});
				}
				
				@Override
				public void onAdCollapsed(Ad ad) {
					AnalyticsTracker.sendEvent("AmazonAds", "Banner_Closed", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                // A collapse is reported with the same listener call as a dismissal.
			                listener.c();
						}
					});
				}
				
				@Override
				public void onAdFailedToLoad(Ad ad, final AdError e) {
					// Only NO_FILL raises the stored counter, and other errors leave it unchanged.
					// The count feeds the skip check of the next request.
					if (e.getCode() == AdError.ErrorCode.NO_FILL) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("prefAmazonAdsBannerNotWorking", prefs.getInt("prefAmazonAdsBannerNotWorking", 0) + 1);
						editor.apply();
					}
					
					AnalyticsTracker.sendEvent("AmazonAds", "Banner_Error", "Admob_mediation" + " " + e.getMessage(), SystemClock.elapsedRealtime() - AdRefreshHandler.amazonLastRequest);
					
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
							// Maps Amazon error codes to mediation codes. REQUEST_ERROR becomes
							// invalid request, NETWORK_ERROR and NETWORK_TIMEOUT both become
							// network error, and NO_FILL becomes no fill. INTERNAL_ERROR and any
							// other code stay internal error.
							int errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
			                if (e.getCode() == AdError.ErrorCode.INTERNAL_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.REQUEST_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
			                else if (e.getCode() == AdError.ErrorCode.NETWORK_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.NETWORK_TIMEOUT)
			                    errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.NO_FILL)
			                    errorCode = AdRequest.ERROR_CODE_NO_FILL;
			                listener.onAdFailedToLoad(errorCode);
						}
					});
					
				}
				
				@Override
				public void onAdLoaded(Ad ad, AdProperties props) {
					SharedPreferences.Editor editor = prefs.edit();
					// Removing the key resets the no-fill count to its default of 0 for the next
					// skip check.
					editor.remove("prefAmazonAdsBannerNotWorking");
					editor.apply();

					AnalyticsTracker.sendEvent("AmazonAds", "Banner_Showed", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.amazonLastRequest);
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.onAdLoaded(frameLayout);
						}
					});
				}
			});
	        
			// The attempt time is saved before loading, so the skip check counts this attempt even
			// if the load later fails or never calls back.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("prefAmazonAdsBannerLastAttempt", System.currentTimeMillis());
			editor.apply();

            AnalyticsTracker.sendEvent("AmazonAds", "Banner_Requested", "Admob_mediation", SystemClock.elapsedRealtime() - AdRefreshHandler.amazonLastRequest);

            // Updated just before loadAd, so the next banner request measures its 15,000 ms gap
            // from this one. The Requested event above logs the gap from the previous request,
            // before the update.
            AdRefreshHandler.amazonLastRequest = SystemClock.elapsedRealtime();

	        adLayout.loadAd(new AdTargetingOptions());
		} catch (Exception e) {
			e.printStackTrace();
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
			return;
		}
    }

    @Override
    @Keep
    public void onDestroy() {
        // Releases the banner and nulls it, so a repeated call does nothing. Errors from destroy
        // are printed and swallowed.
        if (adLayout != null) {
            try {
                adLayout.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            adLayout = null;
        }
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
    public void requestInterstitialAd(final Context context, final CustomEventInterstitialListener listener,
									  final String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
    	interstitialListener = listener;
    	if (listener == null) return;

        if (context == null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
            return;
        }

        if (TextUtils.isEmpty(serverParameter)) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        prefs = context.getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
		// Same checks as the banner, on the interstitial keys, but with no 15,000 ms throttle.
		if (AdManager.shouldSkipRequest(prefs.getLong("prefAmazonAdsInterstitialLastAttempt", 0), prefs.getInt("prefAmazonAdsInterstitialNotWorking", 0))) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        try {
        	AdRegistration.setAppKey(serverParameter);
        	
	        interstitialAd = new InterstitialAd(context);
	
	        interstitialAd.setListener(new AdListener() {
				
				@Override
				public void onAdExpanded(Ad ad) {
					AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Expanded", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.b();
						}
					});
				}
				
				@Override
				public void onAdDismissed(Ad ad) {
					AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Closed", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.c();
						}
					});
				}
				
				// Collapse is not reported for interstitials.
				@Override
				public void onAdCollapsed(Ad ad) {
					
				}
				
				@Override
				public void onAdFailedToLoad(Ad ad, final AdError e) {
					// Same counter rule as the banner, on the interstitial key. The error event
					// here carries no elapsed time.
					if (e.getCode() == AdError.ErrorCode.NO_FILL) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("prefAmazonAdsInterstitialNotWorking", prefs.getInt("prefAmazonAdsInterstitialNotWorking", 0) + 1);
						editor.apply();
					}
					
					AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Error", "Admob_mediation" + " " + e.getMessage());
					
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
							// Same code mapping as the banner: unknown codes stay internal error.
							int errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
			                if (e.getCode() == AdError.ErrorCode.INTERNAL_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.REQUEST_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
			                else if (e.getCode() == AdError.ErrorCode.NETWORK_ERROR)
			                    errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.NETWORK_TIMEOUT)
			                    errorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
			                else if (e.getCode() == AdError.ErrorCode.NO_FILL)
			                    errorCode = AdRequest.ERROR_CODE_NO_FILL;
			                listener.onAdFailedToLoad(errorCode);
						}
					});
				}
				
				@Override
				public void onAdLoaded(Ad ad, AdProperties props) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.remove("prefAmazonAdsInterstitialNotWorking");
					editor.apply();

					AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Loaded", "Admob_mediation");
					mainHandler.post(new Runnable(){
						@Override
						public void run() {
			                listener.e();
						}
					});
				}
			});
	        
			AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Requested", "Admob_mediation");

			SharedPreferences.Editor editor = prefs.edit();
			// Saved after the Requested event and before loadAd, so the attempt counts even if
			// loading fails.
			editor.putLong("prefAmazonAdsInterstitialLastAttempt", System.currentTimeMillis());
			editor.apply();

	        interstitialAd.loadAd(new AdTargetingOptions());
        } catch (Exception e) {
        	e.printStackTrace();
        	listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
        	return;
        }
    }

    @Override
    @Keep
    public void showInterstitial() {
    	// Does nothing while no ad exists or while it is still loading, so an early call neither
    	// shows an ad nor reports anything.
    	if (interstitialAd == null || interstitialAd.isLoading()) {
    		return;
    	}
    	// If showAd returns true, only b() is called. If it returns false, b() and then c() are
    	// called and a show error is logged.
    	if (interstitialAd.showAd()) {
			if (interstitialListener != null) interstitialListener.b();
			AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Showed", "Admob_mediation");
		} else {
			if (interstitialListener != null) {
				interstitialListener.b();
				interstitialListener.c();
			}
			AnalyticsTracker.sendEvent("AmazonAds", "Interstitial_Error", "Admob_mediation" + " Show Error");
		}
    }
}
