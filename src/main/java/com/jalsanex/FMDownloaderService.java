/*
 * Supplies the expansion-file downloader service with its public key, the salt shared through
 * AppVars, and the class name of its alarm receiver.
 */
package com.jalsanex;

import com.obritra.game.AppVars;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class FMDownloaderService extends DownloaderService {

	@Override
	public String getPublicKey() {
		return "YOUR_BASE64_PUBLIC_KEY";
	}
	@Override
	public byte[] getSALT() {
		return AppVars.SALT;
	}
	@Override
	public String getAlarmReceiverClassName() {
		return FMAlarmReceiver.class.getName();
	}
}
