// Stand-in for the MoPub SDK (not served here): only the members this app calls.
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

import standin.AdStandIns;

/** The banner view: a placeholder block. */
public class MoPubView extends FrameLayout {
	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private BannerAdListener listener;

	public MoPubView(Context context) {
		super(context);
		AdStandIns.block(this);
	}

	/**
	 * Ignored here, so loads work without an id; the SDK cannot request a banner without one.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		AdStandIns.load(() -> {
			if (listener != null) listener.onBannerLoaded(this);
		}, () -> {
			if (listener != null) listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
		});
	}

	public void destroy() {
	}
}
