/*
 * Preference click handler that offers the app's share message as plain text through a chooser of
 * sharing apps.
 */
package app.template;

import android.content.Intent;

import androidx.preference.Preference;

import com.brisatix.backgroundchanger.R;
import com.brisatix.backgroundchanger.app.SettingsActivity;

public class ShareClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public ShareClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent sendIntent;
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The message text and the chooser title come from string resources, so they follow the
        // device language, while the subject is a fixed string.
        sendIntent.putExtra(Intent.EXTRA_TEXT, settings.getString(R.string.share_message));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Brisatix Application");
        // Both resource lookups go through the fragment, so it must be attached to its activity
        // when the click arrives.
        settings.startActivity(Intent.createChooser(sendIntent, settings.getResources().getString(R.string.share_using)), null);
        return true;
    }
}
