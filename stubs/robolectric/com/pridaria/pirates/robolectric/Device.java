/*
 * Stand-in for the Android system's part in running this app under Robolectric, which only
 * records service and activity starts: it runs the started services, answers binds to a service
 * with that service's binder, and opens the activity that the app started. The start and the
 * tests use it.
 */
package com.pridaria.pirates.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Device
{
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    private static final List<Intent> starts = new ArrayList<Intent>();
    private static Application application;
    private static int startId;

    /** The running application; the services and starts of an earlier test's are forgotten. */
    private static Application application()
    {
        if (application != RuntimeEnvironment.getApplication())
        {
            services.clear();
            starts.clear();
            application = RuntimeEnvironment.getApplication();
        }
        return application;
    }

    /** Takes note of the app's startService, which ShadowServiceStarts hands on. */
    static void started(Intent intent)
    {
        application();
        starts.add(intent);
    }

    /**
     * Creates the service, as Android does on the first bind or start, and answers binds to it
     * with its binder from then on.
     */
    public static <T extends Service> T serve(Class<T> serviceClass)
    {
        Application app = application();
        Intent intent = new Intent(app, serviceClass);
        ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
        services.put(serviceClass.getName(), controller);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
            new ComponentName(app, serviceClass), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * Runs each startService that the app called since the last call, not its binds, then lets
     * the main thread handle what followed.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException
    {
        application();
        while (!starts.isEmpty())
        {
            Intent intent = starts.remove(0);
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name))
                serve((Class<? extends Service>) Class.forName(name));
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        idle();
    }

    /**
     * Opens the activity that the app started last, with its intent, as Android would.
     */
    @SuppressWarnings("unchecked")
    public static Activity openStartedActivity() throws ClassNotFoundException
    {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Lets the main thread run what was posted to it. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
