/*
 * Handles a broadcast by asking the expansion downloader library to start APKXDownloaderService if
 * a download is still needed; a missing package name is only printed as a stack trace.
 */
package com.pridaria.pirates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class APKXAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, APKXDownloaderService.class);
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }
}
