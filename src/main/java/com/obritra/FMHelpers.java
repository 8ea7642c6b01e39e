package com.obritra;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.util.ArrayList;

public class FMHelpers
{
	/**
	 * Full paths of the main and patch expansion files of these versions that are on the device.
	 */
	public static String[] getAPKExpansionFiles(Context context, int mainVersion, int patchVersion)
	{
		ArrayList<String> files = new ArrayList<String>();
		int[] versions = { mainVersion, patchVersion };
		for (int i = 0; i < versions.length; i++)
		{
			String fileName = Helpers.generateSaveFileName(context, Helpers.getExpansionAPKFileName(context, i == 0, versions[i]));
			if (new File(fileName).isFile())
				files.add(fileName);
		}
		return files.toArray(new String[0]);
	}
}
