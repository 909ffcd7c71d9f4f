/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

/**
 * A connection to Google Play services. Connecting signs in the device's player
 * (Games.signedInPlayerId) and reports on the UI thread; with no player it fails as sign-in
 * required.
 */
public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder
    {
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {}

        public Builder addApi(Api api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks = callbacks; return this; }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { mFailedListener = listener; return this; }

        public GoogleApiClient build() { return new GoogleApiClient(mCallbacks, mFailedListener); }
    }

    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private String mPlayerId;

    private GoogleApiClient(ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
    {
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                mPlayerId = Games.signedInPlayerId;
                if (mPlayerId == null)
                    mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                else
                    mCallbacks.onConnected(null);
            }
        });
    }

    public void disconnect() { mPlayerId = null; }

    public boolean isConnected() { return mPlayerId != null; }

    /** The player signed in through this connection, or null. */
    public String getPlayerId() { return mPlayerId; }
}
