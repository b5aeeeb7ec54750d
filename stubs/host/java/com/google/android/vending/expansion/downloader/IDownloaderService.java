package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the APK-expansion downloader library's service interface, as its clients see it.
 */
public interface IDownloaderService {
    /** Registers the client's messenger for state and progress messages. */
    void onClientUpdated(Messenger clientMessenger);
}
