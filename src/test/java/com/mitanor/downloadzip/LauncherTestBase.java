/*
 * Shared Robolectric setup for the launcher tests. startServer writes the game files into a
 * temporary folder, serves them with DownloadServer, and sets downloadzip.server to its address,
 * which HttpRequest reads on each request. launch drives MainActivity through its lifecycle, find,
 * view and text read widgets by id name, and waitFor pumps the main looper while background
 * threads work. tearDown undoes the activity, the server and the property after each test.
 */
package com.mitanor.downloadzip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mitanor.downloadzip.stubs.DownloadServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs MainActivity as Robolectric builds it, against the stand-in download server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestBase {
    /**
     * TemporaryFolder deletes the folder after each test, so every startServer begins empty.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected DownloadServer server;
    protected File serverFolder;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Serves game 1 from a folder holding zip as 1.zip (none when null) and sign as 1.sign.
     */
    protected void startServer(byte[] zip, String sign) throws IOException {
        serverFolder = temp.newFolder();
        if (zip != null) {
            Files.write(new File(serverFolder, "1.zip").toPath(), zip);
        }
        if (sign != null) {
            Files.write(new File(serverFolder, "1.sign").toPath(), sign.getBytes());
        }
        server = new DownloadServer(serverFolder);
        // Set before launch, since the activity's first request already reads it.
        System.setProperty("downloadzip.server", server.getUrl());
    }

    protected static byte[] gameZip() throws IOException {
        // Read relative to the working directory of the test run.
        return Files.readAllBytes(Paths.get("stubs/data/1.zip"));
    }

    /**
     * Sets the active network (null for none, else a ConnectivityManager type) and sends
     * CONNECTIVITY_ACTION, as the host does.
     */
    protected void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Creates MainActivity; CONNECTIVITY_ACTION is sticky, so the host hands it to the receiver that
     * onCreate registers.
     */
    protected void launch() {
        // Only create runs here, so created() sees the screen as onCreate left it.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        created();
        // Reaches the receiver registered in onCreate with the network that setNetwork last set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        controller.start().postCreate(null).resume().visible();
    }

    protected void created() {
    }

    protected View find(String idName) {
        // getIdentifier turns the id name into the app's view id, and gives 0 for an unknown name.
        return activity.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    protected TextView view(String idName) {
        return (TextView) find(idName);
    }

    protected String text(String idName) {
        return view(idName).getText().toString();
    }

    /**
     * Runs the main looper until the condition holds, for at most 10 s.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper, checks the condition, then sleeps 5 ms so worker
        // threads can move on; the deadline is wall time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("condition not met in 10 s");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop();
        }
        // Cleared so that a property set by one test can't steer another test's requests.
        System.clearProperty("downloadzip.server");
    }
}
