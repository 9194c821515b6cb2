package com.veldatro.plugins.progressbar.shadowstrike2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.progressbar.RGProgressBarView;

/**
 * The Drones2 loading bar: a background, the fill up to the current progress and the slider at
 * the fill's edge, laid out low on the screen at seven tenths of its width. The images come in
 * the order of RGProgressBar.show's parameters: the bar alone, or slider and background, or
 * slider, background and fill.
 */
public class ProgressBarView extends RGProgressBarView {

    /** Time the bar takes to fill, and the time between two steps of the fill. */
    private static final long FILL_TIME_MS = 5000;
    private static final long FRAME_MS = 40;

    private Bitmap slider;
    private Bitmap background;
    private Bitmap fill;
    /** From 0 (empty) to 1 (full). */
    float progress = 0f;
    private final Rect barRect = new Rect();
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ProgressBarView(Context context, byte[]... imageDrawables) {
        super(context);
        if (imageDrawables.length == 1) {
            fill = decode(imageDrawables[0]);
        } else {
            slider = decode(imageDrawables[0]);
            background = decode(imageDrawables[1]);
            if (imageDrawables.length > 2) {
                fill = decode(imageDrawables[2]);
            }
        }
        Bitmap barShape = (background != null) ? background : fill;
        int screenWidth = RGProgressBar.getScreenWidth(context);
        int screenHeight = RGProgressBar.getScreenHeight(context);
        int barWidth = screenWidth * 7 / 10;
        int barHeight = barWidth * barShape.getHeight() / barShape.getWidth();
        int left = (screenWidth - barWidth) / 2;
        int top = screenHeight * 8 / 10 - barHeight / 2;
        barRect.set(left, top, left + barWidth, top + barHeight);
    }

    private static Bitmap decode(byte[] image) {
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Fills the bar a step each frame on the UI thread until it is full or shouldDraw is cleared.
     */
    @Override
    public void fillProgressBar() {
        post(new Runnable() {
            @Override
            public void run() {
                if (!shouldDraw) {
                    return;
                }
                progress = Math.min(1f, progress + (float) FRAME_MS / FILL_TIME_MS);
                invalidate();
                if (progress < 1f) {
                    postDelayed(this, FRAME_MS);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shouldDraw) {
            return;
        }
        int fillRight = barRect.left + Math.round(barRect.width() * progress);
        if (background != null) {
            canvas.drawBitmap(background, null, barRect, paint);
        }
        if (fill != null) {
            srcRect.set(0, 0, Math.max(1, Math.round(fill.getWidth() * progress)), fill.getHeight());
            dstRect.set(barRect.left, barRect.top, fillRight, barRect.bottom);
            canvas.drawBitmap(fill, srcRect, dstRect, paint);
        }
        if (slider != null) {
            int sliderWidth = barRect.height() * slider.getWidth() / slider.getHeight();
            dstRect.set(fillRight - sliderWidth / 2, barRect.top, fillRight + sliderWidth / 2, barRect.bottom);
            canvas.drawBitmap(slider, null, dstRect, paint);
        }
    }
}
