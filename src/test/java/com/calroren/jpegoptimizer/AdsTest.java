/*
 * Robolectric tests of the ads flow as seen through MainActivity. They cover the banner placed at
 * start-up, a save held back until the interstitial closes, the stored consent passed into the ad
 * request, and the consent dialog storing each choice and reappearing until one counts. A shadow
 * of InterstitialAd stands in for a network ad: it is always loaded, shows nothing and records the
 * last request.
 */
package com.calroren.jpegoptimizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Intent main = new Intent(Intent.ACTION_MAIN);

    @Test
    public void bannerIsPlacedAtTheStart() throws Exception
    {
        MainActivity activity = Host.start(main);
        // The banner must be the first child of the ads placeholder once the activity is set up.
        assertTrue(((ViewGroup) activity.findViewById(R.id.adsplace)).getChildAt(0) instanceof AdView);
    }

    /**
     * An interstitial that is always loaded and keeps the last request.
     */
    @Implements(InterstitialAd.class)
    public static class LoadedInterstitial
    {
        /**
         * Static, so the last recorded request stays readable from the test after the activity has
         * made it.
         */
        static AdRequest request;

        @Implementation
        protected boolean isLoaded() { return true; }

        @Implementation
        protected void show() { }

        @Implementation
        protected void loadAd(AdRequest adRequest) { request = adRequest; }
    }

    @Test
    @Config(shadows = LoadedInterstitial.class, instrumentedPackages = "com.google.android.gms.ads")
    public void saveRunsOnceWhenTheInterstitialClosesAndAsksForTheStoredConsent() throws Exception
    {
        // Consent 0 is stored before start, so the request made at start-up carries it, checked at
        // the end as npa "1".
        Prefs.setGDPRConsent(RuntimeEnvironment.getApplication(), 0);
        MainActivity activity = Host.start(main);
        Host.pick(activity, Host.jpeg(tmp.getRoot(), "a.jpg", 320, 240, 95));
        // The listener is taken from the manager's private interstitial, so the test can fire ad
        // events by hand.
        AdListener ad = ReflectionHelpers.<InterstitialAd>getField(activity.mAdsManager, "mInterstitialAd").getAdListener();
        ad.onAdFailedToLoad(0);
        File gallery = new File(Environment.getExternalStorageDirectory(), "Pictures/Optimized JPEGs");
        Host.press(activity, R.id.action_save);
        // The save is still held back here: the gallery folder does not exist, so list() returns
        // null.
        assertNull(gallery.list());

        ad.onAdClosed();
        // A load failure after the close must not start a second save; the folder then holds
        // exactly one file.
        ad.onAdFailedToLoad(0);
        Host.settle();
        assertArrayEquals(new String[]{"a.jpg"}, gallery.list());
        // Stored consent 0, meaning non-personalized, must reach AdMob as the extra npa set to
        // "1".
        assertEquals("1", LoadedInterstitial.request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void consentChoicesAreStoredAndAskedUntilOneIs() throws Exception
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // stored[i] is the value expected after tapping dialog item i: item 0 stores 1, item 1
        // stores 0 and item 2 stores -1.
        int[] stored = {1, 0, -1};
        MainActivity activity = null;
        for (int choice = 0; choice < stored.length; choice++)
        {
            // Clearing preferences each round makes every start ask again.
            prefs.edit().clear().commit();
            activity = Host.start(main);
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(3, shadowOf(form).getItems().length);
            shadowOf(form).clickOnItem(choice);
            Host.settle();
            assertEquals(stored[choice], Prefs.getGDPRConsent(activity));
            // Every choice marks consent as valid, even item 2, which leaves the stored value at
            // -1.
            assertTrue(prefs.getBoolean(Prefs.GDPR_VALID, false));
        }
        // After the loop, the last round's choice, item 2, must have opened the store page of the
        // paid version.
        assertEquals(Uri.parse(Customization.appMarketAddressPro), shadowOf(activity).getNextStartedActivity().getData());

        AlertDialog adFree = ShadowAlertDialog.getLatestAlertDialog();
        Host.start(main);
        // With -1 stored, a new start shows a fresh dialog.
        assertNotSame(adFree, ShadowAlertDialog.getLatestAlertDialog());

        Prefs.setGDPRConsent(activity, 1);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Host.start(main);
        // With consent 1 stored and the valid flag set, starting again shows no new dialog.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
