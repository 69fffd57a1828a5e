// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

/** The "more apps" menu entry. */
public interface c_2 {
	/** The entry's title. */
	String a(Context context);

	/** Hooks the added menu item up. */
	void a(Activity activity, MenuItem item);
}
