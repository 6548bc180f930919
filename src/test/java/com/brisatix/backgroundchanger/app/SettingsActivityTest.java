/*
 * Checks the settings screen's four entries and what each one starts, reaching the screen the same
 * way the home screen does. tap clicks one row and takes the next started activity, so every check
 * sees the intent of its own tap. The version row shows a toast instead of starting an activity.
 * The second test makes the package manager resolve only the web link and checks that the rate
 * entry falls back to it.
 */
package com.brisatix.backgroundchanger.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brisatix.backgroundchanger.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.ContentServer;
import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings list and what each entry starts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The two targets the rate entry can open: the store app's link and the store's web page for
     * the same package.
     */
    private static final String MARKET = "market://details?id=com.brisatix.backgroundchanger";
    private static final String WEB = "https://play.google.com/store/apps/details?id=com.brisatix.backgroundchanger";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The list belongs to the SettingsFragment placed at R.id.content. The cast fails if another
     * fragment sits there.
     */
    private static RecyclerView list(SettingsActivity settings) {
        return ((SettingsActivity.SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.content)).getListView();
    }

    /**
     * Returns null when the click starts nothing.
     */
    private static Intent tap(SettingsActivity settings, int entry) {
        list(settings).getChildAt(entry).performClick();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void fourEntriesFromTheHomeScreenEachDoTheirJob() throws Exception {
        // The server and media folder exist only so that MainActivity can launch. The server is
        // stopped as soon as the settings screen is built, since no entry is checked against it.
        ContentServer server = ContentServer.start(tmp.newFolder("data"));
        Host.device(tmp.newFolder("media"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings).performClick();
        // Built from the intent that the home screen's settings button started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        server.stop();
        RecyclerView list = list(settings);
        String[] titles = {"Rate the app", "Share the app", "Send feedback", "Version"};
        // getChildCount counts only laid-out rows, so all four rows must fit on screen.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.title)).getText().toString());
        }

        assertEquals(Uri.parse(MARKET), tap(settings, 0).getData());

        // Share wraps an ACTION_SEND plain-text intent in a chooser titled with share_using.
        Intent share = tap(settings, 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(settings.getString(R.string.share_using), share.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(settings.getString(R.string.share_message), send.getStringExtra(Intent.EXTRA_TEXT));

        // Feedback is also a chooser, around an ACTION_SENDTO mail intent with a fixed subject.
        Intent feedback = tap(settings, 2);
        assertEquals("Send using", feedback.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@studio.example", mail.getDataString());
        assertEquals("Feedback for brisatix", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The version row starts no activity: its version name is read from the latest toast.
        list.getChildAt(3).performClick();
        assertEquals("2.3.84", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAppAnswers() {
        // Only a browser answers: the market link finds no activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent no
        // activity resolves. This ResolveInfo makes only the web VIEW intent resolvable, so the
        // entry must fall back from the market link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
        // Built directly, without MainActivity, because this test needs no server.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Uri.parse(WEB), tap(settings, 0).getData());
    }
}
