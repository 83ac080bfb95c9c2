package com.calroren.jpegoptimizer;

import android.app.Activity;

/**
 * The ads part as the activity sees it: the lifecycle calls it forwards, and the interstitial
 * shown before a save.
 */
public abstract class AdsManagerBase
{
    /**
     * Implemented by an activity that goes on with its work once the interstitial is over.
     */
    public interface AfterInterstitial
    {
        void afterInterstitial(Activity activity);
    }

    abstract void onCreate(Activity activity);

    abstract void onStart(Activity activity);

    abstract void onResume(Activity activity);

    abstract void onPause(Activity activity);

    abstract void onStop(Activity activity);

    abstract void onDestroy(Activity activity);

    abstract void showInterstitial(Activity activity);
}
