/*
 * Shows the Drones2 loading bar through RGProgressBar on a real activity and checks that it
 * becomes the content view's only child. Its progress field must grow as main-looper time
 * advances, and destroy must remove it. Native graphics mode lets Bitmap produce real PNG bytes
 * for the solid-colour images made at run time. destroyBar runs after each test, so a failed test
 * leaves no bar for the next one.
 */
package com.veldatro.plugins.progressbar.shadowstrike2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import com.veldatro.plugins.progressbar.RGProgressBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * The Drones2 loading bar, shown and destroyed through RGProgressBar as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressBarViewTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity and content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final ViewGroup content = activity.findViewById(android.R.id.content);

    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Advances the main looper's clock by the given time, running the bar's timed updates that
     * fall within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Fails unless the bar is the one and only child of the content view.
     */
    private ProgressBarView barInContent() {
        assertEquals(1, content.getChildCount());
        return (ProgressBarView) content.getChildAt(0);
    }

    @After
    public void destroyBar() {
        RGProgressBar.destroy(activity);
        idleFor(100);
    }

    @Test
    public void showsFillsAndDestroysWithOneTwoAndThreeImages() {
        byte[] slider = png(10, 20, Color.WHITE);
        byte[] background = png(200, 20, Color.DKGRAY);
        byte[] fill = png(200, 20, Color.GREEN);
        // Covers the fill alone, slider with background, and all three images.
        byte[][][] imageSets = {{fill}, {slider, background}, {slider, background, fill}};
        for (byte[][] images : imageSets) {
            RGProgressBar.showProgressBar(activity, "Drones2", images);
            assertTrue(RGProgressBar.isProgressBarRunning());
            idleFor(1000);
            float early = barInContent().progress;
            idleFor(1000);
            // After 1 s the progress is above 0, and after another second it is higher still.
            assertTrue(early > 0f && barInContent().progress > early);

            RGProgressBar.destroy(activity);
            // The running flag clears at once, but the view is only gone after the looper is
            // idled.
            assertFalse(RGProgressBar.isProgressBarRunning());
            idleFor(100);
            assertEquals(0, content.getChildCount());
        }

        // A listed game with no view of its own shows nothing.
        RGProgressBar.showProgressBar(activity, "Hotel_Transylvania_2", fill);
        assertFalse(RGProgressBar.isProgressBarRunning());
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void secondShowWhileRunningIsIgnored() {
        RGProgressBar.show(activity, "Drones2", png(200, 20, Color.GREEN));
        ProgressBarView first = barInContent();
        // A second call while a bar runs keeps the first view, even with different images.
        RGProgressBar.show(activity, "Drones2", png(10, 20, Color.WHITE), png(200, 20, Color.DKGRAY));
        assertEquals(first, barInContent());
    }
}
