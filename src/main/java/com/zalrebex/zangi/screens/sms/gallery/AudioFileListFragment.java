/*
 * Lists the device's music tracks and sends the tapped one as a file message to the messaging
 * service's current conversation. onCreateView wires the list's click handler and starts
 * loadAudioFiles, which queries the media store on a worker thread. The worker posts the progress
 * dialog and the finished adapter back to the main thread through handler. The click handler reads
 * the adapter field that this posted step assigns, rejects files of 200 MB or more, and otherwise
 * goes through sendFileMessage and buildFileInfo before leaving the screen with goBack.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.AudioFileListAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.items.MediaFileItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's music files and sends the tapped one as a file message to the conversation
 * from getMessagingService().getCurrentConversation().
 */
public class AudioFileListFragment extends BaseScreenFragment {

    /**
     * Optional host callbacks; set it with setScreenManager before onCreateView runs, or the title
     * and bottom-view changes there are skipped.
     */
    private GalleryScreenManager screenManager;
    private static final String TAG = AudioFileListFragment.class.getCanonicalName();
    private AudioFileListAdapter adapter;
    private ListView listView;
    /**
     * Bound to the main looper so the worker thread in loadAudioFiles can hand dialog and list
     * updates to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cancelling the loading dialog leaves the screen instead of waiting for the query to finish.
     */
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };
    /**
     * Runs the media query off the main thread; dialog display and adapter creation are posted
     * back through handler because views may only be touched on the main thread.
     */
    private void loadAudioFiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The two true flags come before cancelListener, so the dialog can be
                        // cancelled, and cancelling calls goBack.
                        ProgressDialogHelper.show(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                // The getString indices 0 to 6 read below follow this column order, so reordering
                // or inserting a column shifts every field.
                String[] columns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.SIZE};

                // The selection keeps only rows whose is_music flag is non-zero, and the null sort
                // order leaves row order to the provider.
                Cursor cursorExternal = getActivity().managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "is_music != 0", null, null);
                final List<MediaFileItem> items = new ArrayList<>();
                while (cursorExternal.moveToNext()) {
                    MediaFileItem mediaFileItem = new MediaFileItem();
                    mediaFileItem.setId(cursorExternal.getString(0));
                    mediaFileItem.setArtist(cursorExternal.getString(1));
                    mediaFileItem.setTitle(cursorExternal.getString(2));
                    mediaFileItem.setFilePath(cursorExternal.getString(3));
                    mediaFileItem.setDisplayName(cursorExternal.getString(4));
                    mediaFileItem.setDuration(cursorExternal.getString(5));
                    // Duration and size stay strings here; the click handler and buildFileInfo
                    // parse the size with Long.valueOf.
                    mediaFileItem.setFileSize(cursorExternal.getString(6));
                    items.add(mediaFileItem);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter field is assigned only on the main thread; until this runs,
                        // the click handler has no adapter to read.
                        listView.setAdapter(adapter = new AudioFileListAdapter(getActivity(),items));
                        ProgressDialogHelper.dismiss();
                    }
                });
            }
        });
        thread.start();
    }

    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.audio_file_list_fragment,null);
        listView = (ListView) v.findViewById(R.id.audio_file_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                MediaFileItem item = (MediaFileItem)adapter.getItem(position);
                // files of 200 MB and more are not sent
                if (Long.valueOf(item.getFileSize()) < 209715200L) {
                    // Sending comes before goBack, so the message is built while the fragment is
                    // still attached.
                    sendFileMessage(item);
                    goBack();
                } else {
                    showToastMessage("File is too big");
                }
            }
        });
        // Every view creation reruns the media query and rebuilds the adapter.
        loadAudioFiles();
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.audio_title);
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the file info, serialises it to JSON with Jackson for the message payload, and
     * returns after only logging if serialisation fails or there is no current conversation.
     */
    private void sendFileMessage(MediaFileItem mediaFileItem) {
        ZangiFileInfo info = buildFileInfo(mediaFileItem);
        Conversation chatData = getMessagingService().getCurrentConversation();
        ObjectMapper mapper = new ObjectMapper();
        String jsonString;
        try {
            jsonString = mapper.writeValueAsString(info);
        } catch (JsonProcessingException e) {
            Logger.error(TAG, "cant serialize fileInfo !!!!" );
            e.printStackTrace();
            return;
        }

        if (chatData == null) {
            Logger.error(TAG, "chatData is null !!!!!!!!!!!!!!!!!" );
            return;
        }

        // The conversation supplies the recipient JID and group flag, and the sender is the email
        // held in UserSettings.NetworkStateHolder.
        ZangiMessage zangiMessage = ChatMessageService.createFileMessage(info.getFilePath(), info.getFullFileName(), chatData.getConversationJid(), UserSettings.NetworkStateHolder.getEmail(), chatData.isGroup(), jsonString);
        getMessagingService().sendFile(zangiMessage, null);
    }

    /**
     * Splits the display name at its last dot: "song.mp3" becomes name "song" and type "mp3", and
     * "live.take.flac" becomes "live.take" and "flac". ".mp3" (dot at index 0) and "track" (no
     * dot) keep the whole name and get an empty type.
     */
    private ZangiFileInfo buildFileInfo(MediaFileItem mediaFileItem) {
        ZangiFileInfo res = new ZangiFileInfo();
        String name = mediaFileItem.getDisplayName();
        int idx = name.lastIndexOf(".");
        if (idx > 0) {
            String fileName = name.substring(0, idx);
            String ext = name.substring(idx + 1);
            res.setFileName(fileName);
            res.setFilePath(mediaFileItem.getFilePath());
            res.setFileSize(Long.valueOf(mediaFileItem.getFileSize()));
            res.setFileType(ext);
        } else {
            res.setFileName(name);
            res.setFilePath(mediaFileItem.getFilePath());
            res.setFileSize(Long.valueOf(mediaFileItem.getFileSize()));
            res.setFileType("");
        }
        return res;
    }

    /**
     * Call this before the view is created so onCreateView can set the title and hide the bottom
     * selection view.
     */
    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }
}
