/*
 * Stand-in for Firebase Crashlytics, which needs Google's servers and a Firebase project: only the
 * members that this app calls. It keeps the log lines and the user id as the service would
 * receive them with the next crash report.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();
    private final List<String> mLines = new ArrayList<String>();
    private String mUserId;

    public static FirebaseCrashlytics getInstance() { return sInstance; }

    public synchronized void log(String message) { mLines.add(message); }

    public synchronized void setUserId(String identifier) { mUserId = identifier; }

    /** The lines that the next report would carry. */
    public synchronized List<String> getLoggedLines() { return new ArrayList<String>(mLines); }

    public synchronized String getUserId() { return mUserId; }
}
