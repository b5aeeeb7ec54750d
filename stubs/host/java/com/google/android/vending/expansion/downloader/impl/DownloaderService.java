package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the APK-expansion downloader library's download service. A download needs Google
 * Play's licence check with the app's public key and salt; the licence server can't be reached
 * here and its stand-in refuses every check, so each client that registers is told that the app
 * is unlicensed, and nothing is downloaded.
 */
public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Only client-update requests get an answer here; pause, resume, abort and the other
            // service requests are dropped, where the library's service acts on each.
            if (message.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && message.replyTo != null
                    && !isLicensed(getPublicKey(), getSALT())) {
                Message state = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                        IDownloaderClient.STATE_FAILED_UNLICENSED, 0);
                try {
                    message.replyTo.send(state);
                } catch (RemoteException e) {
                    Log.w("DownloaderService", "Client is gone", e);
                }
            }
        }
    });

    /** Stand-in for Google Play's licence server: it refuses every check. */
    private static boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
