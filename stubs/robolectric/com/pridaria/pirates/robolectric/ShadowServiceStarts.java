/*
 * Part of the Android system's stand-in (Device): Robolectric lists each bindService among the
 * started services, so this shadow hands Device only the app's own startService calls.
 */
package com.pridaria.pirates.robolectric;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceStarts extends ShadowContextImpl
{
    @Implementation
    @Override
    protected ComponentName startService(Intent service)
    {
        Device.started(service);
        return super.startService(service);
    }
}
