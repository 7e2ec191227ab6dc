/*
 * Holds the state of one sticker archive download as plain mutable fields that callers set and
 * read through the accessors. Nothing here is checked or derived, so every field stays null or 0
 * until a caller sets it. bucket and key locate the remote object, zipFilePath and outputUnzipFile
 * are the local archive and unpack target, and downloadingFile and progress follow the running
 * transfer.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

/**
 * A zip to fetch from a storage bucket and unpack: where it is (bucket, key), where it goes, the
 * sticker group it belongs to and the transfer that fetches it.
 */
public class StickerDownloadable {

    private int id;
    private String bucket;
    private String key;
    private String zipFilePath;
    private String outputUnzipFile;
    private String fileName;
    private int groupId;
    /**
     * A File object, unlike the path strings in zipFilePath and outputUnzipFile, and no code here
     * ties it to either of them.
     */
    private File downloadingFile;
    /**
     * A long with no unit fixed here; setProgress stores any value, negative ones included,
     * without a check.
     */
    private long progress;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getZipFilePath() {
        return zipFilePath;
    }

    public void setZipFilePath(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    public String getOutputUnzipFile() {
        return outputUnzipFile;
    }

    public void setOutputUnzipFile(String outputUnzipFile) {
        this.outputUnzipFile = outputUnzipFile;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public File getDownloadingFile() {
        return downloadingFile;
    }

    public void setDownloadingFile(File downloadingFile) {
        this.downloadingFile = downloadingFile;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }
}
