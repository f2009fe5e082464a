/*
 * Drives MainActivity end to end against DownloadServer. Each test fills the server folder,
 * launches, then clicks download_btn and pumps the main looper with waitFor while the request,
 * download and unpacking threads work. Results are read from widget texts, toasts, dialogs, the
 * started intent, files under the external files folder and the saved version marker.
 */
package com.mitanor.downloadzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mitanor.downloadzip.util.StorageUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Skipping an installed version, the server's answers, start / pause / resume / error, unpacking
 * and starting the game.
 */
public class DownloadTest extends LauncherTestBase {
    private String titleAtCreate;

    @Override
    protected void created() {
        // Runs between create and the rest of launch. The title view is missing when the activity
        // went straight to the game.
        titleAtCreate = find("download_title") == null ? null : text("download_title");
    }

    private void launchUntilOffered() throws Exception {
        launch();
        // The server request runs on a background thread, so the test polls until the button
        // shows.
        waitFor(() -> view("download_btn").getVisibility() == View.VISIBLE);
    }

    private void assertGameStarted() {
        // getNextStartedActivity removes the intent it returns, so this check works once per
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mitanor.downloadzip.stubs.GameActivity", intent.getComponent().getClassName());
        assertEquals(app.getPackageName(), intent.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedVersionStartsGameAtOnce() throws Exception {
        StorageUtils.saveVersion(app, "1");
        launch();
        assertGameStarted();
        assertNull(find("download_title"));
    }

    @Test
    public void successShowsSizeAndStartOnMobile() throws Exception {
        startServer(gameZip(), null);
        launchUntilOffered();
        assertTrue(text("app_summary").startsWith("MIRROR.EXAMPLE - Resource size: " + StorageUtils.formatSize(gameZip().length) + "/"));
        assertEquals("Start", text("download_btn"));
    }

    @Test
    public void noNetworkAndUnknownGame() throws Exception {
        // With no 1.zip in the server folder, the server has no game to offer once a network is
        // set.
        startServer(null, null);
        setNetwork(null);
        launch();
        assertEquals("Network link failed, please check the network connection.", titleAtCreate);
        // The first activity is torn down before a second launch on a mobile network.
        controller.pause().stop().destroy();
        setNetwork(0);
        launch();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No resources are available for this game.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedSignShowsDialogThatFinishes() throws Exception {
        startServer(gameZip(), "another build");
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work queued on the main looper, finish() included.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * After the pause the server's zip gets a broken head: only a download that goes on from the
     * part file still unpacks.
     */
    @Test
    public void pauseKeepsPartFileAndResumeGoesOn() throws Exception {
        startServer(gameZip(), null);
        launchUntilOffered();
        File part = new File(app.getExternalFilesDir(null).getParent(), "downloader/mitanor.zip");
        view("download_btn").performClick();
        assertEquals("Pause", text("download_btn"));
        waitFor(() -> part.length() > 0);
        view("download_btn").performClick();
        // Lets the posts queued by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals("Download paused", text("download_title"));
        assertEquals("Start", text("download_btn"));
        // Gives the old worker time to leave its current read; it writes nothing after the pause.
        Thread.sleep(100);
        assertTrue(part.length() > 0 && part.length() < gameZip().length);
        RandomAccessFile served = new RandomAccessFile(new File(serverFolder, "1.zip"), "rw");
        // Zeroes the first part.length() bytes of the served zip. A resume asks only for the bytes
        // after them, while a full download from 0 would get the zeroed head and fail to unpack.
        served.write(new byte[(int) part.length()]);
        served.close();
        view("download_btn").performClick();
        waitFor(() -> activity.isFinishing());
        assertTrue(new File(app.getExternalFilesDir(null), "readme.txt").isFile());
    }

    @Test
    public void errorShowsMessageAndRetryAndClearsMarker() throws Exception {
        startServer(gameZip(), null);
        launchUntilOffered();
        // A marker saved before the failure must read back as "" afterwards.
        StorageUtils.saveVersion(app, "7");
        // With the server gone, the download connection is refused.
        server.stop();
        view("download_btn").performClick();
        waitFor(() -> text("download_btn").equals("Retry"));
        assertTrue(text("download_title").contains("Connection refused"));
        assertEquals("", StorageUtils.readVersion(app));
    }

    @Test
    public void unpacksSavesMarkerAndStartsGame() throws Exception {
        startServer(gameZip(), null);
        launchUntilOffered();
        view("download_btn").performClick();
        waitFor(() -> activity.isFinishing());
        assertTrue(new File(app.getExternalFilesDir(null), "data/level2.txt").isFile());
        assertEquals("Decompression is complete.", text("download_title"));
        assertEquals("1", StorageUtils.readVersion(app));
        assertGameStarted();
    }

    @Test
    public void brokenZipShowsDecompressionFailed() throws Exception {
        // These bytes download fine but aren't a zip, so ZipFile fails and the activity stays
        // open.
        startServer("not a zip".getBytes(), null);
        launchUntilOffered();
        view("download_btn").performClick();
        waitFor(() -> text("download_title").equals("Decompression failed."));
        assertFalse(activity.isFinishing());
    }
}
