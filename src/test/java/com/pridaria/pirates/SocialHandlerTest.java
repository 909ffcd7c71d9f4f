/*
 * Checks SocialHandler's Google Play Games sign-in and achievements against the Games classes,
 * with the player set through Games.signedInPlayerId before each test and a logout after it. Login
 * connects in one main-looper task and gets the achievements in a later one, so logIn runs the
 * looper until idle while connectBeforeLoad stops after the connection. Achievements are defined
 * with a step count, 0 for a standard one, and the game reports progress as percentages, which
 * SocialHandler turns into unlocks or step counts. Results are read back through voyage() or
 * SocialHandler's private achievementCache.
 */
package com.pridaria.pirates;

import static com.pridaria.pirates.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.pridaria.pirates.robolectric.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialHandlerTest
{
    /** The id that the app's string resource achievement_first_voyage holds. */
    private static final String VOYAGE = "ACHIEVEMENT_FIRST_VOYAGE";

    @Before
    public void openGameScreen()
    {
        Host.openGame();
        // Connecting reads this field, so it must be set before logIn; null makes the connection
        // fail as sign-in required.
        Games.signedInPlayerId = "player-1";
    }

    @After
    public void logOut()
    {
        SocialHandler.logoutGooglePlay();
        // Runs whatever the logout left on the main looper before the next test opens the game.
        Device.idle();
    }

    /** Logs in and runs the main thread only as far as the connection: the load is still on its way. */
    private static void connectBeforeLoad()
    {
        SocialHandler.loginGooglePlay();
        // connect posts a single task, and the achievement result is posted only from within it,
        // so one task stops between the two.
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static void logIn()
    {
        SocialHandler.loginGooglePlay();
        Device.idle();
    }

    private static Achievement voyage()
    {
        return Games.Achievements.get(VOYAGE);
    }

    @Test
    public void logInLinksTheAccountAndLogOutUnlinksIt()
    {
        logIn();
        assertTrue(SocialHandler.isGooglePlayLoggedIn());
        assertTrue(SocialHandler.isGooglePlayLinked());
        assertEquals("player-1", SocialHandler.getGooglePlayId());
        assertFalse(SocialHandler.isGooglePlayLoginError());

        SocialHandler.logoutGooglePlay();
        assertFalse(SocialHandler.isGooglePlayLoggedIn());
        assertFalse(SocialHandler.isGooglePlayLinked());

        // With no player the connection fails: the error flag is set and the player is not logged
        // in.
        Games.signedInPlayerId = null;
        logIn();
        assertTrue(SocialHandler.isGooglePlayLoginError());
        assertFalse(SocialHandler.isGooglePlayLoggedIn());
    }

    @Test
    public void achievementsOfBothKindsAreCachedOnLoad()
    {
        Games.Achievements.define(VOYAGE, "First voyage", 0);
        Games.Achievements.define("ACHIEVEMENT_TREASURE", "Treasure hunter", 10);
        logIn();
        assertTrue(SocialHandler.areAchievementsLoaded());
        // Read reflectively; entries keep the order of definition, so index 1 is the treasure
        // achievement with its 10 steps.
        List<?> cache = ReflectionHelpers.getStaticField(SocialHandler.class, "achievementCache");
        assertEquals(2, cache.size());
        assertEquals(10, (int) ReflectionHelpers.getField(cache.get(1), "total"));
    }

    @Test
    public void fullReportUnlocksAStandardAchievement()
    {
        Games.Achievements.define(VOYAGE, "First voyage", 0);
        logIn();
        // Reports are percentages: 99 leaves a standard achievement revealed, and only 100 unlocks
        // it.
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 99);
        assertEquals(Achievement.STATE_REVEALED, voyage().getState());
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 100);
        assertEquals(Achievement.STATE_UNLOCKED, voyage().getState());
    }

    @Test
    public void reportsIncrementByRoundedStepsAndNeverBack()
    {
        Games.Achievements.define(VOYAGE, "First voyage", 7);
        logIn();
        // Steps are the rounded percentage of the 7 total: 50% is 3.5, stored as 4; 30% is 2.1,
        // below the 4 reached, so nothing changes; 100% gives all 7 and unlocks.
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 50);
        assertEquals(4, voyage().getCurrentSteps());
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 30);
        assertEquals(4, voyage().getCurrentSteps());
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 100);
        assertEquals(7, voyage().getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, voyage().getState());
    }

    @Test
    public void reportsBeforeTheLoadOrWithoutAStringChangeNothing()
    {
        Games.Achievements.define(VOYAGE, "First voyage", 0);
        connectBeforeLoad();
        // Sent before the load finished; idling afterwards shows the report was dropped, not held
        // for later.
        SocialHandler.reportGooglePlayAchievement("achievement_first_voyage", 100);
        Device.idle();
        // A name with no string resource is ignored.
        SocialHandler.reportGooglePlayAchievement("no_such_achievement", 100);
        assertEquals(Achievement.STATE_REVEALED, voyage().getState());
    }

    @Test
    public void achievementsScreenOpensOnlyOnceLoaded()
    {
        Games.Achievements.define(VOYAGE, "First voyage", 0);
        connectBeforeLoad();
        SocialHandler.displayAchievements();
        // Before the load, the screen does not open; the same call after idling opens it.
        assertNull(nextStartedActivity());
        Device.idle();
        SocialHandler.displayAchievements();
        assertEquals(Achievements.ACTION_VIEW_ACHIEVEMENTS, nextStartedActivity().getAction());
    }
}
