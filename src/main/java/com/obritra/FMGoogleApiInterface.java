/*
 * Lists the Google calls OriginNativeActivity makes through its googleApi field. onCreate creates
 * the implementation and checks Play services, the activity's onResume and onPause are passed on,
 * and sign-in results with request code 1002 reach getAuth().handleSignInResult.
 */
package com.obritra;

import android.app.Activity;

/**
 * The Google services the engine calls through OriginNativeActivity.googleApi.
 */
public interface FMGoogleApiInterface
{
	/**
	 * OriginNativeActivity passes isStartUp true from onCreate, and calls
	 * promptForGooglePlayServicesDownload when this returns false.
	 */
	boolean isGooglePlayServicesAvailable(Activity activity, boolean isStartUp);
	FMGoogleApiAuthInterface getAuth();
	boolean hasMatch();
	void joinInvitationMatch(String invitationId);
	void loadFromCloud();
	void onDisconnected();
	void onPause();
	void onResume();
	void promptForGooglePlayServicesDownload();
	void reportAchievement(String achievementId, int progress);
	void reportScore(String leaderboardId, int score);
	void saveToCloud(byte[] data, boolean replace);
	void sendMatchData(byte[] data, boolean unreliable, String[] playerIds);
	boolean waitingForMorePlayers();
	void showAchievements();
	void showInvitations();
	void showLeaderboard(String leaderboardId);
	void showReviewPrompt(Activity activity);
	void automatch(String[] playersToInvite, int minPlayers, int maxPlayers, int groupId);
	void endMatch();
	void appCloseManualOnLeftRoom();
}
