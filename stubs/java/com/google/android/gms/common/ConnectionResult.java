/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.common;

/** Why a connection to Google Play services failed. */
public class ConnectionResult
{
    public static final int SIGN_IN_REQUIRED = 4;

    public ConnectionResult(int errorCode) {}
}
