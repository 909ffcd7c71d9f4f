/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and a Firebase project:
 * only the members that this app calls.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

/** Hands out this install's push token, made once at random as FCM would register one. */
public class FirebaseMessaging
{
    private static FirebaseMessaging sInstance;
    private final String mToken;

    private FirebaseMessaging()
    {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        mToken = token.toString();
    }

    public static synchronized FirebaseMessaging getInstance()
    {
        if (sInstance == null) sInstance = new FirebaseMessaging();
        return sInstance;
    }

    public Task<String> getToken()
    {
        return new Task<String>(mToken);
    }
}
