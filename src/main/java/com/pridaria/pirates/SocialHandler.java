/*
 * Links the game to Google Play Games achievements through a GoogleApiClient. Initialise stores
 * the client and player id and starts an asynchronous load, whose callback caches each achievement
 * as an id with current and total steps and marks achievements loaded. reportGooglePlayAchievement
 * maps a game name to an achievement id through a string resource, then uses the cache to unlock
 * or increment only when progress has grown. It updates the cache itself, so repeated reports send
 * nothing. Login and display calls pass through to PiratesActivity, and the lifecycle hooks do
 * nothing.
 */
package com.pridaria.pirates;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.LinkedList;

public class SocialHandler
{
    /**
     * Standard achievements are stored with total 1 and current 1 when unlocked or 0 otherwise;
     * incremental ones keep their real step counts.
     */
    private class AchievementData
    {
        public String id;
        public int current;
        public int total;
        AchievementData(String strId, int nCurrent, int nTotal)
        {
            id = new String(strId);
            current = nCurrent;
            total = nTotal;
        }
    }

    private static SocialHandler instance;
    /**
     * Rebuilt on each successful load and changed in place as reports are sent.
     */
    private static LinkedList<AchievementData> achievementCache;

    static private GoogleApiClient googleApiClient;
    static private String googleApiId;
    static private boolean achievementsLoaded;

    /**
     * Stores itself so the static Initialise can call the instance method LoadAchievements, whose
     * callback is an inner class that needs an instance.
     */
    SocialHandler()
    {
        instance = this;
    }

    private class AchievementCallback implements ResultCallback<Achievements.LoadAchievementsResult>
    {
        @Override
        public void onResult(Achievements.LoadAchievementsResult result)
        {
            int status = result.getStatus().getStatusCode();
            // On any other status, the cache and loaded flag keep their old values, so after a
            // failed first load, reports and displayAchievements are ignored.
            if(status == GamesStatusCodes.STATUS_OK)
            {
                achievementCache = new LinkedList<AchievementData>();

                AchievementBuffer achievements = result.getAchievements();
                for(Achievement ach : achievements)
                {
                    // This shows how to cache the incremental achievements from the achievements buffer
                    if(ach.getType() == Achievement.TYPE_INCREMENTAL)
                    {
                        String achievementID = ach.getAchievementId();
                        int nCurrent = ach.getCurrentSteps();
                        int nTotal = ach.getTotalSteps();

                        Log.d("Incremental Achievement", "id=" + achievementID + " name=" + ach.getName() + " current=" + Integer.toString(nCurrent) + " total= " + Integer.toString(nTotal));

                        achievementCache.add(new AchievementData(achievementID, nCurrent, nTotal));
                    }

                    // This shows how to cache the standard achievements from the achievements buffer
                    else
                    {
                        String achievementID = ach.getAchievementId();
                        int nStatus = ach.getState();
                        // Example: an unlocked standard achievement is cached as current 1 of
                        // total 1.
                        int unlocked = (nStatus == Achievement.STATE_UNLOCKED)? 1:0;

                        Log.d("Standard Achievement", "id=" + achievementID + " name=" + ach.getName() + " state=" + Integer.toString(unlocked));

                        achievementCache.add(new AchievementData(achievementID, unlocked, 1));
                    }

                }

                // Always make sure and release the buffer, or we leak memory holding onto the
                // callback
                achievements.release();
                achievementsLoaded = true;
            }
            else
            {
                result.release();
            }
        }
    };

    private void LoadAchievements()
    {
        // false loads without forcing a fresh fetch; the result comes back later through
        // AchievementCallback.
        PendingResult<Achievements.LoadAchievementsResult> ar = Games.Achievements.load(googleApiClient, false);
        ar.setResultCallback(new AchievementCallback());
    }

    /**
     * Calling this again replaces the client, resets the loaded flag and starts a new load.
     */
    static public void Initialise(GoogleApiClient apiClient)
    {
        googleApiClient = apiClient;
        googleApiId = Games.Players.getCurrentPlayerId(googleApiClient);

        Log.d("GooglePlayId", googleApiId);

        achievementsLoaded = false;
        new SocialHandler();
        instance.LoadAchievements();
    }

    static public void onCreate() {}
    static public void onResume() {}
    static public void onPause() {}
    static public void onDestroy() {}
    static public void onNewIntent(Intent intent) {}
    static public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    static public boolean isGooglePlayLinked()
    {
        return PiratesActivity.isGooglePlayLinked();
    }

    static public boolean isGooglePlayLoggedIn()
    {
        // Also needs the player id from Initialise, so it is false until Initialise has run.
        return (PiratesActivity.isGooglePlayLoggedIn() && googleApiId != null);
    }

    static public boolean isGooglePlayLoginError()
    {
        return PiratesActivity.isGooglePlayLoginError();
    }

    static public void loginGooglePlay()
    {
        PiratesActivity.loginGooglePlay();
    }

    static public void logoutGooglePlay()
    {
        PiratesActivity.logoutGooglePlay();
    }

    static public String getGooglePlayId()
    {
        return googleApiId;
    }

    static public void displayAchievements()
    {
        // Does nothing until the first successful load.
        if (!achievementsLoaded)
            return;

        PiratesActivity.displayAchievements();
    }

    /**
     * nPercent is out of 100; a standard achievement unlocks only at exactly 100, and reports made
     * before achievements load are dropped without a log.
     */
    static public void reportGooglePlayAchievement(String strAchievementId, int nPercent)
    {
        int nStringId = PiratesActivity.FindStringIdByName(strAchievementId);
        if(nStringId >= 0)
        {
            String achievementId = PiratesActivity.getContext().getString(nStringId);

            if (achievementsLoaded)
            {
                if (achievementCache != null)
                {
                    for (AchievementData ad : achievementCache)
                    {
                        // Cache ids are store ids, which is why the name was converted through its
                        // string resource first.
                        if (ad.id.compareTo(achievementId) == 0)
                        {
                            // for standard achievements, just do unlocks
                            if (ad.total == 1)
                            {
                                // Already-unlocked entries are skipped, so the unlock is sent
                                // once.
                                if (ad.current == 0)
                                {
                                    if (nPercent == 100)
                                    {
                                        try
                                        {
                                            Games.Achievements.unlock(googleApiClient, achievementId);
                                            ad.current = 1;
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }

                            // for incremental achievements, keep incrementing until we reach 100%
                            else
                            {
                                // Rounds to the nearest step: 50 percent of 7 steps is 3.5, plus
                                // 0.5 gives 4; with 2 cached, it increments by 2. A lower
                                // percentage sends nothing, since progress only grows.
                                int nNewCurrent = (int) (((float) nPercent * (float) ad.total) / 100.0f + 0.5f);
                                if (nNewCurrent > ad.current)
                                {
                                    try
                                    {
                                        Games.Achievements.increment(googleApiClient, achievementId, (nNewCurrent - ad.current));
                                        // The cache is updated only if the call did not throw, so
                                        // a failed call is tried again at the next report.
                                        ad.current = nNewCurrent;
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            Log.d("Report Achievement", "Achievement String not found: " + strAchievementId);
        }
    }

    static public boolean areAchievementsLoaded()
    {
        return achievementsLoaded;
    }
}
