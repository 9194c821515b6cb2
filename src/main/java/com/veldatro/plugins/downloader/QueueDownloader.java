/*
 * Downloads a list of FileMetaData entries one after another and reports their combined progress,
 * speed and remaining time to a DownloaderService and to an ongoing notification with id 1.
 * startDownload takes the entry at currentIndex, creates a Downloader, starts its threads and then
 * starts two polling threads: one recomputes progress every 150 ms, and the other refreshes the
 * notification about once a second and watches the Downloader's finish flags. When that watcher
 * sees a finished file, it calls onDownloadFinish, which raises currentIndex and calls
 * startDownload again from the same thread, so the list advances file by file. The byte counters,
 * progress, totalTimeTaken and shouldStopThread are shared between these threads and the caller.
 * Once the index passes the end of the list, the progress notification is cancelled and the
 * service is told the whole list is done.
 */
package com.veldatro.plugins.downloader;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;

import com.veldatro.plugins.utilities.DeviceUtility;
import com.veldatro.plugins.utilities.RGDebugTags;
import com.veldatro.plugins.utilities.RGPluginsLog;
import com.veldatro.plugins.utilities.Util;

import java.util.List;

public class QueueDownloader implements RGDebugTags, Constants {

    private Context context;
    private NotificationManager notiManager;
    static final String ICON_NAME_SMALL = "rg_push_small_icon";
    static final String ICON_NAME_LARGE = "rg_push_large_icon";
    private Downloader downloader;
    /**
     * Position in currentList; a value of 0 or less means a new list, so startDownload recomputes
     * totalBytes and resets progress.
     */
    private int currentIndex = 0;
    /**
     * Bytes of the files already finished in this list; adding currDownloadedBytes, the current
     * Downloader's last polled count, gives the overall count that is measured against totalBytes.
     */
    private int prevDownloadedBytes;
    private int currDownloadedBytes;
    private int totalBytes;
    /**
     * Overall percentage from 0 to 100; the update thread writes it, and the notification thread
     * and getRemainingTime read it, hence volatile.
     */
    private volatile float progress;

    private DownloaderService downloaderService;

    private int lastReceivedBytes;
    /**
     * Elapsed seconds for the list; the watcher thread adds one per loop, and startDownload adds
     * the time each new Downloader reports.
     */
    private int totalTimeTaken;
    private volatile float speedKBPerSec;
    /**
     * Set by onDownloadFinish and cancelProcess to end both polling loops; StartProgressThread
     * clears it for each new file.
     */
    private boolean shouldStopThread;
    private List<FileMetaData> currentList;

    /**
     * Reused buffer that getRemainingTime clears and refills; the notification thread shows its
     * contents as the notification text.
     */
    private StringBuilder timeRemaining = new StringBuilder("calculating remaining time");
    /**
     * Counter for the watcher loop; metadata is saved when it is even before the increment, i.e.
     * every other second.
     */
    private int secToSaveMetaData;
    private NotificationCompat.Builder notiBuilder;

    FileMetaData currMetaData;

    /**
     * Static switch that decides whether the watcher thread posts the progress notification at
     * all.
     */
    static boolean canShowNotification = false;

    public QueueDownloader(Context context, DownloaderService downloaderService) {
        this.context = context;
        this.downloaderService = downloaderService;
        this.notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Descrption : Start download of the file
     * @param list
     */
    public void startDownload(List<FileMetaData> list) {
        // Only the first call for a list sums the sizes; calls made from onDownloadFinish keep
        // totalBytes and progress, so the percentage keeps rising across files.
        if (this.currentIndex <= 0) {
            this.totalBytes = this.getTotalBytesToDownload(list);
            this.progress = 0f;
        }
        this.currentList = list;
        if (this.currentIndex < this.currentList.size()) {
            // Folds the previous file's last polled count into the finished total before
            // resetting. Example: after a 400-byte file, prev=400 and curr=0; with 200 bytes of
            // the next file and a total of 1000, progress is 60.
            this.prevDownloadedBytes += currDownloadedBytes;
            this.currDownloadedBytes = 0;
            this.currMetaData = this.currentList.get(this.currentIndex);
            this.downloader = new Downloader(this.context);
            this.downloader.InitiateDownload(this.currMetaData);
            this.totalTimeTaken += this.downloader.totalTimeTaken;
            if (this.downloaderService != null) {
                this.downloaderService.onListDownloadStart();
            }
            this.downloader.startDownloaderThreads();
            // Monitoring starts only after the downloader threads are running, because the watcher
            // reads this.downloader at once.
            this.handleProgress();

        } else {
            // Every file of the list has been processed
            this.notiManager.cancel(1);
            // The completion notice needs the app in the background and at least one started file;
            // an empty list leaves currMetaData null.
            if (DownloadManager.isAppInBackground(context) && this.currMetaData != null) {
                this.showDownloadCompleteNotification(this.currMetaData.priority);
            }

            if (this.downloaderService != null) {
                // Unlike the per-file call in onDownloadFinish, the second argument here is true.
                this.downloaderService.onListDownloadFinish(false, true, false);
            }

        }
    }

    public void onDownloadFinish(boolean errorInDownload, boolean isCancelledByUser) {
        RGPluginsLog.d(TAG, "onDownloadFinish:QueueDownloader, isError: " + errorInDownload
                + ", Is Cancelled By User: " + isCancelledByUser);
        // Stops the finished file's polling loops before startDownload starts new ones for the
        // next file.
        this.shouldStopThread = true;
        if (this.downloaderService != null) {
            this.downloaderService.onListDownloadFinish(errorInDownload, false, isCancelledByUser);
        }
        // The index only advances after a clean finish; on an error or a user cancel it stays put,
        // so a later startDownload with the same list starts at the same file again.
        if (!errorInDownload && !Downloader.instance.isCancelledByUser) {
            this.currentIndex++;
            this.startDownload(this.currentList);
        }
    }

    /**
     * Description: Get total bytes need to downoad
     * @param list: list of files to download
     * @return : totalbytes to download
     */
    private int getTotalBytesToDownload(List<FileMetaData> list) {
        // Sums fileSize over the list; a null or empty list yields 0, which makes
        // getDownloadProgress report 100.
        int totalBytes = 0;
        if (list != null && !list.isEmpty()) {
            for (int i = 0, size = list.size(); i < size; i++) {
                FileMetaData info = list.get(i);
                RGPluginsLog.d(TAG, "FileSize: " + info.fileSize);
                totalBytes += info.fileSize;
            }
            return totalBytes;
        } else {
            return totalBytes;
        }
    }

    /**
     * Description: starts the threads that track the download progress and show the notification
     */
    private void handleProgress() {
        this.StartProgressThread();
    }

    /**
     * Description: Starts the progress update thread and the notification progress thread
     */
    private void StartProgressThread() {
        // Must be reset before the threads start, or after the previous file's finish both loops
        // would exit immediately.
        this.shouldStopThread = false;
        this.StartProgressUpdateThread();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(!shouldStopThread) {
                    if (canShowNotification) {
                        Builder builder = getNotificationBuilder();
                        // Floored so that, for example, 99.7 shows as 99%.
                        int progress = (int) Math.floor(QueueDownloader.this.progress);
                        builder.setContentInfo(progress + "%");
                        builder.setProgress(100, progress, false);
                        builder.setContentText(timeRemaining.toString());
                        notiManager.notify(1, builder.build());
                    }

                    // Each of the three outcomes calls onDownloadFinish and returns, so this
                    // thread ends without reaching cancelNotification below.
                    if (downloader.isProcessFinished) {
                        if (downloader.isCancelledByUser) {
                            RGPluginsLog.d(TAG, "Cancelled By user OR File Not Found" + downloader.destPath);
                            notiManager.cancel(1);
                            onDownloadFinish(downloader.isErrorInDownload, downloader.isCancelledByUser);
                        } else if (downloader.isErrorInDownload) {
                            RGPluginsLog.d(TAG, "Rescheduling service to retry download file: " + downloader.destPath);
                            notiManager.cancel(1);
                            onDownloadFinish(true, false);
                        } else {
                            RGPluginsLog.d(TAG, "Downlaod Complete : " + downloader.destPath);
                            onDownloadFinish(false, false);
                        }
                        return;
                    }else {
                        try {
                            // Speed is the byte difference across the one-second sleep divided by
                            // 1024; for example, 51200 new bytes give 50 KB/s.
                            lastReceivedBytes = downloader.downloadedBytes;
                            Thread.sleep(1000);
                            // Each loop counts as exactly one second, even though the notification
                            // work adds time on top of the sleep.
                            totalTimeTaken += 1;
                            speedKBPerSec = (float)(downloader.downloadedBytes - lastReceivedBytes) / 1024;
                            if (downloader != null) {
                                // Copies the running time and speed into the Downloader so that
                                // its fields match the list-level values.
                                downloader.totalTimeTaken = QueueDownloader.this.totalTimeTaken;
                                downloader.speedKBPerSecond = speedKBPerSec;
                            }
                            if (downloaderService != null) {
                                downloaderService.updateSpeed(speedKBPerSec);
                            }

                            getRemainingTime();
                            // Post-increment: saves at counts 0, 2, 4 and so on.
                            if (secToSaveMetaData++ % 2 == 0) {
                                downloader.saveThreadInfoToJson();
                            }
                        } catch (InterruptedException e) {
                            RGPluginsLog.d(TAG, e);
                        }
                    }
                }
                // Reached only when the loop ends through shouldStopThread, such as after
                // cancelProcess.
                DownloadManager.cancelNotification(context);
            }
        }).start();

    }

    /**
     * Descrpiton: Polls the download progress and passes it to the service
     */
    private void StartProgressUpdateThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends once progress reaches 100, which getDownloadProgress also returns when
                // there is no downloader or the total is exceeded, or when the stop flag is set.
                while(progress < 100f && !shouldStopThread) {
                    progress = getDownloadProgress();
                    if (downloaderService != null) {
                        downloaderService.updateProgress(getDownloadProgress());
                    }

                    try {
                        Thread.sleep(150L);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Description: gets the remaining Time and updates the notification text
     * @return returns the remaining time;
     */
    private String getRemainingTime() {
        String remainingTime;
        if (this.downloader == null) {
            remainingTime = "calculating remaining time";
        } else {
            // Linear estimate: seconds per percent times the percent still left. Example: 25%
            // after 30 s gives 30/25 = 1.2 × 75 = 90, shown as "1 minutes 30 seconds left".
            int secondsLeft = (int)(this.progress > 0f ? Math.ceil((100.0F - this.progress) * (this.totalTimeTaken / this.progress)) : 0.0D);
            if(this.timeRemaining.length() > 0) {
                this.timeRemaining.delete(0, this.timeRemaining.length());
            }

            // With zero progress no estimate is possible, so the placeholder text is used.
            if (secondsLeft <= 0) {
                remainingTime = "calculating remaining time";
                this.timeRemaining.append(remainingTime);
            } else {
                int hoursLeft = secondsLeft / 3600;
                secondsLeft %= 3600;
                int minutesLeft = secondsLeft / 60;
                secondsLeft %= 60;
                // Hours are shown together with minutes; minutes alone only when there are no
                // hours; seconds are always appended.
                if (hoursLeft > 0) {
                    this.timeRemaining.append(hoursLeft).append(" hour ").append(minutesLeft).append(" minutes ");
                }

                if (hoursLeft <= 0 && minutesLeft > 0) {
                    this.timeRemaining.append(minutesLeft).append(" minutes ");
                }

                this.timeRemaining.append(secondsLeft).append(" seconds left");
                remainingTime = this.timeRemaining.toString();
                if (remainingTime.isEmpty()) {
                    remainingTime = "calculating remaining time";
                }
            }
        }

        // The caller ignores this value; the notification reads the timeRemaining buffer instead.
        return remainingTime;
    }

    private float getDownloadProgress() {
        float downloadProgress;
        if (this.downloader == null) {
            downloadProgress = 100.0F;
        } else {
            // Stores the polled count so that startDownload can fold it into prevDownloadedBytes
            // when the next file begins.
            this.currDownloadedBytes = this.downloader.downloadedBytes;
            // Capped at 100 when the total is unknown (0) or when the bytes received exceed the
            // listed sizes.
            if (this.totalBytes <= 0 || this.prevDownloadedBytes + this.currDownloadedBytes > this.totalBytes) {
                downloadProgress = 100.0F;
            } else {
                downloadProgress = (float)(this.prevDownloadedBytes + this.currDownloadedBytes) / this.totalBytes * 100.0F;
            }
        }

        return downloadProgress;
    }


    /**
     *
     * @return Creates Notification builder with small icon, title, and actions accordingly.
     */
    private Builder getNotificationBuilder() {
        // A new builder is made on every tick, so the title, actions and intent are set again each
        // second before the caller overwrites the text and progress.
        this.notiBuilder = new Builder(this.context);
        String text = DeviceUtility.getApplicationName(this.context) + " : Downloading Content";
        this.notiBuilder.setContentTitle(text).setContentText("calculating remaining time").setLocalOnly(true).setCategory(NotificationCompat.CATEGORY_SYSTEM).setOngoing(true);
        this.notiBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContentIntent(this.getPendingIntentForOpen());
        this.notiBuilder.setTicker(DeviceUtility.getApplicationName(this.context) + " : Downloading Content").setPriority(NotificationCompat.PRIORITY_HIGH);

        this.addActionsInNotification(this.notiBuilder);
        return this.notiBuilder;
    }

    /**
     * Description: Shows the download complete notification when the priority is 1
     * @param priority:  priority of the downloaded file
     */
    private void showDownloadCompleteNotification(int priority) {
        // Only priority 1 files get the notice; id 2 keeps it apart from the progress
        // notification, which uses id 1 and gets cancelled.
        if (priority == 1) {
            int largeNotiIcon = Util.getResIDFromName(this.context, ICON_NAME_LARGE);
            int smallNotiIcon = Util.getResIDFromName(this.context, ICON_NAME_SMALL);
            // A resource lookup that returns 0 or less falls back to the system download-done
            // icon.
            if (largeNotiIcon <= 0) {
                largeNotiIcon = android.R.drawable.stat_sys_download_done;
            }
            if (smallNotiIcon <= 0) {
                smallNotiIcon = android.R.drawable.stat_sys_download_done;
            }

            Builder builder = new Builder(this.context).setContentTitle(DeviceUtility.getApplicationName(this.context)).setContentText("Robots are ready for action").setLocalOnly(true).setCategory(NotificationCompat.CATEGORY_SYSTEM).setLargeIcon(Util.getBitmapFromImageId(this.context, largeNotiIcon)).setSmallIcon(smallNotiIcon).setPriority(NotificationCompat.PRIORITY_HIGH).setDefaults(NotificationCompat.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT).setTicker("Robots are ready for action").setContentIntent(this.getPendingIntentForOpen());
            this.notiManager.notify(2, builder.build());
        }
    }

    /**
     * Shares request code 0 with the open intent, but the different action makes the two
     * PendingIntents distinct, so FLAG_UPDATE_CURRENT does not merge them.
     */
    private PendingIntent getPendingIntentForCancel() {
        Intent intent = new Intent(this.context, NotificationActionReceiver.class);
        intent.setAction(ACTION_CANCEL);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getPendingIntentForOpen() {
        Intent intent = new Intent(this.context, NotificationActionReceiver.class);
        intent.setAction(ACTION_OPEN);
        return PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void addActionsInNotification(Builder builder) {
        // The Open and Cancel buttons are only added while the static background flag is set.
        if (DownloadManager.isAppInBackground) {
            builder.addAction(android.R.drawable.ic_media_play, "Open Game", this.getPendingIntentForOpen());
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", this.getPendingIntentForCancel());
        }

    }

    /**
     * Removes the progress notification and ends both polling loops; the watcher then cancels the
     * notification again on its way out.
     */
    void cancelProcess() {
        notiManager.cancel(1);

        shouldStopThread = true;
    }

}
