/*
 * Preference click handler that shows the app version in a long toast centered on the screen.
 */
package app.template;

import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.Preference;

import com.brisatix.backgroundchanger.app.SettingsActivity;

public class VersionClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsActivity.SettingsFragment settings;

    public VersionClickListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        Toast toast;
        // The version text is a fixed literal rather than a value read from the package, so it
        // stays the same when the package version changes.
        toast = Toast.makeText(settings.getContext(), "2.3.84", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Returning true marks the click as handled.
        return true;
    }
}
