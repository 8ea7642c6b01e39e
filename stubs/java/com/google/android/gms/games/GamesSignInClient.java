// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    private final PlayGames.Service service;

    GamesSignInClient(PlayGames.Service service) {
        this.service = service;
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(service.signedIn));
    }

    /** The sign-in screen: the player signs in unless a test has made them decline. */
    public Task<AuthenticationResult> signIn() {
        service.signedIn = !service.playerDeclines;
        return isAuthenticated();
    }

    /** For tests: the player declines the sign-in screen from now on. */
    public void setPlayerDeclines(boolean declines) {
        service.playerDeclines = declines;
    }
}
