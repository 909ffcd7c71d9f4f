/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that reaches its callback later, on the UI thread. */
public class PendingResult<R>
{
    private final R mResult;

    public PendingResult(R result) { mResult = result; }

    public void setResultCallback(final ResultCallback<? super R> callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run() { callback.onResult(mResult); }
        });
    }
}
