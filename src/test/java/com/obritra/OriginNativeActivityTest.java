/*
 * Robolectric tests of the start path through OriginNativeActivity. Play services are shadowed as
 * available, so onCreate goes straight to the expansion-file download. Tests use obb() to place
 * hand-built main and patch files in the app's obb folder, then start the activity. They read the
 * outcome from the text on screen (Host.screen()), the files under getResourceDir(), the obb log
 * tag and ShadowOriginJNIFunctions.calls, where originStart() appears only once the files have
 * been accepted and unpacked.
 */
package com.obritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.ShadowGooglePlayServicesUtil;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.jalsanex.FMDownloaderService;
import com.jalsanex.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The start and the expansion files: download, verify, unpack, progress and the alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class OriginNativeActivityTest {
    /**
     * The lengths obb() pads each file to. A main file one byte shorter does not count as
     * delivered.
     */
    static final long MAIN_SIZE = 233113949, PATCH_SIZE = 13723;
    /**
     * The native call list after exactly one successful start.
     */
    static final List<String> STARTED = Arrays.asList("originStart()");

    @Before
    public void device() {
        Host.device();
    }

    private OriginNativeActivity start() throws Exception {
        OriginNativeActivity activity = Robolectric.buildActivity(OriginNativeActivity.class).setup().get();
        Host.settle();
        return activity;
    }

    private static File obbFile(boolean main) {
        // The names have the form main or patch, then version, then package, then .obb, which is
        // the form the downloader library's Helpers.getExpansionAPKFileName gives.
        return new File(RuntimeEnvironment.getApplication().getObbDir(), (main ? "main" : "patch") + ".100100.com.jalsanex.obb");
    }

    /**
     * An expansion file of exactly that size: a zip of stored entries (name, text, ...), padded
     * with a sparse gap before its central directory. "damaged" flips the last entry's last byte.
     */
    static File obb(boolean main, long size, boolean damaged, String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // entries alternates name and content, so i steps by 2; an odd count reads past the
            // end of the array and throws.
            for (int i = 0; i < entries.length; i += 2) {
                byte[] data = entries[i + 1].getBytes();
                ZipEntry entry = new ZipEntry(entries[i]);
                CRC32 crc = new CRC32();
                crc.update(data);
                // ZipOutputStream refuses a STORED entry whose size and CRC are not set before
                // putNextEntry. Stored entries keep their bytes unchanged, so the byte just before
                // the central directory is the last content byte of the last entry.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        byte[] zip = bytes.toByteArray();
        ByteBuffer end = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // With no zip comment, the end record is the last 22 bytes, and its central-directory
        // offset sits 16 bytes in, at zip.length - 6.
        int directory = end.getInt(zip.length - 6);
        // The padding needed to reach size. For example, size 13723 with a 200-byte zip gives a
        // gap of 13523.
        long gap = size - zip.length;
        // Only the central directory moves. The local headers stay before the gap, so the offsets
        // the directory records for them stay valid.
        end.putInt(zip.length - 6, (int) (directory + gap));
        if (damaged)
            zip[directory - 1] ^= 1;
        File file = obbFile(main);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Truncating first drops any older, longer file at the same path, so the length ends
            // at directory + gap + (zip.length - directory) = size.
            out.setLength(0);
            out.write(zip, 0, directory);
            // Seeking past the end leaves the gap unwritten, and it reads back as zeros.
            out.seek(directory + gap);
            out.write(zip, directory, zip.length - directory);
        }
        return file;
    }

    private static void deliverIntactObbs() throws Exception {
        // filelist.txt lists a.txt and tex.pvr. The other entries test the unpack rules: a .gz
        // form of a listed name, an unlisted file, and a name that climbs out of the target
        // folder.
        obb(true, MAIN_SIZE, false, "filelist.txt", "a.txt\ntex.pvr\n", "a.txt", "A", "tex.pvr.gz", "T",
                "unlisted.bin", "U", "../outside.txt", "O");
        obb(false, PATCH_SIZE, false, "b.txt", "B");
    }

    @Test
    public void downloadOnAFreshDeviceIsRefusedByTheLicenceServerAndRetries() throws Exception {
        // No expansion files exist, so the download starts. The screen reads Initializing...
        // before the settle and shows the licence refusal after it.
        Robolectric.buildActivity(OriginNativeActivity.class).setup();
        assertEquals("Initializing...", Host.screen());
        Host.settle();
        String refused = "Error downloading files: " + IDownloaderClient.STATE_FAILED_UNLICENSED
                + " : Download failed because you may not have purchased this app [Try again]";
        assertEquals(refused, Host.screen());

        // Try again calls obbDownloader.download() once more, which ends in the same refusal and
        // never starts the engine.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(refused, Host.screen());
        assertTrue(ShadowOriginJNIFunctions.calls.isEmpty());
    }

    @Test
    public void theAlarmStartsTheDownloadServiceAgain() throws Exception {
        start();
        AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        // Sending the scheduled alarm's PendingIntent and idling the main looper delivers the
        // broadcast. The service then started is FMDownloaderService, carrying the pending-intent
        // extra of DownloaderClientMarshaller.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(FMDownloaderService.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getParcelableExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT));
    }

    @Test
    public void intactFilesAreVerifiedAndTheGameStarts() throws Exception {
        deliverIntactObbs();
        start();
        assertEquals(STARTED, ShadowOriginJNIFunctions.calls);
        // No dialog remains, because startOrigin dismisses both expansion dialogs before calling
        // originStart.
        assertEquals("", Host.screen());
    }

    @Test
    public void aDamagedEntryFailsVerification() throws Exception {
        obb(true, MAIN_SIZE, false, "a.txt", "A");
        // Only the patch is damaged. The CRC mismatch is logged for b.txt under the obb tag, and
        // the try-again dialog is shown instead of a start.
        obb(false, PATCH_SIZE, true, "b.txt", "B");
        start();
        assertEquals("Downloaded expansion files are invalid. Please try again. [Try again]", Host.screen());
        assertTrue(ShadowLog.getLogsForTag("obb").stream().anyMatch(l -> l.msg.equals("CRC does not match for entry: b.txt")));
        assertTrue(ShadowOriginJNIFunctions.calls.isEmpty());
    }

    @Test
    public void markersSpareASecondCheck() throws Exception {
        deliverIntactObbs();
        start();
        File patch = obbFile(false);
        long modified = patch.lastModified();
        // The patch is damaged again but its modification time is restored. The second start still
        // succeeds, which shows that what the first run recorded is used instead of a new CRC
        // check.
        obb(false, PATCH_SIZE, true, "b.txt", "B");
        patch.setLastModified(modified);
        start();
        assertEquals(Arrays.asList("originStart()", "originStart()"), ShadowOriginJNIFunctions.calls);
    }

    @Test
    public void unpackExtractsIntoTheResourceDirAndCleansUp() throws Exception {
        deliverIntactObbs();
        // With the static field cleared, getResourceDir below works only because onCreate sets
        // nativeActivity again.
        OriginNativeActivity.nativeActivity = null;
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File res = new File(files, "res");
        res.mkdirs();
        // Files left from earlier runs: stale.bin is unlisted and must be deleted, while game.log
        // and the listed tex.pvr must stay.
        Files.write(new File(res, "stale.bin").toPath(), new byte[1]);
        Files.write(new File(res, "game.log").toPath(), new byte[1]);
        Files.write(new File(res, "tex.pvr").toPath(), new byte[1]);
        start();
        assertEquals(OriginNativeActivity.getResourceDir(), res.getAbsolutePath() + File.separator);
        assertEquals("A", new String(Files.readAllBytes(new File(res, "a.txt").toPath())));
        // The ../outside.txt entry must not be written beside res in the files folder.
        assertFalse(new File(files, "outside.txt").exists());
        // The kept list includes a marker for the main file, named from the obb file name, its
        // lastModified and .log. b.txt from the patch is deleted because filelist.txt does not
        // list it.
        for (String kept : new String[] {"filelist.txt", "tex.pvr.gz", "tex.pvr", "game.log",
                obbFile(true).getName() + obbFile(true).lastModified() + ".log"})
            assertTrue(kept, new File(res, kept).exists());
        for (String deleted : new String[] {"stale.bin", "unlisted.bin", "b.txt"})
            assertFalse(deleted, new File(res, deleted).exists());
        // Read from the dialog's own view because startOrigin has already dismissed the dialog;
        // its last text is the final progress.
        TextView shown = OriginNativeActivity.obbMessageDialog.findViewById(android.R.id.message);
        assertTrue(shown.getText().toString().endsWith("Unpacking files: 100%\n"));
        assertEquals(STARTED, ShadowOriginJNIFunctions.calls);
    }

    @Test
    public void unpackWithoutAFileListDeletesNothing() throws Exception {
        // Without filelist.txt no unpacked file is removed, so both files stay.
        obb(true, MAIN_SIZE, false, "a.txt", "A");
        obb(false, PATCH_SIZE, false, "b.txt", "B");
        start();
        for (String kept : new String[] {"a.txt", "b.txt"})
            assertTrue(kept, new File(OriginNativeActivity.getResourceDir(), kept).exists());
        assertEquals(STARTED, ShadowOriginJNIFunctions.calls);
    }

    @Test
    public void aWrongSizedFileIsNotDelivered() throws Exception {
        obb(true, MAIN_SIZE - 1, false, "a.txt", "A");
        obb(false, PATCH_SIZE, false, "b.txt", "B");
        OriginNativeActivity activity = start();
        // MAIN_SIZE - 1 fails the size check, so the download is tried and reports an error.
        assertFalse(activity.obbDownloader.expansionFilesDelivered());
        assertTrue(Host.screen().startsWith("Error downloading files: "));
    }

    @Test
    public void progressAndStatesAreShown() throws Exception {
        ObbDownloader downloader = start().obbDownloader;
        // 150000000 of 600000000 bytes gives 25%. Verifying and unpacking have not begun, so both
        // read 0%.
        downloader.onDownloadProgress(new DownloadProgressInfo(600000000, 150000000, 0, 0));
        Host.settle();
        assertEquals("Downloading files: 25%\nVerifying files: 0%\nUnpacking files: 0%\n", Host.screen());

        int[] states = {IDownloaderClient.STATE_CONNECTING, IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE,
                IDownloaderClient.STATE_PAUSED_BY_REQUEST, IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION,
                IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION,
                IDownloaderClient.STATE_PAUSED_ROAMING, IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE,
                IDownloaderClient.STATE_FAILED, IDownloaderClient.STATE_COMPLETED, IDownloaderClient.STATE_IDLE};
        // No expansion files exist in this test, so COMPLETED and IDLE both end in the
        // not-downloaded message. The two need-permission states share one text, and a network
        // loss asks for wifi.
        String[] shown = {"Connecting...", "Wifi must be enabled to download needed files. Please enable wifi and try again. [Try again]",
                "Paused [Try again]", "Need permission [Try again]", "Need permission [Try again]", "Paused-roaming [Try again]",
                "Sdcard unavailable [Try again]", "Error downloading files: 15 : Download failed [Try again]",
                "Not all obb files were downloaded correctly. Please try again later. [Try again]",
                "Not all obb files were downloaded correctly. Please try again later. [Try again]"};
        for (int i = 0; i < states.length; i++) {
            downloader.onDownloadStateChanged(states[i]);
            Host.settle();
            assertEquals(shown[i], Host.screen());
        }
    }
}
