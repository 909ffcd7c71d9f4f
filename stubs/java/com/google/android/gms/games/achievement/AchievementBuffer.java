/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/** The achievements as they were when loaded. */
public final class AchievementBuffer implements Iterable<Achievement>
{
    private final List<Achievement> mAchievements;

    AchievementBuffer(List<Achievement> achievements) { mAchievements = achievements; }

    public Iterator<Achievement> iterator() { return mAchievements.iterator(); }

    public void release() {}
}
