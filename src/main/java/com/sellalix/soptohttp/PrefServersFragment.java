package com.sellalix.soptohttp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

public class PrefServersFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The name must be set before inflating, so values are read from and saved to
        // "pref_sellalix_user".
        getPreferenceManager().setSharedPreferencesName("pref_sellalix_user");
        addPreferencesFromResource(R.xml.pref_servers);

        SharedPreferences prefs = getActivity().getSharedPreferences("pref_sellalix_user", 0);
        // Each of the four prefix slots takes its default from a stored "...Default" key. A
        // missing or empty stored value leaves the default from the XML unchanged.
        String val1 = prefs.getString("prefSopcastPrefix1Default", null);
        if (!TextUtils.isEmpty(val1)) {
            Preference pref1 = findPreference("prefSopcastPrefix1");
            pref1.setDefaultValue(val1);
        }
        String val2 = prefs.getString("prefSopcastPrefix2Default", null);
        if (!TextUtils.isEmpty(val2)) {
            Preference pref2 = findPreference("prefSopcastPrefix2");
            pref2.setDefaultValue(val2);
        }
        String val3 = prefs.getString("prefSopcastPrefix3Default", null);
        if (!TextUtils.isEmpty(val3)) {
            Preference pref3 = findPreference("prefSopcastPrefix3");
            pref3.setDefaultValue(val3);
        }
        String val4 = prefs.getString("prefSopcastPrefix4Default", null);
        if (!TextUtils.isEmpty(val4)) {
            Preference pref4 = findPreference("prefSopcastPrefix4");
            pref4.setDefaultValue(val4);
        }
    }
}
