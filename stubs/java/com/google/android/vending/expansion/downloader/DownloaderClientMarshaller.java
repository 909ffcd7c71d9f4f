/*
 * Stand-in for the Play expansion-file downloader library, which no registry serves: only the
 * members that this app calls, written from those callers.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * The client's side: starts the download service while a download is required, and turns the
 * service's messages into the client's calls.
 */
public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass)
    {
        return new IStub()
        {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                        client.onDownloadStateChanged(msg.arg1);
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection()
            {
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {}
            };

            public Messenger getMessenger() { return mMessenger; }

            public void connect(Context c)
            {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c)
            {
                if (mBound)
                    c.unbindService(mConnection);
                mBound = false;
            }
        };
    }

    /** The service's side: sends a state to the client's messenger. */
    static void sendState(Messenger client, int state)
    {
        try { client.send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, state, 0)); }
        catch (RemoteException e) { e.printStackTrace(); }
    }

    /** The stand-in shows no download notification, so notificationClient goes unused. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
        throws NameNotFoundException
    {
        return startIfRequired(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
        throws NameNotFoundException
    {
        return startIfRequired(context, serviceClass);
    }

    /**
     * The library answers from its own record of the downloads that its service finished, not
     * from the file's presence. Only a licensed download adds to that record, and the licence
     * server's stand-in refuses every check, so the record stays empty: the service is started
     * and a download is required.
     */
    private static int startIfRequired(Context context, Class<?> serviceClass)
    {
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
