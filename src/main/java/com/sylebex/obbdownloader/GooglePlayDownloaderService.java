/*
 * Sets up the Play expansion downloader service with its alarm receiver, and with the public key
 * and salt that ObbDownloader.startDownloader stores statically.
 */
package com.sylebex.obbdownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GooglePlayDownloaderService extends DownloaderService {
	@Override
	public String getAlarmReceiverClassName() {
		return GooglePlayAlarmReceiver.class.getName(); 
	}

	@Override
	public String getPublicKey() {
		return ObbDownloader.getPublicKey();
	}

	@Override
	public byte[] getSALT() {
		return ObbDownloader.getSALT();
	}
}
