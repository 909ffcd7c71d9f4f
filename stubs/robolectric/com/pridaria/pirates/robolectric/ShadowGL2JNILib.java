/*
 * Stand-in for the native game library behind GL2JNILib: loads no library and records each
 * native call in NativeGame.
 */
package com.pridaria.pirates.robolectric;

import com.pridaria.pirates.GL2JNILib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each GL2JNILib native method here only records its name and arguments in NativeGame, in call
 * order, for tests to read; the byte array of the search text shows as its UTF-8 text.
 */
@Implements(GL2JNILib.class)
public class ShadowGL2JNILib
{
    /**
     * An empty body, so under Robolectric GL2JNILib's own static initializer never runs.
     */
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void nativeInit() { NativeGame.record("nativeInit"); }

    @Implementation
    protected static void nativeStart() { NativeGame.record("nativeStart"); }

    @Implementation
    protected static void nativeSurfaceCreated() { NativeGame.record("nativeSurfaceCreated"); }

    @Implementation
    protected static void nativeSurfaceChanged(int orientation, int gameScreenX, int gameScreenY, int gameScreenW, int gameScreenH, int surfaceW, int surfaceH) { NativeGame.record("nativeSurfaceChanged", orientation, gameScreenX, gameScreenY, gameScreenW, gameScreenH, surfaceW, surfaceH); }

    @Implementation
    protected static void nativeResume() { NativeGame.record("nativeResume"); }

    @Implementation
    protected static void nativeUpdateMultiTouch() { NativeGame.record("nativeUpdateMultiTouch"); }

    @Implementation
    protected static void nativeRender() { NativeGame.record("nativeRender"); }

    @Implementation
    protected static void nativePause() { NativeGame.record("nativePause"); }

    @Implementation
    protected static void nativeStop() { NativeGame.record("nativeStop"); }

    @Implementation
    protected static void nativeOnTouchDown(float x, float y, int pointId, long timeMs) { NativeGame.record("nativeOnTouchDown", x, y, pointId, timeMs); }

    @Implementation
    protected static void nativeOnTouchUp(float x, float y, int pointId, long timeMs) { NativeGame.record("nativeOnTouchUp", x, y, pointId, timeMs); }

    @Implementation
    protected static void nativeOnTouchMove(float x, float y, int pointId, long timeMs) { NativeGame.record("nativeOnTouchMove", x, y, pointId, timeMs); }

    @Implementation
    protected static void nativeBackPressed() { NativeGame.record("nativeBackPressed"); }

    @Implementation
    protected static void nativeOnGPSUpdate(double lon, double lat) { NativeGame.record("nativeOnGPSUpdate", lon, lat); }

    @Implementation
    protected static void nativeOnCompassUpdate(double heading) { NativeGame.record("nativeOnCompassUpdate", heading); }

    @Implementation
    protected static void nativeSearchTextChanged(byte[] msg) { NativeGame.record("nativeSearchTextChanged", msg); }

    @Implementation
    protected static void nativeDateChanged(int mm, int dd, int yy) { NativeGame.record("nativeDateChanged", mm, dd, yy); }
}
