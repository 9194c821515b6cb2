package com.veldatro.plugins.downloader;

/**
 * The engine's listener, handed in to QueueDownloader. Its calls come from the downloader's own
 * threads.
 */
public interface DownloaderService {

    /** A file of the list starts (or resumes) downloading. */
    void onListDownloadStart();

    /**
     * A file has ended. All false: it landed and the next one follows. isListComplete: every file
     * has landed. isError: a transfer failed; isCancelledByUser: the user cancelled or the server
     * has no such file. After either, a later startDownload of the same list resumes that file.
     */
    void onListDownloadFinish(boolean isError, boolean isListComplete, boolean isCancelledByUser);

    void updateSpeed(float kbPerSec);

    /** Progress across the whole list, 0 to 100. */
    void updateProgress(float percent);
}
