/*
 * Tracks how many bytes of images, videos, files and voice notes each conversation holds, one
 * stored row per conversation, and keeps those totals current as media messages are added or
 * removed. recalculate reads the row for the message's chat through the DAO that the engine's
 * storage service provides, or creates one when none exists. It then adjusts the counter for the
 * message type and saves the row. getList and updateConversationSize pass straight through to the
 * same DAO, and getTotal sums the four counters.
 */
package com.zalrebex.zangi.core.model.sms.info;

import android.database.Cursor;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationSizeDao;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.Serializable;
import java.util.List;

/**
 * The bytes of media a conversation keeps on the device, per kind, one row of t_c_size.
 */
public class ConversationSize implements Serializable {

    /**
     * id stays 0 for instances made by the first two constructors; only the Cursor constructor
     * fills it from the row.
     */
    private long id;
    private String jid;
    private long imagesSize;
    private long videosSize;
    private long filesSize;
    private long voiceSize;

    public ConversationSize(String jid) {
        this.jid = jid;
    }

    /**
     * Leaves id and jid unset, so an instance made here carries only the four sizes.
     */
    public ConversationSize(long imagesSize, long videosSize, long filesSize, long voiceSize) {
        this.imagesSize = imagesSize;
        this.videosSize = videosSize;
        this.filesSize = filesSize;
        this.voiceSize = voiceSize;
    }

    public ConversationSize(Cursor c) {
        // getColumnIndex returns -1 for a column missing from the query, so the cursor has to
        // select all six columns named here.
        id = c.getLong(c.getColumnIndex("t_c_size_field_id"));
        jid = c.getString(c.getColumnIndex("t_c_size_jid"));
        imagesSize = c.getLong(c.getColumnIndex("t_c_images_size"));
        videosSize = c.getLong(c.getColumnIndex("t_c_videos_size"));
        filesSize = c.getLong(c.getColumnIndex("t_c_files_size"));
        voiceSize = c.getLong(c.getColumnIndex("t_c_voice_size"));
    }

    private static ConversationSizeDao dao() {
        return ZangiEngine.getInstance().getStorageService().getConversationSizeDao();
    }

    public static List<ConversationSize> getList() {
        return dao().getConversationSizes();
    }

    public static void updateConversationSize(ConversationSize size) {
        dao().saveConversationSize(size);
    }

    /**
     * Adds (or, with add false, takes away) the file size of a media message to the size of its
     * conversation. Other message types change nothing.
     */
    public static void recalculate(ZangiMessage message, boolean add) {
        if (message == null || message.getChat() == null) {
            return;
        }
        // The sign is chosen once, so each branch below does a single addition. For a 5000-byte
        // file with add false, delta is -5000.
        long delta = add ? message.getFileSize() : -message.getFileSize();
        // Keyed by the message's chat. A chat with no stored row starts from a new instance whose
        // four counters are 0.
        ConversationSize size = dao().getConversationSize(message.getChat());
        if (size == null) {
            size = new ConversationSize(message.getChat());
        }
        switch (message.getMsgType()) {
            case IMAGE:
                // Clamped at zero. Removing a 5000-byte image from a conversation that records
                // 3000 bytes of images stores 0, not -2000.
                size.imagesSize = Math.max(0, size.imagesSize + delta);
                break;
            case VIDEO:
                size.videosSize = Math.max(0, size.videosSize + delta);
                break;
            case FILE:
                size.filesSize = Math.max(0, size.filesSize + delta);
                break;
            case VOICE:
                size.voiceSize = Math.max(0, size.voiceSize + delta);
                break;
            default:
                // Returning before the save means a non-media message neither writes nor creates a
                // row.
                return;
        }
        // Reached only for IMAGE, VIDEO, FILE and VOICE, after exactly one counter has changed.
        dao().saveConversationSize(size);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public long getImagesSize() {
        return imagesSize;
    }

    public void setImagesSize(long imagesSize) {
        this.imagesSize = imagesSize;
    }

    public long getVideosSize() {
        return videosSize;
    }

    public void setVideosSize(long videosSize) {
        this.videosSize = videosSize;
    }

    public long getFilesSize() {
        return filesSize;
    }

    public void setFilesSize(long filesSize) {
        this.filesSize = filesSize;
    }

    public long getVoiceSize() {
        return voiceSize;
    }

    public void setVoiceSize(long voiceSize) {
        this.voiceSize = voiceSize;
    }

    public long getTotal() {
        // Sums the four counters. For example, 100 + 200 + 0 + 50 gives 350 bytes.
        return imagesSize + videosSize + filesSize + voiceSize;
    }
}
