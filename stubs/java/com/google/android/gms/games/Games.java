/*
 * Stand-in for Google Play services and Play Games, which no registry serves and which need the
 * Play services app and Google sign-in: only the members that this app calls.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.achievement.Achievements;

public final class Games
{
    public static final Api API = new Api();
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();

    /** The player that the device's Google account signs in; null when sign-in fails. */
    public static String signedInPlayerId = "player-1";
}
