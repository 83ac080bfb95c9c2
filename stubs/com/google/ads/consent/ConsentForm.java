/*
 * Stand-in for the ad-consent SDK (com.google.ads.consent), which no registry serves here. The
 * form is a plain dialog that offers the options the builder asked for.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm
{
    private final Builder mBuilder;

    private ConsentForm(Builder builder)
    {
        mBuilder = builder;
    }

    public void load()
    {
        new Handler(Looper.getMainLooper()).post(() -> mBuilder.listener.onConsentFormLoaded());
    }

    public void show()
    {
        final List<String> labels = new ArrayList<>();
        final List<ConsentStatus> statuses = new ArrayList<>();
        if (mBuilder.personalized)
        {
            labels.add("Personalized ads");
            statuses.add(ConsentStatus.PERSONALIZED);
        }
        if (mBuilder.nonPersonalized)
        {
            labels.add("Non-personalized ads");
            statuses.add(ConsentStatus.NON_PERSONALIZED);
        }
        if (mBuilder.adFree)
        {
            labels.add("Ad-free version");
            statuses.add(ConsentStatus.UNKNOWN);
        }
        new AlertDialog.Builder(mBuilder.context)
                .setTitle("Privacy: " + mBuilder.privacyUrl)
                .setCancelable(false)
                .setItems(labels.toArray(new String[0]), (dialog, which) ->
                        mBuilder.listener.onConsentFormClosed(statuses.get(which),
                                mBuilder.adFree && which == labels.size() - 1))
                .show();
        mBuilder.listener.onConsentFormOpened();
    }

    public static class Builder
    {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyUrl)
        {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption()
        {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption()
        {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption()
        {
            adFree = true;
            return this;
        }

        public ConsentForm build()
        {
            return new ConsentForm(this);
        }
    }
}
