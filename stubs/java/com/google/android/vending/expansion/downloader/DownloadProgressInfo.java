/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: only the
 * members that this app calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Progress of the whole download: sizes in bytes, speed in KB/s and time remaining in ms.
 */
public class DownloadProgressInfo
{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
