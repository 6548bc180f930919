/*
 * Preference click handler that opens a chooser of email apps for sending feedback, with the
 * recipient and subject already filled in.
 */
package app.template;

import android.content.Intent;
import android.net.Uri;

import androidx.preference.Preference;

import com.brisatix.backgroundchanger.app.SettingsActivity;

public class FeedbackClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public FeedbackClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent;
        intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:feedback@studio.example")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, "feedback@studio.example");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for brisatix");
        // createChooser makes the user pick an app every time, and returning true marks the click
        // as handled so the preference takes no other action.
        settings.startActivity(Intent.createChooser(intent, "Send using"), null);
        return true;
    }
}
