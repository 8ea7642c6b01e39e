// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadata {
    private final String uniqueName;
    final String description;
    final long playedTime;

    public SnapshotMetadata(String uniqueName, String description, long playedTime) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.playedTime = playedTime;
    }

    public String getUniqueName() {
        return uniqueName;
    }
}
