// Stand-in for the native engine (not rebuilt): a Robolectric shadow of its JNI surface that
// records and logs each call, in order, with its arguments.
package com.obritra;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(OriginJNIFunctions.class)
public class ShadowOriginJNIFunctions {
    /** What the engine received, e.g. "originOnCloudEvent(1, 0)". */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String call) {
        Log.i("engine", call);
        calls.add(call);
    }

    @Implementation
    protected static void originStart() {
        record("originStart()");
    }

    @Implementation
    protected static void originOnCloudEvent(int event, int detail) {
        record("originOnCloudEvent(" + event + ", " + detail + ")");
    }

    @Implementation
    protected static void originOnCloudData(byte[] data) {
        record("originOnCloudData(" + Arrays.toString(data) + ")");
    }

    @Implementation
    protected static void originLogOutPlayer() {
        record("originLogOutPlayer()");
    }

    @Implementation
    protected static void originLogBugReportLow(String message) {
        record("originLogBugReportLow(" + message + ")");
    }

    @Implementation
    protected static void originOnPlayerAuthenticated() {
        record("originOnPlayerAuthenticated()");
    }
}
