package com.veldatro.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The video player as the engine drives it. The player's states come from Robolectric's
 * ShadowMediaPlayer, set up for the video's URI as the device would have the media.
 */
@RunWith(RobolectricTestRunner.class)
public class RGVideoPlayerTest {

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
        DataSource video = DataSource.toDataSource(activity, Uri.parse("android.resource://com.veldatro.ss2/" + rawId));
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
        RGVideoPlayer.stopVideo(activity);
        assertNull(videoOn(decor));
        assertFalse(RGVideoPlayer.isPlaying());

        RGVideoPlayer.playVideo(activity, "intro.mp4");
        RGVideoPlayer.resumeVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(RGVideoPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(videoOn(decor));
    }
}
