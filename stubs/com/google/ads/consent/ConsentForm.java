// Stand-in for the ads consent SDK's ConsentForm (com.google.ads.consent, not served by any
// registry here). The SDK's web form cannot be loaded here; the stand-in asks the same question in
// a plain dialog with the options the builder enabled, stores the answer in ConsentInformation and
// reports it to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {

    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * The stub reports the form as loaded at once. The SDK loads a web form first and may call
     * onConsentFormError instead.
     */
    public void load() {
        if (builder.listener != null)
            builder.listener.onConsentFormLoaded();
    }

    /**
     * The stub shows a dialog whether or not load was called. The SDK shows only a form that has
     * been loaded, and reports an error otherwise.
     */
    public void show() {
        final List<String> labels = new ArrayList<>();
        final List<ConsentStatus> answers = new ArrayList<>();
        if (builder.personalized) { labels.add("Personalized ads"); answers.add(ConsentStatus.PERSONALIZED); }
        if (builder.nonPersonalized) { labels.add("Non-personalized ads"); answers.add(ConsentStatus.NON_PERSONALIZED); }
        if (builder.adFree) { labels.add("Ad-free version"); answers.add(null); }
        new AlertDialog.Builder(builder.context)
                .setTitle("May we use your data to show you ads? (" + builder.privacyPolicyUrl + ")")
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConsentStatus status = answers.get(which) != null ? answers.get(which) : ConsentStatus.UNKNOWN;
                        ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                        if (builder.listener != null)
                            builder.listener.onConsentFormClosed(status, answers.get(which) == null);
                    }
                })
                .setCancelable(false)
                .show();
        if (builder.listener != null)
            builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicyUrl;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
            this.privacyPolicyUrl = privacyPolicyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
