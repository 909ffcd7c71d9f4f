/*
 * Stand-in for the Unity Ads SDK, which no registry serves and whose ad service can't be had
 * here: only the members that this app calls.
 */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Initialising reports each placement it serves as ready; showing a ready placement reports its
 * start, then its finish with the viewer's outcome. Events reach the listener on the UI thread.
 */
public final class UnityAds
{
    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    /** The placements that the ad service serves this game. */
    public static final Set<String> placements = new LinkedHashSet<String>(Arrays.asList("video", "rewardedVideo"));

    /** How the viewer leaves the next ads shown. */
    public static FinishState outcome = FinishState.COMPLETED;

    private static IUnityAdsListener sListener;
    private static boolean sReady;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void initialize(Activity activity, String gameId, final IUnityAdsListener listener)
    {
        sListener = listener;
        sReady = false;
        sHandler.post(new Runnable()
        {
            public void run()
            {
                sReady = true;
                for (String placement : placements) listener.onUnityAdsReady(placement);
            }
        });
    }

    public static void show(Activity activity, final String placementId)
    {
        final IUnityAdsListener listener = sListener;
        if (listener == null) return;
        final boolean ready = sReady;
        final FinishState finish = outcome;
        sHandler.post(new Runnable()
        {
            public void run()
            {
                if (!ready)
                    listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "Unity Ads is not initialized");
                else if (!placements.contains(placementId))
                    listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "No ad for placement " + placementId);
                else
                {
                    listener.onUnityAdsStart(placementId);
                    listener.onUnityAdsFinish(placementId, finish);
                }
            }
        });
    }
}
