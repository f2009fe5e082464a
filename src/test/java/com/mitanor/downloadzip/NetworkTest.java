/*
 * Checks how MainActivity reacts to inputs other than the server's answers: connectivity
 * broadcasts sent through setNetwork, back key presses passed to onKeyDown, and permission results
 * passed to onRequestPermissionsResult. Each test reads the outcome from widget texts, toasts or
 * isFinishing.
 */
package com.mitanor.downloadzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Network changes, the back key and the storage permission answer.
 */
public class NetworkTest extends LauncherTestBase {
    @Test
    public void wifiStartsAtOnceAndMobilePauses() throws Exception {
        startServer(gameZip(), null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        launch();
        // On Wi-Fi the download starts without a click, which the Pause label shows.
        waitFor(() -> text("download_btn").equals("Pause"));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // A progress update sent just before the pause may replace the warning afterwards, so the
        // main looper runs one task at a time until the warning shows.
        for (int i = 0; i < 100 && !text("download_title").startsWith("You are currently using data traffic"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(text("download_title").startsWith("You are currently using data traffic"));
        assertEquals("Start", text("download_btn"));
    }

    @Test
    public void secondBackPressFinishesAndUnpackingWarns() {
        setNetwork(null);
        launch();
        // Called directly, to put the activity in its unpacking state without a download.
        activity.onExtractStart();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press is consumed and shows both toasts; only the second press finishes the
        // activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(ShadowToast.showedToast("Decompressing data, please do not exit."));
        assertEquals("Press again to exit the program", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedAsksAgainRefusedShowsMessage() throws Exception {
        startServer(gameZip(), null);
        // No network is set yet, so only the permission answers decide what the screen shows.
        setNetwork(null);
        launch();
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(text("download_title").startsWith("Loading resources requires read and write permissions"));
        // A network is set before the grant, so the request made afterwards can reach the server.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        activity.onRequestPermissionsResult(1, write, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> view("download_btn").getVisibility() == View.VISIBLE);
    }
}
