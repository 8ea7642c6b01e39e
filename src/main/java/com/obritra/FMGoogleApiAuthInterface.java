package com.obritra;

import android.content.Intent;

/**
 * Sign-in state of the current player, behind FMGoogleApiInterface.getAuth().
 */
public interface FMGoogleApiAuthInterface
{
	String getCurrentPlayerId();
	String getCurrentPlayerName();
	void handleSignInResult(Intent data);
	boolean isConnected();
	void logIn();
	void logOut();
	void refreshLogInStatus();
	void setShouldBeLoggedInToFalse();
	boolean shouldBeLoggedIn();
}
