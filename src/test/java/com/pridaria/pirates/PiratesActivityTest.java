/*
 * Checks PiratesActivity and the static AndroidHelper calls through which the game reaches
 * Android, on a game screen opened fresh by Host.openGame before each test. NativeGame records the
 * calls into the native game. Lifecycle calls are read at once from calls(), while back presses,
 * search edits and date changes are awaited with awaitCall because they arrive later on another
 * thread. Views that the game controls are fetched by their index in the game's layout: 1 for the
 * search box and 2 for the date picker. Other tests check started intents, window flags, process
 * kills, permissions, crash reporting and lookup of string ids.
 */
package com.pridaria.pirates;

import static com.pridaria.pirates.Host.gameView;
import static com.pridaria.pirates.Host.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pridaria.pirates.robolectric.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PiratesActivityTest
{
    /**
     * Kept so the lifecycle test can pause and stop the same activity.
     */
    private ActivityController<PiratesActivity> controller;
    private PiratesActivity activity;

    @Before
    public void openGameScreen()
    {
        controller = Host.openGame();
        activity = controller.get();
    }

    @Test
    public void lifecycleReachesTheGameInOrder()
    {
        assertTrue(PiratesActivity.GetIsForeground());
        // Pausing then stopping adds nativePause and nativeStop after the init, start and resume
        // that opening the game made.
        controller.pause().stop();
        assertFalse(PiratesActivity.GetIsForeground());
        assertEquals(Arrays.asList("nativeInit()", "nativeStart()", "nativeResume()", "nativePause()", "nativeStop()"), NativeGame.calls());
    }

    @Test
    public void backKeyReachesTheGameOnTheGlThread() throws Exception
    {
        // The back press reaches the game later, on the GL thread, so the test waits for the call
        // instead of reading calls() at once.
        activity.onBackPressed();
        assertTrue(NativeGame.awaitCall("nativeBackPressed()"));
    }

    @Test
    public void searchBoxShowsPlacesLimitsAndReportsEdits() throws Exception
    {
        EditText box = gameView(activity, 1);
        assertEquals(View.GONE, box.getVisibility());
        // The box starts hidden, and these calls show, place and limit it; the limit of 5 is set
        // before the text, so the 10-character text is cut to "ahoy ", space included.
        AndroidHelper.setSearchBoxHidden(false);
        AndroidHelper.setSearchBoxPosition(10, 20, 200, 40);
        AndroidHelper.setSearchBoxMaxLength(5);
        AndroidHelper.setSearchBoxKeyboardType(InputType.TYPE_CLASS_NUMBER);
        AndroidHelper.setSearchBoxText("ahoy matey".getBytes("UTF-8"));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(View.VISIBLE, box.getVisibility());
        // Position goes to the left and top margins and size to the layout width and height, in
        // the order given.
        assertEquals(Arrays.asList(10, 20, 200, 40), Arrays.asList(params.leftMargin, params.topMargin, params.width, params.height));
        assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
        assertEquals("ahoy ", box.getText().toString());
        // The game hears the cut text, not the text that was passed in.
        assertTrue(NativeGame.awaitCall("nativeSearchTextChanged(ahoy )"));
    }

    @Test
    public void datePickerTakesAndReportsMonthsFromOne() throws Exception
    {
        MyDatePicker picker = gameView(activity, 2);
        AndroidHelper.setDatePickerHidden(false);
        AndroidHelper.setDatePickerPosition(100, 200, 50, 60);
        // Takes day, month and year with months from 1; the picker holds month 12 as 11, Android's
        // zero-based December, and reports back month first, from 1 again.
        AndroidHelper.setDatePickerDate(24, 12, 2026);
        assertEquals(View.VISIBLE, picker.getVisibility());
        // These are the picker's own fields, which it derives from the position 100, 200, 50, 60
        // given above.
        assertEquals(Arrays.asList(125, 230, 320, 470), Arrays.asList(picker.offsetX, picker.offsetY, picker.viewW, picker.viewH));
        assertEquals(Arrays.asList(2026, 11, 24), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        assertTrue(NativeGame.awaitCall("nativeDateChanged(12, 24, 2026)"));
    }

    @Test
    public void keyboardClosesOnReturnUnlessTheGameClosesIt()
    {
        EditText box = gameView(activity, 1);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        AndroidHelper.showKeyboard();
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // By default, Done on the search box closes the keyboard.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // After setSearchBoxManualReturn, Done leaves the keyboard open, and only hideKeyboard
        // closes it.
        AndroidHelper.setSearchBoxManualReturn();
        AndroidHelper.showKeyboard();
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        AndroidHelper.hideKeyboard();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void browserStorePageAndEmailOpenTheirScreens()
    {
        AndroidHelper.launchBrowser("https://example.com/news");
        assertEquals("https://example.com/news", nextStartedActivity().getDataString());
        AndroidHelper.launchAppPage();
        Intent store = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address is built from the app's package name.
        assertEquals("market://details?id=com.pridaria.pirates", store.getDataString());
        // The arguments are body text, address and subject, in that order, as the extras checked
        // below show.
        AndroidHelper.composeEmail("https://example.com/invite", "mate@example.com", "Join my crew");
        Intent email = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:mate@example.com", email.getDataString());
        assertEquals("Join my crew", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://example.com/invite", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag()
    {
        AndroidHelper.setKeepScreenOn(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AndroidHelper.setKeepScreenOn(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void exitFinishesAndRestartOpensTheLauncherInANewTask()
    {
        // Exit both finishes the activity and kills the app's process.
        AndroidHelper.exitApplication();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Clears the recorded kill, so the check after the restart shows that the restart killed
        // the process itself.
        ShadowProcess.clearKilledProcesses();

        // Static, and so needs no activity reference; it starts the launcher in a fresh task that
        // clears the old one, then kills the process.
        PiratesActivity.forceRestartApplication();
        Intent launcher = nextStartedActivity();
        assertEquals(APKXDownloaderActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((launcher.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void permissionsAreCheckedAndAskedFor()
    {
        // CAMERA is not granted under Robolectric until the test grants it.
        assertFalse(AndroidHelper.hasPermission(Manifest.permission.CAMERA));
        AndroidHelper.requestPermission(Manifest.permission.CAMERA, 7);
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(AndroidHelper.hasPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void crashLogAndPlayerReachCrashReporting()
    {
        // The line is expected among Crashlytics' logged lines and the identifier as its user id.
        AndroidHelper.crashLog("reached the docks");
        AndroidHelper.crashPlayerIdentifier("captain-42");
        assertTrue(FirebaseCrashlytics.getInstance().getLoggedLines().contains("reached the docks"));
        assertEquals("captain-42", FirebaseCrashlytics.getInstance().getUserId());
    }

    @Test
    public void pushTokenArrivesFromFirebase()
    {
        String token = AndroidHelper.getPushNotificationToken();
        assertNotNull(token);
        assertTrue(token.matches("[0-9a-f]{48}"));
    }

    @Test
    public void stringIdsAreFoundByName()
    {
        // Finds a string resource by its name; an unknown name gives -1.
        assertEquals(R.string.achievement_first_voyage, PiratesActivity.FindStringIdByName("achievement_first_voyage"));
        assertEquals(-1, PiratesActivity.FindStringIdByName("no_such_string"));
    }
}
