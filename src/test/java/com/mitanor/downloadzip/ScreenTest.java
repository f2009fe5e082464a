/*
 * Robolectric tests that open the download screen through the base class's launch() and check what
 * a user first sees. They cover the shipped config opening the screen and an absent asset reading
 * as an empty string. They check every expected view, its starting text, drawables and visibility,
 * in both portrait and landscape. The last test checks the summary line after resume, then
 * destroys the activity and confirms that no NetBroadcastReceiver is still registered.
 */
package com.mitanor.downloadzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mitanor.downloadzip.recevice.NetBroadcastReceiver;
import com.mitanor.downloadzip.util.StorageUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The game config, the download screen in both orientations, resume and destroy.
 */
public class ScreenTest extends LauncherTestBase {
    /**
     * These are resource-id names looked up with find(); checkScreen requires each one to be
     * present in whichever layout the orientation selects.
     */
    private static final String[] VIEWS = {"home_bg", "app_icon", "app_name", "app_summary",
            "download_title", "progress_bar", "progress_num", "download_btn"};

    @Test
    public void shippedConfigOpensScreenAndMissingAssetReadsEmpty() {
        setNetwork(null);
        launch();
        assertNotNull(find("download_title"));
        assertEquals("", StorageUtils.readAssetText("mitanor/missing.json", app));
    }

    @Test
    public void portraitBindsAllViews() {
        checkScreen(false);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBindsAllViews() {
        checkScreen(true);
    }

    /**
     * Only bf_land_activity_main puts the app's name and the download in two columns.
     */
    private void checkScreen(boolean landscape) {
        setNetwork(null);
        launch();
        // The name and the download title have different parents only in the landscape layout, so
        // this inequality is true exactly when landscape is true.
        assertEquals(landscape, view("app_name").getParent() != view("download_title").getParent());
        for (String name : VIEWS) {
            assertNotNull(name, find(name));
        }
        assertEquals("0%", text("progress_num"));
        assertEquals("Mitanor Game", text("app_name"));
        assertEquals(View.INVISIBLE, view("download_btn").getVisibility());
        assertNotNull(view("download_btn").getBackground());
        assertTrue(((ImageView) find("home_bg")).getDrawable() instanceof BitmapDrawable);
        assertNotNull(((ImageView) find("app_icon")).getDrawable());
        assertTrue(((ProgressBar) find("progress_bar")).getProgressDrawable() instanceof LayerDrawable);
    }

    @Test
    public void resumeWritesFreeSpaceAndDestroyUnregisters() {
        setNetwork(null);
        launch();
        // The expected text is built from StorageUtils.getAvailableSize() when the assertion runs,
        // so it passes only if free space is unchanged since the screen wrote it; the resource
        // size reads 0B here.
        assertEquals("MIRROR.EXAMPLE - Resource size:0B/Current remaining:" + StorageUtils.getAvailableSize(), text("app_summary"));
        controller.pause().stop().destroy();
        controller = null;
        // This searches the shadow application's receiver list, so it fails if destroy left any
        // NetBroadcastReceiver registered.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.getBroadcastReceiver() instanceof NetBroadcastReceiver));
    }
}
