/*
 * Stand-in for Google Play services' Tasks API, which Firebase messaging answers through: only
 * the members that this app calls.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A value that comes later: listeners hear it on the UI thread. */
public class Task<T>
{
    private final T mResult;

    public Task(T result) { mResult = result; }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run() { listener.onSuccess(mResult); }
        });
        return this;
    }
}
