/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.games.achievement;

/** One achievement's definition and the player's progress in it. */
public final class Achievement
{
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mId;
    private final String mName;
    private final int mTotalSteps;
    int mCurrentSteps;
    int mState = STATE_REVEALED;

    /** totalSteps 0 makes a standard achievement; more makes an incremental one. */
    Achievement(String id, String name, int totalSteps)
    {
        mId = id;
        mName = name;
        mTotalSteps = totalSteps;
    }

    Achievement copy()
    {
        Achievement a = new Achievement(mId, mName, mTotalSteps);
        a.mCurrentSteps = mCurrentSteps;
        a.mState = mState;
        return a;
    }

    public String getAchievementId() { return mId; }

    public String getName() { return mName; }

    public int getType() { return mTotalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }

    public int getState() { return mState; }

    public int getCurrentSteps() { return mCurrentSteps; }

    public int getTotalSteps() { return mTotalSteps; }
}
