package com.obritra.game;

/**
 * Values the game is built with.
 */
public class AppVars
{
	/** Salt for the download service's licence data. */
	public static final byte[] SALT = { 23, -61, 5, 88, -17, 102, -44, 9, 71, -90, 36, -2, 117, -73, 60, 14, -128, 45, 99, -8 };
}
