/*
 * Shows the general settings stored in "pref_sellalix_user". A timeout change is saved only when
 * it parses to a whole number of at least 5, and the display mode option is disabled on screens
 * under 320dp wide or tall. On such a screen its stored value is also removed.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.DisplayMetrics;

public class PrefGeneralFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The name must be set before inflating, so values are read from and saved to
        // "pref_sellalix_user".
        getPreferenceManager().setSharedPreferencesName("pref_sellalix_user");
        addPreferencesFromResource(R.xml.pref_general);

        // This is the same file the screen writes to, so removing a key here removes the value the
        // screen would show.
        SharedPreferences prefs = getActivity().getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);

        Preference prefTimeout = findPreference("prefTimeout");
        prefTimeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // Returning false rejects the change, so nothing is saved: "4" is rejected and
                    // "5" is accepted, while "abc" or a null value throws, is caught, and is
                    // rejected.
                    int timeoutValue = Integer.parseInt((String)newValue);
                    if (timeoutValue >= 5) {
                        return true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        // display mode needs at least 320dp in both directions
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Both sides must pass, so a screen 300dp wide is too small even if it is 600dp tall.
        float widthDp = DeviceUtils.pxToDp(metrics.widthPixels);
        float heightDp = DeviceUtils.pxToDp(metrics.heightPixels);
        boolean largeEnough = (widthDp >= 320f) && (heightDp >= 320f);
        Preference prefDisplayMode = findPreference("prefDisplayMode");
        prefDisplayMode.setEnabled(largeEnough);
        if (!largeEnough) {
            // The stored choice is removed so that a disabled option does not keep a value set
            // earlier.
            prefs.edit().remove("prefDisplayMode").apply();
        }
    }
}
