/*
 * Bridges Unity Ads to native code: static calls store the activity, initialize the SDK with a
 * listener and show placements, and the listener turns SDK events into native callbacks.
 * SetActivityAndContext has to run before Initialise and ShowAd, which pass the stored activity to
 * the SDK. Every finish event reports OnAdHidden first, then either a reward or a failure.
 */
package com.pridaria.pirates;

import android.content.Context;
import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public class AdHandler {

    private static Context context;

    private static String TAG = "[AdHandler]";

    /**
     * Read by Initialise and ShowAd; null until SetActivityAndContext runs.
     */
    private static PiratesActivity activity;
    /**
     * Declared native, so their bodies are bound through JNI rather than written in Java.
     */
    public static native void OnAdReady();
    public static native void OnAdHidden();
    public static native void OnAdRewardReady();
    public static native void OnAdShowFailed();
    public static native void OnAdRequestFailed();

    private static UnityAdsListener unityAdsListener;

    /**
     * UnityAdsListener is an inner class and needs an enclosing AdHandler; this constructor
     * creates it and stores it in the static field that Initialise passes to the SDK.
     */
    AdHandler() {
        unityAdsListener = new UnityAdsListener();
    }

    public static void SetActivityAndContext(PiratesActivity act, Context cont) {
        activity = act;
        context = cont;
    }

    public static void Initialise(String identifier) {
        // The new instance is created only for its constructor's side effect of filling
        // unityAdsListener.
        new AdHandler();
        UnityAds.initialize(activity, identifier, unityAdsListener);
    }

    public static void ShowAd(String placement) {
        UnityAds.show(activity, placement);
    }

    private class UnityAdsListener implements IUnityAdsListener {

        @Override
        public void onUnityAdsReady (String placementId) {
            OnAdReady();
        }

        @Override
        public void onUnityAdsError (UnityAds.UnityAdsError error, String message) {
            Log.d(TAG, "onUnityAdsError");
            // Any SDK error is reported to native code as a failed show.
            OnAdShowFailed();
        }

        @Override
        public void onUnityAdsStart (String placementId) {
            Log.d(TAG, "onUnityAdsStart");
        }

        @Override
        public void onUnityAdsFinish (String placementId, UnityAds.FinishState result) {
            OnAdHidden();
            // ERROR and SKIPPED both count as failures; any other finish state, such as COMPLETED,
            // grants the reward.
            if (result == UnityAds.FinishState.ERROR) {
                Log.d(TAG, "onUnityAdsFinish: FinishState.ERROR");
                OnAdShowFailed();
            }
            else if (result == UnityAds.FinishState.SKIPPED) {
                Log.d(TAG, "onUnityAdsFinish: FinishState.SKIPPED");
                OnAdShowFailed();
            }
            else  {
                Log.d(TAG, "onUnityAdsFinish: FinishState.COMPLETED");
                OnAdRewardReady();
            }
        }
    }

}
