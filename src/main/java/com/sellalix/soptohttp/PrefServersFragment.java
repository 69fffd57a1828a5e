package com.sellalix.soptohttp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

public class PrefServersFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The name must be set before inflating, so values are read from and saved to
        // "pref_sellalix_user".
        getPreferenceManager().setSharedPreferencesName("pref_sellalix_user");
        // Inflating stores the XML default of each key not stored yet, so those keys are noted first.
        Set<String> storedKeys = new HashSet<>(getActivity().getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE).getAll().keySet());
        addPreferencesFromResource(R.xml.pref_servers);

        SharedPreferences prefs = getActivity().getSharedPreferences("pref_sellalix_user", Context.MODE_PRIVATE);
        // Each of the four prefix slots takes its default from a stored "...Default" key, shown and
        // saved in a slot not stored before. A missing or empty stored value leaves the default
        // from the XML unchanged.
        String val1 = prefs.getString("prefSopcastPrefix1Default", null);
        if (!TextUtils.isEmpty(val1)) {
            Preference pref1 = findPreference("prefSopcastPrefix1");
            pref1.setDefaultValue(val1);
            if (!storedKeys.contains("prefSopcastPrefix1")) ((EditTextPreference) pref1).setText(val1);
        }
        String val2 = prefs.getString("prefSopcastPrefix2Default", null);
        if (!TextUtils.isEmpty(val2)) {
            Preference pref2 = findPreference("prefSopcastPrefix2");
            pref2.setDefaultValue(val2);
            if (!storedKeys.contains("prefSopcastPrefix2")) ((EditTextPreference) pref2).setText(val2);
        }
        String val3 = prefs.getString("prefSopcastPrefix3Default", null);
        if (!TextUtils.isEmpty(val3)) {
            Preference pref3 = findPreference("prefSopcastPrefix3");
            pref3.setDefaultValue(val3);
            if (!storedKeys.contains("prefSopcastPrefix3")) ((EditTextPreference) pref3).setText(val3);
        }
        String val4 = prefs.getString("prefSopcastPrefix4Default", null);
        if (!TextUtils.isEmpty(val4)) {
            Preference pref4 = findPreference("prefSopcastPrefix4");
            pref4.setDefaultValue(val4);
            if (!storedKeys.contains("prefSopcastPrefix4")) ((EditTextPreference) pref4).setText(val4);
        }
    }
}
