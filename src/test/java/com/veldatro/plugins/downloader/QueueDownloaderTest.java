/*
 * Drives QueueDownloader through an Engine listener against a ContentServerStandIn that serves two
 * seeded random files from a temporary folder. Each test then checks the downloaded bytes, the
 * order of the listener's finish calls, any leftover ".json" file beside a destination, and the
 * notifications. Engine's latch opens on the first finish call that reports an error, a complete
 * list or a cancel. awaitFinish then rearms the latch, so one Engine can wait on a second list.
 * Notification tests mark the app's process as cached, call DownloadManager.isAppInBackground and
 * enable notifications. stopServer switches notifications off again, because the flag is static.
 */
package com.veldatro.plugins.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.veldatro.stubs.ContentServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The queued downloader as the engine drives it, against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueDownloaderTest {

    /**
     * Holds the served files and every "dest/" destination, and is deleted after each test, so no
     * partial or ".json" file carries over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private ContentServerStandIn server;
    /**
     * 96 * 1024 = 98304 bytes of random content, written as level1.bundle.
     */
    private byte[] big;
    /**
     * 40 * 1024 + 5 = 40965 bytes, so its length does not end on a whole kilobyte.
     */
    private byte[] small;
    private ShadowNotificationManager notifications;

    /** The engine's listener: counts starts, keeps the top progress and every finish call. */
    private class Engine implements DownloaderService {
        /**
         * Written from the downloader's callbacks and read by the test after awaitFinish, hence
         * volatile fields and a copy-on-write list.
         */
        volatile int starts;
        volatile float topProgress;
        final List<String> finishes = new CopyOnWriteArrayList<>();
        /**
         * Not final because awaitFinish swaps in a fresh latch for the next list.
         */
        CountDownLatch finished = new CountDownLatch(1);

        @Override
        public void onListDownloadStart() {
            starts++;
        }

        @Override
        public void onListDownloadFinish(boolean isError, boolean isListComplete, boolean isCancelledByUser) {
            finishes.add(isError + "," + isListComplete + "," + isCancelledByUser);
            // Each file that lands is reported as (false, false, false); the list ends otherwise.
            if (isError || isListComplete || isCancelledByUser) {
                finished.countDown();
            }
        }

        @Override
        public void updateSpeed(float kbPerSec) {
        }

        @Override
        public void updateProgress(float percent) {
            // Keeps the maximum, so a later lower report cannot hide that 100 percent was reached.
            topProgress = Math.max(topProgress, percent);
        }

        /**
         * Waits up to 30 seconds for the list to end and fails the test otherwise. It rearms the
         * latch before returning, so a second startDownload with the same Engine waits for its own
         * end. It returns the flags of the call that opened the latch, as
         * "isError,isListComplete,isCancelledByUser".
         */
        String awaitFinish() throws InterruptedException {
            assertTrue("the list did not end", finished.await(30, TimeUnit.SECONDS));
            finished = new CountDownLatch(1);
            return finishes.get(finishes.size() - 1);
        }
    }

    @Before
    public void startServer() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File served = folder.newFolder("served");
        // Fixed seed 7, so both files get the same bytes on every run.
        Random random = new Random(7);
        big = new byte[96 * 1024];
        small = new byte[40 * 1024 + 5];
        random.nextBytes(big);
        random.nextBytes(small);
        Files.write(new File(served, "level1.bundle").toPath(), big);
        Files.write(new File(served, "level2.bundle").toPath(), small);
        server = new ContentServerStandIn(served);
        // The tests read notifications by id: 1 is the progress notification and 2 the one shown
        // when the list completes.
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServer() {
        server.stop();
        DownloadManager.setCanShowNotification(false);
    }

    private FileMetaData file(String name, int size, int priority) {
        // The destination is root/dest/name. The tests pass the file's true length as the size and
        // its list position as the priority.
        return new FileMetaData(server.urlOf(name), new File(folder.getRoot(), "dest/" + name).getPath(), size, priority);
    }

    /**
     * Makes ActivityManager report a single process for this package at cached importance, so the
     * following DownloadManager.isAppInBackground call finds the app in the background.
     */
    private void putAppInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Waits until the progress notification shows the time left and has its buttons. */
    private Notification awaitProgressNotification() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds. It accepts a notification only once
        // it has actions, an info text such as "42%" and a text ending in "seconds left". A
        // missing text becomes the string "null" and fails the match.
        for (int i = 0; i < 100; i++) {
            Notification notification = notifications.getNotification(1);
            if (notification != null && notification.actions != null
                    && String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT)).matches("\\d+%")
                    && String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).endsWith("seconds left")) {
                return notification;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no progress notification with the time left");
    }

    @Test
    public void downloadsListWholeWithProgressAndNotifications() throws Exception {
        putAppInBackground();
        DownloadManager.isAppInBackground(activity);
        DownloadManager.setCanShowNotification(true);
        // Slows each response by 500 ms, so the progress notification stays up long enough to be
        // caught.
        server.throttleMs = 500;
        Engine engine = new Engine();
        List<FileMetaData> list = Arrays.asList(file("level1.bundle", big.length, 0), file("level2.bundle", small.length, 1));
        new QueueDownloader(activity, engine).startDownload(list);

        awaitProgressNotification();
        assertEquals("false,true,false", engine.awaitFinish());
        // One (false,false,false) per landed file, then a single (false,true,false) for the whole
        // list.
        assertEquals(Arrays.asList("false,false,false", "false,false,false", "false,true,false"), engine.finishes);

        assertArrayEquals(big, Files.readAllBytes(new File(list.get(0).destPath).toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(list.get(1).destPath).toPath()));
        // A complete download leaves no ".json" resume file behind.
        assertFalse(new File(list.get(1).destPath + ".json").exists());
        assertEquals(2, engine.starts);
        assertEquals(100f, engine.topProgress, 0.001f);
        // When the list ends, progress notification 1 is cleared and completion notification 2
        // carries the ready text.
        assertNull(notifications.getNotification(1));
        assertEquals("Robots are ready for action", notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An empty list, still in the background, ends at once as complete.
        new QueueDownloader(activity, engine).startDownload(Collections.<FileMetaData>emptyList());
        assertEquals("false,true,false", engine.awaitFinish());
    }

    @Test
    public void resumesAfterTheServerDropsTheConnection() throws Exception {
        // The server cuts the connection after 10000 bytes. The run therefore ends as an error and
        // leaves the partial file with its ".json" beside it.
        server.dropAfterBytes = 10000;
        Engine engine = new Engine();
        QueueDownloader downloader = new QueueDownloader(activity, engine);
        List<FileMetaData> list = Collections.singletonList(file("level1.bundle", big.length, 0));
        downloader.startDownload(list);
        assertEquals("true,false,false", engine.awaitFinish());
        assertTrue(new File(list.get(0).destPath + ".json").exists());

        // A value of -1 turns dropping off. The same downloader is started again on the same list,
        // so it can pick up from the ".json".
        server.dropAfterBytes = -1;
        downloader.startDownload(list);
        assertEquals("false,true,false", engine.awaitFinish());
        assertArrayEquals(big, Files.readAllBytes(new File(list.get(0).destPath).toPath()));
        assertFalse(new File(list.get(0).destPath + ".json").exists());
        // Every byte was sent once: the resumed threads asked only for what had not arrived.
        assertEquals(big.length, server.bytesSent.get());
    }

    @Test
    public void missingFileAndCancelActionEndAsCancelledAndOpenStartsTheGame() throws Exception {
        Engine engine = new Engine();
        // A file the server does not have ends the list as cancelled, not as an error.
        new QueueDownloader(activity, engine).startDownload(Collections.singletonList(file("missing.bundle", 1000, 0)));
        assertEquals("false,false,true", engine.awaitFinish());

        putAppInBackground();
        DownloadManager.isAppInBackground(activity);
        DownloadManager.setCanShowNotification(true);
        server.throttleMs = 500;
        // A listener of its own: QueueDownloader reads the cancel flag from the newest Downloader.
        engine = new Engine();
        new QueueDownloader(activity, engine).startDownload(Collections.singletonList(file("level1.bundle", big.length, 0)));
        Notification.Action[] actions = awaitProgressNotification().actions;
        // actions[1] is the Cancel button. Its PendingIntent is sent, then the main looper is
        // idled so the receiver runs before the wait.
        assertEquals("Cancel", actions[1].title.toString());
        actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false,false,true", engine.awaitFinish());

        // Registers a launcher activity for GameActivity in this package, so that sending the
        // other action, actions[0], has an activity to start. It still works after the download
        // was cancelled.
        ComponentName game = new ComponentName(activity.getPackageName(), "com.veldatro.ss2.GameActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(game, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }
}
