/*
 * Forwards each lifecycle step to the native game through GL2JNILib, alongside the audio, social
 * and ad helpers, and keeps a static pointer to itself so that the static methods the game calls
 * can reach the live activity. Calls that change views are posted to the UI thread with
 * runOnUiThread, while input going to the game (search text, date changes, back presses) is queued
 * onto the GL thread with mView.queueEvent. Google Play Games sign-in uses one lazily built
 * GoogleApiClient, and whether the player is linked is kept in this activity's preferences so it
 * survives restarts. Every static helper dereferences instance, so none may be called before
 * onCreate has run.
 */
package com.pridaria.pirates;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * The game's activity: hosts the GL view that the native game renders into, with a search box and
 * a date picker over it, and gives the game's Java services their context. The game calls the
 * static members from its own thread, so views are only touched on the UI thread.
 */
public class PiratesActivity extends Activity
	implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Passed with the achievements screen; whatever comes back lands in onActivityResult like any
	 * other result.
	 */
	private static final int RC_ACHIEVEMENTS = 9003;
	/**
	 * Key in the preferences returned by getPreferences, which belong to this activity's class.
	 */
	private static final String PREF_GOOGLE_PLAY_LINKED = "googlePlayLinked";

	/**
	 * Decided once in onCreate: tablets play landscape, everything else portrait.
	 */
	public static boolean isLandscape = false;

	/**
	 * Set at the start of onCreate and never cleared; the static methods all go through it.
	 */
	private static PiratesActivity instance;
	/**
	 * Free memory in whole megabytes, measured once in onCreate.
	 */
	private static int availableMemoryAtStartup;
	/**
	 * True from onResume until the following onPause.
	 */
	private static boolean isForeground = false;
	private static String pushNotificationToken;
	/**
	 * Built on the first loginGooglePlay and reused for every later login and logout.
	 */
	private static GoogleApiClient googleApiClient;
	/**
	 * Cleared at the start of each login attempt and set only by onConnectionFailed.
	 */
	private static boolean googlePlayLoginError = false;

	private GL2JNIView mView;
	private EditText mSearchBox;
	private MyDatePicker mDatePicker;
	/**
	 * Once set by setSearchBoxManualReturn it stays true; nothing resets it.
	 */
	private boolean mSearchBoxManualReturn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned first, so any static helper reached from the rest of onCreate, including
		// through nativeInit, finds this activity.
		instance = this;

		// The sensor variants still let the device flip between the two directions of the chosen
		// orientation.
		isLandscape = APKXDownloaderActivity.isTablet(this);
		setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// Integer division truncates: 1,610,612,736 bytes free divides by 1,048,576 to 1536.
		availableMemoryAtStartup = (int)(memoryInfo.availMem / (1024 * 1024));

		mView = new GL2JNIView(this);
		// Asks to keep the EGL context while paused so the game's GL resources need not be rebuilt
		// on resume.
		mView.setPreserveEGLContextOnPause(true);

		mSearchBox = new EditText(this);
		mSearchBox.setSingleLine(true);
		// Stays out of the layout until the game shows it with setSearchBoxHidden.
		mSearchBox.setVisibility(View.GONE);
		mSearchBox.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void afterTextChanged(Editable s)
			{
				// The bytes are taken on the UI thread and captured as a final array, so the
				// queued call sees this exact text even if the box changes again first.
				final byte[] text = s.toString().getBytes(Charset.forName("UTF-8"));
				// queueEvent runs the call on the GL render thread, where the other native calls
				// made from the view also run.
				mView.queueEvent(new Runnable()
				{
					public void run() { GL2JNILib.nativeSearchTextChanged(text); }
				});
			}
		});
		mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// With manual return the keyboard stays up until the game calls hideKeyboard.
				if (!mSearchBoxManualReturn)
					hideKeyboard();
				// Returning true consumes the action, so the box does not also run the default
				// handling for it.
				return true;
			}
		});

		mDatePicker = new MyDatePicker(this);
		mDatePicker.setVisibility(View.GONE);
		Calendar today = Calendar.getInstance();
		// Starts on today's date; Calendar.MONTH is zero-based, just like DatePicker's month.
		mDatePicker.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
			new DatePicker.OnDateChangedListener()
			{
				public void onDateChanged(DatePicker view, final int year, final int monthOfYear, final int dayOfMonth)
				{
					mView.queueEvent(new Runnable()
					{
						// The picker's zero-based month becomes 1 to 12 and the order becomes
						// month, day, year: monthOfYear 11 with day 5 reaches the game as 12, 5,
						// year.
						public void run() { GL2JNILib.nativeDateChanged(monthOfYear + 1, dayOfMonth, year); }
					});
				}
			});

		// A FrameLayout draws its children in the order they are added, so the search box and the
		// date picker sit on top of the GL view.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mView);
		layout.addView(mSearchBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.addView(mDatePicker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		AdHandler.SetActivityAndContext(this, this);
		// The token arrives asynchronously; until it does, and forever if the request fails,
		// getPushNotificationToken returns null.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>()
		{
			public void onSuccess(String token) { pushNotificationToken = token; }
		});
		SocialHandler.onCreate();

		// Runs last, once the views, ad handler and social handler are all ready.
		GL2JNILib.nativeInit();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GL2JNILib.nativeStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set before the native resume, so the game already reads true from GetIsForeground while
		// it resumes.
		isForeground = true;
		mView.onResume();
		AudioManager.resume();
		SocialHandler.onResume();
		GL2JNILib.nativeResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		isForeground = false;
		// Pause runs in the reverse order of resume: the game first, then audio, then the GL view.
		GL2JNILib.nativePause();
		AudioManager.pause();
		mView.onPause();
		SocialHandler.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		GL2JNILib.nativeStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SocialHandler.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Makes getIntent return this newest intent instead of the one that first started the
		// activity.
		setIntent(intent);
		SocialHandler.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The purchase manager sees each result first; only results it does not claim are passed
		// to SocialHandler.
		if (!InAppPurchaseManager.onActivityResult(requestCode, resultCode, data))
			SocialHandler.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The game decides what back means.
	 */
	@Override
	public void onBackPressed()
	{
		// super is never called, so back does not finish the activity on its own; the game decides
		// on the GL thread.
		mView.queueEvent(new Runnable()
		{
			public void run() { GL2JNILib.nativeBackPressed(); }
		});
	}

	public static Context getContext()
	{
		return instance;
	}

	public static PiratesActivity getInstance()
	{
		return instance;
	}

	public static int getAvailableMemoryAtStartup()
	{
		return availableMemoryAtStartup;
	}

	public static int GetDisplayXDPI()
	{
		// The float density is truncated to a whole number.
		return (int)instance.getResources().getDisplayMetrics().xdpi;
	}

	public static int GetDisplayYDPI()
	{
		return (int)instance.getResources().getDisplayMetrics().ydpi;
	}

	public static boolean GetIsForeground()
	{
		return isForeground;
	}

	/**
	 * Posted to the UI thread because the game calls this from its own thread; GONE also takes the
	 * view out of the layout.
	 */
	private static void setHidden(final View view, final boolean hidden)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run() { view.setVisibility(hidden ? View.GONE : View.VISIBLE); }
		});
	}

	public static void setSearchBoxHidden(boolean hidden)
	{
		setHidden(instance.mSearchBox, hidden);
	}

	/**
	 * New params replace the WRAP_CONTENT ones from onCreate; x and y become margins from the
	 * layout's top-left corner, all in pixels.
	 */
	public static void setSearchBoxPosition(final int x, final int y, final int w, final int h)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
				params.leftMargin = x;
				params.topMargin = y;
				instance.mSearchBox.setLayoutParams(params);
			}
		});
	}

	/**
	 * setText also triggers the text watcher, so the game is sent the new text through
	 * nativeSearchTextChanged.
	 */
	public static void setSearchBoxText(final String text)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run() { instance.mSearchBox.setText(text); }
		});
	}

	/**
	 * Replaces any earlier filters with this single length limit.
	 */
	public static void setSearchBoxMaxLength(final int maxLength)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run() { instance.mSearchBox.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) }); }
		});
	}

	/**
	 * style is handed straight to setInputType, so it must be an Android InputType value.
	 */
	public static void setSearchBoxKeyboardType(final int style)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run() { instance.mSearchBox.setInputType(style); }
		});
	}

	/**
	 * Written directly on the calling thread rather than posted; the editor action listener reads
	 * it on each action.
	 */
	public static void setSearchBoxManualReturn()
	{
		instance.mSearchBoxManualReturn = true;
	}

	public static void showKeyboard()
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Focus comes first so the soft keyboard types into the search box.
				instance.mSearchBox.requestFocus();
				InputMethodManager imm = (InputMethodManager)instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(instance.mSearchBox, InputMethodManager.SHOW_IMPLICIT);
			}
		});
	}

	public static void hideKeyboard()
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				InputMethodManager imm = (InputMethodManager)instance.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides whichever soft keyboard is attached to the search box's window.
				imm.hideSoftInputFromWindow(instance.mSearchBox.getWindowToken(), 0);
			}
		});
	}

	public static void setDatePickerHidden(boolean hidden)
	{
		setHidden(instance.mDatePicker, hidden);
	}

	public static void setDatePickerPosition(final int x, final int y, final int w, final int h)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Gives the picker the GL view's size and the centre of the rectangle; x 100 with
				// w 300 gives a centre x of 250.
				instance.mDatePicker.setViewDimensions(instance.mView.getWidth(), instance.mView.getHeight());
				instance.mDatePicker.setTranslationCentre(x + w / 2, y + h / 2);
			}
		});
	}

	/**
	 * mm runs from 1 to 12.
	 */
	public static void setDatePickerDate(final int dd, final int mm, final int yy)
	{
		instance.runOnUiThread(new Runnable()
		{
			// DatePicker wants a zero-based month, so the game's 12 becomes 11.
			public void run() { instance.mDatePicker.updateDate(yy, mm - 1, dd); }
		});
	}

	public static void launchBrowser(String url)
	{
		// startActivity throws ActivityNotFoundException when nothing on the device handles the
		// URI.
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void launchAppPage(String packageName)
	{
		// A market: URI opens the store's page for that package.
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}

	public static void composeEmail(String url, String to, String subject)
	{
		// ACTION_SENDTO with a mailto: URI is answered by email apps; the url is sent as the
		// message body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, url);
		instance.startActivity(intent);
	}

	public static void setKeepScreenOn(final boolean keepOn)
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (keepOn)
					instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Killing the process after finish means the native state cannot carry over into the next
	 * launch.
	 */
	public void exitApplication()
	{
		finish();
		Process.killProcess(Process.myPid());
	}

	/**
	 * Opens the launcher in a new task, then ends this process, so the game starts afresh.
	 */
	public static void forceRestartApplication()
	{
		Intent intent = new Intent(instance, APKXDownloaderActivity.class);
		// CLEAR_TASK only works together with NEW_TASK; together they leave the launcher as the
		// only activity in a fresh task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		instance.startActivity(intent);
		Process.killProcess(Process.myPid());
	}

	public static boolean hasPermission(String permission)
	{
		// Below API 23 permissions are granted at install time, so there is nothing to check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| instance.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(String permission, int requestCode)
	{
		// Asks for one permission at a time; requestCode identifies this request when the answer
		// arrives.
		instance.requestPermissions(new String[] { permission }, requestCode);
	}

	public static void crashLog(String message)
	{
		FirebaseCrashlytics.getInstance().log(message);
	}

	public static void crashPlayerIdentifier(String playerIdentifier)
	{
		FirebaseCrashlytics.getInstance().setUserId(playerIdentifier);
	}

	/**
	 * Null until Firebase has handed over the token asked for in onCreate.
	 */
	public static String getPushNotificationToken()
	{
		return pushNotificationToken;
	}

	/**
	 * The id of the app's string resource of that name, or -1.
	 */
	public static int FindStringIdByName(String name)
	{
		// getIdentifier returns 0 when there is no resource of that name, and that is mapped to
		// -1.
		int id = instance.getResources().getIdentifier(name, "string", instance.getPackageName());
		return id == 0 ? -1 : id;
	}

	// Google Play Games

	public static void loginGooglePlay()
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Cleared before each attempt so the flag describes only the latest login.
				googlePlayLoginError = false;
				if (googleApiClient == null)
				{
					// The activity registers itself for both connection callbacks, so onConnected
					// and onConnectionFailed below receive the outcome.
					googleApiClient = new GoogleApiClient.Builder(instance)
						.addApi(Games.API)
						.addConnectionCallbacks(instance)
						.addOnConnectionFailedListener(instance)
						.build();
				}
				googleApiClient.connect();
			}
		});
	}

	public static void logoutGooglePlay()
	{
		instance.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (googleApiClient != null)
					googleApiClient.disconnect();
				// The link is cleared even when no client exists, so a later start does not see
				// the player as linked.
				setGooglePlayLinked(false);
			}
		});
	}

	public static boolean isGooglePlayLoggedIn()
	{
		// False until the first login has built a client.
		return googleApiClient != null && googleApiClient.isConnected();
	}

	public static boolean isGooglePlayLoginError()
	{
		return googlePlayLoginError;
	}

	/**
	 * The player signed in and hasn't signed out since, across starts.
	 */
	public static boolean isGooglePlayLinked()
	{
		return instance.getPreferences(MODE_PRIVATE).getBoolean(PREF_GOOGLE_PLAY_LINKED, false);
	}

	private static void setGooglePlayLinked(boolean linked)
	{
		// apply saves in the background and does not wait for the disk.
		instance.getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_GOOGLE_PLAY_LINKED, linked).apply();
	}

	public static void displayAchievements()
	{
		// The screen is started with RC_ACHIEVEMENTS as its request code.
		instance.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), RC_ACHIEVEMENTS);
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// A successful connection records the link and hands the client to SocialHandler.
		setGooglePlayLinked(true);
		SocialHandler.Initialise(googleApiClient);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		// A suspended connection is simply reopened.
		googleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Only the flag changes; the client is kept, so the next login retries with the same one.
		googlePlayLoginError = true;
	}
}
