// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

/** The app's side of the download service: starting it and hearing from it. */
public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Starts the service, which asks the licence server for the files to download. Nothing here
     * records a licensed download, so the licence check is always required.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return LVL_CHECK_REQUIRED;
    }

    /** The form for an alarm: the intent carries the notification's pending intent. */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> serviceClass) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                client.onDownloadStateChanged(msg.arg1);
            return true;
        }));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }
        };
    }
}
