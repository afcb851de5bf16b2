/*
 * Two Robolectric tests. The first opens the settings screen, checks its action bar, reads the
 * stored play mode, changes it through the list preference and leaves with Up. The second gives
 * each of three scrim layouts an opaque red inset foreground and compares drawn pixels before and
 * after window insets are applied.
 */
package com.ralsator.sourateyasinsudais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Looper;
import android.util.AttributeSet;
import android.support.v7.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen shows its title and Up, lists the play modes and follows a choice. */
    @Test
    public void settingsScreenChoosesThePlayMode() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences screen = controller.get();
        // Runs the work queued on the main looper during setup, so the screen is fully built
        // before the checks read it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings", screen.getSupportActionBar().getTitle().toString());
        // Tests the single display-option bit, since other action bar options may be set alongside
        // it.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(2, mode.getEntries().length);
        assertEquals("Stream", mode.getSummary().toString());
        // The values are PlayMode constant names. Setting one updates the summary, and
        // getDefaultPlayMode then reads the same stored value back.
        mode.setValue(PlayMode.DOWNLOAD_AND_PLAY.name());
        assertEquals("Download, then play from the cache", mode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(screen));

        // A menu item with the home id stands in for tapping Up.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    /** Each scrim layout, inflated with a scrim drawable, paints it in the insets it is given and nowhere else. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutsPaintTheInsets() {
        Context context = RuntimeEnvironment.getApplication();
        // The colour "#ffff0000" is opaque red, the same int as Color.RED, so the pixel checks
        // below can compare against it directly.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ViewGroup[] layouts = {new ScrimInsetsFrameLayout(context, attrs), new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs)};
        for (ViewGroup layout : layouts) {
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            // Layout gives the view its 100 by 100 bounds, which the inset bands are measured
            // from.
            layout.layout(0, 0, 100, 100);
            Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(before));
            // With no insets applied yet, the top row is not painted and reads as transparent 0.
            assertEquals(0, before.getPixel(50, 5));

            // A top inset of 10 and a bottom inset of 20 give bands at rows 0 to 9 and rows 80 to
            // 99.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 10, 0, 20)).build());
            Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(after));
            // Row 5 is in the top band and row 90 is in the bottom band. Row 50 lies between them
            // and must stay 0.
            assertEquals(Color.RED, after.getPixel(50, 5));
            assertEquals(Color.RED, after.getPixel(50, 90));
            assertEquals(0, after.getPixel(50, 50));
        }
    }
}
