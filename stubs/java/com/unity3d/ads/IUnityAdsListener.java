/*
 * Stand-in for the Unity Ads SDK, which no registry serves and whose ad service can't be had
 * here: only the members that this app calls.
 */
package com.unity3d.ads;

public interface IUnityAdsListener
{
    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState result);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
