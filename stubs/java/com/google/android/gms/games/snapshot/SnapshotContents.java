// Stand-in for Google's Play Games sign-in and game services (play-services-games-v2 is not served).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** The bytes of an open saved game. */
public final class SnapshotContents {
    private byte[] data = new byte[0];

    public byte[] readFully() throws IOException {
        return data.clone();
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }
}
