/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: only the
 * members that this app calls, written from those callers. Its licence check goes to a stand-in
 * for the licence server, which always refuses.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * The download service that an app subclasses. It reports its state to the bound client.
 */
public abstract class DownloaderService extends Service implements IDownloaderService
{
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            DownloaderServiceMarshaller.dispatch(msg, DownloaderService.this);
        }
    });

    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    public void requestPauseDownload()
    {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    /**
     * Asks the licence server which files to fetch before anything is downloaded.
     */
    public void requestContinueDownload()
    {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!licenceServerAllows())
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    /**
     * Stand-in for the licence server, which can't be reached here: it refuses every check.
     */
    private static boolean licenceServerAllows()
    {
        return false;
    }

    public void setDownloadFlags(int flags)
    {
        mFlags = flags;
    }

    public void onClientUpdated(Messenger clientMessenger)
    {
        mClient = clientMessenger;
        setState(mState);
    }

    private void setState(int state)
    {
        mState = state;
        if (mClient != null)
            DownloaderClientMarshaller.sendState(mClient, state);
    }
}
