/*
 * Gates entry to the game on the main expansion file. onCreate builds a hidden progress screen,
 * then checks that the file exists with its expected size; if not, it obtains write-storage
 * permission and starts APKXDownloaderService, otherwise it obtains read permission and opens
 * PiratesActivity. Permission outcomes come back through onRequestPermissionsResult and
 * onActivityResult, which resume the same path. While the activity is started, the client stub is
 * connected so the service's state and progress callbacks drive the dashboard, and completion
 * turns the pause button into an OK button that launches the game.
 */
package com.pridaria.pirates;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Stack;

public class APKXDownloaderActivity extends Activity implements IDownloaderClient
{
	private static final String DOWNLOADER_LOG_TAG = "LVLDownloader";
	/**
	 * These request codes are also the keys for getPermissionString and the request code for the
	 * app-settings screen, so onActivityResult can tell which permission to ask for again.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 100;
	private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;


	/**
	 * Created in initializeDownloadUI; onStart and onStop connect and disconnect it, and
	 * onServiceConnected hands its messenger to the service.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Proxy to the download service; null until onServiceConnected, and the pause handler ignores
	 * clicks while it is null.
	 */
	private IDownloaderService mDownloaderRemoteService;

	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;
	private ProgressBar mDownloaderPB;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;

	private long mDownloaderBytesTotalProgress = 0;
	private long mDownloaderBytesRequired = 0;
	private long mDownloaderBytesShort = 0;

	/**
	 * Last state whose text is shown; it starts at 0, so a first state equal to 0 would leave the
	 * status text as laid out.
	 */
	private int mDownloaderState = 0;
	/**
	 * True while the button shows the resume label; the pause click reads it to choose between
	 * continue and pause.
	 */
	private boolean mDownloaderStatePaused = false;

	// Used for detecting rapid pause clicks (prevents API errors/crashes).
	private long mDownloaderTimeOfLastPause = 0;

	/**
	 * Describes one expansion file: whether it is the main file, the version
	 * it belongs to and its size in bytes.
	 */
	private static class XAPKFile
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize)
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	// here's where you set up each expansion file.
	private static final XAPKFile[] xAPKS = {
		new XAPKFile(
			true, // true signifies a main file
			ObbFileInfo.version, // the version of the APK that the file was uploaded against
			ObbFileInfo.bytes // the length of the file in bytes
		),
	};

	/**
	 * Go through each of the APK Expansion files defined in the structure above
	 * and determine if the files are present and match the required size.
	 * @return true if they are delivered correctly; false if not
	 */
	boolean expansionFilesDelivered()
	{
		// Stops at the first file that is missing or fails the size check; an empty table would
		// return true.
		for (XAPKFile xf : xAPKS)
		{
			// The name is derived from the main flag, the version and the app's package.
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);

			Log.d(DOWNLOADER_LOG_TAG, "expansionFilesDelivered: " + fileName);

			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
				return false;
		}
		return true;
	}


	private void setDownloaderState(int state)
	{
		// The text is rewritten only when the state actually changes.
		if (mDownloaderState != state)
		{
			mDownloaderState = state;
			mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(state));
		}
	}


	private void setButtonPausedState(boolean paused)
	{
		mDownloaderStatePaused = paused;
		// A paused download shows the resume label, because the next click will continue it;
		// either way the button is made visible.
		int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
		mPauseButton.setText(stringResourceID);
		mPauseButton.setVisibility(View.VISIBLE);
	}

	/**
	 * If the download isn't present, we initialize the download UI. This ties
	 * all of the controls into the remote service calls.
	 */
	private void initializeDownloadUI()
	{
		// The stub must exist before onStart so the first connect happens; the layout is set next
		// so the lookups below find their views.
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, APKXDownloaderService.class);
		setContentView(R.layout.main);
		mDownloaderPB = findViewById(R.id.progressBar);
		mStatusText = findViewById(R.id.statusText);
		mProgressFraction = findViewById(R.id.progressAsFraction);
		mProgressPercent = findViewById(R.id.progressAsPercentage);
		mAverageSpeed = findViewById(R.id.progressAverageSpeed);
		mTimeRemaining = findViewById(R.id.progressTimeRemaining);
		mDashboard = findViewById(R.id.downloaderDashboard);
		mCellMessage = findViewById(R.id.approveCellular);
		mPauseButton = findViewById(R.id.pauseButton);
		mWiFiSettingsButton = findViewById(R.id.wifiSettingsButton);

		if (mDownloaderPB != null)
		{
			// Max 100 is only a starting value; onDownloadProgress replaces it with the scaled
			// byte total.
			mDownloaderPB.setMax(100);
			mDownloaderPB.setProgress(0);
		}


		mPauseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				if (null == mDownloaderRemoteService)
				{
					return;
				}

				// Need to clamp to minimum click interval.
				long ms = SystemClock.uptimeMillis() - mDownloaderTimeOfLastPause;
				// Clicks less than 1000 ms after the last accepted one are dropped: with the last
				// at 5000 and a click at 5600, 600 < 1000 so nothing happens. The timestamp moves
				// only on accepted clicks.
				if (ms < 1000)
					return;

				mDownloaderTimeOfLastPause = SystemClock.uptimeMillis();

				if (mDownloaderStatePaused)
					mDownloaderRemoteService.requestContinueDownload();
				else
					mDownloaderRemoteService.requestPauseDownload();

				// The label flips at once; the next onDownloadStateChanged sets it again from the
				// service's reported state.
				setButtonPausedState(!mDownloaderStatePaused);
			}
		});

		mWiFiSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		Button resumeOnCell = findViewById(R.id.resumeOverCellular);
		resumeOnCell.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The cellular flag is set before continuing so the resumed download may use
				// mobile data; the prompt is then hidden.
				mDownloaderRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
				mDownloaderRemoteService.requestContinueDownload();
				mCellMessage.setVisibility(View.GONE);
			}
		});

	}

	public static boolean isTablet(Context context)
	{
		Configuration configuration = context.getResources().getConfiguration();
		// The size field is tested by masking with each constant, so either an xlarge or a large
		// layout counts as a tablet.
		return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE
			|| (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_LARGE) == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean hasPermission(int requestCode)
	{

		// Only checks, never requests: true below API 23, for a request code with no mapped
		// permission, or when the permission is granted.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            {return true;} // Before Marshmallow so we don't need to check permissions at runtime

		else
		{
			String permission = getPermissionString(requestCode);

			if(permission == null)
				{ return true; }

			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			{
				return false;
			}
		}
		return true;
	}

	boolean requestPermissionWithNeverAskAgainPrompt (int requestCode)
	{
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			return true; // Before Marshmallow so we don't need to check permissions at runtime
		}

		else
		{
			String permission = getPermissionString(requestCode);

			if (permission == null)
			{ return true; }

			if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
			{
				// With no rationale to show, a non-cancelable dialog points to the app's settings
				// page instead of the system prompt; with a rationale, the system request is made
				// again. Either branch returns false and the flow continues from a callback.
				if (shouldShowRequestPermissionRationale(permission) == false)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
						.setMessage("You need to enable Storage permissions for this app to continue")
						.setPositiveButton("Go to settings", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", getPackageName(), null));
								APKXDownloaderActivity.this.setResult(Activity.RESULT_OK, intent);
								// Opening settings for a result brings control back to
								// onActivityResult with the same request code, which asks for the
								// permission again.
								startActivityForResult(intent, requestCode);
							}
						});

					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.show();
					return false;
				}
				else
				{
					requestPermissions(new String[]{permission}, requestCode);
				}

				return false;
			}
		}
		return true;
	}



	boolean requestPermission (int requestCode)
	{

		// Returns true when no request is needed; otherwise it starts the system request and
		// returns false, and the flow resumes in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			return true; // Before Marshmallow so we don't need to check permissions at runtime
		}

		else
		{
			String permission = getPermissionString(requestCode);

			if (permission == null)
				{ return true; }

			else
			{
				if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED)
				{
					requestPermissions(new String[]{permission}, requestCode);
					return false;
				}
			}
		}
		return true;
	}



	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{

		// grantResults is not read; requestPermissionWithNeverAskAgainPrompt re-checks the live
		// state, so a denial loops back into another request or the settings dialog, and the
		// download or launch starts only once the permission is granted.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
		{
			for (int iCount = 0; iCount < permissions.length; iCount++)
			{
				// check each permission to see if it was granted or denied
				String permissionString = permissions[iCount];

				// Only the first matching entry is handled; the method returns right after it.
				if(permissionString.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
					if (requestPermissionWithNeverAskAgainPrompt(requestCode))
					{
						DownloadExpansionFile();
					}
					return;
				}
			}
		}
		else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
		{
			for (int iCount = 0; iCount < permissions.length; iCount++)
			{
				// check each permission to see if it was granted or denied
				String permissionString = permissions[iCount];

				if(permissionString.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					if (requestPermissionWithNeverAskAgainPrompt(requestCode))
					{
						launchMainActivity();
					}
					return;
				}
			}
		}
	}


	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both results lead to the same re-request, so how the settings screen was left does not
		// matter; onRequestPermissionsResult then decides what happens next.
		if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {

			if ((requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
				|| (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) {

				String permission = getPermissionString(requestCode);
				requestPermissions(new String[] {permission}, requestCode);

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Large and xlarge screens lock to sensor landscape, all others to sensor portrait.
		if (isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// The UI is built on every path so later calls find their views; everything is hidden
		// until a download actually starts.
		initializeDownloadUI();

		mDownloaderPB.setVisibility(View.GONE);
		mAverageSpeed.setVisibility(View.GONE);
		mTimeRemaining.setVisibility(View.GONE);
		mProgressPercent.setVisibility(View.GONE);
		mProgressFraction.setVisibility(View.GONE);
		mDashboard.setVisibility(View.GONE);
		mStatusText.setVisibility(View.GONE);
		mCellMessage.setVisibility(View.GONE);

		if (!expansionFilesDelivered())
		{
			Log.d(DOWNLOADER_LOG_TAG, "Expansion package note found!");

			// When permission must still be asked, onRequestPermissionsResult starts the download
			// instead.
			if (requestPermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE))
			{
				DownloadExpansionFile();
			}

		}
		else
		{
			Log.d(DOWNLOADER_LOG_TAG, "Existing expansion package found.");

			if (!expansionFilesReadable())
			{
				Log.d(DOWNLOADER_LOG_TAG, "READ_EXTERNAL_STORAGE permission request required!");

				// Same pattern for reading: granted means launch now, otherwise the permission
				// callback launches.
				if (requestPermission(MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE))
				{
					launchMainActivity();
				}

			}
			else
			{
				launchMainActivity();
			}
		}
	}

	boolean expansionFilesReadable()
	{
		boolean ok = true;
		// Files that are missing or the wrong size are skipped and do not make the result false;
		// the first present file that cannot be opened returns false.
		for (XAPKFile xf : xAPKS)
		{
			String expansionFile = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);

			Log.d(DOWNLOADER_LOG_TAG, "expansionFilesReadable: " + expansionFile);

			if (Helpers.doesFileExist(this, expansionFile, xf.mFileSize, false))
			{
				// Turns the bare expansion name into the path the file was saved to, which is what
				// gets opened.
				String fileForNewFile = Helpers.generateSaveFileName(this, expansionFile);
				File f = new File(fileForNewFile);
				BufferedReader br;
				try
				{
					// Opening the file is enough to test read access.
					br = new BufferedReader(new FileReader(f));
					br.close();
				}
				catch (IOException e)
				{
					ok = false;
				}

				if (!ok)
				{
					return ok;
				}
			}
		}
		return ok;
	}

	private static long dirSize(File dir)
	{
		long size = 0;
		Stack<File> stack = new Stack<File>();
		stack.clear();
		stack.push(dir);

		while (!stack.isEmpty())
		{
			File child = stack.pop();
			File[] listFiles = child.listFiles();
			for (int i = 0; i < listFiles.length; i++)
			{
				File file = listFiles[i];
				if (file.isDirectory())
				{
					stack.push(file);
				}
				else
				{
					size += file.length();
				}
			}
		}
		return size;
	}
	
	
	/**
	 * Shows the progress views and asks the library to start APKXDownloaderService. If the library
	 * reports no download is needed, the flow ends through OnDownloadFinished(false); otherwise
	 * state and progress arrive later through the stub callbacks.
	 */
	protected void DownloadExpansionFile()
	{
		mDownloaderPB.setVisibility(View.VISIBLE);
		mAverageSpeed.setVisibility(View.VISIBLE);
		mTimeRemaining.setVisibility(View.VISIBLE);
		mProgressPercent.setVisibility(View.VISIBLE);
		mProgressFraction.setVisibility(View.VISIBLE);
		mStatusText.setVisibility(View.VISIBLE);

		// Build an Intent to start this activity from the Notification
		try
		{
			Intent notifierIntent = getIntent();

			// Copying the action and categories means a tap on the download notification reopens
			// this activity with the same action and categories it was started with.
			Intent launchIntent = new Intent(this, getClass());
			launchIntent.setAction(notifierIntent.getAction());
			if (notifierIntent.getCategories() != null)
			{
				for (String category : notifierIntent.getCategories())
				{
					launchIntent.addCategory(category);
				}
			}

			// Build PendingIntent used to open this activity from
			// Notification
			PendingIntent pendingIntent = PendingIntent.getActivity(
				this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Request to start the download
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
				pendingIntent, APKXDownloaderService.class);

			// NO_DOWNLOAD_REQUIRED hands off to OnDownloadFinished(false), which hides the screen
			// and opens the game.
			if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				OnDownloadFinished(false);
				return;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On this path the progress views stay visible and no service is started.
			Log.e(DOWNLOADER_LOG_TAG, "Cannot find own package! MAYDAY!");
			e.printStackTrace();
		}

	}

	/**
	 * Hides the progress UI. On success a confirmation button that launches
	 * the game is shown; otherwise the game is launched directly.
	 *
	 * @param result
	 *           true if the download completed successfully
	 */
	void OnDownloadFinished(boolean result)
	{
		// Progress views are hidden on both paths; the status text stays only on success.
		mDownloaderPB.setVisibility(View.GONE);
		mAverageSpeed.setVisibility(View.GONE);
		mTimeRemaining.setVisibility(View.GONE);
		mProgressPercent.setVisibility(View.GONE);
		mProgressFraction.setVisibility(View.GONE);
		mCellMessage.setVisibility(View.GONE);

		if (result)
		{
			mDashboard.setVisibility(View.VISIBLE);
			mStatusText.setText(R.string.text_validation_complete);
			// The pause button is reused as the OK button: its listener is replaced, so from here
			// a click launches the game instead of pausing.
			mPauseButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					launchMainActivity();
				}
			});
			mPauseButton.setText(android.R.string.ok);
			mPauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mDashboard.setVisibility(View.GONE);
			mStatusText.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.GONE);

			launchMainActivity();
		}
	}

	/**
	 * Connect the stub to our service on start.
	 */
	@Override
	protected void onStart()
	{
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	/**
	 * Disconnect the stub from our service on stop.
	 */
	@Override
	protected void onStop()
	{
		if (null != mDownloaderClientStub)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/**
	 * Critical implementation detail. In onServiceConnected we create the
	 * remote service and marshaler. This is how we pass the client information
	 * back to the service so the client can be properly notified of changes. We
	 * must do this every time we reconnect to the service.
	 */
	@Override
	public void onServiceConnected(Messenger m)
	{
		mDownloaderRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mDownloaderRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Updates the dashboard, cellular prompt, progress bar and pause button
	 * to match the new download state.
	 */
	@Override
	public void onDownloadStateChanged(int newState)
	{
		// The status text updates first; the switch then picks dashboard, cellular prompt, paused
		// label and bar mode, with the dashboard shown unless a case turns it off.
		setDownloaderState(newState);
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState)
		{
			case STATE_IDLE:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_IDLE");
				// STATE_IDLE means the service is listening, so it's
				// safe to start making remote service calls.
				paused = false;
				indeterminate = true;
				break;
			case STATE_CONNECTING:
			case STATE_FETCHING_URL:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_CONNECTING / STATE_FETCHING_URL");
				showDashboard = true;
				paused = false;
				indeterminate = true;
				break;
			case STATE_DOWNLOADING:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_DOWNLOADING");
				paused = false;
				showDashboard = true;
				indeterminate = false;
				break;

			case STATE_FAILED_CANCELED:
			case STATE_FAILED:
			case STATE_FAILED_FETCHING_URL:
			case STATE_FAILED_UNLICENSED:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_FAILED_CANCELED / STATE_FAILED / STATE_FAILED_FETCHING_URL / STATE_FAILED_UNLICENSED");
				paused = true;
				indeterminate = false;
				break;
			case STATE_PAUSED_BY_REQUEST:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_BY_REQUEST");
				paused = true;
				indeterminate = false;
				break;
			case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_NEED_CELLULAR_PERMISSION / STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION");
				// Cellular-permission states swap the dashboard for the prompt whose button
				// resumes the download over cellular.
				showDashboard = false;
				paused = true;
				indeterminate = false;
				showCellMessage = true;
				break;
			case STATE_COMPLETED:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_COMPLETED");
				// Completion returns early, so the visibility and button updates below are skipped
				// and OnDownloadFinished owns the screen.
				OnDownloadFinished(true);
				return;
			case STATE_PAUSED_ROAMING:
			case STATE_PAUSED_SDCARD_UNAVAILABLE:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: STATE_PAUSED_ROAMING / STATE_PAUSED_SDCARD_UNAVAILABLE");
				paused = true;
				indeterminate = false;
				break;
			default:
				Log.d(DOWNLOADER_LOG_TAG, "onDownloadStateChanged: default");
				// Unrecognised states show the resume label and an indeterminate bar.
				paused = true;
				indeterminate = true;
				showDashboard = true;
		}
		// Visibility is set only when it differs from the current one.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility)
		{
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility)
		{
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mDownloaderPB.setIndeterminate(indeterminate);
		// This also makes the pause button visible again.
		setButtonPausedState(paused);
	}

	public void launchMainActivity()
	{
		Log.d("PlunderPirates", "launchMainActivity");
		Intent intent = new Intent(this, PiratesActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing PiratesActivity in the task and removes
		// activities above it; finish then drops this screen so Back does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
		Log.d("PlunderPirates", "launchMainActivity - Done.");
	}

	/**
	 * Sets the state of the various controls based on the progressinfo object
	 * sent from the downloader service.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress)
	{
		// A zero total returns early, which also keeps the percent division below from dividing by
		// zero.
		if (progress.mOverallTotal == 0)
		{ return; }

		// Once progress reaches the total, speed and time remaining are blanked.
		if (progress.mOverallProgress >= progress.mOverallTotal)
		{
			mAverageSpeed.setText("");
			mTimeRemaining.setText("");
		}
		else
		{
			mAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
			mTimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));
		}

		// Byte counts are scaled down so they fit the progress bar's int range.
		mDownloaderPB.setMax((int)(progress.mOverallTotal >> 8));
		// Both values are shifted by the same 8 bits, so their ratio holds: a total of
		// 1,000,000,000 bytes becomes a max of 3,906,250, well inside int range.
		mDownloaderPB.setProgress((int) (progress.mOverallProgress >> 8));

		// Multiplying before dividing keeps integer precision: 250,000 of 1,000,000 bytes gives
		// 25,000,000 / 1,000,000 = 25%.
		mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));

	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    public String getPermissionString(int requestCode)
    {
		// Maps the two request codes to their permissions; any other code gives null, which the
		// callers treat as nothing to request.
		if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
		{ return Manifest.permission.WRITE_EXTERNAL_STORAGE; }

		else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
		{ return Manifest.permission.READ_EXTERNAL_STORAGE; }

		return null;
    }



}
