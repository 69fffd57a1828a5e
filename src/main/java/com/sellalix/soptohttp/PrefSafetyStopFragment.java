/*
 * Shows the safety-stop settings stored in "pref_sellalix_user". The service checkbox controls the
 * main and status checkboxes: turning it on disables and unchecks both, and turning it off enables
 * and checks both again. A delay change is saved only when it parses to at least 30. The silent
 * option is removed from the screen unless both interstitial flags in "pref_sellalix_app" are
 * stored as false.
 */
package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class PrefSafetyStopFragment extends PreferenceFragment {
    private static final String TAG = "PrefSafetyStopFragment";

    /**
     * While the service safety stop is on, the main and status safety stops are disabled and unchecked.
     */
    private void applyServiceSafetyStop(boolean serviceEnabled) {
        // Both preferences must exist in pref_safety_stop, or the casts and calls below fail.
        // Turning the service off always re-checks both boxes, whatever they held before it was
        // turned on.
        CheckBoxPreference prefSafetyStopMain = (CheckBoxPreference) findPreference("prefSafetyStopMain");
        CheckBoxPreference prefSafetyStopStatus = (CheckBoxPreference) findPreference("prefSafetyStopStatus");

        if (serviceEnabled) {
            prefSafetyStopMain.setEnabled(false);
            prefSafetyStopStatus.setEnabled(false);
            prefSafetyStopMain.setChecked(false);
            prefSafetyStopStatus.setChecked(false);
        }
        else {
            prefSafetyStopMain.setEnabled(true);
            prefSafetyStopStatus.setEnabled(true);
            prefSafetyStopMain.setChecked(true);
            prefSafetyStopStatus.setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The name must be set before inflating, so values are read from and saved to
        // "pref_sellalix_user".
        getPreferenceManager().setSharedPreferencesName("pref_sellalix_user");
        addPreferencesFromResource(R.xml.pref_safety_stop);

        Preference delay = findPreference("prefSafetyStopDelay");
        delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // For example, "29" is rejected and "30" is accepted; text that does not parse
                    // is caught and rejected as well.
                    int delayValue = Integer.parseInt((String)newValue);
                    if (delayValue >= 30) {
                        return true;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }
        });

        CheckBoxPreference prefSafetyStopService = (CheckBoxPreference) findPreference("prefSafetyStopService");
        // On open, only a service stop that is on changes the other boxes; their stored choice stays.
        if (prefSafetyStopService.isChecked()) applyServiceSafetyStop(true);
        prefSafetyStopService.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    // The new value of a checkbox preference is a Boolean. The change is accepted
                    // even if updating the other boxes throws, because true is returned after the
                    // catch.
                    applyServiceSafetyStop((Boolean)newValue);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        SharedPreferences prefs = getActivity().getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
        // Both flags default to true when missing, so the silent option stays only when both are
        // stored as false; main false with status missing still removes it.
        boolean interstitialsEnabled = prefs.getBoolean("prefInterstitialStatusEnabled", true) || prefs.getBoolean("prefInterstitialMainEnabled", true);
        if (interstitialsEnabled) {
            // Removal is done on the root screen, so prefSafetyStopSilent must be a direct child
            // of it.
            this.getPreferenceScreen().removePreference(findPreference("prefSafetyStopSilent"));
        }
    }
}
