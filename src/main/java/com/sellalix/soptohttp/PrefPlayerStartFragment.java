package com.sellalix.soptohttp;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class PrefPlayerStartFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // The name must be set before inflating, so values are read from and saved to
        // "pref_sellalix_user".
        getPreferenceManager().setSharedPreferencesName("pref_sellalix_user");
        addPreferencesFromResource(R.xml.pref_player_start);
    }
}
