package com.veldatro.plugins.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Looks up the app's own drawables by name, so plug-ins can use art that the game ships.
 */
public final class Util {

    private Util() {
    }

    /**
     * The id of the app's drawable with this name, or 0 when the app has none.
     */
    public static int getResIDFromName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The drawable with this id decoded as a Bitmap; null when it is not a bitmap image.
     */
    public static Bitmap getBitmapFromImageId(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}
