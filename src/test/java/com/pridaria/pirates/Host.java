package com.pridaria.pirates;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.pridaria.pirates.robolectric.Device;
import com.pridaria.pirates.robolectric.NativeGame;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** What the tests share: opening the game screen as the launcher does, and waiting. */
final class Host
{
    static ActivityController<PiratesActivity> openGame()
    {
        NativeGame.clear();
        return Robolectric.buildActivity(PiratesActivity.class).setup();
    }

    /** The game screen's view at index: 0 the GL view, 1 the search box, 2 the date picker. */
    @SuppressWarnings("unchecked")
    static <T extends View> T gameView(PiratesActivity a, int index)
    {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (T) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    /** Runs the main thread's work until done holds, for up to five seconds. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500; i++)
        {
            Device.idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static Intent nextStartedActivity()
    {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
