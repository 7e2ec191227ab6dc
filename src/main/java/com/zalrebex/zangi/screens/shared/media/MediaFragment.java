/*
 * Shows the media messages of one or more chats in a four-column grid and opens, selects or
 * reloads them. The chat ids come from the activity's intent. Each load cancels the previous
 * LoadTask, queries storage per chat on the thread pool, reverses and filters the result, and
 * posts it to the adapter on the UI thread; onPostExecute then hides the progress bar and shows
 * the empty layout if nothing is left. Selection state is kept in the adapter's selected-id list
 * and pushed to SharedMediaActivity through setMediaList after every toggle. A
 * FILE_DOWNLOAD_COMPLETE notification, registered in onViewCreated and removed in onDestroy,
 * triggers onHide, which reloads the data and clears the selection. Deletions made in the gallery
 * browser come back through onActivityResult.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.ViewStateListener;
import com.zalrebex.zangi.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapters.MediaGridAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

public class MediaFragment extends BaseScreenFragment implements ViewStateListener {

    private MediaGridAdapter adapter;
    private String[] chatJids;
    private LinearLayout noMediaLayout;
    private ProgressBar progressBar;
    private final String tag = MediaFragment.class.getCanonicalName();
    /**
     * Set to MEDIA in onCreateView; until then it is null.
     */
    private MediaFilterType messageType;
    /**
     * Kept so startLoadTask can cancel the running task before starting a new one.
     */
    private LoadTask loadTask;

    {
        setTag(tag);
        setCurrentScreen(ScreenName.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public void onShow() {
        // The old list is captured before it is replaced, so the loop can redraw each previously
        // selected row against the new empty selection.
        List<String> ids = adapter.getSelectedIds();
        adapter.setSelectedIds(new ArrayList<String>());

        for (int i = 0; i < ids.size(); i++) {
            int position = adapter.findPositionById(ids.get(i));
            adapter.notifyItemChanged(position);
        }

    }

    @Override
    public void onHide() {
        // Reloads with a null query, which drops any search text; this also runs when a file
        // download completes, through the observer registered in onViewCreated.
        startLoadTask(messageType, chatJids, null);
        adapter.setSelectedIds(new ArrayList<String>());
    }

    public void addSelectedMessage(ZangiMessage message) {
        adapter.getSelectedIds().add(message.getMsgId());
    }

    public void removeSelectedMessage(ZangiMessage message) {
        adapter.getSelectedIds().remove(message.getMsgId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 123 matches the startActivityForResult call in onItemClick that opens the
        // gallery browser for an image or video.
        if (resultCode == Activity.RESULT_OK && requestCode == 123 && data != null) {
            ArrayList<String> deletingIds = data.getStringArrayListExtra("result");
            // The browser returns the ids it deleted under the "result" extra, and they are
            // removed from the grid without a reload.
            adapter.removeMessagesById(deletingIds);
            Boolean isLastItem = data.getBooleanExtra("IS_LAST_MESSAGE", false);
            // When the browser reports that the last message was deleted, the empty-state layout
            // replaces the progress bar.
            if (isLastItem) {
                progressBar.setVisibility(View.GONE);
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView)
                menu.findItem(R.id.search).getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);

        AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchAutoComplete.setLayoutParams(params);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoComplete.setHint(R.string.search);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change cancels the running load and starts a new one, so only the
                // latest query's task reaches onPostExecute.
                startLoadTask(messageType, chatJids, newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        // The searchable configuration is attached only when the search service is available.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_fragment, container, false);
        RecyclerView recycle = (RecyclerView) view.findViewById(R.id.items_tumbnails_recycle);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarSharedMedia);
        // Nested scrolling is enabled only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21)
            recycle.setNestedScrollingEnabled(true);

        noMediaLayout = (LinearLayout) view.findViewById(R.id.no_media_layout);
        chatJids = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaAction);
        // MEDIA is not FILE, so updateMenuVisibility turns the options menu off.
        messageType = MediaFilterType.MEDIA;
        updateMenuVisibility(messageType);

        // As in the link list, the adapter's tap is routed to onItemLongClick, which toggles
        // selection, and its long press to onItemClick, which opens the item or toggles.
        adapter = new MediaGridAdapter(MainApplication.Companion.getAppContext(), new ItemClickListener() {
            @Override
            public void onItemClick(final View view, int pos) {
                MediaFragment.this.onItemLongClick(pos);
            }

            @Override
            public void onItemLongClick(final View view, int pos) {
                MediaFragment.this.onItemClick(pos);
            }
        });

        // Held through a WeakReference, so the adapter does not keep the activity from being
        // collected.
        adapter.activityRef = new WeakReference<>(getActivity());
        recycle.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recycle.setAdapter(adapter);
        // The task starts once the adapter is set, since doInBackground fills it.
        startLoadTask(messageType, chatJids, null);
        return view;
    }

    @Override
    public void onDestroy() {
        // Removes the FILE_DOWNLOAD_COMPLETE observer added in onViewCreated before the fragment
        // goes away.
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();
        try {
            // If onCreateView never ran, loadTask is null; the exception is caught and printed, so
            // onDestroy still completes.
            loadTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.log(tag, "onDestroy");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws every cell on each resume without reloading the data.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The callback is a Kotlin function type, so it must return Unit.INSTANCE.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.FILE_DOWNLOAD_COMPLETE, event -> {
            onHide();
            return Unit.INSTANCE;
        });
        super.onViewCreated(view, savedInstanceState);
    }

    public void onItemClick(int position) {
        ZangiMessage normalMessage = adapter.getItem(position);
        // With no selection in the activity, a tap opens the item; with any selection it toggles
        // this row instead.
        int selectedItemsCount = ((SharedMediaActivity) getActivity()).selectedItemsCount;
        if (selectedItemsCount == 0) {
            // Message types other than IMAGE, VIDEO, VOICE and FILE do nothing on a tap.
            switch (normalMessage.getMsgType()) {
                case IMAGE:
                case VIDEO:
                    String chatJid = normalMessage.getChat();
                    String msgId = normalMessage.getMsgId();
                    // The browser is told the chat and the message to start from and, through
                    // reverse_order, to use reversed order; the result comes back to
                    // onActivityResult under code 123.
                    Intent intent = new Intent(getActivity(), ApplicationGalleryBrowser.class);
                    intent.putExtra("message_jid", chatJid);
                    intent.putExtra("message_id", msgId);
                    intent.putExtra("reverse_order", true);
                    startActivityForResult(intent, 123);
                    break;
                case VOICE:
                case FILE:
                    // Incoming voice and file messages open the file-info view with the full file
                    // info, while outgoing ones open the file directly by its type.
                    if (normalMessage.isIncoming()) {
                        MediaUtils.openFileInfo(normalMessage.getFilePath(), normalMessage.getZangiFileInfo(), getActivity());
                    } else {
                        MediaUtils.openFile(normalMessage.getFilePath(), normalMessage.getZangiFileInfo().getFileType(), getActivity());
                    }
                    break;
            }
        } else {
            toggleSelection(position, normalMessage);
        }
    }

    public void onItemLongClick(int position) {
        ZangiMessage normalMessage = adapter.getItem(position);
        toggleSelection(position, normalMessage);
    }

    /**
     * Flips membership of the message id in the adapter's selection, redraws that row, then hands
     * the whole selected-id list to the activity.
     */
    private void toggleSelection(int position, ZangiMessage normalMessage) {
        List<String> selectedAdapterIds = adapter.getSelectedIds();
        if (selectedAdapterIds.contains(normalMessage.getMsgId()))
            removeSelectedMessage(normalMessage);
        else
            addSelectedMessage(normalMessage);
        adapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setMediaList(adapter.getSelectedIds());
    }

    private void updateMenuVisibility(MediaFilterType filterType) {
        // Only FILE enables the options menu; every other type, and null, disables it.
        if (filterType != null) {
            switch (filterType) {
                case FILE:
                    setHasOptionsMenu(true);
                    break;
                default:
                    setHasOptionsMenu(false);
                    break;
            }
        } else {
            setHasOptionsMenu(false);
        }
    }

    private void startLoadTask(MediaFilterType messageType,
                               String[] chatJids, String query) {
        // cancel(true) marks the old task as cancelled, so the isCancelled checks in its
        // doInBackground and onPostExecute stop it from touching the adapter or views.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadTask(messageType, chatJids, query);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilterType messageType;
        private final String[] chatJids;
        private final String query;

        LoadTask(MediaFilterType messageType, String[] chatJids,
                 String query) {
            this.messageType = messageType;
            this.chatJids = chatJids;
            this.query = query;
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
            // Messages are appended chat by chat, in the order of the ids in the array.
            for (String jid : chatJids) {
                if (jid.toLowerCase().startsWith("gid")) {

                } else {
                }
                List<ZangiMessage> chatMessages = NotificationHelper.getInstance().getStorageService().getMessagesByMediaType(jid, query, messageType);
                messages.addAll(chatMessages);
            }

            // getZangiFileInfo is called on every message on the worker thread, and its return
            // value is ignored.
            for (ZangiMessage msg : messages) {
                msg.getZangiFileInfo();
            }

            // Checked after all storage queries, so a task superseded during the queries returns
            // before posting anything to the adapter.
            if (this.isCancelled()) {
                return null;
            }
            String debugText = "set Data " + messages.size();
            // Reverses the merged list as a whole; for example, [a1, a2] from chat A and [b1] from
            // chat B become [b1, a2, a1].
            Collections.reverse(messages);

            if (adapter != null) {
                final List<ZangiMessage> temp = filterVisibleMessages(messages);
                // The data is replaced and announced on the UI thread, since the grid may lay out
                // between the two otherwise.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setMessages(temp);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // The unfiltered list is returned, but onPostExecute reads only the adapter's count,
            // which comes from the filtered list.
            return messages;
        }

        private List<ZangiMessage> filterVisibleMessages(List<ZangiMessage> messages) {
            // The list is copied to an array and iterated in order, so the result keeps the
            // reversed order.
            ZangiMessage[] zangiMessages = new ZangiMessage[messages.size()];
            messages.toArray(zangiMessages);
            List<ZangiMessage> res = new ArrayList<>();
            for (ZangiMessage msg : zangiMessages) {
                // skip messages whose type has ordinal 4 and messages with a negative status
                if (msg.getMsgType().ordinal() != 4 && msg.getMsgStatus() >= 0) {
                    res.add(msg);
                }
            }
            return res;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> messages) {
            super.onPostExecute(messages);
            // A task cancelled by startLoadTask or onDestroy leaves the progress bar and empty
            // layout as they are.
            if (this.isCancelled())
                return;
            // Both indicators are hidden first; the empty layout returns only if the adapter ended
            // up with no items.
            noMediaLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            // The runnable that sets the data was posted to the UI thread before doInBackground
            // returned, so the adapter count here already reflects the filtered list.
            if (adapter.getItemCount() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                noMediaLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
