// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    private final String description;
    private final long playedTimeMillis;

    private SnapshotMetadataChange(String description, long playedTimeMillis) {
        this.description = description;
        this.playedTimeMillis = playedTimeMillis;
    }

    /** The saved game's metadata after this change. */
    public SnapshotMetadata applyTo(SnapshotMetadata metadata) {
        return new SnapshotMetadata(metadata.getUniqueName(), description, playedTimeMillis);
    }

    /**
     * Sets only the description and played time, while the real builder also takes a cover image
     * and a progress value.
     */
    public static final class Builder {
        private String description;
        private long playedTimeMillis;

        public Builder fromMetadata(SnapshotMetadata metadata) {
            description = metadata.description;
            playedTimeMillis = metadata.playedTime;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            this.playedTimeMillis = playedTimeMillis;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, playedTimeMillis);
        }
    }
}
