/*
 * Recursively walks external storage for files with listed extensions, shows them in a list, and
 * sends a tapped one as a file message to the current conversation. loadDocuments resets
 * fileInfoList and starts a worker thread. On that thread, scanDocuments, scanDirectory and
 * addIfDocument append to the shared list, and the finished list goes back to the main thread in a
 * new adapter. The click handler reads that adapter, rejects files of 300 MB or more, and
 * otherwise calls sendFileMessage, which serialises the file info to JSON before the message is
 * built.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.DocumentListAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.UserSettings;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.utils.ProgressDialogHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;

public class DocumentListFragment extends BaseScreenFragment {

    private GalleryScreenManager screenManager;
    private static final String TAG = DocumentListFragment.class.getCanonicalName();
    private DocumentListAdapter adapter;
    private ListView listView;
    /**
     * Computed once when the fragment is constructed; the trailing slash is part of the path
     * handed to File.
     */
    final String rootPath = Environment.getExternalStorageDirectory().getPath() + "/";
    /**
     * Shared accumulator: addIfDocument appends to it, and scanDocuments returns this same
     * instance rather than a copy.
     */
    private ArrayList<ZangiFileInfo> fileInfoList = new ArrayList<>();
    /**
     * Matched with case-sensitive endsWith, so "Report.PDF" is not listed; archives and installers
     * are included alongside office documents.
     */
    private String[] documentExtensions = {".docx", ".doc", ".rtf",".pdf", ".csv", ".txt", ".pptx", ".ppt", ".xls", ".xlsx", ".apk", ".dmg", ".exe", ".zip", ".rar"};
    private Handler handler = new Handler(Looper.getMainLooper());
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            goBack();
        }
    };

    /**
     * Scans only the top level itself, skipping directories whose names start with "." and handing
     * every other directory to scanDirectory. It returns the accumulated list, which is empty if
     * the root cannot be listed.
     */
    public ArrayList<ZangiFileInfo> scanDocuments() {
        System.out.println(rootPath);
        if (rootPath != null) {
            File f = new File(rootPath);
            File[] fileList = f.listFiles();
            // listFiles returns null when the path is not a readable directory; both that case and
            // an empty root return the list unchanged.
            if (fileList == null || fileList.length <= 0) {
                return fileInfoList;
            }
            for (File file : fileList) {
                System.out.println(file.getAbsolutePath());
                if (file.isDirectory()) {
                    // The dot-prefix filter applies only at the root; scanDirectory descends into
                    // hidden subdirectories too.
                    if (!file.getName().startsWith(".")) {
                        scanDirectory(file);
                    }
                } else {
                    addIfDocument(file);
                }
            }
        }
        return fileInfoList;
    }

    public GalleryScreenManager getScreenManager() {
        return screenManager;
    }

    public void loadDocuments() {
        // The list is replaced before the worker starts, so a repeated load does not add to the
        // previous results.
        fileInfoList = new ArrayList<>();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialogHelper.show(getActivity(), "", "Loading...", true, true, cancelListener);
                    }
                });
                final ArrayList<ZangiFileInfo> files = scanDocuments();
                // The result is posted only while the fragment is still attached to an activity,
                // since the adapter needs that activity as its context.
                if (getActivity() != null && DocumentListFragment.this != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter field is assigned only here on the main thread; the
                            // click handler depends on it.
                            listView.setAdapter(adapter = new DocumentListAdapter(getActivity(), files));
                            ProgressDialogHelper.dismiss();
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.block_contact_list_fragment,null);
        listView = (ListView) v.findViewById(R.id.blocked_contact_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // File size is already a long taken from File.length() during the scan, so no
                // parsing is needed here.
                ZangiFileInfo item = (ZangiFileInfo)adapter.getItem(position);
                // files of 300 MB and more are not sent
                if (item.getFileSize() < 314572800L) {
                    // For example, a file of 314572799 bytes is sent and the screen closes; one of
                    // 314572800 bytes shows the too-big toast and stays.
                    sendFileMessage(item);
                    goBack();
                } else {
                    showToastMessage(getString(R.string.file_size_is_too_big));
                }
            }
        });
        loadDocuments();
        if (getScreenManager() != null) {
            getScreenManager().setActionBarTitle(R.string.file_title);
            getScreenManager().setBottomSelectionViewVisibility(false);
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Depth-first recursion with no hidden-directory filter; a null or empty listing ends that
     * branch.
     */
    private void scanDirectory(File directory) {
        if (directory != null) {
            File[] fileList = directory.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File file : fileList) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addIfDocument(file);
                    }
                }
            }
        }
    }

    /**
     * Same flow as building a message from scanned info: JSON first, then the conversation check,
     * and each failure only logs and returns.
     */
    private void sendFileMessage(ZangiFileInfo info) {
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
        ZangiMessage zangiMessage = ChatMessageService.createFileMessage(info.getFilePath(), info.getFullFileName(), chatData.getConversationJid(), UserSettings.NetworkStateHolder.getEmail(), chatData.isGroup(), jsonString);
        getMessagingService().sendFile(zangiMessage, null);
    }

    /**
     * Records the file once, on the first extension it ends with, then breaks. "notes.txt" gives
     * name "notes", type "txt" and size file.length(); a file named ".txt" has its dot at index 0
     * and so keeps the full name with an empty type.
     */
    private void addIfDocument(File file) {
        for (String extension:documentExtensions) {
            if (file.getName().endsWith(extension)) {
                ZangiFileInfo zfi = new ZangiFileInfo();
                String name = file.getName();
                int idx = name.lastIndexOf(".");
                if (idx > 0) {
                    String fileName = name.substring(0, idx);
                    String ext = name.substring(idx + 1);
                    zfi.setFileName(fileName);
                    zfi.setFilePath(file.getPath());
                    zfi.setFileSize(file.length());
                    zfi.setFileType(ext);
                } else {
                    zfi.setFileName(name);
                    zfi.setFilePath(file.getPath());
                    zfi.setFileSize(file.length());
                    zfi.setFileType("");
                }
                fileInfoList.add(zfi);
                break;
            }
        }
    }

    /**
     * Set this before onCreateView so the title and bottom-view changes there are applied.
     */
    public void setScreenManager(GalleryScreenManager screenManager) {
        this.screenManager = screenManager;
    }
}
