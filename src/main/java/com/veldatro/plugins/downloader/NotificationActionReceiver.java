package com.veldatro.plugins.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the progress notification's buttons: Cancel stops the current download, which
 * QueueDownloader then reports as cancelled by the user; Open brings the game to the front.
 */
public class NotificationActionReceiver extends BroadcastReceiver implements Constants {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (Downloader.instance != null) {
                Downloader.instance.cancelDownload();
            }
        } else if (ACTION_OPEN.equals(intent.getAction())) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        }
    }
}
