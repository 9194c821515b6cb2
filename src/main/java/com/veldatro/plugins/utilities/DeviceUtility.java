package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the app the plug-ins run in.
 */
public final class DeviceUtility {

    private DeviceUtility() {
    }

    /**
     * The app's label from its manifest, as the launcher shows it.
     */
    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
