// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/** The app's messages to the bound download service. */
public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 1;

    public static IDownloaderService CreateProxy(Messenger serviceMessenger) {
        return clientMessenger -> {
            Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("DownloaderService", "the download service is gone", e);
            }
        };
    }
}
