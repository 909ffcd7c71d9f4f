/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.common.api;

public final class Status
{
    private final int mStatusCode;

    public Status(int statusCode) { mStatusCode = statusCode; }

    public int getStatusCode() { return mStatusCode; }
}
