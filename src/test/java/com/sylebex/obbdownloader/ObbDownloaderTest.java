/*
 * Runs the expansion-file downloader through UnityHost script lines, as the game calls it, and
 * checks the result against the app's OBB folder. startGame starts the host before each test and
 * names the main expansion file in that folder. ValidateObb reports whether the file exists, and
 * startDownloader opens the ObbDownloader screen, which starts GooglePlayDownloaderService only
 * when the file is missing. The download state sits in static ObbDownloader getters, which the
 * tests read after driving the screen's progress and state callbacks by hand.
 */
package com.sylebex.obbdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;

import example.UnityHost;

/**
 * The expansion-file check and download screen, started as the game starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderTest {
    /**
     * Script-line prefix: the method name and its arguments follow it.
     */
    private static final String DOWNLOADER = "call com.sylebex.obbdownloader.ObbDownloader ";
    /**
     * The hex 0102 comes back from GooglePlayDownloaderService.getSALT as the bytes {1, 2}, and
     * PublicKey comes back from getPublicKey, as downloadScreenStaysUntilTheDownloadCompletes
     * checks.
     */
    private static final String START = DOWNLOADER + "startDownloader activity PublicKey 0102";
    private final UnityHost host = new UnityHost();
    private File obbFile;

    @Before
    public void startGame() {
        host.start();
        // The name is main.1. plus the package plus .obb; while no such file exists, ValidateObb
        // returns 1 and startDownloader opens the download.
        obbFile = new File(RuntimeEnvironment.getApplication().getObbDir(), "main.1.com.sylebex.obbdownloader.obb");
    }

    /** Robolectric keeps the external storage folder from test to test. */
    @After
    public void removeObb() {
        obbFile.delete();
    }

    @Test
    public void validateObbFindsTheExpansionFile() throws Exception {
        // A missing file gives 1, and the same file created empty gives 0, so an empty file is
        // enough for 0.
        assertEquals(List.of("ValidateObb returned 1"), host.run(DOWNLOADER + "ValidateObb activity"));

        assertTrue(obbFile.createNewFile());
        assertEquals(List.of("ValidateObb returned 0"), host.run(DOWNLOADER + "ValidateObb activity"));
    }

    @Test
    public void downloadScreenStaysUntilTheDownloadCompletes() throws Exception {
        assertEquals(List.of("launched com.sylebex.obbdownloader.ObbDownloader",
                "started service com.sylebex.obbdownloader.GooglePlayDownloaderService"), host.run(START));
        // The host keeps the launched activity; its progress bar is read after the callbacks
        // below.
        ObbDownloader screen = (ObbDownloader) host.launched.get(0);
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        assertTrue(ObbDownloader.isDownloadStarted());
        assertEquals("PublicKey", new GooglePlayDownloaderService().getPublicKey());
        assertArrayEquals(new byte[]{1, 2}, new GooglePlayDownloaderService().getSALT());

        // The licence server's stand-in refuses, and the screen stays.
        assertEquals("download state " + IDownloaderClient.STATE_FAILED_UNLICENSED, ShadowLog.getLogsForTag("DownloaderClient").get(0).msg);
        assertFalse(screen.isFinishing());

        // Half of 4096 is done, so the bar shows 2048 * 100 / 4096 = 50.
        screen.onDownloadProgress(new DownloadProgressInfo(4096, 2048));
        assertEquals(50, bar.getProgress());

        // STATE_COMPLETED closes the screen, marks the download finished and clears the key and
        // salt to null.
        screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertTrue(screen.isFinishing());
        assertTrue(ObbDownloader.isDownloadFinished());
        assertNull(ObbDownloader.getPublicKey());
        assertNull(ObbDownloader.getSALT());
    }

    @Test
    public void downloadScreenClosesAtOnceWhenTheFileIsThere() throws Exception {
        assertTrue(obbFile.createNewFile());

        // With the file present, the screen opens and finishes at once, and no service line
        // follows, so the download never starts.
        assertEquals(List.of("launched com.sylebex.obbdownloader.ObbDownloader"), host.run(START));
        assertTrue(host.launched.get(0).isFinishing());
        assertFalse(ObbDownloader.isDownloadStarted());
    }
}
