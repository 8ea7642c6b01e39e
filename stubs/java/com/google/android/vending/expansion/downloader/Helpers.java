// Stand-in for the Play APK-expansion downloader library (not served).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {
    /** main.VERSION.PACKAGE.obb or patch.VERSION.PACKAGE.obb */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** Expansion files are kept in the app's obb folder. */
    public static String generateSaveFileName(Context c, String fileName) {
        return c.getObbDir() + File.separator + fileName;
    }

    /** True when the file is there with exactly that size; a wrong-sized file is deleted only when asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            if (file.length() == fileSize)
                return true;
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }

    /**
     * Covers only the states declared here, while the real library also maps its other states,
     * such as a full SD card, to strings of their own.
     */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE: return R.string.state_paused_network_unavailable;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular_permission;
            case IDownloaderClient.STATE_PAUSED_ROAMING: return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE: return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL: return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED: return R.string.state_failed_canceled;
            case IDownloaderClient.STATE_FAILED: return R.string.state_failed;
            default: return R.string.state_unknown;
        }
    }
}
