/*
 * Hosts the app's screen and stores itself in a static field, through which views and other
 * classes reach resources, the window and the static helpers. onCreate sets that field first, then
 * sets up Firebase Analytics and logs the version. It then initializes the settings manager, loads
 * the native generator library, inflates the main window with the main view inside its client
 * area, and initializes the ad manager. The static helpers log to logcat and Crashlytics, share a
 * store link with an optional screenshot through a FileProvider and a chooser, send analytics
 * events and open the store page. The chooser reports the picked target by broadcast.
 */
package com.belrera.sudokugen;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/************************************************************************************************
 * Main application activity
 ***********************************************************************************************/
public class MainActivity extends AppCompatActivity
{
	/**
	 * Tag for every logcat line and prefix for each log line sent to Crashlytics.
	 */
	public static final String LOG_TAG = "com.belrera.sudokug";

	// Individual private request Id for each private activity
	private static final int ACTIVITY_REQUEST_CODE_SHARE_LINK = 78;
	/**
	 * Each share kind gets its own request code for the broadcast PendingIntent built in
	 * shareGooglePlayStoreLink.
	 */
	private static final int ACTIVITY_REQUEST_CODE_SHARE_IMAGE = 79;

	// Singleton instance
	private static MainActivity m_instance = null;

	// Firebase analytics (will be specified inside of onCreate)
	private FirebaseAnalytics m_firebaseAnalytics = null;

	// Stored package name
	private String m_packageName = "";

	/**
	 * Root layout set as the content view. It holds the client area that receives m_mainView and
	 * the modal window container returned by getModalWindowView.
	 */
	private View m_mainWindow = null;
	private MainView m_mainView = null;

	/********************************************************************************************
	 * Returns a singleton instance of the application object
	 *******************************************************************************************/
	public static MainActivity getInstance ()
	{
		// Null until the first onCreate. After that it holds the most recently created activity,
		// replaced on each recreation.
		return MainActivity.m_instance;
	}

	/********************************************************************************************
	 * Adds message to the log
	 *******************************************************************************************/
	public static void logMessage(String message)
	{
		Log.d (MainActivity.LOG_TAG, message);
		// The same text is kept as a Crashlytics log line, so it travels with a later crash or
		// recorded exception.
		FirebaseCrashlytics.getInstance ().log(MainActivity.LOG_TAG + ": " + message);
	}

	/********************************************************************************************
	 * Adds error message to the log
	 *******************************************************************************************/
	public static void logError(String message)
	{
		Log.e (MainActivity.LOG_TAG, message);
		FirebaseCrashlytics.getInstance ().log(MainActivity.LOG_TAG + ": " + message);
	}

	/********************************************************************************************
	 * Logs exception to log
	 *******************************************************************************************/
	public static void logException (Exception exception)
	{
		// Logs the message, then the full stack trace, then records the exception with Crashlytics
		// as a non-fatal report.
		MainActivity.logError (exception.getMessage ());
		Log.e (MainActivity.LOG_TAG, "exception:", exception);
		FirebaseCrashlytics.getInstance ().recordException(exception);
	}

	/********************************************************************************************
	 *****************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// Set before anything else, because the calls below and views inflated later, such as
		// GridView's fields, read resources through getInstance.
		MainActivity.m_instance = this;

		// Obtain the Firebase Analytics instance
		this.m_firebaseAnalytics = FirebaseAnalytics.getInstance (this);

		MainActivity.logMessage ("MainActivity.onCreate");
		MainActivity.logMessage ("MainActivity.onCreate availableProcessors = " + Runtime.getRuntime().availableProcessors());

		// Obtain package name from OS
		try {
			// The version name and package id come from the package manager. The package id is
			// kept for the store links built later.
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String versionName = pinfo.versionName;
			this.m_packageName = pinfo.packageName;

			MainActivity.logMessage ("MainActivity.onCreate versionName = " + versionName);
			MainActivity.logMessage ("MainActivity.onCreate packageName = " + this.m_packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure m_packageName keeps its initial value and onCreate carries on.
			MainActivity.logException (e);
		}

		// Initialize settings manager
		SettingsManager.getInstance (this);

		// Load native library for puzzle generator/solver
		System.loadLibrary("sudoku_generator_native");

		// Inflate main window view and populate current content
		LayoutInflater inflater = (LayoutInflater) this.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// Without an inflater no content view is set, and m_mainWindow and m_mainView stay null.
		if (inflater != null) {
			// The decor view is passed as parent only so the layout's root parameters resolve.
			// attachToRoot false leaves the attaching to setContentView.
			this.m_mainWindow = inflater.inflate(R.layout.main_window, (ViewGroup) this.getWindow ().getDecorView().getRootView (), false);

			// Create main view
			ConstraintLayout clientRectView = this.m_mainWindow.findViewById (R.id.clientRectView);
			// Inflated against the client area to get its layout parameters, then added to that
			// area explicitly on the next line.
			this.m_mainView = (MainView)inflater.inflate(R.layout.main_view, clientRectView, false);
			clientRectView.addView (this.m_mainView);

			// Put view into content view
			this.setContentView (this.m_mainWindow);
		}

		// Init ad manager
		AdManager.getInstance ().init ();
	}

	/********************************************************************************************
	 * Application on resume
	 *******************************************************************************************/
	@Override
	protected void onResume()
	{
		super.onResume();

		MainActivity.logMessage ("MainActivity.onResume");
	}

	/********************************************************************************************
	 * Application lifecycle: on pause
	 *******************************************************************************************/
	@Override
	protected void onPause()
	{
		MainActivity.logMessage ("MainActivity.onPause");

		super.onPause();
	}

	/********************************************************************************************
	 * Application lifecycle onDestroy
	 *******************************************************************************************/
	@Override
	protected void onDestroy()
	{
		MainActivity.logMessage ("MainActivity.onDestroy");

		super.onDestroy();
	}

	/********************************************************************************************
	 * Applies system UI flags whenever the window gains focus
	 *******************************************************************************************/
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged (hasFocus);

		if (hasFocus) {
			// Runs on every focus gain rather than once in onCreate, so the flag is set again
			// whenever the window returns to the front.
			this.setFullScreen ();
		}
	}

	/********************************************************************************************
	 * Requests a stable system UI layout
	 *******************************************************************************************/
	private void setFullScreen()
	{
		MainActivity.logMessage ("MainActivity.setFullScreen");
		// Replaces any other system UI visibility flags with LAYOUT_STABLE alone.
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	/********************************************************************************************
	 * Opens window to user to share the store link, optionally with an image
	 *******************************************************************************************/
	public static void shareGooglePlayStoreLink(File shareImageFile)
	{
		MainActivity.logMessage ("MainActivity.shareGooglePlayStoreLink(File)");

		// Setup intent
		Intent shareIntent = new Intent (Intent.ACTION_SEND);

		Uri shareUri = null;
		// Without a file the share carries only text. With a file, the image goes out as a content
		// URI with read permission, and the link goes out as its text.
		if (shareImageFile == null) {
			shareIntent.setType ("text/plain");
		} else {
			// Setup uri
			shareUri = FileProvider.getUriForFile (
					MainActivity.getInstance (),
					MainActivity.m_instance.getString (R.string.screenshot_provider_name),
					shareImageFile
			);

			// Setup type
			shareIntent.setType ("image/*");

			// Add stream
			shareIntent.putExtra (Intent.EXTRA_STREAM, shareUri);

			// Grant permissions
			shareIntent.addFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// Add URL link
		shareIntent.putExtra (
				Intent.EXTRA_TEXT,
				"https://play.google.com/store/apps/details?id=" + MainActivity.m_instance.m_packageName
		);

		// Only ActivityNotFoundException is caught. It is logged and the share is dropped.
		try {
			// Create intent sender for broadcast
			Intent activityIntent = new Intent(
					MainActivity.getInstance (),
					shareImageFile == null ? ShareLinkBroadcastReceiver.class : ShareImageBroadcastReceiver.class
			);

			// An explicit mutability flag is required on newer Android versions. It must be mutable,
			// or the chooser cannot add the chosen component that the receiver reads.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					MainActivity.getInstance(),
					shareImageFile == null ? MainActivity.ACTIVITY_REQUEST_CODE_SHARE_LINK : MainActivity.ACTIVITY_REQUEST_CODE_SHARE_IMAGE,
					activityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
			);

			// A null title uses the platform default. Once the user picks a target, the
			// IntentSender fires the broadcast to the chosen receiver class.
			Intent chooserIntent = Intent.createChooser(shareIntent, null, pendingIntent.getIntentSender());

			// Read access is also granted explicitly to every package that can handle the share
			// intent, on top of the flag set on the intent itself.
			if (shareUri != null) {
				// Grant permissions
				List<ResolveInfo> resInfoList = MainActivity.m_instance.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					MainActivity.m_instance.grantUriPermission(packageName, shareUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}

			// Launched from the stored activity, because this static method has no context of its
			// own.
			MainActivity.m_instance.startActivity (chooserIntent);
		} catch (ActivityNotFoundException e) {
			MainActivity.logMessage ("MainActivity shareGooglePlayStoreLink ActivityNotFoundException = " + e.getMessage ());
			MainActivity.logException (e);
		}
	}

	/********************************************************************************************
	 * Shares image
	 *******************************************************************************************/
	public static void shareScreenshot(Bitmap imageBitmap)
	{
		MainActivity.logMessage ("MainActivity.shareScreenshot(Bitmap)");

		// A null bitmap still opens the share, as link-only text.
		if (imageBitmap != null) {

			// Store image to file
			File file = new File(MainActivity.getInstance ().getCacheDir(), "images");

			// The result is ignored because the call only has to make sure the cache subfolder
			// exists, and an existing folder is fine.
			file.mkdir ();

			// The fixed name means each share overwrites the previous image.
			file = new File(file, "Sudoku.jpg");
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				MainActivity.logException (e);
				// If the file cannot be opened, nothing is shared at all.
				return;
			}

			// Written as JPEG at quality 100.
			imageBitmap.compress (Bitmap.CompressFormat.JPEG, 100, fOut);
			try {
				// Closed before sharing so the whole image has been written out when the receiving
				// app reads it.
				fOut.close ();
			} catch (IOException e) {
				MainActivity.logException (e);
			}

			// Call share dialog
			MainActivity.shareGooglePlayStoreLink (file);
		} else {
			MainActivity.shareGooglePlayStoreLink (null);
		}
	}

	/********************************************************************************************
	 * Pushes generated puzzle analytics to Firebase
	 *******************************************************************************************/
	public static void analyticsReportSudokuGenerated(int clues, boolean symmetric, int millisec)
	{
		// Does nothing until onCreate has set the instance and its analytics object.
		if (MainActivity.m_instance != null && MainActivity.m_instance.m_firebaseAnalytics != null) {

			MainActivity.logMessage ("MainActivity.analyticsReportSudokuGenerated numberOfClues = " + clues + " time = " + millisec);
			
			Bundle bundle = new Bundle();
			// The clue count is sent as a string parameter of a fixed event name.
			bundle.putString("number_of_clues", String.valueOf(clues));
			MainActivity.m_instance.m_firebaseAnalytics.logEvent ("sudoku_generated_number_of_clues", bundle);

			// Below 30 clues, each count gets its own timing event; from 30 up, counts are grouped
			// in fives. For example, 27 symmetric clues gives sudoku_generation_time_27_symm. 47
			// non-symmetric clues gives (47 / 5) * 5 = 45, which yields sudoku_generation_time_45.
			if (clues < 30) {
				bundle = new Bundle();
				String eventName = "sudoku_generation_time_" + clues + (symmetric ? "_symm" : "");
				// Integer division reports whole seconds, truncated, so 2999 ms is sent as 2.
				bundle.putString("time", String.valueOf(millisec / 1000));
				
				MainActivity.logMessage ("MainActivity.analyticsReportSudokuGenerated eventName = " +  eventName + " time = " + millisec / 1000);

				MainActivity.m_instance.m_firebaseAnalytics.logEvent (
						eventName,
						bundle
				);
			} else {
				bundle = new Bundle();
				String eventName = "sudoku_generation_time_" + (clues / 5) * 5 + (symmetric ? "_symm" : "");
				bundle.putString("time", String.valueOf(millisec / 1000));

				MainActivity.logMessage ("MainActivity.analyticsReportSudokuGenerated eventName = " +  eventName + " time = " + millisec / 1000);

				MainActivity.m_instance.m_firebaseAnalytics.logEvent (
						eventName,
						bundle
				);
			}
		}
	}
	
	/********************************************************************************************
	 * Pushes event of successfully found solution to Firebase
	 *******************************************************************************************/
	public static void analyticsReportSolutionFound(int millisec)
	{
		if (MainActivity.m_instance != null && MainActivity.m_instance.m_firebaseAnalytics != null) {

			MainActivity.logMessage ("MainActivity.analyticsReportSolutionFound time = " + millisec);

			Bundle bundle = new Bundle();
			// Reported as whole seconds, truncated, in a string parameter.
			bundle.putString("time", String.valueOf(millisec / 1000));
			MainActivity.m_instance.m_firebaseAnalytics.logEvent ("solution_found", bundle);
		}
	}

	/********************************************************************************************
	 * Pushes a custom event with an optional single parameter to Firebase
	 *******************************************************************************************/
	public static void analyticsCustomEvent(String name, String paramName, String paramValue)
	{
		if (MainActivity.m_instance != null && MainActivity.m_instance.m_firebaseAnalytics != null) {

			// Logs all three values with quotes before anything is sent.
			MainActivity.logMessage ("MainActivity.AnalyticsCustomEvent: '" + name + "' paramName = '" + paramName + "' param = '" + paramValue + "'");

			Bundle bundle = new Bundle();
			// An empty paramName sends the event with no parameters. paramName must not be null,
			// because isEmpty is called on it.
			if (!paramName.isEmpty())
				bundle.putString(paramName, paramValue);

			MainActivity.m_instance.m_firebaseAnalytics.logEvent (name, bundle);
		}
	}

	/********************************************************************************************
	 * Forces application crash
	 *******************************************************************************************/
	public static void makeCrash()
	{
		MainActivity.logMessage ("MainActivity.MakeCrash");

		// The exception is thrown from a task posted to the UI thread. Nothing catches it, so it
		// ends the process and Crashlytics reports it as a crash.
		MainActivity.m_instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				throw new RuntimeException("Test Crash");
			}
		});
	}

	/********************************************************************************************
	 * Shows application page on Google Market
	 *******************************************************************************************/
	public static void showApplicationPage()
	{
		MainActivity.logMessage ("MainActivity.showApplicationPage");

		if (MainActivity.m_instance != null) {
			try {
				// The market scheme is handled by the store app. If no app handles it,
				// ActivityNotFoundException is logged and nothing opens.
				MainActivity.m_instance.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + MainActivity.m_instance.m_packageName)));
			} catch (ActivityNotFoundException anfe) {
				MainActivity.logMessage ("MainActivity.showApplicationPage ActivityNotFoundException = " + anfe.getMessage());
				MainActivity.logException (anfe);
			}
		}
	}

	/********************************************************************************************
	 * Gets parent view for windows which could be put above the main view
	 *******************************************************************************************/
	public ConstraintLayout getModalWindowView ()
	{
		// Needs m_mainWindow, which onCreate inflates. findViewById returns null if the layout has
		// no view with this id.
		return this.m_mainWindow.findViewById (R.id.modalWindowView);
	}
}
