// Stand-in for the Millennial Media SDK (not served here): only the members this app calls.
package com.millennialmedia;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import standin.AdStandIns;

/** An inline (banner) ad shown in the container it is made for: a placeholder block there. */
public final class InlineAd {
	public static class AdSize {
		public static final AdSize BANNER = new AdSize(320, 50);
		public static final AdSize LEADERBOARD = new AdSize(728, 90);

		public final int width;
		public final int height;

		public AdSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class InlineAdMetadata {
		public InlineAdMetadata setAdSize(AdSize size) {
			return this;
		}
	}

	public static class InlineErrorStatus {
		private final int code;

		InlineErrorStatus(int code) {
			this.code = code;
		}

		public int getErrorCode() {
			return code;
		}
	}

	public interface InlineListener {
		void onRequestSucceeded(InlineAd ad);

		void onRequestFailed(InlineAd ad, InlineErrorStatus errorStatus);

		void onClicked(InlineAd ad);

		void onResize(InlineAd ad, int width, int height);

		void onResized(InlineAd ad, int width, int height, boolean toOriginalSize);

		void onExpanded(InlineAd ad);

		void onCollapsed(InlineAd ad);

		void onAdLeftApplication(InlineAd ad);
	}

	private InlineListener listener;

	public static InlineAd createInstance(String placementId, ViewGroup container) {
		// The placeholder goes into the container at once, even if every later load fails; the SDK
		// puts ad content in the container only after a request succeeds.
		RelativeLayout block = new RelativeLayout(container.getContext());
		AdStandIns.block(block);
		container.addView(block, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return new InlineAd();
	}

	public void setListener(InlineListener listener) {
		this.listener = listener;
	}

	/** Loads; a failure is no fill (code 5). */
	public void request(InlineAdMetadata metadata) {
		AdStandIns.load(() -> {
			if (listener != null) listener.onRequestSucceeded(this);
		}, () -> {
			if (listener != null) listener.onRequestFailed(this, new InlineErrorStatus(5));
		});
	}
}
