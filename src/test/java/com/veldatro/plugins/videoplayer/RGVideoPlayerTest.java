/*
 * Plays the "intro" raw resource through RGVideoPlayer's static methods and follows the
 * VideoSurfaceView it adds to an activity's decor view. ShadowMediaPlayer is given a 2000 ms media
 * entry for the resource's URI, so the player prepares and completes as main-looper time advances.
 * One test runs play, resume, pause, resume and stop, then plays to the end, in the first activity
 * and then in a second one. Last, a name whose URI was set to throw must add no view.
 */
package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The video player as the engine drives it. The player's states come from Robolectric's
 * ShadowMediaPlayer, set up for the video's URI as the device would have the media.
 */
@RunWith(RobolectricTestRunner.class)
public class RGVideoPlayerTest {

    /**
     * Returns the first VideoSurfaceView among the decor's direct children, or null when none is
     * there.
     */
    private VideoSurfaceView videoOn(ViewGroup decor) {
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof VideoSurfaceView) {
                return (VideoSurfaceView) decor.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesStopsAndRemovesTheViewAtTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int rawId = activity.getResources().getIdentifier("intro", "raw", activity.getPackageName());
        // The URI is built from the package and the raw id, the same way playVideo must build it
        // for "intro.mp4". The check on the data source depends on both matching.
        DataSource video = DataSource.toDataSource(activity, Uri.parse("android.resource://com.veldatro.ss2/" + rawId));
        // 2000 ms of media with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(video, new ShadowMediaPlayer.MediaInfo(2000, 0));

        assertTrue(rawId > 0);
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        assertEquals(video, shadowOf(videoOn(decor).mediaPlayer).getDataSource());
        RGVideoPlayer.resumeVideo();
        assertTrue(RGVideoPlayer.isPlaying());
        RGVideoPlayer.pauseVideo();
        assertFalse(RGVideoPlayer.isPlaying());
        RGVideoPlayer.resumeVideo();
        assertTrue(RGVideoPlayer.isPlaying());
        // The player is kept before stopping, because stopVideo removes the view that refers to
        // it. Its state afterwards must be END.
        MediaPlayer player = videoOn(decor).mediaPlayer;
        RGVideoPlayer.stopVideo(activity);
        assertNull(videoOn(decor));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(RGVideoPlayer.isPlaying());

        RGVideoPlayer.playVideo(activity, "intro.mp4");
        RGVideoPlayer.resumeVideo();
        // At 1000 ms the 2000 ms video is still playing. After another 1500 ms, 2500 ms in all, it
        // has completed and its view is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(RGVideoPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(videoOn(decor));

        // In another activity the finished video leaves that activity's window.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup secondDecor = (ViewGroup) second.getWindow().getDecorView();
        RGVideoPlayer.playVideo(second, "intro.mp4");
        RGVideoPlayer.resumeVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(videoOn(secondDecor));

        // A name with no raw video, which the device fails to open, adds no view.
        DataSource none = DataSource.toDataSource(activity, Uri.parse("android.resource://com.veldatro.ss2/0"));
        ShadowMediaPlayer.addException(none, new IOException("no such video"));
        RGVideoPlayer.playVideo(second, "missing.mp4");
        assertNull(videoOn(secondDecor));
    }
}
