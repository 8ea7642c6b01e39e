// The host's part under Robolectric, which stands in for Android here: the device's shared
// storage, the download service bound and started as Android would, and the main looper and
// background work run until the screen settles. Used by StartGame and the tests.
package com.jalsanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.obritra.ShadowOriginJNIFunctions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.atomic.AtomicInteger;

public final class Host {
    private static FMDownloaderService downloadService;
    private static int startId;
    /** Background tasks handed over and not yet run to their end. */
    private static final AtomicInteger backgroundTasks = new AtomicInteger();

    /**
     * A fresh device: empty shared storage that holds the app's obb folder, a download service to
     * bind, and an engine that has received nothing yet. AsyncTasks run one after another on
     * background threads, as on a device, and are counted until each has run.
     */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            backgroundTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getTempDirectory().create("sdcard").toString());
        ShadowOriginJNIFunctions.calls.clear();
        downloadService = Robolectric.buildService(FMDownloaderService.class).create().get();
        Intent intent = new Intent(app, FMDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FMDownloaderService.class), downloadService.onBind(intent));
    }

    /** Runs started services, the main looper and background tasks until nothing is left to do. */
    public static void settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists each bind among the started services; a bind starts nothing.
            boolean bind = started != null && started.getExtras() == null;
            if (started != null && !bind && downloadService != null)
                downloadService.onStartCommand(started, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
            if (started == null && backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
        throw new IllegalStateException("the screen did not settle");
    }

    /** The text of the dialog on screen, with its button, or "" when none shows. */
    public static String screen() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return "";
        String text = String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
        CharSequence button = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText();
        return button.length() == 0 ? text : text + " [" + button + "]";
    }
}
