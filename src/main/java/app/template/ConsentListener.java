/*
 * Reacts to the consent library's status update for the main activity. An unknown status from a
 * user in the EEA or of unknown location builds a consent form with personalized and
 * non-personalized choices, stores it on the activity and loads it, and the form shows itself once
 * loaded. An unknown status from anywhere else is recorded as personalized, and a known status is
 * written back unchanged.
 */
package app.template;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.brisatix.backgroundchanger.app.MainActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentListener implements ConsentInfoUpdateListener {
    public final MainActivity activity;
    public ConsentListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        URL privacyUrl;
        switch (consentStatus) {
            case UNKNOWN:
                if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
                    try {
                        // A malformed address is only logged, and the form is then built with a
                        // null privacy URL.
                        privacyUrl = new URL("https://policy.example/privacy.html");
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        privacyUrl = null;
                    }
                    // The form is stored on the activity before load() is called, because the
                    // loaded callback reads it back from the activity field.
                    activity.consentForm = new ConsentForm.Builder(activity, privacyUrl).withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        }

                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded: show it.
                            if (activity.consentForm != null) {
                                activity.consentForm.show();
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {

                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                        }
                    })
                            .withPersonalizedAdsOption().withNonPersonalizedAdsOption().build();
                    // Loading is asynchronous: the form is shown later in onConsentFormLoaded, not
                    // here.
                    activity.consentForm.load();
                } else {
                    // Outside the EEA the unknown status is set to personalized without asking the
                    // user.
                    ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                }
                break;
            case NON_PERSONALIZED:
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                break;
            case PERSONALIZED:
                ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
                break;
        }
    }

    /**
     * A failed update is ignored, so no form is shown and this listener changes no status.
     */
    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
    }
}
