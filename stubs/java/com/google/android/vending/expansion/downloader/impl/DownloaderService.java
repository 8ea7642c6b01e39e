// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the expansion files the licence server names. Before any download it asks that
 * server; the server's stand-in refuses every request, so no file is ever downloaded here.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    /** An unfinished download is tried again this much later, through the alarm receiver. */
    private static final long RETRY_DELAY_MILLIS = 60 * 1000;

    private final List<Messenger> clients = new ArrayList<>();
    private int state = 0;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
            clients.add(msg.replyTo);
            if (state != 0)
                sendState(msg.replyTo);
        }
        return true;
    }));

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Runs to its end inside this call on the main thread, while the real service handles each
     * start on a worker thread of its intent service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!askLicenceServer(getPublicKey(), getSALT())) {
            Log.w(TAG, "the licence server refused the download");
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            scheduleRetry(intent.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it refuses every request. */
    private boolean askLicenceServer(String publicKey, byte[] salt) {
        return false;
    }

    private void scheduleRetry(PendingIntent notificationClient) {
        Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
                .putExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT, notificationClient);
        PendingIntent pendingAlarm = PendingIntent.getBroadcast(this, 0, alarm,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + RETRY_DELAY_MILLIS, pendingAlarm);
    }

    /**
     * Only state changes reach clients: no download progress is ever sent, which the real service
     * reports while it fetches files.
     */
    private void setState(int newState) {
        state = newState;
        for (Messenger client : clients)
            sendState(client);
    }

    private void sendState(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "a client is gone", e);
        }
    }
}
