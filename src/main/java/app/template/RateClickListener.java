/*
 * Preference click handler that opens the app's listing in the store app, or the web page for the
 * same listing when no app can handle the store URI.
 */
package app.template;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

import com.brisatix.backgroundchanger.app.SettingsActivity;

public class RateClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public RateClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        try {
            // The market scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException, which the catch below handles by using the web address.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brisatix.backgroundchanger"));
            settings.startActivity(intent, null);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.brisatix.backgroundchanger"));
            settings.startActivity(intent, null);
        }
        // Returning true tells the preference framework that the click was handled.
        return true;
    }
}
