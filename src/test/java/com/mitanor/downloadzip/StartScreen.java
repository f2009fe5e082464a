/*
 * Drives MainActivity until it starts another activity, printing what the screen shows along the
 * way. The created() override attaches a watcher to up to four text views, and show() prints each
 * text change once, using the shown map to skip repeats. start() serves the game zip, selects wifi
 * and launches, then pumps the main looper every 5 ms and prints each new toast. When an Intent is
 * recorded, it builds the started activity and prints its first content child's text.
 */
package com.mitanor.downloadzip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start command: plays the host for MainActivity with the stand-in server over game
 * 1's zip on a wifi network, and prints each new text of the screen and each toast until the game
 * shows, for at most 60 s. It asserts nothing; the test command does not run it.
 */
public class StartScreen extends LauncherTestBase {
    /**
     * Holds the last text printed for each view name; show() compares against it to skip repeats.
     */
    private final Map<String, String> shown = new HashMap<>();

    private void show(String name, String text) {
        // Map.put returns the previous value, or null the first time, so a view's first text
        // always prints and the same text twice in a row prints once, e.g. "0%" then "0%".
        if (!text.equals(shown.put(name, text))) {
            System.out.println(name + ": " + text);
        }
    }

    @Override
    protected void created() {
        for (final String name : new String[]{"download_title", "progress_num", "app_summary", "download_btn"}) {
            // Views the current layout lacks are skipped rather than watched.
            if (find(name) == null) {
                continue;
            }
            // The starting text is printed here because the watcher fires only on later changes.
            show(name, text(name));
            view(name).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable text) {
                    show(name, text.toString());
                }
            });
        }
    }

    @Test
    public void start() throws Exception {
        startServer(gameZip(), null);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        launch();
        int toasts = 0;
        // Each pass idles the main looper so that posted work runs between 5 ms sleeps; the loop
        // leaves by return once an activity starts, or after 60000 ms of wall time.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Comparing counts prints only new toasts; if several appear within one pass, only the
            // latest one's text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                // The started component's class is loaded by name and must be an Activity, or
                // asSubclass throws ClassCastException.
                Class<? extends Activity> game = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() takes the activity through creation, so its content view exists; the
                // first child under android.R.id.content is then read as a TextView.
                ViewGroup content = Robolectric.buildActivity(game, intent).setup().get().findViewById(android.R.id.content);
                System.out.println("game: " + ((TextView) content.getChildAt(0)).getText());
                return;
            }
        }
        System.out.println("The game did not start within 60 s.");
    }
}
