/*
 * Jackson maps a file attachment's info onto this class and skips unknown JSON properties. Besides
 * name, type and size it has a filePath, which Jackson also reads and writes. Only getFullFileName
 * is marked @JsonIgnore, so the joined name is never written as a property of its own.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * What a file message carries in its info JSON: the file's name, type (extension) and size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo implements Serializable {

    private String fileName;
    private String fileType;
    private long fileSize;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The name with its extension, e.g. "report.pdf".
     */
    @JsonIgnore
    public String getFullFileName() {
        // A null or empty type gives the bare name, so "notes" stays "notes" instead of becoming
        // "notes.".
        if (fileType == null || fileType.isEmpty()) {
            return fileName;
        }
        return fileName + "." + fileType;
    }
}
