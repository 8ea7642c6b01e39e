// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
