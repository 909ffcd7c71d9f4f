/*
 * Checks the game's GL view without a real GPU: it pulls the private renderer and config chooser
 * out of the view by reflection and calls them directly with a proxy GL and a small in-memory EGL.
 * Touches must queue until a frame is drawn, surface sizes must follow the orientation, config
 * choice must fall back when deep configs are missing, and a surface made after a lost context
 * must restart rather than start the game. NativeGame records each native call, and setup clears
 * it.
 */
package com.pridaria.pirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import com.pridaria.pirates.robolectric.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GL2JNIViewTest
{
    /** A GL that reports a maximum texture size of 4096. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> {
        if (m.getName().equals("glGetIntegerv")) ((int[]) args[1])[0] = 4096;
        return m.getReturnType() == String.class ? "stand-in" : null;
    });

    private GL2JNIView view;
    private GLSurfaceView.Renderer renderer;

    @Before
    public void openGameScreen()
    {
        view = Host.gameView(Host.openGame().get(), 0);
        // mRenderer is private; reading it by reflection lets the tests call the renderer's
        // callbacks on the test thread.
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        NativeGame.clear();
    }

    private void touch(int action, int actionIndex, float... xy)
    {
        // xy holds one x, y pair per pointer; pointer ids run 0, 1, … in pair order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // For POINTER_DOWN and POINTER_UP the changed pointer's index goes in the bits above
        // ACTION_POINTER_INDEX_SHIFT; POINTER_DOWN at index 1 becomes 5 | (1 << 8) = 261.
        int masked = action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(MotionEvent.obtain(0, 100, masked, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void touchesReachTheGameInOrderOnTheNextFrame()
    {
        touch(MotionEvent.ACTION_DOWN, 0, 1, 2);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 1, 2, 3, 4);
        touch(MotionEvent.ACTION_MOVE, 0, 5, 6, 7, 8);
        touch(MotionEvent.ACTION_POINTER_UP, 0, 5, 6, 7, 8);
        touch(MotionEvent.ACTION_CANCEL, 0, 7, 8);
        // Touches queue in the view; nothing reaches the game before a frame is drawn.
        assertTrue(NativeGame.calls().isEmpty());
        renderer.onDrawFrame(GL);
        // The frame replays the queue in order: a down or up call only for the pointer that
        // changed, a move call for every pointer, and the cancel as an up for its one pointer;
        // nativeUpdateMultiTouch and nativeRender follow.
        assertEquals(Arrays.asList("nativeOnTouchDown(1.0, 2.0, 0, 100)", "nativeOnTouchDown(3.0, 4.0, 1, 100)",
            "nativeOnTouchMove(5.0, 6.0, 0, 100)", "nativeOnTouchMove(7.0, 8.0, 1, 100)", "nativeOnTouchUp(5.0, 6.0, 0, 100)",
            "nativeOnTouchUp(7.0, 8.0, 0, 100)", "nativeUpdateMultiTouch()", "nativeRender()"), NativeGame.calls());
    }

    @Test
    public void surfaceSizeFollowsTheOrientationInPixelsAndInches()
    {
        // In portrait the smaller side is reported first whatever order the surface gives, so 470
        // × 320 becomes 320, 470; in landscape the larger comes first, so 320 × 470 becomes 470,
        // 320.
        PiratesActivity.isLandscape = false;
        renderer.onSurfaceChanged(GL, 470, 320);
        PiratesActivity.isLandscape = true;
        renderer.onSurfaceChanged(GL, 320, 470);
        int sdk = Build.VERSION.SDK_INT;
        assertEquals(Arrays.asList("nativeSurfaceChanged(0, 320, 470, 2, 2, 4096, " + sdk + ")",
            "nativeSurfaceChanged(0, 470, 320, 2, 2, 4096, " + sdk + ")"), NativeGame.calls());
    }

    /**
     * An EGL whose configs are given as {red, green, blue, depth, stencil}: a spec matches those
     * at least as deep, in the order given, as drivers answer deepest first.
     */
    static class Egl implements EGL10
    {
        private static final int[] NAMES = { EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE };
        /**
         * LinkedHashMap keeps constructor order, which is the order matches are reported in; each
         * config gets its own anonymous EGLConfig key, so a chosen key maps back by identity to
         * its array.
         */
        final Map<EGLConfig, int[]> attributes = new LinkedHashMap<>();

        Egl(int[]... configs) { for (int[] c : configs) attributes.put(new EGLConfig() {}, c); }

        public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] configs, int size, int[] count)
        {
            count[0] = 0;
            for (Map.Entry<EGLConfig, int[]> c : attributes.entrySet())
            {
                boolean fits = true;
                // spec is read as name, value pairs, the length − 1 bound stopping before a lone
                // trailing entry, and names outside the five are ignored. A config fits when each
                // tracked size is at least what is asked: asking red 8 rejects {5, 6, 5, 16, 0}
                // since 5 < 8. With configs null only the count is produced.
                for (int i = 0; i < spec.length - 1; i += 2)
                    for (int a = 0; a < 5; a++) fits &= spec[i] != NAMES[a] || c.getValue()[a] >= spec[i + 1];
                if (fits && configs != null) configs[count[0]] = c.getKey();
                if (fits) count[0]++;
            }
            return true;
        }

        public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int attribute, int[] value)
        {
            // Attributes other than the five leave value untouched.
            for (int a = 0; a < 5; a++) if (NAMES[a] == attribute) value[0] = attributes.get(config)[a];
            return true;
        }

        public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
        public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
        public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
        public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
        public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
        public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
        public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int size, int[] n) { return false; }
        public EGLContext eglGetCurrentContext() { return null; }
        public EGLDisplay eglGetCurrentDisplay() { return null; }
        public EGLSurface eglGetCurrentSurface(int which) { return null; }
        public EGLDisplay eglGetDisplay(Object d) { return null; }
        public int eglGetError() { return EGL_SUCCESS; }
        public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
        public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
        public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
        public String eglQueryString(EGLDisplay d, int name) { return null; }
        public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
        public boolean eglReleaseThread() { return false; }
        public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
        public boolean eglTerminate(EGLDisplay d) { return false; }
        public boolean eglWaitGL() { return false; }
        public boolean eglWaitNative(int engine, Object b) { return false; }
    }

    /** The config, as {red, green, blue, depth, stencil}, that the view chooses on a device with these. */
    private int[] chosen(int[]... device)
    {
        GLSurfaceView.EGLConfigChooser chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        Egl egl = new Egl(device);
        // The display passed is null and Egl ignores it; the chosen key maps back to the very
        // array given, so assertSame checks which one was picked.
        return egl.attributes.get(chooser.chooseConfig(egl, null));
    }

    @Test
    public void configChooserFallsBackAndPrefersAnExactColourMatch()
    {
        int[] rgb10d16 = { 10, 10, 10, 16, 0 }, rgb888d16 = { 8, 8, 8, 16, 0 }, rgba8888d24 = { 8, 8, 8, 24, 8 }, rgb565 = { 5, 6, 5, 16, 0 };
        // Traced: the 24-bit-depth RGBA config listed first beats 565; of 10-bit and 8-bit colour
        // configs that both pass an 8-bit request, the exact 8, 8, 8 match is taken though listed
        // second; with only 565 present the chooser falls back to it.
        assertSame(rgba8888d24, chosen(rgba8888d24, rgb565));
        assertSame(rgb888d16, chosen(rgb10d16, rgb888d16));
        assertSame(rgb565, chosen(rgb565));
    }

    /**
     * createContext sets forceRestart when a context existed before; it can't run here, as EGL10's
     * constants need the device's EGL library.
     */
    @Test
    public void surfaceAfterALostContextRestartsTheAppInsteadOfStartingTheGame()
    {
        GL2JNIView.forceRestart = false;
        renderer.onSurfaceCreated(GL, null);
        assertEquals(Arrays.asList("nativeSurfaceCreated()"), NativeGame.calls());

        GL2JNIView.forceRestart = true;
        // With the flag set, creating the surface makes no native call, clears the flag and starts
        // APKXDownloaderActivity instead.
        renderer.onSurfaceCreated(GL, null);
        assertEquals(1, NativeGame.calls().size());
        assertFalse(GL2JNIView.forceRestart);
        assertEquals(APKXDownloaderActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }
}
