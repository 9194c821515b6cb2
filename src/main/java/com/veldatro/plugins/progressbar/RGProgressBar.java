/*
 * Shows a single game-specific progress bar view over an activity's content area and removes it
 * later, keeping that one instance in a static field. The show overloads pass one to three image
 * byte arrays to showProgressBar, which posts to the UI thread, builds the view from the game name
 * through getView, adds it to android.R.id.content and starts its fill. destroy clears the field
 * and the view's drawing flag at once, then posts the removal of the view from the layout.
 * isProgressBarRunning reports whether the field is set; the screen size helpers stand on their
 * own.
 */
package com.veldatro.plugins.progressbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veldatro.plugins.progressbar.shadowstrike2.ProgressBarView;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;

public class RGProgressBar implements RGDebugTags {

    /**
     * The one shown view, or null; it is set on the UI thread in showProgressBar and cleared by
     * stopProgressBar.
     */
    private static RGProgressBarView progressBarView;

    public static void show(final Context context, final String gameName, final byte[] progressBarData) {
        showProgressBar(context, gameName, progressBarData);
    }

    public static void show(final Context context, final String gameName, final byte[] sliderData, final byte[] bgData) {
        showProgressBar(context, gameName, sliderData, bgData);
    }

    public static void show(final Context context, final String gameName, final byte[] sliderData, final byte[] bgData, final byte[] fillData) {
        showProgressBar(context, gameName, sliderData, bgData, fillData);
    }

    /**
     * The context must be an Activity because of the cast, and imageDrawables[0] must exist
     * because it is decoded before the view is built.
     */
    public static void showProgressBar(final Context context, final String gameName, final byte[]... imageDrawables) {
        // This check runs on the calling thread; the second check inside the Runnable covers shows
        // that were posted before the field was set.
        if (progressBarView != null) {
            RGPluginsLog.importantLog("RG_ProgressBar_Nat", "Progress Bar is already running");
            return;
        }

        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again here, where the field is set, so shows posted together add one view.
                if (progressBarView != null) return;
                ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
                ViewGroup layout = rootView.findViewById(android.R.id.content);
                Bitmap bgBitmap = BitmapFactory.decodeByteArray(imageDrawables[0], 0, imageDrawables[0].length);
                System.out.println(bgBitmap);
                // GameName.valueOf needs an exact, case-sensitive match to a constant name and
                // throws IllegalArgumentException otherwise, which would escape this Runnable.
                progressBarView = getView(context, gameName, imageDrawables);
                // A listed game without a view of its own shows nothing.
                if (progressBarView == null) return;
                layout.addView(progressBarView);
                // The fill starts only after the view is attached to the content layout.
                progressBarView.fillProgressBar();
            }
        });

    }

    public static void destroy(Context context) {
        try {
            final Activity activity = (Activity) context;
            ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
            if (progressBarView != null) {
                // The field is cleared right away, so isProgressBarRunning turns false and a new
                // show may run before the old view is removed.
                stopProgressBar();
                final ViewGroup layout = rootView.findViewById(android.R.id.content);
                // Posted to the layout so that the removal runs on the UI thread; only the first
                // RGProgressBarView child found is removed, and then the loop stops.
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < layout.getChildCount(); i++) {
                            if (layout.getChildAt(i) instanceof RGProgressBarView) {
                                layout.removeViewAt(i);
                                layout.postInvalidateDelayed(100);
                                printLog("remove view");
                                break;
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopProgressBar() {
        // Drawing is switched off before the reference is dropped, so the view, which is still
        // attached until the posted removal runs, stops drawing.
        progressBarView.shouldDraw = false;
        progressBarView = null;
    }

    private static RGProgressBarView getView(final Context context, final String gameName,
                                             final byte[]... imageDrawables) {
        RGProgressBarView view = null;
        GameName game = GameName.valueOf(gameName);
        switch (game) {
            case Drones2:
                view = new ProgressBarView(context, imageDrawables);
                break;
            case Hotel_Transylvania_2:
                break;

            default:
                break;

        }
        return view;
    }


    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {
        int width = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // On API 17 and up, getRealSize reports the full display, including system bar areas;
        // older versions use getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            printLog("getScreenWidth->>API is 17");
            display.getRealSize(size);
            width = size.x;
        } else {
            printLog("API is less than 17");
            width = display.getWidth();
        }
        return width;
    }

    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context) {
        int height = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            printLog("getScreenHeight->>API is 17");
            display.getRealSize(size);
            height = size.y;
        } else {
            printLog("API is less than 17");
            height = display.getHeight();
        }
        return height;
    }

    /**
     * The constant names must match the gameName strings passed to show exactly.
     */
    private enum GameName {
        Drones2,
        Hotel_Transylvania_2
    }

    public static boolean isProgressBarRunning() {
        return progressBarView != null;
    }

    public static void printLog(final String text) {
        RGPluginsLog.importantLog("RG_Utils_Nat: ", text);
    }

}
