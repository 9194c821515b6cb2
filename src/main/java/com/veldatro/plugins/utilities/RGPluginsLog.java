package com.veldatro.plugins.utilities;

import android.util.Log;

/**
 * The plug-ins' log, over android.util.Log. Debug lines go out at debug level, important ones at
 * info level so that they show in a release build's log as well.
 */
public final class RGPluginsLog {
    private static final String TAG = "RG_Plugins";

    private RGPluginsLog() {
    }

    public static void d(String tag, String text) {
        Log.d(tag, text);
    }

    public static void d(String tag, Exception e) {
        Log.d(tag, e.toString(), e);
    }

    public static void importantLog(String tag, String text) {
        Log.i(tag, text);
    }

    public static void e(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
