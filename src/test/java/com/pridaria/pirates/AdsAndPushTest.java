/*
 * Robolectric tests of the ad and push-message bridges: each test opens the game screen, drives
 * AdHandler or MyFirebaseMessagingService, then checks either the calls NativeGame recorded or the
 * notifications held by the shadow NotificationManager. UnityAds.outcome is static state that sets
 * how the next ad ends, so tests that change it depend on resetViewer putting COMPLETED back.
 */
package com.pridaria.pirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pridaria.pirates.robolectric.Device;
import com.pridaria.pirates.robolectric.NativeGame;
import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPushTest
{
    private ActivityController<PiratesActivity> game;

    @Before
    public void openGameScreen()
    {
        game = Host.openGame();
        // Drops native calls made while the screen opened, so each test's assertions see only its
        // own calls.
        NativeGame.clear();
    }

    @After
    public void resetViewer()
    {
        // outcome is static and outlives the test; restoring COMPLETED keeps a skipped or failed
        // ending from leaking into later tests.
        UnityAds.outcome = UnityAds.FinishState.COMPLETED;
    }

    private static void initialiseAds()
    {
        AdHandler.Initialise("1234567");
        // Idling lets the initialisation's queued callbacks run; clearing afterwards drops their
        // OnAdReady so show tests see only show calls.
        Device.idle();
        NativeGame.clear();
    }

    private static void showAd(String placement)
    {
        AdHandler.ShowAd(placement);
        Device.idle();
    }

    /** Delivers a push message as FCM does: collapse key and data as the intent's extras. */
    private static ShadowNotificationManager push(String collapseKey, String... data)
    {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("collapse_key", collapseKey);
        // data is read as key, value pairs, index 0 a key and 1 its value and so on, so callers
        // pass an even number of strings.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) PiratesActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void initialisedAdsReportReady()
    {
        AdHandler.Initialise("1234567");
        Device.idle();
        assertTrue(NativeGame.calls().contains("OnAdReady()"));
    }

    @Test
    public void adWatchedToTheEndEarnsTheReward()
    {
        initialiseAds();
        showAd("rewardedVideo");
        assertEquals(Arrays.asList("OnAdHidden()", "OnAdRewardReady()"), NativeGame.calls());
    }

    @Test
    public void adSkippedFailedOrShownTooSoonIsAFailedShow()
    {
        initialiseAds();
        UnityAds.outcome = UnityAds.FinishState.SKIPPED;
        showAd("video");
        UnityAds.outcome = UnityAds.FinishState.ERROR;
        showAd("video");
        // Both SKIPPED and ERROR endings give the same pair, hidden then failed, so neither
        // reports a reward.
        assertEquals(Arrays.asList("OnAdHidden()", "OnAdShowFailed()", "OnAdHidden()", "OnAdShowFailed()"), NativeGame.calls());

        NativeGame.clear();
        showAd("no_such_placement");
        // Initialise runs without idling in between, so ShowAd is called before the looper runs
        // anything Initialise queued; the expected list has two OnAdReady and then a lone
        // OnAdShowFailed with no OnAdHidden, as for the unknown placement.
        AdHandler.Initialise("1234567");
        showAd("video");
        assertEquals(Arrays.asList("OnAdShowFailed()", "OnAdReady()", "OnAdReady()", "OnAdShowFailed()"), NativeGame.calls());
    }

    @Test
    public void pushInTheBackgroundShowsANotificationThatOpensTheGame()
    {
        game.pause();
        ShadowNotificationManager notifications = push("7", "title", "Ahoy!", "body", "Your ship is back", "gift", "gold");
        // The collapse key "7" becomes the notification id, which is why the notification is
        // looked up under 7.
        Notification n = notifications.getNotification(7);
        assertEquals("fcm_fallback_notification_channel", n.getChannelId());
        NotificationManager manager = (NotificationManager) PiratesActivity.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Game news", manager.getNotificationChannel(n.getChannelId()).getName());
        assertEquals("Ahoy!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your ship is back", n.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent opens PiratesActivity and carries the message's other data, here
        // gift=gold, as intent extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PiratesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("gold", tap.getStringExtra("gift"));

        // A collapse key that isn't a number still posts, under id 0.
        Notification silent = push("not-a-number", "title", "Quiet").getNotification(0);
        assertEquals("Quiet", silent.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushWithCancelRemovesItsNotification()
    {
        game.pause();
        push("7", "title", "Ahoy!");
        // A second message with the same collapse key and cancel=true removes the notification the
        // first one posted under id 7.
        assertNull(push("7", "cancel", "true").getNotification(7));
    }

    @Test
    public void pushInTheForegroundShowsNothing()
    {
        // The activity stays resumed here, unlike the tests that pause it, and the message posts
        // nothing.
        assertEquals(Collections.emptyList(), push("7", "title", "Ahoy!").getAllNotifications());
    }
}
