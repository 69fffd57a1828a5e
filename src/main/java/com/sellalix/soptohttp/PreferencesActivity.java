/*
 * Preference screen that builds its headers from XML and hosts seven fragment classes.
 * isValidFragment both acts as the fragment allow-list and records the last requested fragment
 * name. The options menu uses that name to reset only that fragment's keys, listed in PrefKeys, in
 * the "pref_sellalix_user" file, or resets every group. The TV display header is dropped when
 * DeviceUtils reports that TV display is disabled, and the activity always returns result code 3.
 */
package com.sellalix.soptohttp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.List;

/**
 * Utility class to create a Preference page.
 * 
 */
@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesActivity extends PreferenceActivity {
	private static final String TAG = PreferencesActivity.class.getSimpleName();
	/**
	 * Null until a fragment name has been checked; the reset action then simply finishes the
	 * activity.
	 */
	private String currentFragmentName = null;

	/**
	 * Each clear helper removes its group's keys, so later reads fall back to their defaults.
	 */
	private static void clearGeneralPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.generalPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearSafetyStopPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.stopPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearPlayerStartPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.startPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearServersPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.domainPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearAlertsPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.alertPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearStatusItemsPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.statusPrefs ) {
			editor.remove(key);
		}
	}
	
	private static void clearOverscanPreferences(SharedPreferences.Editor editor) {
		for (String key : PrefKeys.overscanPrefs ) {
			editor.remove(key);
		}
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The name is recorded even when it is rejected, and the latest call wins.
		currentFragmentName  = fragmentName;
		return 
			   PrefGeneralFragment.class.getName().equals(fragmentName)
			|| PrefSafetyStopFragment.class.getName().equals(fragmentName)
			|| PrefPlayerStartFragment.class.getName().equals(fragmentName)
			|| PrefOverscanCompFragment.class.getName().equals(fragmentName)
			|| PrefServersFragment.class.getName().equals(fragmentName)
			|| PrefAlertsFragment.class.getName().equals(fragmentName)
			|| PrefStatusItemsFragment.class.getName().equals(fragmentName);
    }
	
	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
		// The matching header is found first and removed after the loop, so the list is not
		// changed while it is being iterated.
		if (!DeviceUtils.isTvDisplayEnabled(this)) {
			Header header = null;
			for (Header head : target) {
				if (head.id == R.id.pref_header_tv_display) {
					header = head;
					break;
				}
			}
			if (header != null) {
				target.remove(header);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Window features must be requested before super.onCreate; a failure here is logged
			// and reported to analytics but does not stop the activity.
			requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
		} catch (Exception e) {
			e.printStackTrace();
			AnalyticsTracker.sendEvent("Error", TAG, SopUtils.stackTraceToString(e));
		}
		super.onCreate(savedInstanceState);

        DeviceUtils.applyOverscan(this);
        // Result code 3 is returned to the caller whether or not anything was changed.
        setResult(3);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.reset_preferences:
			String curr = currentFragmentName;
			if (curr == null) {
				finish();
				break;
			}
			SharedPreferences preferenceFile = getSharedPreferences("pref_sellalix_user", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferenceFile.edit();
			// A name that matches no group leaves the editor empty; it is still applied and the
			// activity still finishes.
			if (PrefGeneralFragment.class.getName().equals(curr)) {
				clearGeneralPreferences(editor);
			} else if (PrefSafetyStopFragment.class.getName().equals(curr)) {
				clearSafetyStopPreferences(editor);
			} else if (PrefPlayerStartFragment.class.getName().equals(curr)) {
				clearPlayerStartPreferences(editor);
			} else if (PrefServersFragment.class.getName().equals(curr)) {
				clearServersPreferences(editor);
			} else if (PrefAlertsFragment.class.getName().equals(curr)) {
				clearAlertsPreferences(editor);
			} else if (PrefStatusItemsFragment.class.getName().equals(curr)) {
				clearStatusItemsPreferences(editor);
			} else if (PrefOverscanCompFragment.class.getName().equals(curr)) {
				clearOverscanPreferences(editor);
			}
            editor.apply();
            finish();
			break;
		case R.id.reset_all_preferences:
			// Reuses the editor variable declared in the previous case, because both cases share
			// the switch scope.
			editor = getSharedPreferences("pref_sellalix_user", MODE_PRIVATE).edit();
			
			clearGeneralPreferences(editor);
			clearSafetyStopPreferences(editor);
			clearPlayerStartPreferences(editor);
			clearServersPreferences(editor);
			clearAlertsPreferences(editor);
			clearStatusItemsPreferences(editor);
			clearOverscanPreferences(editor);
			
			editor.apply();
			finish();
			break;
        default:
            break;
        }
		
		// Returns true for every item, including ones this switch does not handle.
		return true;
	}

	@Override
	protected void onStart() {
		AnalyticsTracker.setCustomDimension(TAG);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
}
