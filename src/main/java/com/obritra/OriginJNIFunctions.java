package com.obritra;

/**
 * The native engine's entry points. They are implemented in the engine's library.
 */
public class OriginJNIFunctions
{
	/** Hands over to the engine once the expansion files are in place. */
	public static native void originStart();
	public static native void originOnCloudEvent(int event, int detail);
	public static native void originOnCloudData(byte[] data);
	public static native void originLogOutPlayer();
	public static native void originLogBugReportLow(String message);
	public static native void originOnPlayerAuthenticated();
}
