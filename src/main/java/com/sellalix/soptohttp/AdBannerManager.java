/*
 * Shows one banner in the main screen's adView container, taken from five ad networks tried in a
 * fixed order. tryCurrentSlot skips networks the device can't run and starts one load. Each load's
 * listener reports back through showBanner on success or slotFailed on failure, and slotFailed
 * moves on to the next slot. showBanner puts the view in the container and, for the first three
 * networks only, starts an AdRefreshHandler. clearBanner is the single teardown that reset and
 * slotFailed both rely on, so at most one network's view is held at a time.
 */
package com.sellalix.soptohttp;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.facebook.ads.a_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.millennialmedia.InlineAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * The main screen's banner in its adView container. The slots hold the ad networks in the order
 * they are tried; a network that fails to load gives way to the next slot. A loaded AdMob,
 * Facebook or Amazon banner is then refreshed by AdRefreshHandler while the screen is in front
 * (MoPub and Millennial refresh their own). reset() drops the banner and goes back to the first
 * slot.
 */
final class AdBannerManager {

	static final String TAG = "AdBannerManager";
	/** The networks of the slots, in the order they are tried. */
	private static final String[] SLOTS = {"Admob", "FacebookAudience", "AmazonAds", "MoPub", "MillennialMedia"};

	private final Activity activity;
	final RelativeLayout container;
	/**
	 * Index into SLOTS of the network being tried or shown; it reaches SLOTS.length once every
	 * usable network has failed, and then nothing more is requested until reset().
	 */
	int slotIndex = 0;
	/** SystemClock.elapsedRealtime() of the last banner request. */
	long lastAttemptTime = 0;
	/**
	 * Non-null only while a banner built by loadAdMob, loadFacebook or loadAmazon is in the
	 * container; refreshOrShow uses null to mean that no refresh is running.
	 */
	AdRefreshHandler refreshHandler = null;
	/**
	 * Of these five view fields, at most one is non-null, because clearBanner nulls all of them
	 * before the next slot loads; showBanner relies on this to pick which view to refresh.
	 */
	com.google.android.gms.ads.e adView = null;
	InlineAd millennialAd = null;
	AdLayout adLayout = null;
	com.facebook.ads.g facebookAdView = null;
	MoPubView bannerView = null;

	AdBannerManager(Activity activity, RelativeLayout container) {
		this.activity = activity;
		this.container = container;
	}

	/**
	 * clearBanner runs first so the old view and its refresh are gone before the slot goes back to
	 * 0; the caller must still call tryCurrentSlot to request again.
	 */
	final void reset() {
		clearBanner();
		slotIndex = 0;
	}

	/** Requests a banner from the slot's network, or from the next one it can use here. */
	final void tryCurrentSlot() {
		while (slotIndex < SLOTS.length && !isSlotActive(slotIndex)) slotIndex++;
		// All slots have been used up; for example, on API 14 an AdMob failure skips Facebook
		// (which needs 15) and goes to Amazon, and an Amazon failure then skips MoPub and
		// Millennial (which need 16) and ends here.
		if (slotIndex >= SLOTS.length) return;
		// Stamped before the load starts, so refreshOrShow's 15 s gap counts from the request and
		// not from its answer.
		lastAttemptTime = SystemClock.elapsedRealtime();
		// The case numbers must stay in step with the order of SLOTS and with isSlotActive.
		switch (slotIndex) {
			case 0:
				loadAdMob();
				break;
			case 1:
				loadFacebook();
				break;
			case 2:
				loadAmazon();
				break;
			case 3:
				loadMoPub();
				break;
			default:
				loadMillennial();
				break;
		}
	}

	/**
	 * Runs the same scan as tryCurrentSlot but leaves slotIndex alone and requests nothing.
	 */
	final int indexOfFirstActiveSlot() {
		int slot = 0;
		while (slot < SLOTS.length && !isSlotActive(slot)) slot++;
		return slot;
	}

	final boolean isAnyBannerVisible() {
		// Counts every child, so a banner that is still loading doesn't count until showBanner has
		// added it.
		return container.getChildCount() > 0;
	}

	final void stopRefresh() {
		// Drops only pending message 4, the refresh message, and keeps the handler so
		// refreshOrShow can schedule it again.
		if (refreshHandler != null) refreshHandler.removeMessages(4);
	}

	/** Back in front: the shown banner refreshes again, or a banner is requested if none shows. */
	final void refreshOrShow() {
		if (refreshHandler != null) {
			refreshHandler.scheduleNext();
		} else if (!isAnyBannerVisible() && SystemClock.elapsedRealtime() - lastAttemptTime >= 15000) {
			tryCurrentSlot();
		}
	}

	/** The slot's network works on this device (the API levels its adapter asks for). */
	private boolean isSlotActive(int slot) {
		// Slots 0 and 2 (AdMob and Amazon) fall to the default case and work on every API level.
		switch (slot) {
			case 1:
				return AdManager.getInstance().checkSdk15();
			case 3:
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
			case 4:
				return AdManager.getInstance().checkSdk16();
			default:
				return true;
		}
	}

	private void loadAdMob() {
		final com.google.android.gms.ads.e view = new com.google.android.gms.ads.e(activity);
		// The larger of the two sizes is used only when fitsScreen finds at least 728 by 450 dp.
		view.setAdSize(AdManager.fitsScreen(activity, 728, 450) ? AdSize.d : AdSize.a);
		view.setAdUnitId("YOUR_ADMOB_BANNER_AD_UNIT_ID");
		view.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				showBanner(view);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				slotFailed(view);
			}
		});
		// The view is held before the request so that showBanner, reached from the listener, finds
		// it and gives it its refresh.
		adView = view;
		AdRequest.Builder builder = new AdRequest.Builder();
		TestDeviceIds.addTestDevices(builder);
		// Records the request time for AdRefreshHandler; the AdsTest refresh test reads this
		// static.
		AdRefreshHandler.admobLastRequest = SystemClock.elapsedRealtime();
		view.a(builder.build());
	}

	private void loadFacebook() {
		final com.facebook.ads.g view = new com.facebook.ads.g(activity, "YOUR_FACEBOOK_BANNER_PLACEMENT_ID", AdManager.getFacebookBannerSize(activity));
		view.setAdListener(new com.facebook.ads.d() {
			@Override
			public void a(a_2 ad) {
				showBanner(view);
			}

			@Override
			public void a(com.facebook.ads.c error) {
				slotFailed(view);
			}

			@Override
			public void a() {
			}

			@Override
			public void b() {
			}
		});
		facebookAdView = view;
		// Like admobLastRequest, stored in a static so it outlives this manager and the screen.
		AdRefreshHandler.facebookLastRequest = SystemClock.elapsedRealtime();
		view.a_4.b();
		com.facebook.ads.g.b();
	}

	private void loadAmazon() {
		// The key is set again before every Amazon load.
		AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
		final AdLayout view = new AdLayout(activity, AdManager.getAmazonBannerSize(activity));
		view.setListener(new com.amazon.device.ads.AdListener() {
			@Override
			public void onAdLoaded(Ad ad, AdProperties properties) {
				showBanner(view);
			}

			@Override
			public void onAdFailedToLoad(Ad ad, AdError error) {
				slotFailed(view);
			}

			@Override
			public void onAdExpanded(Ad ad) {
			}

			@Override
			public void onAdCollapsed(Ad ad) {
			}

			@Override
			public void onAdDismissed(Ad ad) {
			}
		});
		adLayout = view;
		// AdsTest resets this static before each test, and an adapter test idles 15 s past it.
		AdRefreshHandler.amazonLastRequest = SystemClock.elapsedRealtime();
		view.loadAd(new AdTargetingOptions());
	}

	private void loadMoPub() {
		final MoPubView view = new MoPubView(activity);
		// MoPub gets no lastRequest stamp and no AdRefreshHandler in showBanner, so after it
		// loads, refreshing is left to MoPub.
		view.setAdUnitId(AdManager.fitsScreen(activity, 728, 450) ? "YOUR_MOPUB_LEADERBOARD_AD_UNIT_ID" : "YOUR_MOPUB_BANNER_AD_UNIT_ID");
		view.setBannerAdListener(new MoPubView.BannerAdListener() {
			@Override
			public void onBannerLoaded(MoPubView banner) {
				showBanner(view);
			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				slotFailed(view);
			}

			@Override
			public void onBannerClicked(MoPubView banner) {
			}

			@Override
			public void onBannerExpanded(MoPubView banner) {
			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {
			}
		});
		bannerView = view;
		view.loadAd();
	}

	private void loadMillennial() {
		// The inline ad draws into the layout it is made for.
		final RelativeLayout view = new RelativeLayout(activity);
		// The listener reports this wrapper layout, not the InlineAd, so showBanner and slotFailed
		// check the parent of the wrapper.
		final InlineAd inlineAd = InlineAd.createInstance("YOUR_MILLENNIAL_BANNER_PLACEMENT_ID", view);
		inlineAd.setListener(new InlineAd.InlineListener() {
			@Override
			public void onRequestSucceeded(InlineAd ad) {
				showBanner(view);
			}

			@Override
			public void onRequestFailed(InlineAd ad, InlineAd.InlineErrorStatus errorStatus) {
				slotFailed(view);
			}

			@Override
			public void onClicked(InlineAd ad) {
			}

			@Override
			public void onResize(InlineAd ad, int width, int height) {
			}

			@Override
			public void onResized(InlineAd ad, int width, int height, boolean toOriginalSize) {
			}

			@Override
			public void onExpanded(InlineAd ad) {
			}

			@Override
			public void onCollapsed(InlineAd ad) {
			}

			@Override
			public void onAdLeftApplication(InlineAd ad) {
			}
		});
		millennialAd = inlineAd;
		inlineAd.request(new InlineAd.InlineAdMetadata().setAdSize(AdManager.getMillennialBannerSize(activity)));
	}

	/** A loaded banner goes into the container; AdMob, Facebook and Amazon get their refresh. */
	private void showBanner(View banner) {
		// Each listener passes the view it was created for, and that view already has a parent
		// once a refresh of it reloads; the early return also stops a second AdRefreshHandler from
		// being made on each refresh.
		if (banner.getParent() != null) return;    // a refreshed banner stays where it is
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The banner sits at the bottom of the container, centred across its width.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		container.addView(banner, params);

		// Only one of these fields can be set (see adView), so the order of the checks doesn't
		// matter; MoPub and Millennial return here without a handler.
		if (adView != null) {
			refreshHandler = new AdRefreshHandler(activity, adView, 0);
		} else if (facebookAdView != null) {
			refreshHandler = new AdRefreshHandler(activity, facebookAdView, 0);
		} else if (adLayout != null) {
			refreshHandler = new AdRefreshHandler(activity, adLayout, 0);
		} else {
			return;
		}
		// Each refresh moves lastAttemptTime forward, so refreshOrShow's 15 s gap also counts from
		// the latest refresh.
		refreshHandler.listener = new AdRefreshHandler.OnRefreshListener() {
			@Override
			public void onRefresh() {
				lastAttemptTime = SystemClock.elapsedRealtime();
			}
		};
		refreshHandler.scheduleNext();
	}

	/** The slot's network had no banner: the next slot is tried. A failed refresh keeps the shown banner. */
	private void slotFailed(View banner) {
		if (banner.getParent() != null) return;
		// Tearing down first nulls the failed network's field, so the next slot's showBanner
		// doesn't start a refresh for the wrong view.
		clearBanner();
		slotIndex++;
		// This recurses through slotFailed if the next load also fails at once, and it stops at
		// the end of SLOTS.
		tryCurrentSlot();
	}

	private void clearBanner() {
		// The listener is cleared as well as the queued message, so a refresh already under way no
		// longer moves lastAttemptTime.
		if (refreshHandler != null) {
			refreshHandler.removeMessages(4);
			refreshHandler.listener = null;
			refreshHandler = null;
		}
		// Views are removed before they are destroyed, so isAnyBannerVisible reads false straight
		// away.
		container.removeAllViews();
		if (adView != null) {
			adView.setAdListener(null);
			adView.c();
			adView = null;
		}
		if (millennialAd != null) {
			millennialAd.setListener(null);
			millennialAd = null;
		}
		if (adLayout != null) {
			adLayout.setListener(null);
			adLayout.destroy();
			adLayout = null;
		}
		if (facebookAdView != null) {
			facebookAdView.setAdListener(null);
			facebookAdView.a();
			facebookAdView = null;
		}
		if (bannerView != null) {
			bannerView.setBannerAdListener(null);
			bannerView.destroy();
			bannerView = null;
		}
	}
}
