package com.veldatro.plugins.progressbar;

import android.content.Context;
import android.view.View;

/**
 * The base of every game's loading bar. RGProgressBar adds it to the activity's content layout,
 * calls fillProgressBar once right after, and clears shouldDraw before taking it off.
 */
public abstract class RGProgressBarView extends View {

    /** While true the bar draws and fills; once false nothing more is drawn. */
    protected volatile boolean shouldDraw = true;

    public RGProgressBarView(Context context) {
        super(context);
    }

    /**
     * Starts the bar filling by itself, since the game gives it no progress value.
     */
    public abstract void fillProgressBar();
}
