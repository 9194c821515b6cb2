package com.veldatro.plugins.downloader;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

/**
 * The engine's switches for the downloader and what it needs to know of the app's state.
 */
public class DownloadManager {

    /** Whether the app was in the background when last checked by isAppInBackground(Context). */
    public static boolean isAppInBackground = false;

    /**
     * Turns the progress notification (id 1) on or off.
     */
    public static void setCanShowNotification(boolean canShow) {
        QueueDownloader.canShowNotification = canShow;
    }

    /**
     * Whether the app's process is in the background now, that is not in the foreground. The
     * answer is kept in isAppInBackground too.
     */
    public static boolean isAppInBackground(Context context) {
        boolean inBackground = true;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    inBackground = process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        isAppInBackground = inBackground;
        return inBackground;
    }

    /**
     * Removes the progress notification.
     */
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}
