/*
 * Shows the link messages of one or more chats in a vertical list and lets the user select them
 * together with the hosting SharedMediaActivity. The chat ids come from the activity's intent.
 * Each load runs a LinkLoadTask on the thread pool, which queries storage once per chat, merges
 * and reverses the results, and then hands them to the adapter on the UI thread while switching an
 * empty-state layout on or off. The selection lives in the adapter's selected-id list, and every
 * toggle pushes that list to the activity through setLinkList. onHide reloads the data and clears
 * the selection, and text typed into the search menu restarts the load with that text as the
 * query.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.enums.MediaFilterType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.ViewStateListener;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.shared.media.adapters.LinkAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LinkMediaFragment extends BaseScreenFragment implements ViewStateListener {
    private LinkAdapter adapter;
    private String[] chatJids;
    private LinearLayout noLinkLayout;
    private final String tag = LinkMediaFragment.class.getCanonicalName();
    /**
     * Fixed to LINK; every load and the options-menu decision in onCreateView use this value.
     */
    private MediaFilterType messageType = MediaFilterType.LINK;
    /**
     * Holds only the most recently started task, and onDestroy cancels just that one.
     */
    private LinkLoadTask loadTask;

    {
        DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
            goBack();
        };
    }

    {
        // Instance initializer, so the tag and screen name are set when the fragment is
        // constructed, before any lifecycle callback runs.
        setTag(tag);
        setCurrentScreen(ScreenName.SHARED_MEDIA_FRAGMENT);
    }

    @Override
    public void onShow() {
        // The old list is captured before it is replaced, so the loop below still knows which rows
        // were selected and can redraw them against the new empty selection.
        List<String> ids = adapter.getSelectedIds();
        adapter.setSelectedIds(new ArrayList<String>());

        for (int i = 0; i < ids.size(); i++) {
            int position = adapter.findPositionById(ids.get(i));
            adapter.notifyItemChanged(position);
        }

    }

    @Override
    public void onHide() {
        // Reloads with a null query, which drops any search text that was filtering the list.
        startLoadTask(messageType, chatJids, null);
        adapter.setSelectedIds(new ArrayList<String>());
    }

    /**
     * Writes straight into the list returned by getSelectedIds, so duplicates are avoided only by
     * the contains check in toggleSelection.
     */
    public void addSelectedMessage(ZangiMessage message) {
        adapter.getSelectedIds().add(message.getMsgId());
    }

    public void removeSelectedMessage(ZangiMessage message) {
        adapter.getSelectedIds().remove(message.getMsgId());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.shared_media_menu, menu);
        // This version calls setSearchableInfo on searchManager below without a null check.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView)
                menu.findItem(R.id.search).getActionView();
        // Integer.MAX_VALUE removes the SearchView's width cap so the expanded field can fill the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        AutoCompleteTextView searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        LinearLayout searchEditFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
        // The margins are zeroed only when the edit frame is found; padding and colours are
        // applied either way.
        if (searchEditFrame != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchEditFrame.getLayoutParams();
            params.setMargins(0, params.topMargin, 0, params.bottomMargin);
            searchAutoComplete.setLayoutParams(params);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
        searchAutoComplete.setHint(R.string.search);

        // Each keystroke starts a new load with the current text, and onCreateView's null query
        // means no filter.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                startLoadTask(messageType, chatJids, newText);
                // Returning false tells the SearchView the event was not consumed, so its default
                // handling still runs.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.shared_media_link_fragment, container, false);
        RecyclerView mRecyclerView;
        RecyclerView.LayoutManager mLayoutManager;
        mLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        // The adapter's tap callback is routed to this fragment's onItemLongClick, which always
        // toggles selection, and its long-press callback is routed to onItemClick, which opens the
        // link or toggles.
        adapter = new LinkAdapter(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(final View view, int pos) {
                LinkMediaFragment.this.onItemLongClick(pos);
            }

            @Override
            public void onItemLongClick(final View view, int pos) {
                LinkMediaFragment.this.onItemClick(pos);
            }
        });
        noLinkLayout = (LinearLayout) view.findViewById(R.id.no_link_layout);
        mRecyclerView  = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.setHasFixedSize(true);

        // The intent is expected to carry the chat id array; doInBackground iterates it without a
        // null check.
        chatJids = getActivity().getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaAction);
        // With messageType LINK this turns the options menu off, because updateMenuVisibility
        // enables it only for FILE.
        updateMenuVisibility(messageType);
        startLoadTask(messageType, chatJids, null);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // If the view was never created, loadTask is null; the resulting exception is caught
            // and printed, so onDestroy still finishes.
            loadTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Logger.log(tag, "onDestroy");
    }

    public void onItemClick(int position) {
        ZangiMessage normalMessage = adapter.getItem(position);
        // The count is read from the activity rather than from the adapter; for example, with 0 a
        // tap opens the link, and with 2 it toggles this row instead.
        int selectedItemsCount = ((SharedMediaActivity) getActivity()).selectedItemsCount;
        if (selectedItemsCount == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Only the first of the message's links is opened, through whatever app handles
            // ACTION_VIEW for that URI.
            intent.setData(Uri.parse(normalMessage.getMessageLinks().get(0).getUri()));
            getActivity().startActivity(intent);
        } else {
            toggleSelection(position, normalMessage);
        }
    }

    public void onItemLongClick(int position) {
        ZangiMessage normalMessage = adapter.getItem(position);
        toggleSelection(position, normalMessage);
    }

    /**
     * Flips membership of the message id in the adapter's selection, redraws that single row, then
     * hands the whole selected-id list to the activity so both sides agree.
     */
    private void toggleSelection(int position, ZangiMessage normalMessage) {
        List<String> selectedAdapterIds = adapter.getSelectedIds();
        if (selectedAdapterIds.contains(normalMessage.getMsgId())) {
            removeSelectedMessage(normalMessage);
        } else
            addSelectedMessage(normalMessage);
        adapter.notifyItemChanged(position);
        ((SharedMediaActivity) getActivity()).setLinkList(adapter.getSelectedIds());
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
        // The new task replaces the field without cancelling any task already running.
        loadTask = new LinkLoadTask(messageType, chatJids, query);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class LinkLoadTask extends AsyncTask<Void, Void, List<ZangiMessage>> {
        private final MediaFilterType messageType;
        private final String[] chatJids;
        private final String query;

        LinkLoadTask(MediaFilterType messageType, String[] chatJids,
                     String query) {
            this.messageType = messageType;
            this.chatJids = chatJids;
            this.query = query;
        }

        @Override
        protected List<ZangiMessage> doInBackground(Void... params) {
            List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
            // Cancellation is checked only here, before any storage query; a task cancelled later
            // still returns its full list, and onPostExecute then discards it.
            if (this.isCancelled()) {
                return null;
            }
            // Messages are appended chat by chat, in the order of the ids in the array.
            for (String jid : chatJids) {
                if (jid.toLowerCase().startsWith("gid")) {

                } else {
                }
                List<ZangiMessage> chatMessages = NotificationHelper.getInstance().getStorageService().getMessagesByMediaType(jid, query, messageType);
                messages.addAll(chatMessages);
            }
            // Reverses the merged list as a whole; for example, chat A giving [a1, a2] and chat B
            // giving [b1] merge to [a1, a2, b1] and end up as [b1, a2, a1].
            Collections.reverse(messages);
            // The list is handed to the adapter and the views refreshed in onPostExecute.
            return messages;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<ZangiMessage> messages) {
            super.onPostExecute(messages);
            // A task cancelled through onDestroy's cancel(true) never touches the adapter or
            // views.
            if (this.isCancelled())
                return;
            adapter.setMessages(messages);
            // The empty-state layout is shown only when the adapter has no items after the new
            // list is set.
            if (adapter.getItemCount() > 0) {
                noLinkLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            } else {
                noLinkLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
