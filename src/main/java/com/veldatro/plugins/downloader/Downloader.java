package com.veldatro.plugins.downloader;

import android.content.Context;

import com.veldatro.plugins.utilities.RGPluginsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads one file on THREAD_COUNT threads, each asking the server for its own byte range and
 * writing it at its place in destPath. While the file is unfinished, each thread's range and
 * progress and the elapsed time are saved as JSON beside destPath, so that a later download of the
 * same file resumes where this one stopped. QueueDownloader polls the public state below.
 */
public class Downloader implements Constants {

    /** The newest downloader, which the notification's Cancel action stops. */
    static volatile Downloader instance;

    String url;
    String destPath;
    volatile int downloadedBytes;
    /** Seconds spent on this file, over all its attempts. */
    volatile int totalTimeTaken;
    volatile float speedKBPerSecond;
    volatile boolean isProcessFinished;
    volatile boolean isErrorInDownload;
    volatile boolean isCancelledByUser;

    private long[] rangeStart;
    private long[] rangeEnd;
    private long[] rangeDone;
    private int runningThreads;
    private volatile boolean cancelRequested;
    private volatile boolean transferFailed;
    private volatile boolean fileNotFound;

    /**
     * The context is the game's; the download itself needs nothing from it.
     */
    public Downloader(Context context) {
        instance = this;
    }

    private File getThreadInfoFile() {
        return new File(destPath + ".json");
    }

    /**
     * Prepares the file at destPath: resumes from its saved thread info when an earlier download
     * left some, else splits fileSize into one range a thread.
     */
    public void InitiateDownload(FileMetaData metaData) {
        url = metaData.url;
        destPath = metaData.destPath;
        File parent = new File(destPath).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (!restoreThreadInfo()) {
            new File(destPath).delete();
            rangeStart = new long[THREAD_COUNT];
            rangeEnd = new long[THREAD_COUNT];
            rangeDone = new long[THREAD_COUNT];
            long part = metaData.fileSize / THREAD_COUNT;
            for (int i = 0; i < THREAD_COUNT; i++) {
                rangeStart[i] = i * part;
                rangeEnd[i] = (i == THREAD_COUNT - 1) ? metaData.fileSize - 1 : (i + 1) * part - 1;
            }
            totalTimeTaken = 0;
        }
        int received = 0;
        for (long done : rangeDone) {
            received += done;
        }
        downloadedBytes = received;
    }

    private boolean restoreThreadInfo() {
        File threadInfo = getThreadInfoFile();
        if (!threadInfo.exists()) {
            return false;
        }
        try {
            JSONObject info = new JSONObject(new String(Files.readAllBytes(threadInfo.toPath()), StandardCharsets.UTF_8));
            JSONArray threads = info.getJSONArray("threads");
            rangeStart = new long[threads.length()];
            rangeEnd = new long[threads.length()];
            rangeDone = new long[threads.length()];
            for (int i = 0; i < threads.length(); i++) {
                JSONObject thread = threads.getJSONObject(i);
                rangeStart[i] = thread.getLong("start");
                rangeEnd[i] = thread.getLong("end");
                rangeDone[i] = thread.getLong("done");
            }
            totalTimeTaken = info.getInt("totalTimeTaken");
            RGPluginsLog.d(TAG, "Resuming " + destPath + " from its saved thread info");
            return true;
        } catch (IOException | JSONException e) {
            RGPluginsLog.d(TAG, e);
            return false;
        }
    }

    private boolean isRangeComplete(int thread) {
        return rangeStart[thread] + rangeDone[thread] > rangeEnd[thread];
    }

    /**
     * Starts one thread for each range that is not yet complete.
     */
    public void startDownloaderThreads() {
        synchronized (this) {
            for (int i = 0; i < rangeStart.length; i++) {
                if (!isRangeComplete(i)) {
                    runningThreads++;
                }
            }
        }
        if (runningThreads == 0) {
            finishDownload();
        }
        for (int i = 0; i < rangeStart.length; i++) {
            final int thread = i;
            if (!isRangeComplete(thread)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadRange(thread);
                    }
                }).start();
            }
        }
    }

    private void downloadRange(int thread) {
        HttpURLConnection connection = null;
        try {
            long from = rangeStart[thread] + rangeDone[thread];
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Range", "bytes=" + from + "-" + rangeEnd[thread]);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                fileNotFound = true;
                return;
            }
            if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("Range not served, response " + responseCode);
            }
            try (InputStream in = connection.getInputStream();
                 RandomAccessFile file = new RandomAccessFile(destPath, "rw")) {
                file.seek(from);
                byte[] buffer = new byte[8192];
                int read;
                while (!cancelRequested && (read = in.read(buffer)) != -1) {
                    file.write(buffer, 0, read);
                    synchronized (this) {
                        rangeDone[thread] += read;
                        downloadedBytes += read;
                    }
                }
            }
            if (!cancelRequested && !isRangeComplete(thread)) {
                throw new IOException("Connection closed before the end of the range");
            }
        } catch (IOException e) {
            RGPluginsLog.d(TAG, e);
            transferFailed = true;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            boolean lastThread;
            synchronized (this) {
                lastThread = --runningThreads == 0;
            }
            if (lastThread) {
                finishDownload();
            }
        }
    }

    /**
     * Sets the outcome once every thread has ended. isProcessFinished is set last, since
     * QueueDownloader reads the other flags once it sees it.
     */
    private synchronized void finishDownload() {
        if (isProcessFinished) {
            return;
        }
        if (!fileNotFound) {
            saveThreadInfoToJson();
        }
        isCancelledByUser = cancelRequested || fileNotFound;
        isErrorInDownload = transferFailed && !isCancelledByUser;
        isProcessFinished = true;
    }

    /**
     * Stops the threads; the download then ends as cancelled by the user.
     */
    void cancelDownload() {
        cancelRequested = true;
    }

    /**
     * Saves each thread's range and progress and the elapsed time beside destPath. A completed
     * file leaves none behind.
     */
    public synchronized void saveThreadInfoToJson() {
        File threadInfo = getThreadInfoFile();
        try {
            JSONArray threads = new JSONArray();
            boolean complete = true;
            for (int i = 0; i < rangeStart.length; i++) {
                threads.put(new JSONObject().put("start", rangeStart[i]).put("end", rangeEnd[i]).put("done", rangeDone[i]));
                complete &= isRangeComplete(i);
            }
            if (complete) {
                threadInfo.delete();
                return;
            }
            JSONObject info = new JSONObject().put("totalTimeTaken", totalTimeTaken).put("threads", threads);
            try (FileOutputStream out = new FileOutputStream(threadInfo)) {
                out.write(info.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            RGPluginsLog.d(TAG, e);
        }
    }
}
