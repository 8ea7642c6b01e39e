// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The app's end of the connection to the download service. */
public interface IStub {
    Messenger getMessenger();

    void connect(Context c);
}
