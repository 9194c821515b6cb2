/*
 * Plays a video from the app's raw resources on top of an activity's window and controls it
 * through static calls. playVideo stores the context, then on the UI thread asks getVideoView for
 * a view. getVideoView turns the file name into an android.resource URI and builds a GL-backed
 * VideoSurfaceView on API 14 and up, or a VideoView below that. Whichever view is built is kept in
 * the shared static `view` field, and pauseVideo, resumeVideo, isPlaying and stopVideo act on it
 * according to its runtime type. The singleton instance is registered as the completion listener,
 * so when a video ends it calls stopVideo with the stored context, which stops playback and
 * removes the view from the decor view.
 */
package com.veldatro.plugins.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.veldatro.plugins.utilities.RGPluginsLog;

public final class RGVideoPlayer implements MediaPlayer.OnCompletionListener {
    public static final String TAG = "RG_VideoPlayer: ";
    /**
     * Set by the constructor and by every createInstance call, and passed by onCompletion to
     * stopVideo, which casts it to Activity.
     */
    private static Context context;
    /**
     * Holds the view most recently built by getVideoView; every control method checks whether it
     * is a VideoSurfaceView or a VideoView.
     */
    private static View view;
    private static RGVideoPlayer instance;

    private RGVideoPlayer(Context aContext) {
        context = aContext;
    }

    //  Creates the singleton instance of the video player if it doesn't exist yet, and keeps the
    //  latest context
    private static void createInstance(Context aContext) {
        if (instance == null)
            instance = new RGVideoPlayer(aContext);
        context = aContext;
    }

    public static void playVideo(final Context aContext, final String fileName) {
        createInstance(aContext);

        // aContext must be an Activity or this cast throws; building and adding the view is posted
        // to its UI thread because views are touched there.
        final Activity activity = (Activity) aContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                View videoView = getVideoView(aContext, fileName);
                // getVideoView returns null when building the surface view fails, and in that case
                // nothing is added.
                if (videoView != null)
                    ((ViewGroup) activity.getWindow().getDecorView()).addView(videoView);
            }
        });
    }

    public static void pauseVideo() {
        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView videoSurfaceView = (VideoSurfaceView) view;
                // The null check covers a player already released by stopVideo; pause is only
                // called while it is playing.
                if (videoSurfaceView.mediaPlayer != null && videoSurfaceView.mediaPlayer.isPlaying())
                    videoSurfaceView.mediaPlayer.pause();
            }
            else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                videoView.pause();
            }
        }
    }

    public static void resumeVideo() {
        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView vSurfaceView = (VideoSurfaceView) view;
                // The player is started only if it exists and is not already playing, so a
                // released player is skipped.
                if (vSurfaceView.mediaPlayer != null && !vSurfaceView.mediaPlayer.isPlaying())
                    vSurfaceView.mediaPlayer.start();
            }
            else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                videoView.start();
            }
        }
    }

    public static void stopVideo(final Context aContext) {

        // Both catches only log. If an exception occurs before the removal is posted, the view
        // stays attached.
        try {
            if (view != null) {
                if (view instanceof VideoSurfaceView) {
                    VideoSurfaceView vSurfaceView = (VideoSurfaceView) view;
                    if (vSurfaceView.mediaPlayer != null && vSurfaceView.mediaPlayer.isPlaying())
                        vSurfaceView.mediaPlayer.stop();
                    // Releasing frees the player, and nulling the field makes later pause, resume
                    // and isPlaying calls skip it.
                    if (vSurfaceView.mediaPlayer != null) {
                        vSurfaceView.mediaPlayer.release();
                        vSurfaceView.mediaPlayer = null;
                    }
                }
                else if (view instanceof VideoView) {
                    VideoView videoView = (VideoView) view;
                    videoView.stopPlayback();
                }

                // Removal is posted to the UI thread, and the runnable reads the static view when
                // it runs, not when it is posted.
                final Activity activity = (Activity) aContext;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((ViewGroup) activity.getWindow().getDecorView()).removeView(view);
                    }
                });
            }
        }
        catch (IllegalStateException ex) {
            RGPluginsLog.e(ex);
        }
        catch (Exception ex) {
            RGPluginsLog.e(ex);
        }
    }


    public static boolean isPlaying() {
        if (view != null) {
            if (view instanceof VideoSurfaceView) {
                VideoSurfaceView videoSurfaceView = (VideoSurfaceView) view;
                // Gives true only when the surface player exists and is playing; otherwise control
                // falls through to false.
                if (videoSurfaceView.mediaPlayer != null && videoSurfaceView.mediaPlayer.isPlaying()) {
                    return videoSurfaceView.mediaPlayer.isPlaying();
                }
            }
            else if (view instanceof VideoView) {
                VideoView videoView = (VideoView) view;
                return videoView.isPlaying();
            }
        }

        return false;
    }

    public static View getVideoView(Context mContext, String fileName) {
        Log.d(TAG, TAG + "FileName: " + fileName);
        String videoPath = getFilePathFromRawFolder(mContext, fileName);
        // API 14 is the branch point: newer devices get the GL surface view, whose playback is
        // left to that view, while older ones get a VideoView that is started right here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Log.d(TAG, TAG + "Playing Video with API >= 14");
            try {
                VideoSurfaceView videoSurfaceView = new VideoSurfaceView(mContext, videoPath);
                // instance is the listener, so createInstance must have run first, as it does in
                // playVideo; otherwise null is registered.
                videoSurfaceView.mediaPlayer.setOnCompletionListener(instance);
                view = videoSurfaceView;
                return videoSurfaceView;
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            Log.d(TAG, TAG + "Playing Video with API < 14");
            VideoView videoView = new VideoView(mContext);
            videoView.setVideoURI(Uri.parse(videoPath));
            videoView.requestFocus();
            videoView.setOnCompletionListener(instance);
            videoView.setZOrderOnTop(true);
            videoView.start();
            view = videoView;
            return videoView;
        }

        return null;
    }

    private static String getFilePathFromRawFolder(Context context, String fileName) {
        Resources resources = context.getResources();
        // Resource names have no extension, so everything from the first dot is dropped:
        // "intro.mp4" becomes "intro", and "a.b.mp4" becomes "a".
        if (fileName.contains(".")) {
            int index = fileName.indexOf('.');
            fileName = fileName.substring(0, index);
        }
        // getIdentifier gives 0 when no raw resource matches; this is only logged, and the URI is
        // still built, ending in "/0".
        int rawId = resources.getIdentifier(fileName, "raw", context.getPackageName());
        if (rawId <= 0) Log.d(TAG, "No resource found with name: " + fileName);
        return "android.resource://" + context.getPackageName() + "/" + rawId;
    }

    /**
     * Runs when the video ends. It stops using the stored context, which comes from the latest
     * playVideo call.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "On Completion Listener Called, Video Finished, Removinf Video View from Main Window");
        RGVideoPlayer.stopVideo(context);
    }
}
