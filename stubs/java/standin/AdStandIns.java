// Shared part of the ad SDK stand-ins in stubs/java (AdMob, Amazon, Facebook Audience, MoPub,
// Millennial, AppBrain), not from any SDK: the placeholder block, the main-looper callbacks and the test-only hooks.
package standin;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AdStandIns {
	private static final Handler main = new Handler(Looper.getMainLooper());
	private static int failures;
	private static Runnable close;

	/** Test-only: the next count loads of any stand-in ad fail with its SDK's no-fill error (0 clears). */
	public static void failNextLoads(int count) {
		failures = count;
	}

	/** Test-only: closes the stand-in interstitial on screen; its SDK then reports dismissed. */
	public static void closeInterstitial() {
		Runnable r = close;
		close = null;
		if (r != null) main.post(r);
	}

	/** Reports a load on the main looper: failed if a test asked for it, else loaded. */
	public static void load(Runnable loaded, Runnable failed) {
		main.post(failures > 0 && failures-- > 0 ? failed : loaded);
	}

	/** Reports shown on the main looper; dismissed follows closeInterstitial. */
	public static void show(Runnable shown, Runnable dismissed) {
		close = dismissed;
		main.post(shown);
	}

	/** The placeholder: a solid block with the word "Ad". */
	public static void block(ViewGroup ad) {
		TextView text = new TextView(ad.getContext());
		text.setText("Ad");
		text.setGravity(Gravity.CENTER);
		text.setBackgroundColor(Color.DKGRAY);
		text.setTextColor(Color.WHITE);
		ad.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
