/*
 * Connects the native game to Google Play Games for achievements, leaderboards, snapshot-based
 * cloud save and load, the Play services install prompt and the in-app review prompt. Play Games
 * clients are built lazily from the native activity and cleared in onDisconnected, so the next
 * call after a sign-out builds fresh ones. Cloud work runs as asynchronous tasks, and outcomes go
 * back to native code through originOnCloudEvent(type, code) or originOnCloudData. downloadBusy
 * and uploadResultsPending stop a second load or save from starting while one is in flight. The
 * cloud, achievement and leaderboard entry points first check googleAuth.isConnected(), and the
 * match-related methods do nothing or return false.
 */
package com.jalsanex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.FMGoogleApiInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.IOException;

public class FMGoogleApi implements FMGoogleApiInterface
{
	/**
	 * saveToCloud uses this as a busy flag: it is set to 1 before the snapshot is opened and set
	 * back to 0 on each failure or commit path in the callbacks, and while it is above zero a new
	 * save is rejected with event (6, 3).
	 */
	public int uploadResultsPending;	//tells the results that are still pending once the data has been uploaded.  we are all done uploading data once this number hits 0
	public int MAX_KEYS = 4;    //max number of keys to use 0-3  so: 0, 1, 2, 3
	public int uploadErrorType;	//the type of error encountered, or -1 for no error encountered
	public int numBytesUploaded, numBytesToUpload;	//keeps track of how many bytes have been successfully uploaded.  here so we can see if we've uplaoded all the bytes or not
	/**
	 * Set in loadFromCloud just before the snapshot is opened and cleared first thing in its
	 * completion listener, so every load outcome frees the way for the next load.
	 */
	public boolean downloadBusy;	//are we currently downloading from the cloud?
	/**
	 * These three clients start null and are filled on first use by their getters, then nulled
	 * again by onDisconnected.
	 */
	private AchievementsClient achievementsClient;
	private LeaderboardsClient leaderboardsClient;
	private SnapshotsClient snapshotsClient;
	public FMGoogleApiAuth googleAuth;

	public FMGoogleApi()
	{
		// Each construction overwrites the static instance with the newest object.
		instance = this;
				
		uploadResultsPending = 0;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = 0;
		downloadBusy = false;
		// The FMGoogleApiAuth constructor initializes the Play Games SDK with
		// OriginNativeActivity.nativeActivity, so that activity must already be set when this
		// object is built.
		googleAuth = new FMGoogleApiAuth();
		achievementsClient = null;
		leaderboardsClient = null;
		snapshotsClient = null;
	}
	
	private void deleteLocalOldCloudData()
	{
		File f = new File(getOldCloudDataFilePath());
		// The boolean result of delete is ignored, so a missing file is not treated as an error.
		f.delete();
	}
	
	@Override
	public boolean isGooglePlayServicesAvailable(Activity activity, boolean isStartUp)
	{
		// Any status other than ConnectionResult.SUCCESS, such as services missing or out of date,
		// gives false.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS)
			return true;
		// Only the startup check logs, and it queries the status a second time to put the numeric
		// code in the message.
		if (isStartUp)
			Log.e("googleapi", "google play services unavailable..." + GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity));
		return false;
	}

	private AchievementsClient getAchievementsClient()
	{
		if (achievementsClient == null) {
			achievementsClient = PlayGames.getAchievementsClient(OriginNativeActivity.nativeActivity);
		}
		return achievementsClient;
	}
	
	@Override
	public FMGoogleApiAuthInterface getAuth()
	{
		return googleAuth;
	}
	
	private LeaderboardsClient getLeaderboardsClient()
	{
		if (leaderboardsClient == null) {
			leaderboardsClient = PlayGames.getLeaderboardsClient(OriginNativeActivity.nativeActivity);
		}
		return leaderboardsClient;
	}

	private String getOldCloudDataFilePath()
	{
		// The file sits directly in the native resource directory under the fixed name
		// oldCloud.dat.
		return OriginNativeActivity.getResourceDir()+"/oldCloud.dat";
	}

	private SnapshotsClient getSnapshotsClient()
	{
		if (snapshotsClient == null) {
			snapshotsClient = PlayGames.getSnapshotsClient(OriginNativeActivity.nativeActivity);
		}
		return snapshotsClient;
	}
	
	@Override
	public boolean hasMatch ()
    {
		return false;
    }
	
	public static final String TAG = "googleapi";
	private static FMGoogleApi instance = null;
	
	@Override
	public void joinInvitationMatch (String invitationId)
	{
	}
	
	@Override
	public void loadFromCloud ()
	{
		// When not connected, the event is (5, 6) and no task starts, so downloadBusy stays
		// unchanged.
		if (!googleAuth.isConnected())
		{
			Log.e("googleapi", "trying to load from cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(5, 6);
			return;
		}

		// A load already in flight is rejected with event (6, 7).
		if (downloadBusy)
		{
			Log.e("googleapi", "trying to save to cloud, but it is busy");
			OriginJNIFunctions.originOnCloudEvent(6, 7);
			return;
		}
		
		Log.d("googleapi", "starting cloud load");
		// The flag is raised before the task starts, so a second call made before the completion
		// listener runs is turned away.
		downloadBusy = true;
		// The snapshot is named by the app id. false means a missing snapshot is not created, and
		// 3 is passed as the conflict-resolution policy argument.
		getSnapshotsClient().open(OriginNativeActivity.getAppId(), false, 3)
			.continueWith(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, byte[]>() {
				@Override
				public byte[] then(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) throws Exception {
					if (task.isSuccessful())
					{
				    	Snapshot snapshot = task.getResult().getData();

				    	// The empty array is the fallback if reading throws, so a read error
				    	// reaches native code as empty data rather than as a failure event.
				    	byte[] result = new byte[0];
				    	try
				    	{
							result = snapshot.getSnapshotContents().readFully();
				    	}
				    	catch (IOException e)
				    	{
				    		Log.e(TAG, "Exception reading snapshot: "+e.getMessage());
				    	}
				    	// The snapshot was only read, so it is discarded and closed without
				    	// writing anything back.
				    	getSnapshotsClient().discardAndClose(snapshot);
				    	return result;
					}
					else
					{
						// On the unsuccessful path a conflict still returns the contents read from
						// getData(), while any other case returns null, which the listener reports
						// as event (3, 9).
						Snapshot snapshot = task.getResult().getData();
						if (snapshot == null)
							return new byte[0];
						else
						{
				    		if (task.getResult().isConflict())
				    		{
				    	    	byte[] result = new byte[0];
				    	    	try
				    	    	{
				    				result = snapshot.getSnapshotContents().readFully();
				    	    	}
				    	    	catch (IOException e)
				    	    	{
				    	    		Log.e(TAG, "Exception reading snapshot: "+e.getMessage());
				    	    	}
				    	    	return result;
				    		}
				    		else
				    		{
				    			Log.e("googleapi", "cloud save fail: "+task.getException().toString());
				    			return null;
				    		}
						}
					}
				}
			}).addOnCompleteListener(new OnCompleteListener<byte[]>()
			{
				@Override
				public void onComplete (Task<byte[]> task)
				{
					// Cleared before the result is examined, so the early return in the catch
					// below still releases the busy state.
					downloadBusy = false;
					byte[] byteData = null;
					
					try
					{
						// A failure inside the continuation is rethrown here wrapped in
						// RuntimeExecutionException and reported as event (3, 8).
						byteData = task.getResult();
					}
					catch (RuntimeExecutionException e)
					{
						//this exception is thrown when there is no saved cloud data
						//(reported here, so the null data branch below is not reached)
						Log.e("googleapi", "cloud load fail: RuntimeExecutionException: "+task.getException().toString());
						OriginJNIFunctions.originOnCloudEvent(3, 8);
						return;
					}

					
					// Only null counts as failure; an empty array, for example from a read error,
					// is passed on to originOnCloudData as valid data.
					if (byteData == null)
					{
						Log.e("googleapi", "cloud load fail: null result: "+task.getException().toString());
						OriginJNIFunctions.originOnCloudEvent(3, 9);
					}
					else
					{
						OriginJNIFunctions.originOnCloudData(byteData);
					}
				}
			});
	}

	@Override
	public void onDisconnected()
	{
		// wipe our existing clients since they seem to be invalidated
		achievementsClient = null;
		leaderboardsClient = null;
		snapshotsClient = null;
		// Reached from FMGoogleApiAuth._disconnect, so every sign-in failure or log-out also logs
		// the player out on the native side.
		OriginJNIFunctions.originLogOutPlayer();
	}
	
	@Override
	public void onPause()
	{
	}

	@Override
	public void onResume()
	{
		// The status is refreshed on resume only if the user asked to be logged in, which logIn
		// sets and logOut clears.
		if (googleAuth.shouldBeLoggedIn())
			googleAuth.refreshLogInStatus();
	}

	
	@Override
	public void promptForGooglePlayServicesDownload()
	{
		// This may ask the user to install or update Play services; success marks the check done
		// and continues to the activity's permission step.
		GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(OriginNativeActivity.nativeActivity)
				.addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				// If the task is successful, it means that the latest Play services library is now installed.
				if (task.isSuccessful())
				{
					Log.d(TAG, "google api is available, proceed");
					OriginNativeActivity.gotGooglePlayServicesDone = true;
					OriginNativeActivity.nativeActivity.googleApiIsAvailableCheckPermissions();
				}
				else
				{
					// Reached when the task completes without success; the failure listener below
					// shows the same dialog for a failed task.
					OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
				}
			}
		}).addOnFailureListener(new OnFailureListener()
		{
			@Override
			public void onFailure(Exception e)
			{
				OriginNativeActivity.nativeActivity.showGooglePlayServicesRequiredDialog();
			}
		});
	}
	
	private boolean oldCloudDataExists ()
    {
    	File f = new File(getOldCloudDataFilePath());
    	return f.exists();
    }
	
	@Override
	public void reportAchievement (String achievementId, int progress)
	{		
		// A null or empty achievement id is ignored without logging, and when not connected the
		// call only logs.
		if (achievementId != null && achievementId.length() != 0)
		{
			if (!googleAuth.isConnected())
				Log.e("googleapi", "trying to reportAchievement, but not connected to google play services");
			else
			{
				Log.d("googleapi", "reporting achievement: " + achievementId + " : " + progress+"%");

				// progress is passed straight through as the step count, so 40 sets 40 steps; at
				// 100 or more the achievement is also unlocked, so 100 both sets 100 steps and
				// unlocks it.
				getAchievementsClient().setSteps(achievementId, progress);
				if (progress >= 100)
					getAchievementsClient().unlock(achievementId);
			}
		}
	}
	
	@Override
	public void reportScore (String leaderboardId, int score)
	{
		// Connection is checked before the id, so a missing id is reported only when connected.
		if (!googleAuth.isConnected())
			Log.e("googleapi", "trying to reportScore, but not connected to google play services");	
		else if (leaderboardId != null && leaderboardId.length() != 0)
		{
			Log.d("googleapi", "reporting score: " + leaderboardId + " : " + score);
			getLeaderboardsClient().submitScore(leaderboardId, score);
		}
		else
			Log.e("googleapi", "trying to reportScore, but leaderboard id is null: " + leaderboardId);
	}
	
	@Override
	public void saveToCloud (final byte[] data, boolean replace)
	{
		if (!googleAuth.isConnected())
		{
			Log.e("googleapi", "trying to save to cloud, but not connected to google services");
			OriginJNIFunctions.originOnCloudEvent(2, 1);
			return;
		}
		else
		{
			// data must be non-null because its length is read here. Exactly 1 MB is accepted.
			if (data.length > 1024*1024)
			{
				Log.e("googleapi", "trying to save to cloud, but data is more than 1 MB");
				OriginJNIFunctions.originOnCloudEvent(7, 2);
				return;
			}
			else if (uploadResultsPending > 0)
			{
				Log.e("googleapi", "trying to save to cloud, but it is busy");
				OriginJNIFunctions.originOnCloudEvent(6, 3);
				return;
			}
		}
		
		Log.d("googleapi", "saving to cloud: "+data.length+" bytes");
		
		//reset our variables
		uploadResultsPending = MAX_KEYS;
		uploadErrorType = -1;
		numBytesUploaded = 0;
		numBytesToUpload = data.length;
		
		// Only one snapshot write is in flight, so the pending count is 1 until one of the
		// callback paths below sets it back to 0.
		uploadResultsPending = 1;
		// true means the snapshot named by the app id is created if it does not exist yet, so a
		// first save needs no existing cloud data.
		getSnapshotsClient().open(OriginNativeActivity.getAppId(), true)
				.addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>()
		{
			@Override
			public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task1)
			{
				SnapshotsClient.DataOrConflict<Snapshot> result;
				try
				{
					// getResult throws RuntimeExecutionException for a failed open; this is
					// reported as event (0, 12) and clears the busy count.
					result = task1.getResult();
				}
				catch (RuntimeExecutionException e1)
				{
					OriginJNIFunctions.originLogBugReportLow("cloud: RuntimeExecutionException trying to get result from cloud upload");
					Log.e("googleapi", "RuntimeExecutionException trying to get result from cloud upload");
					OriginJNIFunctions.originOnCloudEvent(0, 12);
					uploadResultsPending = 0;
					return;
				}

				// A null result is reported as event (0, 13).
				if (result == null)
				{
					Log.e("googleapi", "null task result");
					OriginJNIFunctions.originLogBugReportLow("cloud: null task result");
					OriginJNIFunctions.originOnCloudEvent(0, 13);
					uploadResultsPending = 0;
					return;
				}

				Snapshot snapshot;
				// On a conflict the data is written into the snapshot returned by
				// getConflict().getSnapshot(); otherwise the opened snapshot from getData() is
				// used.
				if (result.isConflict())
				{
					snapshot = result.getConflict().getSnapshot();
				}
				else
				{
					snapshot = result.getData();
				}

				// A missing snapshot or missing contents is reported as event (0, 4), and nothing
				// is written.
				if (snapshot == null || snapshot.getSnapshotContents() == null)
				{
					Log.e("googleapi", "snapshot is null");
					OriginJNIFunctions.originOnCloudEvent(0, 4);
					uploadResultsPending = 0;
					return;
				}

				snapshot.getSnapshotContents().writeBytes(data);
				// The metadata starts as a copy of the snapshot's existing metadata, then has its
				// description set to the app name and its played time set to 0.
				SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
						.fromMetadata(snapshot.getMetadata())
						.setDescription(OriginNativeActivity.getAppName())
						.setPlayedTimeMillis(0)
						.build();

				// Success is reported only after the commit completes: (1, 0) when it succeeds and
				// (0, 5) when it fails, and the busy count is cleared in both cases.
				getSnapshotsClient().commitAndClose(snapshot, metadataChange)
						.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>()
				{
					@Override
					public void onComplete(Task<SnapshotMetadata> task) {
						if (!task.isSuccessful()) {
							Log.e("googleapi", "failed to commit Snapshot.");
							OriginJNIFunctions.originOnCloudEvent(0, 5);
						} else {
							OriginJNIFunctions.originOnCloudEvent(1, 0);
						}
						uploadResultsPending = 0;
					}
				});
			}
		});
	}
	
	@Override
	public void sendMatchData (byte[] data, boolean unreliable, String[] playerIds)
	{
	}

	@Override
	public boolean waitingForMorePlayers()
	{
		return false;
	}

	@Override
	public void showAchievements()
	{
		if (!googleAuth.isConnected())
		{
			Log.e("googleapi", "trying to showAchievements, but not connected to google play services");
			// Besides the log entry, the player sees a toast explaining that a connection is
			// needed.
			OriginNativeActivity.showToast("You must be connected to Google Play Services to see achievements!", true);
		}
		else
		{
			Log.d("googleapi", "showing achievements");
			// Only a success listener is attached, so if the intent cannot be fetched nothing is
			// shown and nothing is reported; the activity starts with request code 1003.
			getAchievementsClient().getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
			{
				@Override
				public void onSuccess(Intent intent)
				{
					OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1003);
				}
			});
		}
	}

	@Override
	public void showInvitations ()
	{
	}
	
	@Override
	public void showLeaderboard (String leaderboardId)
	{
		// null is ignored, while the empty string has its own meaning below: it shows the list of
		// all leaderboards instead of a single one.
		if (leaderboardId == null)
			return;
		
		if (!googleAuth.isConnected())
		{
			Log.e("googleapi", "trying to showLeaderboard, but not connected to Google Play Services");
			OriginNativeActivity.showToast("You must be connected to Google Play Services to view leaderboards!", true);
		}
		else
		{
			if (leaderboardId.equals(""))
			{
				Log.d("googleapi", "showing all leaderboards");
				getLeaderboardsClient().getAllLeaderboardsIntent()
						.addOnSuccessListener(new OnSuccessListener<Intent>()
				{
					@Override
					public void onSuccess(Intent intent)
					{
						// Both leaderboard screens start with the same request code, 1004.
						OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
					}
				});
			}
			else
			{
				Log.d("googleapi", "showing leaderboard: " + leaderboardId);
				getLeaderboardsClient().getLeaderboardIntent(leaderboardId).addOnSuccessListener(new OnSuccessListener<Intent>()
				{
					@Override
					public void onSuccess(Intent intent)
					{
						OriginNativeActivity.nativeActivity.startActivityForResult(intent, 1004);
					}
				});
			}
		}
	}
    
    /**
     * Sets the final upload outcome once the pending count reaches 0: matching byte counts, such
     * as 500 of 500, give (1, 0); otherwise a recorded error type is sent with code 10, and with
     * no recorded error the event is (0, 11).
     */
    private void processUploadResults ()
    {
    	//if we haven't received all the results from all pending cloud upload operations, wait to finish until all are received
    	if (uploadResultsPending > 0)
    		return;

    	if (numBytesUploaded == numBytesToUpload)
    		OriginJNIFunctions.originOnCloudEvent(1, 0);	//success
    	else if (uploadErrorType != -1)
    	{
    		OriginJNIFunctions.originLogBugReportLow("cloud: upload error: "+uploadErrorType);
    		OriginJNIFunctions.originOnCloudEvent(uploadErrorType, 10);
    	}
    	else
    	{
    		//i don't think this should ever get executed, but just in case...
    		OriginJNIFunctions.originLogBugReportLow("cloud: num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
    		Log.e("googleapi", "num bytes uploaded != num bytes to upload, and there is no error. got an unexpected null data response");
    		OriginJNIFunctions.originOnCloudEvent(0, 11);
    	}
    }
	
	@Override
	public void showReviewPrompt(Activity activity)
	{
		// The manager is built from the application context, while the review flow below is
		// launched against the native activity.
		ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());

		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
		{
			@Override
			public void onComplete(Task<ReviewInfo> task)
			{
				if (task.isSuccessful())
				{
					// We can get the ReviewInfo object
					ReviewInfo reviewInfo = task.getResult();
					Log.d("reviewprompt", "review prompt success: " + reviewInfo.toString());

					// The result of launchReviewFlow is not observed, and a failed request is only
					// logged.
					manager.launchReviewFlow(OriginNativeActivity.nativeActivity, reviewInfo);
				}
				else
				{
					Log.d("reviewprompt", "review prompt failure");
				}
			}
		});
	}

	@Override
	public void automatch (String[] playersToInvite, int minPlayers, int maxPlayers, int groupId)
	{
		//not used
	}

	@Override
	public void endMatch ()
	{
		//not used
	}

	@Override
	public void appCloseManualOnLeftRoom ()
	{
		//not used
	}

}
