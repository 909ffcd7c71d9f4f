/*
 * Runs an OpenGL ES surface whose drawing and input are handled in native code. The constructors
 * read the device's GL ES version, and the context factory uses it to create an ES 3 context
 * (major version above 2) or an ES 2 context. The config chooser tries three pixel formats from
 * richest to plainest. Touches are queued on the UI thread in a shared static Vector and handed to
 * native code on the GL thread at the start of each frame, before the multi-touch update and
 * render. Static fields carry state across views: a second context creation sets forceRestart, and
 * the next onSurfaceCreated then restarts the application instead of setting up native state.
 */
package com.pridaria.pirates;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GL2JNIView extends GLSurfaceView {
    private static String TAG = "GL2JNIView";
    private static final boolean DEBUG = true;

    /**
     * Written by the constructors before init and parsed by ContextFactory.createContext, so it
     * must be set before the renderer starts.
     */
    private static String GL_ES_VERSION;

    /**
     * Set in createContext and passed to native code as 1 or 0 in onSurfaceChanged.
     */
    private static boolean isES2;

    /**
     * Vector's methods are synchronized, so the UI thread can add while the GL thread removes; the
     * capacity of 16 is only the starting size.
     */
    private static Vector<DeferredTouchEvent> _deferredTouches = new Vector<DeferredTouchEvent>(16);

    public GL2JNIView(Context context) {
        super(context);
        // Reads the version string that the device reports, such as "3.2", for the context
        // factory.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        GL_ES_VERSION = info.getGlEsVersion();
        init(true, 24, 8);
    }

    public GL2JNIView(Context context, boolean translucent, int depth, int stencil) {
        super(context);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        GL_ES_VERSION = info.getGlEsVersion();
        init(translucent, depth, stencil);
    }

    /**
     * Set by createContext when a context already existed; onSurfaceCreated reads it and clears
     * it.
     */
    static boolean forceRestart = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        // Masks and shifts the raw action to get the index of the pointer that changed. For
        // example, a second finger going down gives index 1. Only the POINTER_UP and POINTER_DOWN
        // cases use it.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        for (int i = 0; i < count; i++) {
            int id = event.getPointerId(i);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Each entry copies coordinates and time now, because the MotionEvent may be
                    // recycled before the GL thread reads the queue.
                    _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchDown, id, event.getX(i), event.getY(i), event.getEventTime()));
                    break;
                case MotionEvent.ACTION_UP:
                    _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchUp, id, event.getX(i), event.getY(i), event.getEventTime()));
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is reported as a normal TouchUp, so native code sees
                    // every touch released.
                    _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchUp, id, event.getX(i), event.getY(i), event.getEventTime()));
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // A pointer up or down event lists every active pointer, but only the one at
                    // actionIndex changed state.
                    if (i == actionIndex) {
                        _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchUp, id, event.getX(i), event.getY(i), event.getEventTime()));
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (i == actionIndex) {
                        _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchDown, id, event.getX(i), event.getY(i), event.getEventTime()));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move event carries every active pointer, so each one gets its own
                    // TouchMove entry.
                    _deferredTouches.add(new DeferredTouchEvent(DeferredTouchEventType.TouchMove, id, event.getX(i), event.getY(i), event.getEventTime()));
                    break;
                default:
                    break;
            }
        }
        // Returning true consumes the event, so this view goes on receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Static, so it outlives any single view; a non-null value means a context was created before.
     */
    static EGLContext eglContext;

    /**
     * GLSurfaceView requires the context factory and config chooser to be set before setRenderer,
     * which starts the GL thread.
     */
    private void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }

        setEGLContextFactory(new ContextFactory());

        setEGLConfigChooser(new ConfigChooser());

        setRenderer(new Renderer());
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static double glVersionES2 = 2.0;
        private static double glVersionES3 = 3.0;
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            // A second call finds the earlier context still stored, because destroyContext does
            // not clear the field; this is treated as context loss.
            if (eglContext != null) {
                FirebaseCrashlytics.getInstance().log("EGL Context lost, forcing restart!");
                if (DEBUG) {
                    Log.w("HELP", "GL Info: EGL Context lost, forcing restart\n");
                }
                forceRestart = true;
            }
            double glVersion;
            // Takes the major number before the first dot. For example, "3.2" gives 3, so ES 3;
            // "2.0" gives 2, so ES 2.
            if (Integer.parseInt(GL_ES_VERSION.split("\\.")[0]) > 2) {
                glVersion = glVersionES3;
                isES2 = false;
            } else {
                glVersion = glVersionES2;
                isES2 = true;
            }
            Log.w(TAG, "creating OpenGL ES " + glVersion + " context");
            // The cast turns 3.0 into 3 or 2.0 into 2, the integer client version EGL expects
            // after the EGL_CONTEXT_CLIENT_VERSION key.
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, (int) glVersion, EGL10.EGL_NONE};
            eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            Log.w(TAG, "Created GL context!!");
            return eglContext;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Logs each pending EGL error with the prompt, looping until eglGetError reports EGL_SUCCESS.
     */
    private static void checkEglError(String prompt, EGL10 egl) {
        int error;
        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
        }
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
        /**
         * Requires configs that can render OpenGL ES 2 in every tier of the search.
         */
        private static int EGL_OPENGL_ES2_BIT = 4;
        private int[] mValue;

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // Scratch buffer shared by the count queries and findConfigAttrib; it must exist
            // before either runs.
            mValue = new int[1];

            // Try RGB888 with a 24-bit depth and 8-bit stencil buffer first.
            int[] configSpec = {
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 24,
                    EGL10.EGL_STENCIL_SIZE, 8,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE
            };

            // With a null config array, eglChooseConfig only writes the number of matches into
            // mValue[0].
            if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                throw new IllegalArgumentException("ConfigChooser: eglChooseConfig failed (8, 8, 8, 24, 8)");
            }

            int numConfigs = mValue[0];

            // These hold the sizes asked for by the tier that matched and are used later to filter
            // the returned configs.
            int r = 8;
            int g = 8;
            int b = 8;
            int d = 24;
            int s = 8;

            if (numConfigs <= 0) {
                // Fall back to RGB888 with a 16-bit depth buffer and no stencil.
                configSpec = new int[]{
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, 16,
                        EGL10.EGL_STENCIL_SIZE, 0,
                        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };
                if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                    throw new IllegalArgumentException("ConfigChooser: eglChooseConfig failed (8, 8, 8, 16, 0)");
                }
                d = 16;
                s = 0;
                numConfigs = mValue[0];
                if (numConfigs <= 0) {
                    // Last resort: RGB565.
                    r = 5;
                    g = 6;
                    b = 5;
                    d = 16;
                    s = 0;
                    configSpec = new int[]{
                            EGL10.EGL_RED_SIZE, r,
                            EGL10.EGL_GREEN_SIZE, g,
                            EGL10.EGL_BLUE_SIZE, b,
                            EGL10.EGL_DEPTH_SIZE, d,
                            EGL10.EGL_STENCIL_SIZE, s,
                            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                            EGL10.EGL_NONE
                    };
                    if (!egl.eglChooseConfig(display, configSpec, null, 0, mValue)) {
                        throw new IllegalArgumentException("ConfigChooser: eglChooseConfig failed (5, 6, 5, 16, 0)");
                    }
                    numConfigs = mValue[0];
                    if (numConfigs <= 0) {
                        throw new IllegalArgumentException("ConfigChooser: No configs match configSpec (5, 6, 5, 16, 0)");
                    }
                }
            }

            // Get all matching configurations.
            EGLConfig[] configs = new EGLConfig[numConfigs];
            // Second call with a sized array fills in the actual configs for whichever configSpec
            // matched.
            if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, mValue)) {
                throw new IllegalArgumentException("ConfigChooser: data eglChooseConfig failed");
            }

            // CAUTION! eglChooseConfigs returns configs with higher bit depth
            // first: Even though we asked for rgb565 configurations, rgb888
            // configurations are considered to be "better" and returned first.
            // You need to explicitly filter the data returned by eglChooseConfig!
            for (EGLConfig config : configs) {
                int d2 = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                int s2 = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                // Depth and stencil may be larger than requested, but colour sizes must match
                // exactly. For example, in the 565 tier a config of 8/8/8 with depth 24 passes the
                // depth test but is skipped on colour.
                if ((d2 >= d) && (s2 >= s)) {
                    int r2 = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                    int g2 = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                    int b2 = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                    if ((r2 == r) && (g2 == g) && (b2 == b)) {
                        return config;
                    }
                }
            }
            // No config matched the colour sizes exactly, so the first entry in EGL's own order is
            // used.
            if (numConfigs > 0) {
                // No exact match; use the first configuration returned.
                EGLConfig config = configs[0];
                findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
                findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                return config;
            }
            return null;
        }

        private int findConfigAttrib(EGL10 egl, EGLDisplay display,
                                     EGLConfig config, int attribute, int defaultValue) {

            // Reuses mValue and overwrites the count, which is safe only because numConfigs was
            // copied out beforehand.
            if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
                return mValue[0];
            }
            return defaultValue;
        }

    }

    private static class Renderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
            // Gives TextCache this frame's GL object before any native call runs.
            TextCache.SetGl(gl);
            // Drains the queue oldest first on the GL thread, so native touch handlers run on the
            // same thread as rendering.
            while (!_deferredTouches.isEmpty()) {
                DeferredTouchEvent touch = _deferredTouches.remove(0);
                switch (touch._type) {
                    case TouchMove:
                        GL2JNILib.nativeOnTouchMove(touch._x, touch._y, touch._id, touch._time);
                        break;
                    case TouchDown:
                        GL2JNILib.nativeOnTouchDown(touch._x, touch._y, touch._id, touch._time);
                        break;
                    case TouchUp:
                        GL2JNILib.nativeOnTouchUp(touch._x, touch._y, touch._id, touch._time);
                        break;
                }
            }

            // Runs only after every queued touch has been delivered, so this frame's update sees
            // all input received so far.
            GL2JNILib.nativeUpdateMultiTouch();
            GL2JNILib.nativeRender();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            int[] maxTexSize = new int[1];
            gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
            int w = width;
            int h = height;
            // Swaps the sizes when they disagree with the activity's orientation flag. For
            // example, landscape with a 1080x1920 surface gives w=1920, h=1080.
            if (PiratesActivity.isLandscape && (w < h) || !PiratesActivity.isLandscape && (w > h)) {
                w = height;
                h = width;
            }
            // Integer division truncates. For example, 1920 px at 420 dpi gives 4 inches, not
            // 4.57.
            int screen_size_x = w / PiratesActivity.GetDisplayXDPI();
            int screen_size_y = h / PiratesActivity.GetDisplayYDPI();
            Log.i("DPI", "screen size in inches :" + screen_size_x + " , " + screen_size_y);
            GL2JNILib.nativeSurfaceChanged(isES2 ? 1 : 0, w, h, screen_size_x, screen_size_y, maxTexSize[0], Build.VERSION.SDK_INT);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // After a second context creation, the app is restarted instead of rebuilding native
            // GL state on the new context.
            if (GL2JNIView.forceRestart) {
                GL2JNIView.forceRestart = false;
                FirebaseCrashlytics.getInstance().log("EGL Context changed, forcing restart!");
                PiratesActivity.forceRestartApplication();
            } else {
                GL2JNILib.nativeSurfaceCreated();
                // Collects renderer, vendor, version, extensions and the maximum texture size, and
                // logs them only when DEBUG is set.
                String glSummary = gl.glGetString(GL10.GL_RENDERER) + "\n" + gl.glGetString(GL10.GL_VENDOR);
                glSummary += "\n" + gl.glGetString(GL10.GL_VERSION);
                glSummary += "\n" + gl.glGetString(GL10.GL_EXTENSIONS);
                int[] maxTexSize = new int[1];
                gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTexSize, 0);
                glSummary += " " + maxTexSize[0];
                if (DEBUG)
                    Log.w(TAG, "GL Info:\n" + glSummary);
            }
        }
    }
}
