/*
 * Stand-in for the native game's side of AdHandler: records each ad event in NativeGame.
 */
package com.pridaria.pirates.robolectric;

import com.pridaria.pirates.AdHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each of AdHandler's static ad callbacks here only records its name in NativeGame.
 */
@Implements(AdHandler.class)
public class ShadowAdHandler
{
    @Implementation
    protected static void OnAdReady() { NativeGame.record("OnAdReady"); }

    @Implementation
    protected static void OnAdHidden() { NativeGame.record("OnAdHidden"); }

    @Implementation
    protected static void OnAdRewardReady() { NativeGame.record("OnAdRewardReady"); }

    @Implementation
    protected static void OnAdShowFailed() { NativeGame.record("OnAdShowFailed"); }

    @Implementation
    protected static void OnAdRequestFailed() { NativeGame.record("OnAdRequestFailed"); }
}
