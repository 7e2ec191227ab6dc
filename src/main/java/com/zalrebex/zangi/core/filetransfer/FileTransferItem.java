package com.zalrebex.zangi.core.filetransfer;

import java.io.File;

/**
 * One file of a transfer: the local file and where it lives in the back end's file store
 * (bucket and remote path).
 */
public class FileTransferItem {

    private String directory;
    private String bucket;
    private String remotePath;
    private String msgId;
    private File file;
    private boolean encrypted;
    private boolean resumable;

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }
}
