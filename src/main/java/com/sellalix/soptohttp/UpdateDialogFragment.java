/*
 * Shows an update prompt that the back key and outside touches can't dismiss; its positive button
 * opens a store or other update link. The link comes from "prefUpdateUri" in the app preferences,
 * falling back to the market page for this package. The "later" button exists only when the flag
 * read through choosePreferences allows it.
 */
package com.sellalix.soptohttp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class UpdateDialogFragment extends DialogFragment {
    public UpdateDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        final SharedPreferences prefs =  getActivity().getSharedPreferences("pref_sellalix_app", Context.MODE_PRIVATE);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomTheme_Holo_Alert);
        builder.setMessage(getString(R.string.update_text, "Sop to Http"))
                .setTitle(getString(R.string.update_title, "Sop to Http"))
                .setIcon(getActivity().getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.update_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The URI is read on each click, so a value stored after the
                                // dialog was built still applies.
                                Uri uri = Uri.parse(prefs.getString("prefUpdateUri", "market://details?id=" + getActivity().getPackageName()));
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    getActivity().startActivity(marketIntent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), "Can't find market app on the device!", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                );

        // A stored "prefUpdateCancelEnabled" of false leaves the positive button as the only way
        // out. The null listener means "later" simply closes the dialog.
        if (DeviceUtils.choosePreferences("prefUpdateCancelEnabled", prefs, getActivity()).getBoolean("prefUpdateCancelEnabled", true)) {
            builder.setNeutralButton(getActivity().getString(R.string.update_later), null);
        }

        // The fragment's own cancelable flag is what governs its dialog, so this call, not the
        // builder's setCancelable, blocks the back key and outside touches.
        setCancelable(false);
        return builder.create();


    }
}
