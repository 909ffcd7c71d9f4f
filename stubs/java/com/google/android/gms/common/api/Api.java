/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.common.api;

/** Names a Google Play services API that a client connects to. */
public final class Api
{
    public Api() {}
}
