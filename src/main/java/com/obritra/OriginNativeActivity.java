package com.obritra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

/**
 * The activity Android starts: checks Play services, brings the expansion files in place, then
 * hands over to the native engine.
 */
public class OriginNativeActivity extends Activity
{
	public static OriginNativeActivity nativeActivity;
	public static boolean gotGooglePlayServicesDone = false;
	public static AlertDialog obbMessageDialog;
	public static AlertDialog obbTryAgainDialog;

	public FMGoogleApiInterface googleApi;
	public ObbDownloader obbDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		nativeActivity = this;
		googleApi = new com.jalsanex.FMGoogleApi();
		obbDownloader = new ObbDownloader();

		obbMessageDialog = new AlertDialog.Builder(this).setMessage("").setCancelable(false).create();
		obbTryAgainDialog = new AlertDialog.Builder(this).setMessage("").setCancelable(false)
				.setPositiveButton("Try again", (dialog, which) -> obbDownloader.download())
				.create();

		if (googleApi.isGooglePlayServicesAvailable(this, true))
			googleApiIsAvailableCheckPermissions();
		else
			googleApi.promptForGooglePlayServicesDownload();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		googleApi.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		googleApi.onPause();
	}

	/** The result of the sign-in resolution (request 1002) goes to the sign-in; others are left alone. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002)
			googleApi.getAuth().handleSignInResult(data);
	}

	/** The expansion files live in the app's own obb folder, which needs no permission. */
	public void googleApiIsAvailableCheckPermissions()
	{
		obbDownloader.download();
	}

	public void showGooglePlayServicesRequiredDialog()
	{
		new AlertDialog.Builder(this)
				.setMessage("Google Play services are required to play this game.")
				.setCancelable(false)
				.setPositiveButton("Quit", (dialog, which) -> finish())
				.show();
	}

	/** Unpacks the expansion files when needed (unpack() calls back here), else starts the engine. */
	public void startOrigin()
	{
		if (obbDownloader.checkIfUnpackNeeded())
		{
			obbDownloader.unpack();
			return;
		}
		obbMessageDialog.dismiss();
		obbTryAgainDialog.dismiss();
		OriginJNIFunctions.originStart();
	}

	/** The folder the expansion files are unpacked into, ending with a separator. */
	public static String getResourceDir()
	{
		File dir = new File(nativeActivity.getFilesDir(), "res");
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getAppId()
	{
		return nativeActivity.getPackageName();
	}

	public static String getAppName()
	{
		return nativeActivity.getApplicationInfo().loadLabel(nativeActivity.getPackageManager()).toString();
	}

	public static void showToast(String text, boolean isLong)
	{
		nativeActivity.runOnUiThread(() ->
				Toast.makeText(nativeActivity, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
	}

	public static void showObbMessage(String text)
	{
		nativeActivity.runOnUiThread(() -> {
			obbTryAgainDialog.dismiss();
			obbMessageDialog.setMessage(text);
			obbMessageDialog.show();
		});
	}

	public static void showObbTryAgainMessage(String text)
	{
		nativeActivity.runOnUiThread(() -> {
			obbMessageDialog.dismiss();
			obbTryAgainDialog.setMessage(text);
			obbTryAgainDialog.show();
		});
	}
}
