/*
 * Declares the native entry points, whose library is loaded the first time this class is used.
 * They cover the render lifecycle (init, start, surface created and changed, resume, render,
 * pause, stop), touch input by pointer id with a millisecond time, back presses, location and
 * compass updates, and search-box and date-picker changes.
 */
package com.pridaria.pirates;

public class GL2JNILib
{
    static { System.loadLibrary("shared_plunderpirates"); }

    public static native void nativeInit();
    public static native void nativeStart();
    public static native void nativeSurfaceCreated();
    public static native void nativeSurfaceChanged(int orientation, int gameScreenX, int gameScreenY, int gameScreenW, int gameScreenH, int surfaceW, int surfaceH);
    public static native void nativeResume();
    public static native void nativeUpdateMultiTouch();
    public static native void nativeRender();
    public static native void nativePause();
    public static native void nativeStop();
    public static native void nativeOnTouchDown(float x, float y, int pointId, long timeMs);
    public static native void nativeOnTouchUp(float x, float y, int pointId, long timeMs);
    public static native void nativeOnTouchMove(float x, float y, int pointId, long timeMs);
    public static native void nativeBackPressed();
    public static native void nativeOnGPSUpdate(double lon, double lat);
    public static native void nativeOnCompassUpdate(double heading);
    public static native void nativeSearchTextChanged(byte[] msg);
    /**
     * The arguments come in month, day, year order, unlike setDatePickerDate, which takes day,
     * month, year.
     */
    public static native void nativeDateChanged(int mm, int dd, int yy);
}
