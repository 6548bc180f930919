/*
 * Hosts the app's settings screen: a toolbar used as the action bar, and a preference fragment
 * built from an XML resource. The fragment attaches a click listener to each of four preferences,
 * and each listener receives the fragment itself.
 */
package com.brisatix.backgroundchanger.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.brisatix.backgroundchanger.R;

import app.template.FeedbackClickListener;
import app.template.RateClickListener;
import app.template.ShareClickListener;
import app.template.VersionClickListener;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace clears any fragment already in R.id.content before adding the new one. After
        // recreation, a fresh SettingsFragment takes the place of any restored one instead of
        // being stacked on it.
        transaction.replace(R.id.content, new SettingsFragment());
        transaction.commit();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Each findPreference below returns null when its key is absent from
            // R.xml.preferences, so "rate", "share", "feedback" and "version" must all exist there
            // to avoid a NullPointerException.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            findPreference("rate").setOnPreferenceClickListener(new RateClickListener(this));
            findPreference("share").setOnPreferenceClickListener(new ShareClickListener(this));
            findPreference("feedback").setOnPreferenceClickListener(new FeedbackClickListener(this));
            findPreference("version").setOnPreferenceClickListener(new VersionClickListener(this));
        }
    }
}
