// Stand-in for the AppBrain SDK (not served here): only the members this app calls, under the shrunk names it calls.
package com.appbrain.a;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;

import com.appbrain.c_2;

public final class ad {
	/** The menu entry: a title, and a click that is taken and shows nothing. */
	public static final class a implements c_2 {
		@Override
		public String a(Context context) {
			return "More apps";
		}

		@Override
		public void a(Activity activity, MenuItem item) {
			item.setOnMenuItemClickListener(menuItem -> true);
		}
	}
}
