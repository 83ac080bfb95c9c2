/*
 * Stand-in for the ad-consent SDK (com.google.ads.consent), which no registry serves here. There
 * is no consent server to ask, so the status stays unknown and so does the user's location, which
 * counts as possibly in the EEA.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context)
    {
        if (instance == null)
            instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown()
    {
        return true;
    }
}
