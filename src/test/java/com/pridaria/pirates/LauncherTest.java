/*
 * Checks the launch screen, APKXDownloaderActivity, in Robolectric: whether an expansion file of
 * the expected length opens PiratesActivity at once, and otherwise how storage permission, the
 * download service and the progress and state callbacks drive the screen. Each test gets a fresh
 * APKXDownloaderService from Device.serve. When a test needs an expansion file, it writes one of a
 * chosen length with deliverObb. It then launches the activity and answers its permission request
 * through answerPermission. Started activities are read one at a time through nextStartedActivity,
 * so tests drain earlier launches before the one they check, and the fake clock and main looper
 * are moved by hand with SystemClock.sleep and Device.idle.
 */
package com.pridaria.pirates;

import static com.pridaria.pirates.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.pridaria.pirates.robolectric.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * 1,048,576 bytes; 4L * MB keeps the sizes in long arithmetic, and the screen is expected to
     * show 4 * MB as 4.00MB.
     */
    private static final int MB = 1024 * 1024;

    /**
     * Kept per test so the cellular test can read, through its private mFlags field, the flags the
     * activity sent it.
     */
    private APKXDownloaderService service;

    @Before
    public void serveDownloads()
    {
        service = Device.serve(APKXDownloaderService.class);
    }

    /**
     * The downloader library's path for the main expansion file (true picks main over patch) of
     * ObbFileInfo.version; deliverObb writes the file here, and the launch tests find it here.
     */
    private static File obb()
    {
        return new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(),
            Helpers.getExpansionAPKFileName(RuntimeEnvironment.getApplication(), true, ObbFileInfo.version)));
    }

    private static void deliverObb(long bytes) throws Exception
    {
        // RandomAccessFile creates a missing file but not missing folders, so without this the
        // next line throws FileNotFoundException on a fresh device.
        obb().getParentFile().mkdirs();
        // The tests vary only the length: setLength makes a file of exactly that many bytes, so
        // ObbFileInfo.bytes reads as complete and one byte less as short.
        try (RandomAccessFile f = new RandomAccessFile(obb(), "rw")) { f.setLength(bytes); }
    }

    private static APKXDownloaderActivity launch()
    {
        // setup() takes the activity through create, start and resume; idling afterwards runs what
        // those steps posted to the main looper before the test looks.
        APKXDownloaderActivity a = Robolectric.buildActivity(APKXDownloaderActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Device.idle();
        return a;
    }

    private static void answerPermission(APKXDownloaderActivity a, String permission, boolean grant)
    {
        // The grant goes into the shadow application before the callback runs, so a permission
        // check inside onRequestPermissionsResult already sees it; a denial changes nothing here,
        // so the test must call denyPermissions itself.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Reuses the request code of the activity's latest request, so the result matches the
        // request it answers.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode, new String[] { permission },
            new int[] { grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
    }

    /** Launches with no file, grants storage and runs the download service. */
    private static APKXDownloaderActivity downloadScreen() throws Exception
    {
        APKXDownloaderActivity a = launch();
        answerPermission(a, WRITE, true);
        // Runs the service that the grant started, so the screen has the service's state by the
        // time it is returned.
        Device.runStartedServices();
        return a;
    }

    private static String text(APKXDownloaderActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertOpensGame()
    {
        // Consumes one started intent: anything started earlier and not yet read would be compared
        // instead, hence the bare nextStartedActivity() calls before it in some tests.
        assertEquals(PiratesActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fileInPlaceOpensTheGame() throws Exception
    {
        deliverObb(ObbFileInfo.bytes);
        APKXDownloaderActivity a = launch();
        assertOpensGame();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unreadableFileAsksToReadThenSendsToSettings() throws Exception
    {
        deliverObb(ObbFileInfo.bytes);
        APKXDownloaderActivity a = launch();
        // Drops the game launch from the first start, so the assertOpensGame below checks only the
        // launch that follows the READ grant.
        nextStartedActivity();
        // Asks again under code 101; the activity turns this into a request for READ, and the same
        // code must come back after the settings round trip at the end.
        a.requestPermission(101);
        assertEquals(READ, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(a, READ, true);
        assertOpensGame();

        // Makes the shadow state agree with the refusal before it is delivered, since
        // answerPermission only ever grants.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ);
        answerPermission(a, READ, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clears earlier launches, so the intent read after the click is the one that the dialog's
        // positive button started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pridaria.pirates", settings.getDataString());
        // Coming back from settings, even cancelled, must make the activity ask again with the
        // original code 101.
        shadowOf(a).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(101, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void missingOrShortFileDownloadsUntilTheLicenceServerRefuses() throws Exception
    {
        // One byte short of ObbFileInfo.bytes counts as no file: the activity asks for WRITE and
        // downloads instead of opening the game.
        deliverObb(ObbFileInfo.bytes - 1);
        APKXDownloaderActivity a = launch();
        assertEquals(WRITE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        answerPermission(a, WRITE, true);
        Device.runStartedServices();
        // On failure the screen stays open, shows the unlicensed state and offers Resume on the
        // pause button.
        assertFalse(a.isFinishing());
        assertEquals(a.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(a, R.id.statusText));
        assertEquals("Resume", text(a, R.id.pauseButton));
    }

    @Test
    public void pauseButtonFlipsAsksTheServiceAndIgnoresFastClicks() throws Exception
    {
        APKXDownloaderActivity a = downloadScreen();
        Button button = a.findViewById(R.id.pauseButton);
        // Robolectric's SystemClock.sleep moves the fake clock; the first click must land outside
        // the window in which clicks are ignored, and 1000 ms is enough to leave it.
        SystemClock.sleep(1000);
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        // Comes at once after the last click, so it is ignored and the label stays Pause.
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        SystemClock.sleep(1000);
        button.performClick();
        assertEquals("Resume", button.getText().toString());
        // Idling lets the requested pause come back from the service as the paused-by-request
        // state.
        Device.idle();
        assertEquals(a.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), text(a, R.id.statusText));
    }

    @Test
    public void cellularPromptResumesOverCellularOrOpensWifiSettings() throws Exception
    {
        APKXDownloaderActivity a = downloadScreen();
        View prompt = a.findViewById(R.id.approveCellular);
        // Both cellular pauses, with Wi-Fi disabled or not, swap the dashboard for the prompt; the
        // second arrives after a different state, STATE_IDLE.
        a.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());
        a.onDownloadStateChanged(IDownloaderClient.STATE_IDLE);
        a.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, prompt.getVisibility());

        a.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStartedActivity().getAction());
        a.findViewById(R.id.resumeOverCellular).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        Device.idle();
        // After idling, the service holds FLAGS_DOWNLOAD_OVER_CELLULAR, and the status again shows
        // the unlicensed failure.
        assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, (int) ReflectionHelpers.getField(service, "mFlags"));
        assertEquals(a.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), text(a, R.id.statusText));
    }

    @Test
    public void progressShowsPercentFractionSpeedAndTimeLeft()
    {
        APKXDownloaderActivity a = launch();
        // Arguments are total, done, time left in ms and speed: 3 of 4 MB gives 75%, 12.5 shows
        // with two decimals as KB/s, and 65000 ms is 65 s, shown as 1:05.
        a.onDownloadProgress(new DownloadProgressInfo(4L * MB, 3L * MB, 65000, 12.5f));
        assertEquals("75%", text(a, R.id.progressAsPercentage));
        assertEquals("3.00MB / 4.00MB", text(a, R.id.progressAsFraction));
        assertEquals("12.50 KB/s", text(a, R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:05", text(a, R.id.progressTimeRemaining));

        // A total of zero leaves the earlier 75% showing.
        a.onDownloadProgress(new DownloadProgressInfo(0, 5, 1000, 1f));
        assertEquals("75%", text(a, R.id.progressAsPercentage));

        // At 100%, with zero speed and no time left, the speed and time fields are emptied.
        a.onDownloadProgress(new DownloadProgressInfo(4L * MB, 4L * MB, 0, 0f));
        assertEquals("100%", text(a, R.id.progressAsPercentage));
        assertEquals("", text(a, R.id.progressAverageSpeed));
        assertEquals("", text(a, R.id.progressTimeRemaining));
    }

    @Test
    public void completedDownloadOffersOkThatOpensTheGame()
    {
        APKXDownloaderActivity a = launch();
        a.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(a.getString(R.string.text_validation_complete), text(a, R.id.statusText));
        // On completion the pause button becomes OK, and clicking it starts the game rather than
        // pausing.
        assertEquals(a.getString(android.R.string.ok), text(a, R.id.pauseButton));
        // Drops any earlier launch, so the check below sees the launch from the click.
        nextStartedActivity();
        a.findViewById(R.id.pauseButton).performClick();
        assertOpensGame();
    }

    @Test
    public void alarmStartsTheDownloadService()
    {
        // An empty intent is enough for the receiver to start APKXDownloaderService.
        new APKXAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(APKXDownloaderService.class.getName(), started.getComponent().getClassName());
    }
}
