package com.veldatro.plugins.downloader;

/**
 * One file of a download list, as the engine describes it.
 */
public class FileMetaData {
    public String url;
    /** Where the file lands; its thread info is saved beside it while it is unfinished. */
    public String destPath;
    /** Size in bytes, which also splits the file between the download threads. */
    public int fileSize;
    /** A file of priority 1 gets the "complete" notice when it ends the list. */
    public int priority;

    public FileMetaData(String url, String destPath, int fileSize, int priority) {
        this.url = url;
        this.destPath = destPath;
        this.fileSize = fileSize;
        this.priority = priority;
    }
}
