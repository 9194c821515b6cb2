/*
 * Plays a MediaPlayer's video through GL by wiring the decoder and the GL thread together.
 * setMediaPlayer must be called before the GL surface exists, because onSurfaceCreated hands the
 * player its Surface, prepares it and starts it. onFrameAvailable runs on the decoder's thread and
 * only raises updateSurface, while onDrawFrame runs on the GL thread, latches the new image and
 * its transform, and then redraws the quad. updateSurface is the one value both threads touch, and
 * it is only read or written under this object's lock.
 */
package com.veldatro.plugins.videoplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.Surface;

import com.veldatro.plugins.utilities.RGPluginsLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the MediaPlayer's video with OpenGL ES 2.0: the player decodes into a SurfaceTexture
 * on an external (OES) texture, and each new frame is drawn on a full-screen quad with the
 * texture's transform. The player is given its Surface, prepared and started once the GL surface
 * exists.
 */
public class VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass through unchanged. Texture coordinates go through the SurfaceTexture's
     * transform, so any flip or crop that the producer reports is applied before sampling.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uSTMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
            + "}\n";

    /**
     * The extension line is needed to declare samplerExternalOES, since an external OES texture
     * cannot be sampled through a plain sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /** x, y, u, v of each corner of the full-screen quad, drawn as a triangle strip. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    /**
     * Four floats of four bytes each, so 16 bytes separate one vertex's x, y, u, v from the next.
     */
    private static final int STRIDE_BYTES = 4 * 4;

    private final FloatBuffer quad;
    private final float[] stMatrix = new float[16];
    private int program;
    private int textureId;
    private int positionHandle;
    private int textureCoordHandle;
    private int stMatrixHandle;
    private SurfaceTexture surfaceTexture;
    /**
     * Raised on the decoder's thread and cleared on the GL thread, always under this object's
     * lock.
     */
    private boolean updateSurface = false;
    private MediaPlayer mediaPlayer;

    public VideoRender(Context context) {
        // glVertexAttribPointer with a client-side array needs a direct buffer in native byte
        // order. The 16 floats take 64 bytes, and position(0) makes reading begin at the first
        // corner.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        // Identity until the first latched frame supplies its transform, so a draw before that
        // samples the coordinates unchanged.
        Matrix.setIdentityM(stMatrix, 0);
    }

    /**
     * Must come before onSurfaceCreated, which calls setSurface, prepare and start on this player.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        program = createProgram();
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
        stMatrixHandle = GLES20.glGetUniformLocation(program, "uSTMatrix");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        Surface surface = new Surface(surfaceTexture);
        mediaPlayer.setSurface(surface);
        surface.release();
        // Taken under the lock because onFrameAvailable writes the flag from another thread.
        synchronized (this) {
            updateSurface = false;
        }
        try {
            // prepare runs synchronously on the GL thread. If it throws, the error is only logged
            // and start is still called.
            mediaPlayer.prepare();
        } catch (IOException e) {
            RGPluginsLog.e(e);
        }
        mediaPlayer.start();
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // The viewport spans the whole surface, so the quad's corners at -1 and 1 land on its
        // edges.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        synchronized (this) {
            // updateTexImage must run on the thread with the GL context, so a frame flagged
            // elsewhere is latched here. The transform is read straight after, because it belongs
            // to the image just latched.
            if (updateSurface) {
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(stMatrix);
                updateSurface = false;
            }
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        quad.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Moving the start to the third float makes u, v read with the same 16-byte stride as x,
        // y.
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, quad);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        // Four vertices in a strip make two triangles covering the screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Called on the decoder's thread for each new frame; the GL thread takes it at its next draw. */
    @Override
    public synchronized void onFrameAvailable(SurfaceTexture texture) {
        updateSurface = true;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // A failed compile is only logged, and the shader id is still returned and attached.
            RGPluginsLog.d(RGVideoPlayer.TAG, "Shader not compiled: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static int createProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        return program;
    }
}
