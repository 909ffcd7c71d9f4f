/*
 * The start: runs the app under Robolectric as a phone would, from its launcher, and prints what
 * each screen shows and the calls that reached the native game's stand-in.
 *   mvn -B -q test -Dtest=PhoneStart              the expansion file is in place: the game opens
 *   mvn -B -q test -Dtest=PhoneStart -Dobb=missing no file: storage is granted, the download runs
 */
package com.pridaria.pirates.robolectric;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.pridaria.pirates.APKXDownloaderActivity;
import com.pridaria.pirates.APKXDownloaderService;
import com.pridaria.pirates.ObbFileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart
{
    @Test
    public void start() throws Exception
    {
        boolean obbMissing = "missing".equals(System.getProperty("obb"));
        if (!obbMissing)
        {
            // The store delivered the expansion file beside the app: a sparse file of its size.
            File obb = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(),
                Helpers.getExpansionAPKFileName(RuntimeEnvironment.getApplication(), true, ObbFileInfo.version)));
            obb.getParentFile().mkdirs();
            try (RandomAccessFile f = new RandomAccessFile(obb, "rw")) { f.setLength(ObbFileInfo.bytes); }
            System.out.println("Expansion file: " + obb + " (" + obb.length() + " bytes)");
        }
        else
            System.out.println("Expansion file: missing");
        Device.serve(APKXDownloaderService.class);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        APKXDownloaderActivity launcher = Robolectric.buildActivity(APKXDownloaderActivity.class, launch).setup().get();
        Device.idle();
        print(launcher);

        if (obbMissing)
        {
            String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
            System.out.println("Permission asked: " + String.join(", ", asked) + " - the user grants it");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            launcher.onRequestPermissionsResult(shadowOf(launcher).getLastRequestedPermission().requestCode,
                asked, new int[] { PackageManager.PERMISSION_GRANTED });
            Device.runStartedServices();
            print(launcher);
        }
        else
        {
            Activity game = Device.openStartedActivity();
            Device.idle();
            print(game);
        }
        System.out.println("Calls that reached the native game:");
        for (String call : NativeGame.calls())
            System.out.println("  " + call);
    }

    private static void print(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : " shown"));
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /** Each view that shows, with its text or progress. */
    private static void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        String what = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
        if (view instanceof TextView) what += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ProgressBar) what += ((ProgressBar) view).isIndeterminate() ? " (busy)" : " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        System.out.println(indent + what);
        if (view instanceof ViewGroup && !(view instanceof DatePicker))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
