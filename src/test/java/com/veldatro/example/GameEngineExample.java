/*
 * Drives the plug-ins from the engine's side, one test method per plug-in: billing, the loading
 * bar, video playback, the queued download and the share list. Each method starts its own Activity
 * and calls only the plug-ins' public entry points, printing what they report. Work posted to the
 * main thread runs only when a method idles the main looper, which is why idle or idleFor follows
 * each call whose result comes back there. The download runs on the downloader's own threads, so
 * that method blocks on a latch rather than on the looper.
 */
package com.veldatro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.plugins.downloader.DownloadManager;
import com.veldatro.plugins.downloader.DownloaderService;
import com.veldatro.plugins.downloader.FileMetaData;
import com.veldatro.plugins.downloader.QueueDownloader;
import com.veldatro.plugins.iap.AlreadyOwnedItemsQueryListener;
import com.veldatro.plugins.iap.BillingUpdatesListener;
import com.veldatro.plugins.iap.IAPUtil;
import com.veldatro.plugins.iap.RGSkuDetails;
import com.veldatro.plugins.progressbar.RGProgressBar;
import com.veldatro.plugins.videoplayer.RGVideoPlayer;
import com.veldatro.socialshare.ChooserArrayAdapter;
import com.veldatro.stubs.ContentServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the game engine's part under Robolectric, which stands for the device: makes the game's
 * Activity and calls the plug-ins' public classes as the engine would, printing what comes back.
 * Run it with the README's example command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEngineExample {

    /**
     * The fixed prefix lets these lines be picked out of the test runner's other output.
     */
    private static void print(String text) {
        System.out.println("[example] " + text);
    }

    private static Activity startGame() {
        // setup takes the Activity through create, start and resume, so it has a window and
        // content view before a plug-in touches it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Lets the main thread deliver what was posted to it, as the device's would. */
    private static void idle() {
        // Runs the tasks already due on the main looper without moving its clock. Delayed tasks
        // wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inAppPurchases() {
        Activity activity = startGame();
        // The manager that init returns is not kept here. Later steps reach it through getManager.
        IAPUtil.init(activity, new BillingUpdatesListener() {
            @Override
            public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
                print("products loaded, code " + responseCode);
                for (SkuDetails details : skuDetailsList) {
                    print("  " + new RGSkuDetails(details).toJsonString());
                }
            }

            @Override
            public void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId) {
                print("purchase of " + productId + ": code " + responseCode + ", purchases " + purchases);
            }

            @Override
            public void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> records, int responseCode) {
                print("purchase history: code " + responseCode + ", records " + records);
            }

            @Override
            public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
                print("consumed " + productId + ": code " + responseCode);
            }
        });
        // The first list holds in-app products and the second holds subscriptions. The idle after
        // it lets any callback posted to the main thread run before the next step.
        IAPUtil.querySKUDetails(Arrays.asList("coins_small", "coins_large"), Arrays.asList("vip_monthly", "vip_yearly"));
        idle();
        print("type of vip_monthly: " + IAPUtil.getManager().getSkuType("vip_monthly"));
        // purchaseIAP builds its flow from getSku for this product, so it must follow the query
        // that loads the products.
        IAPUtil.purchaseIAP("coins_small");
        idle();
        IAPUtil.refreshAlreadyOwnedItems(new AlreadyOwnedItemsQueryListener() {
            @Override
            public void onComplete(List<Purchase> purchases) {
                // Called inside the callback, so it reads the cache only after the refresh has
                // filled it.
                print("owned items refreshed; owned inapp: " + IAPUtil.getAlreadyOwnedItems("inapp"));
            }
        });
        idle();
        IAPUtil.getManager().getPurchaseHistory("inapp");
        idle();
    }

    /** A plain placeholder image of one solid colour, as PNG bytes. */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel. PNG is lossless, so the quality of 100 has no effect on
        // it.
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingBar() throws Exception {
        Activity activity = startGame();
        print("loading bar: screen " + RGProgressBar.getScreenWidth(activity) + "x" + RGProgressBar.getScreenHeight(activity));
        // Slider blue, background dark grey, fill green.
        RGProgressBar.show(activity, "Drones2", png(12, 24, Color.BLUE), png(240, 24, Color.DKGRAY), png(240, 24, Color.GREEN));
        print("loading bar: running " + RGProgressBar.isProgressBarRunning());
        // Each fill step adds 40/5000 = 0.008 and repeats every 40 ms. Over 2500 ms that is steps
        // at 0, 40 and so on up to 2480, 63 steps in all, so progress is about 0.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        View content = activity.findViewById(android.R.id.content);
        // The native graphics mode set on this method makes this draw produce real pixels, so the
        // saved image shows the bar.
        Bitmap screenshot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screenshot));
        // A relative path, so the file lands under the directory the test is run from.
        File file = new File("target/example/loading-bar.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("loading bar: half filled, screenshot saved as " + file.getPath());
        RGProgressBar.destroy(activity);
        // Lets anything destroy posted to the main thread run before isProgressBarRunning is read
        // again.
        idle();
        print("loading bar: destroyed, running " + RGProgressBar.isProgressBarRunning());
    }

    private static void printVideoState(Activity activity, String step) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The decor's last child is the view added most recently, so its class shows whether a
        // video view is on top at each step.
        View video = decor.getChildAt(decor.getChildCount() - 1);
        print("video: " + step + " -> playing " + RGVideoPlayer.isPlaying() + ", top view of the decor "
                + video.getClass().getSimpleName());
    }

    @Test
    public void videoPlayer() {
        Activity activity = startGame();
        // The device has the media of res/raw/intro (2 s): Robolectric's player is told so.
        int rawId = activity.getResources().getIdentifier("intro", "raw", activity.getPackageName());
        Uri uri = Uri.parse("android.resource://" + activity.getPackageName() + "/" + rawId);
        // The shadow player learns this source's duration of 2000 ms and a preparation delay of 0.
        // The key is the android.resource URI of the raw resource.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        print("video: source " + uri);
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        printVideoState(activity, "play");
        RGVideoPlayer.resumeVideo();
        printVideoState(activity, "resume");
        RGVideoPlayer.pauseVideo();
        printVideoState(activity, "pause");
        RGVideoPlayer.resumeVideo();
        printVideoState(activity, "resume");
        RGVideoPlayer.stopVideo(activity);
        printVideoState(activity, "stop");
        RGVideoPlayer.playVideo(activity, "intro.mp4");
        RGVideoPlayer.resumeVideo();
        printVideoState(activity, "play again");
        // 2500 ms is past the 2000 ms duration, so playback reaches its end within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        printVideoState(activity, "after the video's end");
    }

    @Test
    public void queuedDownloader() throws Exception {
        Activity activity = startGame();
        // The content server stand-in serves two files of a temporary folder, slowly enough to
        // see the progress.
        File served = Files.createTempDirectory("content").toFile();
        // Zero-filled contents. 150 KB is 153600 bytes, which Downloader splits into three ranges
        // of 51200.
        Files.write(new File(served, "level1.bundle").toPath(), new byte[150 * 1024]);
        Files.write(new File(served, "level2.bundle").toPath(), new byte[60 * 1024]);
        ContentServerStandIn server = new ContentServerStandIn(served);
        server.throttleMs = 200;
        File dest = new File(activity.getFilesDir(), "bundles");
        List<FileMetaData> list = Arrays.asList(
                new FileMetaData(server.urlOf("level1.bundle"), new File(dest, "level1.bundle").getPath(), 150 * 1024, 0),
                new FileMetaData(server.urlOf("level2.bundle"), new File(dest, "level2.bundle").getPath(), 60 * 1024, 1));
        // The callbacks arrive on the downloader's threads, so the test thread waits on this latch
        // until the list ends one way or another.
        final CountDownLatch listEnded = new CountDownLatch(1);
        DownloadManager.setCanShowNotification(true);
        new QueueDownloader(activity, new DownloaderService() {
            // Starting at -25 lets the first report, at 0%, pass the check of at least lastPrinted
            // + 25.
            private int lastPrinted = -25;

            @Override
            public void onListDownloadStart() {
                print("download: a file starts");
            }

            @Override
            public void onListDownloadFinish(boolean isError, boolean isListComplete, boolean isCancelledByUser) {
                print("download: finish isError=" + isError + " isListComplete=" + isListComplete + " isCancelledByUser=" + isCancelledByUser);
                if (isError || isListComplete || isCancelledByUser) {
                    listEnded.countDown();
                }
            }

            @Override
            public void updateSpeed(float kbPerSec) {
                print("download: speed " + kbPerSec + " KB/s");
            }

            @Override
            public void updateProgress(float percent) {
                // Prints a step of 25 points or more, and always 100. For example, after 0 the
                // next line printed is the first report of 25 or above.
                if (percent >= lastPrinted + 25 || percent == 100f) {
                    lastPrinted = (int) percent;
                    print("download: progress " + percent + "%");
                }
            }
        }).startDownload(list);
        // The result is not checked: after 60 seconds the method goes on and prints the sizes
        // whatever happened.
        listEnded.await(60, TimeUnit.SECONDS);
        for (FileMetaData file : list) {
            // A file that fully landed shows its listed size, 153600 or 61440 bytes.
            print("download: " + file.destPath + " has " + new File(file.destPath).length() + " bytes");
        }
        // The switch is static, so it is turned back off to keep the notification out of later
        // tests.
        DownloadManager.setCanShowNotification(false);
        server.stop();
    }

    @Test
    public void shareChooserList() {
        Activity activity = startGame();
        // One share target is installed on the device, as the device's package manager has it.
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.chat";
        app.nonLocalizedLabel = "Chat";
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        // Only the chat package is installed. The rows then show how the adapter treats one
        // installed target next to two that are not.
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).setApplicationIcon(app.packageName, new ColorDrawable(Color.BLUE));

        List<String> targets = Arrays.asList("com.example.mail", "com.example.chat", "com.example.photos");
        ChooserArrayAdapter adapter = new ChooserArrayAdapter(activity, android.R.layout.simple_list_item_1,
                android.R.id.text1, targets);
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new row, and the FrameLayout serves
            // only as its parent for layout parameters.
            TextView row = adapter.getView(i, null, new FrameLayout(activity)).findViewById(android.R.id.text1);
            // Prints the row's text, its colour in hex, whether a left compound drawable is set
            // and the padding between icon and text.
            print("share row " + i + ": text=\"" + row.getText() + "\" color=#"
                    + Integer.toHexString(row.getCurrentTextColor()) + " icon="
                    + (row.getCompoundDrawables()[0] != null) + " gap=" + row.getCompoundDrawablePadding() + "px");
        }
    }
}
