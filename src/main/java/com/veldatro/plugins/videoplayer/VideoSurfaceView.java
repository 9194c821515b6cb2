package com.veldatro.plugins.videoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;

/**
 * A GL surface that renders frames from its own MediaPlayer through VideoRender. RGVideoPlayer
 * reads mediaPlayer directly.
 */
public class VideoSurfaceView extends GLSurfaceView {

    // Class Variables
    MediaPlayer mediaPlayer = null;
    private VideoRender renderer;

    public VideoSurfaceView(Context context, String filePath) {
        // Create Surface View
        super(context);

        // Failures are printed and passed on, so no view is left without a data source or a
        // renderer.
        try {
            // Set the Surface view from GL View
            setEGLContextClientVersion(2);
            setZOrderOnTop(true);

            // Create video player
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, Uri.parse(filePath));

            // Connect the MediaPlayer to the renderer, so that it knows when
            // a new frame is available.
            renderer = new VideoRender(context);
            renderer.setMediaPlayer(mediaPlayer);
            setRenderer(renderer);
        }
        catch(Exception ex){
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
     }

    @Override
    public void onResume() {
        System.out.println("resume");
        // On the GL thread the renderer gets the player again before start is called.
        queueEvent(new Runnable(){
            @Override
            public void run() {
                renderer.setMediaPlayer(mediaPlayer);
                if(!mediaPlayer.isPlaying())
                    mediaPlayer.start();
            }
        });
        super.onResume();
    }

    @Override
    public void onPause() {

        System.out.println("pause");
        // Pauses at once on the calling thread and again in the GL event queue.
        mediaPlayer.pause();
        queueEvent(new Runnable(){
            @Override
            public void run() {
                mediaPlayer.pause();
            }
        });
        super.onPause();
    }
}
