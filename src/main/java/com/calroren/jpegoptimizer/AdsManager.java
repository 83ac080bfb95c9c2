/*
 * Adds Google Mobile Ads to an activity, together with a GDPR consent flow. When no consent choice
 * is stored, it asks the consent SDK whether the user is in or possibly in the EEA, and if so
 * loads and shows a consent form whose result is written to Prefs. onCreate builds one ad request,
 * which asks for non-personalized ads when the stored choice is 0. That request serves a banner in
 * the adsplace layout and a preloaded interstitial. showInterstitial either shows the ad or goes
 * straight to the activity's AfterInterstitial continuation; when an ad is shown, the listener
 * runs the continuation later and reloads the ad. The consent form lives in a static field shared
 * by all instances.
 */
package com.calroren.jpegoptimizer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.net.MalformedURLException;
import java.net.URL;

public class AdsManager extends AdsManagerBase
{

    //google  AdMob
    static final int ADMOB_ID=1;
    /**
     * Values for useAds; initOnStart compares useAds only with ADMOB_ID.
     */
    static final int ADINCUBE_ID=2;

    /**
     * Picks the ad network; MobileAds.initialize runs only when this equals ADMOB_ID.
     */
    static int useAds = ADMOB_ID;

    /**
     * The app ID goes to MobileAds.initialize; the publisher ID is the only entry in the consent
     * update request.
     */
    static String adMobID = "YOUR_ADMOB_APP_ID";
    static String adMobPublisherID = "YOUR_ADMOB_PUBLISHER_ID";
    /**
     * Unit IDs that onCreate assigns to the banner and the interstitial.
     */
    String adMobBannerID = "YOUR_ADMOB_BANNER_ID";
    String adMobInterstitialID = "YOUR_ADMOB_INTERSTITIAL_ID";
    /**
     * Created and given its listener in onCreate, so showInterstitial must not run before
     * onCreate.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Null unless the activity passed to onCreate implements AfterInterstitial; while null, no
     * continuation is called.
     */
    AfterInterstitial mAfterInterstitial = null;
    /**
     * Set while a shown interstitial owes the caller its continuation.
     */
    boolean mRequested = false;
    private AdView mAdView;
    private RewardedVideoAd mRewardedVideoAd = null;

    //adincube
    static final String adinCubeID = "YOUR_ADINCUBE_APP_ID";
    /**
     * Static so the load callback can reach the form built in showConsent; onDestroy sets it back
     * to null.
     */
    static ConsentForm mForm;



    /**
     * Sends an asynchronous consent update for the single publisher ID. On success it stores the
     * EEA flag and shows the form only inside or possibly inside the EEA. On failure nothing is
     * stored. The view argument is only passed on to showConsent.
     */
    static public void checkGDPRDataUsage(final Activity activity, final View view)
    {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {adMobPublisherID};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener()
        {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus)
            {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                // Unknown location counts as EEA, so the form also appears when the location
                // cannot be determined.
                boolean isEEA = consentInformation.isRequestLocationInEeaOrUnknown() ;
                Prefs.setGDPRValid(activity,isEEA);
                if(isEEA)
                {
                    showConsent(activity, view);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription)
            {
                // User's consent status failed to update.
            }
        });
    }

    /**
     * A stored consent of -1 means no choice yet, so the consent check starts; 1 and 0 are written
     * by the form. Any Throwable is swallowed, so ad setup cannot crash the calling activity.
     */
    static public void initOnStart(Activity activity)
    {
        try
        {
            int gdpr = Prefs.getGDPRConsent(activity);
            if(gdpr == -1)
            {
                checkGDPRDataUsage(activity, null);
            }
            // The consent update is asynchronous, so SDK initialization goes ahead without waiting
            // for it.
            if(useAds == ADMOB_ID)
            {
                MobileAds.initialize(activity, adMobID);
            }
        }
        catch (Throwable t){}
    }



    private static void showConsent(final Activity activity, final View view)
    {
        URL privacyUrl = null;
        try
        {
            privacyUrl = new URL("http://www.policyhost.example/privacypolicy_mdscan_lite.html");
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        // The form offers personalized, non-personalized and ad-free choices; its listener shows
        // it once loading completes.
        mForm = new ConsentForm.Builder(activity, privacyUrl)
                .withListener(new ConsentFormListener()
                {
                    @Override
                    public void onConsentFormLoaded()
                    {
                        if(mForm != null)
                            mForm.show();
                    }

                    @Override
                    public void onConsentFormOpened()
                    {
                        // Consent form was opened.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
                    {
                        // The ad-free choice opens the pro app's market address and stores no
                        // consent value.
                        if(userPrefersAdFree)
                        {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Customization.appMarketAddressPro));
                            activity.startActivity(browserIntent);
                        }
                        else
                        {
                            // PERSONALIZED stores 1 and NON_PERSONALIZED stores 0; any other
                            // status leaves the stored value unchanged.
                            switch (consentStatus)
                            {
                                case PERSONALIZED:
                                    Prefs.setGDPRConsent(activity, 1);
                                    break;

                                case NON_PERSONALIZED:
                                    Prefs.setGDPRConsent(activity, 0);
                                    break;
                            }
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription)
                    {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        mForm.load();
    }



    @Override
    void onStart(Activity activity)
    {
    }

    @Override
    void onCreate(final Activity activity)
    {
        // Consent and SDK setup run here because onStart is empty.
        AdsManager.initOnStart(activity);

        AdView adView = new AdView(activity);
        mAdView = adView;
        //unit id
        adView.setAdUnitId(adMobBannerID);
        adView.setAdSize(AdSize.BANNER);
        // Without an adsplace layout, the banner is still created and loaded but never attached.
        LinearLayout lo = activity.findViewById(R.id.adsplace);
        if(lo != null)
            lo.addView(adView);


        // Stored consent 0 is the choice of non-personalized ads, which each request carries.
        Bundle extras = new Bundle();
        if(Prefs.getGDPRConsent(activity) == 0)
            extras.putString("npa", "1");
        // Built once and final, so onAdClosed reuses it for reloads. The npa extra therefore
        // reflects the consent stored when onCreate ran, not a choice made later.
        final AdRequest adRequest = new AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
            .build();

        adView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(adMobInterstitialID);
        // Preloaded at once so a later showInterstitial can find it loaded.
        mInterstitialAd.loadAd(adRequest);
        // An activity implementing AfterInterstitial gets its continuation after the ad closes,
        // fails to load while shown, or is not ready.
        if(activity instanceof AdsManagerBase.AfterInterstitial)
            mAfterInterstitial = (AdsManagerBase.AfterInterstitial)activity;

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded()
            {
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // A failed preload or reload asked for nothing; only a shown ad's caller goes on.
                if(mAfterInterstitial != null && mRequested)
                    mAfterInterstitial.afterInterstitial(activity);
                // Cleared on every failure, so a later failed reload cannot run the continuation a
                // second time.
                mRequested = false;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed()
            {
                // The continuation runs on every close, whether or not mRequested was set.
                mRequested = false;
                if(mAfterInterstitial != null)
                    mAfterInterstitial.afterInterstitial(activity);
                // Reloaded after each close so the next showInterstitial can show an ad.
                mInterstitialAd.loadAd(adRequest);
            }
        });
    }



    @Override
    void onStop(final Activity activity)
    {
    }

    /**
     * Lifecycle calls go to the banner, and to the rewarded-video ad only when one exists.
     */
    @Override
    void onResume(final Activity activity)
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.resume(activity);
        }
        mAdView.resume();
    }

    @Override
    void onPause(final Activity activity)
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.pause(activity);
        }
        mAdView.pause();
    }

    @Override
    void onDestroy(final Activity activity)
    {
        if (mRewardedVideoAd != null)
        {
            mRewardedVideoAd.destroy(activity);
        }
        mAdView.destroy();
        // The form holds this activity; a form loading for it is not shown after this.
        mForm = null;
    }

    /**
     * The caller's next step belongs in afterInterstitial, not after this call: it runs
     * immediately when no ad is loaded, and from the listener after an ad closes or fails.
     */
    @Override
    void showInterstitial(Activity activity)
    {
        // Show the ad if it"s ready. Otherwise move on.

        if (mInterstitialAd.isLoaded())
        {
            // Set before show so that a failure reported while showing still reaches the waiting
            // caller.
            mRequested = true;
            mInterstitialAd.show();
        }
        else
        {
            if(mAfterInterstitial != null)
                mAfterInterstitial.afterInterstitial(activity);
        }
    }
}
