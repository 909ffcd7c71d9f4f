/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: only the
 * members that this app calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The requests an app's screen makes of the download service.
 */
public interface IDownloaderService
{
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send its states; it answers with the current one. */
    void onClientUpdated(Messenger clientMessenger);
}
