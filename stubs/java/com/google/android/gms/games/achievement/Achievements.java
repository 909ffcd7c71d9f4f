/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's achievements, as a test or the start defines them, and the player's progress.
 */
public class Achievements
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public interface LoadAchievementsResult
    {
        Status getStatus();

        AchievementBuffer getAchievements();

        void release();
    }

    private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

    /** Adds an achievement, or starts it again: totalSteps 0 for a standard one. */
    public synchronized void define(String id, String name, int totalSteps)
    {
        mAchievements.put(id, new Achievement(id, name, totalSteps));
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload)
    {
        final List<Achievement> copies = new ArrayList<Achievement>();
        for (Achievement a : mAchievements.values()) copies.add(a.copy());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult()
        {
            public Status getStatus() { return new Status(GamesStatusCodes.STATUS_OK); }

            public AchievementBuffer getAchievements() { return new AchievementBuffer(copies); }

            public void release() {}
        });
    }

    public synchronized void unlock(GoogleApiClient client, String id)
    {
        connected(client, id).mState = Achievement.STATE_UNLOCKED;
    }

    /** Adds steps up to the total; the total unlocks the achievement. */
    public synchronized void increment(GoogleApiClient client, String id, int numSteps)
    {
        Achievement a = connected(client, id);
        a.mCurrentSteps = Math.min(a.getTotalSteps(), a.mCurrentSteps + numSteps);
        if (a.mCurrentSteps == a.getTotalSteps()) a.mState = Achievement.STATE_UNLOCKED;
    }

    public Intent getAchievementsIntent(GoogleApiClient client)
    {
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }

    private Achievement connected(GoogleApiClient client, String id)
    {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        Achievement a = mAchievements.get(id);
        if (a == null) throw new IllegalArgumentException("No achievement " + id);
        return a;
    }

    /** The player's progress in one achievement, as the service holds it. */
    public synchronized Achievement get(String id)
    {
        return mAchievements.get(id).copy();
    }
}
