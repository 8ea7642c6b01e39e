/*
 * Tracks Google Play Games sign-in for the native game. Sign-in runs as a chain: an authentication
 * check in logIn, refreshLogInStatus or handleSignInResult leads to _onLogInPart1Successful, which
 * fetches the current player, and _onLogInPart2Result either records that player and sets
 * connected or takes the failure path. Each failure goes through _disconnect, which clears the
 * player state and calls googleApi.onDisconnected so FMGoogleApi drops its cached clients.
 * shouldBeLoggedIn records whether the user wants to be signed in: logIn sets it and logOut clears
 * it.
 */
package com.jalsanex;

import android.content.Intent;
import android.util.Log;

import com.obritra.FMGoogleApiAuthInterface;
import com.obritra.OriginJNIFunctions;
import com.obritra.OriginNativeActivity;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.Task;

public class FMGoogleApiAuth  implements FMGoogleApiAuthInterface
{
	public static final String TAG = "googleapiauth";
	private Player currentPlayer;
	private String currentPlayerId;
	private boolean shouldBeLoggedIn;	//whether or not the user wants to be logged in
	
	/**
	 * Set to true only after the current player has been fetched; FMGoogleApi reads it through
	 * isConnected before every cloud, achievement or leaderboard call.
	 */
	private boolean connected;
	private PlayersClient playersClient;

	public FMGoogleApiAuth()
	{
		currentPlayer = null;
		currentPlayerId = null;
		shouldBeLoggedIn = false;
		connected = false;
		playersClient = null;
		// The SDK is initialized here, before any PlayGames client is requested from the native
		// activity.
		PlayGamesSdk.initialize(OriginNativeActivity.nativeActivity);
	}
	
	private void _disconnect()
	{
		Log.d(TAG, "log in failed");
		connected = false;

		currentPlayer = null;
		currentPlayerId = null;

		playersClient = null;

		// This lets FMGoogleApi drop its cached clients and log the player out on the native side.
		OriginNativeActivity.nativeActivity.googleApi.onDisconnected();
	}

	private void _onLogInFailed()
	{
		Log.d(TAG, "log in failed");
		_disconnect();
	}

	private void _onLogInPart1Successful()
	{
		Log.d(TAG, "logged in part1, now get the player data");
		// A fresh players client is created on each successful first step.
		playersClient = PlayGames.getPlayersClient(OriginNativeActivity.nativeActivity);

		playersClient.getCurrentPlayer().addOnCompleteListener(task1 ->
		{
			_onLogInPart2Result(task1);
		});
	}
	
	private void _onLogInPart2Result(Task<Player> task)
	{
		if (task.isSuccessful())
		{
			Player localPlayer = task.getResult();
			// A successful task with a null player is treated as a failed log-in.
			if (localPlayer != null)
			{
				Log.d(TAG, "successfully got player");
				_onLogInSuccessful(localPlayer);
			}
			else
			{
				_onLogInFailed();
			}
		}
		else
		{
			Log.d(TAG, task.getException().toString());
			_onLogInFailed();
		}
	}
	
	private void _onLogInSuccessful(Player currentPlayer)
	{
		//make sure we have all our data
		if (currentPlayer == null)
			return;
		
		Log.d(TAG, "successfully logged in, connected to google api");
		connected = true;

		// A first log-in or a switch of account notifies native code, but refreshing the same
		// player on resume does not; _disconnect clears currentPlayerId, so the same player after
		// a failure counts as different again.
		boolean isDifferentPlayer = currentPlayerId == null || !currentPlayerId.equals(currentPlayer.getPlayerId());
		this.currentPlayer = currentPlayer;
		currentPlayerId = currentPlayer.getPlayerId();

		if (isDifferentPlayer)
			OriginJNIFunctions.originOnPlayerAuthenticated();
		
		Log.d(TAG, "local player: "+currentPlayerId+", "+this.currentPlayer.getDisplayName());
	}

	@Override
	public String getCurrentPlayerId ()
	{
		// Returns the empty string, not null, when no player is signed in; getCurrentPlayerName
		// does the same.
		if (currentPlayerId == null)
			return "";
		else
			return currentPlayerId;
	}
	
	@Override
	public String getCurrentPlayerName ()
	{
		if (currentPlayer == null)
			return "";
		else
			return currentPlayer.getDisplayName();
	}

	@Override
	public void handleSignInResult(Intent data)
	{
		PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity).isAuthenticated().addOnCompleteListener(task ->
		{
			boolean isAuthenticated = (task.isSuccessful() && task.getResult().isAuthenticated());
			if (isAuthenticated)
			{
				Log.d(TAG, "Sign-in successful after resolution");
				_onLogInPart1Successful();
			}
			else
			{
				Log.w(TAG, "Sign-in failed after resolution");
				_onLogInFailed();
			}
		});
	}

	@Override
	public boolean isConnected ()
	{
		return connected;
	}
	
	@Override
	public void logIn()
	{
		Log.d(TAG, "trying to log in");
		shouldBeLoggedIn = true;

		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity);

		// A silent check comes first, and the sign-in UI from signIn() is shown only when that
		// check does not report an authenticated player.
		gamesSignInClient.isAuthenticated().addOnCompleteListener(task ->
		{
			boolean isAuthenticated = (task.isSuccessful() &&
					task.getResult() != null &&
					task.getResult().isAuthenticated());

			if (isAuthenticated)
			{
				Log.d(TAG, "automatically log in attempt: success");
				_onLogInPart1Successful();
			}
			else
			{
				// not signed in yet, so ask the player to sign in
				Log.d(TAG, "automatically log in attempt: failure", task.getException());

				Log.d(TAG, "show sign in");
				gamesSignInClient.signIn().addOnCompleteListener(task2 ->
				{
					boolean isAuthenticated2 = (task2.isSuccessful() &&
							task2.getResult() != null &&
							task2.getResult().isAuthenticated());

					if (isAuthenticated2)
					{
						// Continue with Sign-in flow
						Log.d(TAG, "manual sign in: success");
						_onLogInPart1Successful();
					}
					else
					{
						Log.d(TAG, "manual sign in: failure");
						_onLogInFailed();
					}
				});
			}
		});
	}
	
	@Override
	public void logOut()
	{
		// The intent is cleared before disconnecting, so onResume no longer triggers a refresh.
		setShouldBeLoggedInToFalse();
		_disconnect();
	}
	
	@Override
	public void refreshLogInStatus()
	{
		// Unlike logIn, this never shows the sign-in UI; a failure disconnects but leaves
		// shouldBeLoggedIn set, so the next onResume checks again.
		PlayGames.getGamesSignInClient(OriginNativeActivity.nativeActivity).isAuthenticated().addOnCompleteListener(task ->
		{
			boolean isAuthenticated = (task.isSuccessful() &&
					task.getResult() != null &&
					task.getResult().isAuthenticated());

			if (isAuthenticated)
			{
				Log.d(TAG, "automatically log in attempt: success");
				_onLogInPart1Successful();
			}
			else
			{
				_onLogInFailed();
			}
		});
	}
	
	@Override
	public void setShouldBeLoggedInToFalse()
	{
		shouldBeLoggedIn = false;
	}
	
	@Override
	public boolean shouldBeLoggedIn()
	{
		return shouldBeLoggedIn;
	}
}
