/*
 * Builds a two-button rating dialog whose buttons both end in stopShowing. That method writes
 * false under the rate_key preference in the private preferences file. The positive button then
 * tries the store app's market link and falls back to the web listing when no activity can open
 * it.
 */
package com.editor.app.helpers;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brisatix.backgroundchanger.R;

/**
 * Asks for a rating. Either choice stores rate_key = false, so PreviewActivity stops showing it;
 * "rate now" also opens the store listing.
 */
public class RateDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws IllegalStateException when the fragment is not attached, so the
        // dialog can only be built while it is.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, (dialog, which) -> {
                    // The flag is written before any launch, so it is stored even when neither
                    // listing can be opened.
                    stopShowing();
                    Intent intent;
                    try {
                        // Same order as RateClickListener: the market app first, then the web listing.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brisatix.backgroundchanger"));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Only reached when no installed activity handles the market scheme.
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brisatix.backgroundchanger"));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.rate_later, (dialog, which) -> stopShowing())
                .create();
    }

    /**
     * The file name and key come from string resources, so a reader of rate_key must use the same
     * two strings. apply updates the in-memory preferences at once and writes to disk in the
     * background.
     */
    public void stopShowing() {
        requireContext().getSharedPreferences(getString(R.string.shared_preferences), Context.MODE_PRIVATE)
                .edit()
                .putBoolean(getString(R.string.rate_key), false)
                .apply();
    }
}
