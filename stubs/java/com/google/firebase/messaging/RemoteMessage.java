/*
 * Stand-in for Firebase Cloud Messaging, which needs Google's servers and a Firebase project:
 * only the members that this app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A push message: its collapse key and its data. */
public class RemoteMessage
{
    private final String mCollapseKey;
    private final Map<String, String> mData = new HashMap<String, String>();

    /** Reads a delivered message's extras: "collapse_key", and every other string as data. */
    public RemoteMessage(Bundle extras)
    {
        mCollapseKey = extras.getString("collapse_key");
        for (String key : extras.keySet())
        {
            Object value = extras.get(key);
            if (!key.equals("collapse_key") && value instanceof String) mData.put(key, (String) value);
        }
    }

    public String getCollapseKey() { return mCollapseKey; }

    public Map<String, String> getData() { return mData; }
}
