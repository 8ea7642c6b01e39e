// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/** What the app tells the download service. */
public interface IDownloaderService {
    /** Registers the client's messenger; the service answers with its current state. */
    void onClientUpdated(Messenger clientMessenger);
}
