// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

public final class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
