// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/** Saved games kept by name; one stays open until it is committed or discarded. One device never makes a conflict. */
public final class SnapshotsClient {
    /** The status a missing saved game fails with. */
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    /** The status an open fails with while the same saved game is still open. */
    private static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 26572;
    private final PlayGames.Service service;

    SnapshotsClient(PlayGames.Service service) {
        this.service = service;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        if (!service.savedGames.containsKey(name)) {
            if (!createIfNotFound)
                return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND, "Snapshot not found")));
            service.savedGames.put(name, new byte[0]);
            service.savedGameMetadata.put(name, new SnapshotMetadata(name, null, 0));
        }
        if (!service.openSnapshots.add(name))
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, "Snapshot already open")));
        SnapshotContents contents = new SnapshotContents();
        contents.writeBytes(service.savedGames.get(name));
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(service.savedGameMetadata.get(name), contents)));
    }

    /** The conflict policy only matters when saves conflict, which they never do here. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        return open(name, createIfNotFound);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        SnapshotMetadata metadata = change.applyTo(snapshot.getMetadata());
        try {
            service.savedGames.put(name, snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        service.savedGameMetadata.put(name, metadata);
        service.openSnapshots.remove(name);
        return Tasks.forResult(metadata);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        service.openSnapshots.remove(snapshot.getMetadata().getUniqueName());
        return Tasks.forResult(null);
    }

    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public boolean isConflict() {
            return false;
        }

        public SnapshotConflict getConflict() {
            return null;
        }
    }

    public static final class SnapshotConflict {
        private SnapshotConflict() {
        }

        public Snapshot getSnapshot() {
            return null;
        }
    }
}
