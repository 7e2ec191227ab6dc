/*
 * Lists the document messages (FILE filter type) for the ids carried in the host activity's intent
 * and lets the user select or open them. onCreateView builds the list and starts the first load.
 * Later loads come from search text changes and from onShow, and each one goes through loadItems,
 * which runs a LoadMessagesTask in the background. A tap toggles a message id in the adapter's
 * selected-id list and passes that list to SharedMediaActivity.setDocumentList. A long press opens
 * the file unless the activity already counts selected items, in which case it also toggles.
 * onHide clears the selection and redraws the rows that were selected.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.ViewStateListener;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapters.ShareDocumentAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentListFragment extends BaseScreenFragment implements ViewStateListener {

    /**
     * Used both as the screen tag given to the base fragment and as the log tag.
     */
    private final String tag = DocumentListFragment.class.getCanonicalName();
    private ShareDocumentAdapter adapter;
    private LoadMessagesTask loadTask;
    private LinearLayout noDocumentLayout;
    /**
     * Filled from the activity intent in onCreateView; onShow and every search reload pass the
     * same array again.
     */
    private String[] messageIds;
    /**
     * Never reassigned, so every load in this fragment queries the FILE filter type.
     */
    private MediaFilterType fileType = MediaFilterType.FILE;

    public DocumentListFragment() {
        setScreenTag(tag);
        setCurrentScreen(ScreenName.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public void onHide() {
        // The old list is kept before the adapter gets a fresh empty one. Its ids can then be
        // turned into row positions, and those rows redraw as unselected.
        List<String> selectedIds = adapter.getSelectedIds();
        adapter.setSelectedIds(new ArrayList<String>());

        for (int i = 0; i < selectedIds.size(); i++) {
            int pos = adapter.findPositionById(selectedIds.get(i));
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onShow() {
        // Reloads with no search text and resets the adapter's selection; the activity's
        // documentList is left as it was.
        loadItems(fileType, messageIds, null);
        adapter.setSelectedIds(new ArrayList<String>());
    }

    public void removeSelection(ZangiMessage msg) {
        adapter.getSelectedIds().remove(msg.getMsgId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        // Without an unbounded max width the expanded SearchView would not stretch across the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        SearchView.SearchAutoComplete searchAutoCompleteTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout editFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // Only when the internal edit frame is found are its left and right margins zeroed,
        // keeping top and bottom. The same params object is then put on the text field.
        if (editFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editFrame.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchAutoCompleteTextView.setLayoutParams(params);
        }
        // Horizontal padding is dropped so the text lines up with the zeroed margins above.
        searchAutoCompleteTextView.setPadding(0, searchAutoCompleteTextView.getPaddingTop(), 0, searchAutoCompleteTextView.getPaddingBottom());
        searchAutoCompleteTextView.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoCompleteTextView.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoCompleteTextView.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new filtered load with the current text, which cancels
                // the previous load. Returning false leaves the SearchView's default handling in
                // place.
                loadItems(fileType, messageIds, newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        // Searchable info is attached only when the search service exists.
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shared_media_document_fragment, container, false);
        noDocumentLayout = (LinearLayout) view.findViewById(R.id.no_document_layout);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        boolean isRtl = LayoutDirectionManager.Companion.isRtl();
        // Roles are bound as shown: a tap toggles selection and a long press opens the item.
        adapter = new ShareDocumentAdapter(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                openItem(position);
            }
        }, isRtl);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        // Must be set before loadItems below, because the load task iterates this array.
        messageIds = intent.getStringArrayExtra(AppConstants.userPhoneNumberForMediaAction);
        // Needed for onCreateOptionsMenu to be called, which sets up the search field.
        setHasOptionsMenu(true);
        loadItems(fileType, messageIds, null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // cancel(true) may interrupt a running background query. Any exception is caught and
            // printed, so the debug log line still runs.
            loadTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.debug(tag, "onDestroy");
    }

    public void openItem(int position) {
        ZangiMessage msg = adapter.getItem(position);
        SharedMediaActivity activity = (SharedMediaActivity) getActivity();
        // selectedItemsCount is the activity's total across all three tabs. While it is 0 a long
        // press opens the file using its path and type; otherwise it toggles selection like a tap.
        if (activity.selectedItemsCount == 0) {
            MediaUtils.openFile(msg.getFilePath(), msg.getZangiFileInfo().getFileType(), getActivity());
        } else {
            toggleSelection(position, msg);
        }
    }

    public void selectItem(int position) {
        ZangiMessage msg = adapter.getItem(position);
        toggleSelection(position, msg);
    }

    public void addSelection(ZangiMessage msg) {
        adapter.getSelectedIds().add(msg.getMsgId());
    }

    private void toggleSelection(int position, ZangiMessage msg) {
        // Membership is checked by message id, so the same message can't be added twice through
        // this path.
        if (adapter.getSelectedIds().contains(msg.getMsgId())) {
            removeSelection(msg);
        } else {
            addSelection(msg);
        }
        // Redraws only this row; the activity then recounts the selection and shows or hides its
        // action bar.
        adapter.notifyItemChanged(position);

        ((SharedMediaActivity) getActivity()).setDocumentList(adapter.getSelectedIds());
    }

    /**
     * Each call cancels and replaces loadTask, so onDestroy cancels only the most recent load. The thread pool
     * executor lets loads run in parallel instead of queuing one after another.
     */
    private void loadItems(MediaFilterType fileType, String[] messageIds, String search) {
        if (loadTask != null) loadTask.cancel(true);
        // The task keeps its own references to the arguments, so a later reassignment of the
        // fragment's fields doesn't change a load that is already running.
        loadTask = new LoadMessagesTask(fileType, messageIds, search);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LoadMessagesTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilterType fileType;
        private final String[] ids;
        private final String searchText;

        LoadMessagesTask(MediaFilterType fileType, String[] ids, String searchText) {
            this.fileType = fileType;
            this.ids = ids;
            this.searchText = searchText;
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            // When already cancelled, the storage queries are skipped entirely.
            List<ZangiMessage> list = new ArrayList<>();
            if (isCancelled()) return null;
            // Results for each id are appended in array order and then the whole list is reversed.
            // For example, ids A and B returning [a1, a2] and [b1] give [b1, a2, a1].
            for (String id : ids) {
                id.toLowerCase().startsWith("gid");
                list.addAll(NotificationHelper.getInstance().getStorageService().getMessagesByMediaType(id, searchText, fileType));
            }
            Collections.reverse(list);
            Activity activity = getActivity();
            // A null activity means the fragment is detached; the adapter is then left untouched.
            if (activity == null) return null;
            // The adapter data is replaced and the list refreshed on the UI thread.
            activity.runOnUiThread(() -> {
                // Checked again on the UI thread so a task superseded by a newer load cannot
                // overwrite the newer results.
                if (isCancelled()) return;
                adapter.setMessages(list);
                adapter.notifyDataSetChanged();
            });
            return list;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> msgs) {
            super.onPostExecute(msgs);
            // The runnable posted from doInBackground reaches the main thread before this
            // callback. So getItemCount below already reflects the new list.
            if (isCancelled()) {
                Logger.debug(tag, "stopped");
                return;
            }
            // The empty-state layout is shown only when the adapter has zero items; otherwise it
            // is hidden and the list refreshed.
            if (adapter.getItemCount() > 0) {
                noDocumentLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                noDocumentLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
