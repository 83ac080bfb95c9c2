/*
 * Stand-in for the ad-consent SDK (com.google.ads.consent), which no registry serves here.
 */
package com.google.ads.consent;

public interface ConsentFormListener
{
    void onConsentFormLoaded();

    void onConsentFormOpened();

    void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    void onConsentFormError(String reason);
}
