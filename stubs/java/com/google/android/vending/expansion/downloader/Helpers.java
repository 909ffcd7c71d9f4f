/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: only the
 * members that this app calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Where expansion files live and how the download screen words its numbers.
 */
public class Helpers
{
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode)
    {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String getSaveFilePath(Context c)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return getSaveFilePath(c) + File.separator + fileName;
    }

    /**
     * True only for a file of exactly fileSize bytes; one of another size is deleted when asked.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
    {
        File file = new File(generateSaveFileName(c, fileName));
        if (!file.exists())
            return false;
        if (file.length() == fileSize)
            return true;
        if (deleteFileOnMismatch)
            file.delete();
        return false;
    }

    public static int getDownloaderStringResourceIDFromState(int state)
    {
        switch (state)
        {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }

    /** The speed in KB/s with two decimals. */
    public static String getSpeedString(float kilobytesPerSecond)
    {
        // The library's version takes bytes per millisecond, multiplies by 1000/1024 and formats
        // with the device's locale. This stub formats the number as given with an English decimal
        // point, so 1.5f gives "1.50" even where the device's locale writes "1,50".
        return String.format(Locale.ENGLISH, "%.2f", kilobytesPerSecond);
    }

    /** Minutes and seconds, with hours in front from one hour up. */
    public static String getTimeRemaining(long timeRemainingMillis)
    {
        long s = timeRemainingMillis / 1000;
        if (s >= 3600)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.ENGLISH, "%d:%02d", s / 60, s % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal)
    {
        float mb = 1024f * 1024f;
        return String.format(Locale.ENGLISH, "%.2fMB / %.2fMB", overallProgress / mb, overallTotal / mb);
    }
}
