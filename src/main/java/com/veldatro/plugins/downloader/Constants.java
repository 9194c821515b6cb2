package com.veldatro.plugins.downloader;

/**
 * The downloader's constants.
 */
interface Constants {
    /** Log tag of the downloader. */
    String TAG = "RG_AssetBundle_Nat: ";
    /** Threads per file, each downloading its own byte range. */
    int THREAD_COUNT = 3;
    /** Notification actions, handled by NotificationActionReceiver. */
    String ACTION_OPEN = "rg_open_notification_open";
    String ACTION_CANCEL = "rg_open_notification_cancel";
}
