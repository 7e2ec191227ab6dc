/*
 * Shows the conversation list tab. A RecyclerView is backed by ConversationListAdapter and filled
 * from the contact repository, and rows stay current through NotificationCenter events and a
 * contact-change broadcast. Those events refresh single rows by jid, either in place through
 * openConversation or through a background ConversationLookupTask when a search is active.
 * Selection mode lives in selectedJids: toggleSelection rebuilds buttonsMap, onItemSelected
 * completes it into an ExtendedBar, and buttonsClick runs mute, pin, delete or menu actions on the
 * selection. Search text from the toolbar SearchView goes to the adapter's filter and to the
 * static searchQuery. Everything onCreateView registers is released in onDestroyView, so the two
 * must stay paired.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.ConversationListAdapter;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.call.MuteManager;
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.MarkerInterface;
import com.zalrebex.zangi.listeners.SearchFilter;
import com.zalrebex.zangi.listeners.ToolbarController;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.chatlist.ChatHeaderItem;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.TextMeasureUtils;
import com.zalrebex.zangi.utils.ThumbnailCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The fragment fills several roles that all share selectedJids and the adapter: selection helper
 * and event listener for the adapter, ExtendedBar delegate for the selection buttons, and
 * SearchFilter.
 */
@SuppressWarnings("unchecked")
public class SmsTabScreen extends BaseScreenFragment implements MarkerInterface, ConversationListAdapter.AdapterEventListener, ExtendedBar.ExtendedBarDelegate, SearchFilter {
    private static final String LOG_TAG = SmsTabScreen.class.getCanonicalName();
    private MenuItem deleteHistoryItem;
    private ConversationListAdapter adapter;
    /**
     * Only ever cancelled here; cancelSearchTask leaves a null or already cancelled task alone.
     */
    private AsyncTask searchTask;
    private RelativeLayout rootLayout;
    private LinearLayout noMessagesLayout;
    private TextView noMessagesTitle;
    private boolean deleteEnabled = false;
    private RecyclerView recyclerView;
    /**
     * Text last handed to the filter from the SearchView. A change event carrying the same text is
     * not filtered again, and delete-all reapplies this text after clearing.
     */
    private String lastSearchQuery = "";
    private MenuItem searchItem;
    /**
     * Static, so one value is shared by every instance and outlives a destroyed view.
     * applySearchFilter writes it. While it is non-empty, openConversation routes row updates
     * through a database lookup, and the empty-view logic in reloadConversations and
     * onFilterResult is skipped.
     */
    static String searchQuery = "";
    private Toolbar toolbar;
    /**
     * Maps button id to drawable id for the ExtendedBar. A LinkedHashMap keeps insertion order, so
     * the bar follows the order in which toggleSelection and onItemSelected put entries. Putting
     * an id that is already present replaces its icon but keeps its first position.
     */
    private LinkedHashMap buttonsMap;
    private ToolbarController toolbarController;
    private ExtendedBar extendedBar;
    /**
     * Running sum of vertical scroll deltas, positive when scrolled down; for example 120 down
     * then 50 up gives 70. openConversation compares it with one searched-item height, and
     * scrollToTop resets it to 0.
     */
    private float scrollOffset = 0;
    /**
     * Jids of selected conversations, in the order they were selected. isReady, isSelected and
     * getItems all read this same list, and each path that leaves selection mode clears it.
     */
    private List<String> selectedJids = new ArrayList<String>();
    /**
     * Set by openConversationAt just before a chat opens. The next onPrepareOptionsMenu consumes
     * it, skips one menu rebuild and resets it to false.
     */
    private Boolean suppressOptionsMenu = false;
    private TextView noMessageText;
    /**
     * Only FORWARD_SCREEN changes behaviour in this class: reloads and searches then hide kicked
     * groups.
     */
    private SmsTabType screenType = SmsTabType.SMS_TAB;
    private FragmentManager.OnBackStackChangedListener backStackChangedListener;

    /**
     * The buttonId values 1 to 6 are the keys of buttonsMap and match cases 1 to 6 of
     * buttonsClick; case 6 also uses MENU_MESSAGE_BUTTON's id to find the popup anchor.
     * toggleSelection picks the icon stored with each id; for example id 3 is stored with the pin
     * icon, and case 3 pins.
     */
    public enum MessageButton {
        UNMUTE_MESSAGE_BUTTON(1),
        MUTE_MESSAGE_BUTTON(2),
        UNPIN_MESSAGE_BUTTON(3),
        PIN_MESSAGE_BUTTON(4),
        DELETE_MESSAGE_BUTTON(5),
        MENU_MESSAGE_BUTTON(6);

        public final int buttonId;

        private MessageButton(int buttonId) {
            this.buttonId = buttonId;
        }
    }

    public enum SmsTabType {
        SMS_TAB, FORWARD_SCREEN, SCREEN_CHAT
    }

    /**
     * Reads every conversation off the main thread. Then, on the main thread, it refreshes each
     * row by jid and parses its emoji.
     */
    private static class LoadConversationsTask extends AsyncTask<Void, Void, java.util.List<Conversation>> {
        private SmsTabScreen screen;

        @Override
        protected java.util.List<Conversation> doInBackground(Void... params) {
            // A copy: the repository's list grows while messages arrive, and onPostExecute walks it.
            return new ArrayList<>(getContactRepository().getConversations());
        }

        private LoadConversationsTask(SmsTabScreen screen, boolean update) {
            this.screen = screen;
        }

        @Override
        protected void onPostExecute(final List<Conversation> items) {
            super.onPostExecute(items);

            // When the view is gone (adapter null) or the repository returned no conversations,
            // nothing changes, so an empty repository leaves the current rows and empty view as
            // they are.
            if (screen.adapter == null || items.size() <= 0) return;

            for (Conversation conversation : items) {
                // Each jid goes through openConversation. With an active search, every
                // conversation therefore starts its own ConversationLookupTask instead of an
                // in-place update.
                screen.openConversation(conversation.getConversationJid(), false);
                SmileGetterItem.Companion.parseEmojiForConv(conversation);
            }
        }
    }

    /**
     * Receives each new ExtendedBar from onItemSelected. When unset, the bar is still built but
     * handed to nobody.
     */
    private SmsTabScreen.ItemLongClickListener itemLongClickListener;

    public void setItemLongClickListener(final SmsTabScreen.ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public boolean isReady() {
        // True while at least one conversation is selected, that is, while selection mode is
        // active.
        return this.selectedJids.size() > 0;
    }

    private void cancelSearchTask() {
        // cancel(false) does not interrupt a background step that is already running; AsyncTask
        // then skips onPostExecute for it.
        if (this.searchTask != null && !this.searchTask.isCancelled()) {
            this.searchTask.cancel(false);
        }
    }

    private void startLiveDurationTimer() {
        // The java.util.Timer runs the task once, one second after scheduling, on the timer's own
        // thread rather than the main thread. Each onResume that passes the session check
        // schedules one more run on a new Timer.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                LiveDuration.checkLiveDurationTimes();
                // The adapter is read when the task runs; it is assigned in onCreateView, which
                // comes before onResume.
                SmsTabScreen.this.adapter.updateLiveDurations();
            }
        };

        Timer timer = new Timer();
        timer.schedule(timerTask, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While an audio/video session is active, neither the mute timer nor the live-duration
        // check starts; onPause stops the mute timer in every case.
        if (AvSession.hasActiveSession())
            return;

        getMuteService().startMuteTimer();

        startLiveDurationTimer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ItemClickListener itemClickListener;

    BroadcastReceiver contactChangeReceiver;

    /**
     * Runs at instantiation, before onCreate and before any view exists, so these inherited calls
     * cannot rely on views.
     */
    public SmsTabScreen() {
        onRegistrationChanged(LOG_TAG);
        setCurrentScreen(ScreenName.TAB_SMS_T);
    }

    /**
     * Must run before registerEventListeners, which registers this receiver for the image-cache
     * and contact-list actions; onDestroyView unregisters it.
     */
    private void initContactChangeReceiver() {
        contactChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(LOG_TAG, "contct change recent update");

                if (adapter != null) {
                    // The item list is taken on the main thread. Names are then recomputed on the
                    // shared executor, and the adapter is refreshed back on the main handler, so
                    // slow name lookups do not block the UI.
                    final List conversations = adapter.getItems();

                    MainApplication.Companion.getExecutor().submit(() -> {
                        for (Object it : conversations) {
                            // Header rows and other non-conversation items are skipped.
                            if (!(it instanceof Conversation)) continue;
                            Conversation conv = (Conversation) it;
                            String name = TextMeasureUtils.getConversationDisplayName(getContext(), conv);
                            conv.setConversationName(name);
                        }

                        MainApplication.Companion.getMainHandler().post(() -> adapter.refresh());
                    });
                }
            }
        };
    }

    /**
     * Each selected jid is matched against the adapter's current items by linear search. If a jid
     * is no longer in the list, it is skipped and the remaining jids are still processed.
     */
    private void deleteSelectedConversations() {
        for (int i = 0; i < this.selectedJids.size(); i++) {
            final String jid = this.selectedJids.get(i);

            Conversation toBeDeleted = null;
            for (Object obj : getConversationItems()) {
                if (!(obj instanceof Conversation)) continue;

                Conversation c = (Conversation) obj;
                if (c.getConversationJid().equals(jid)) {
                    toBeDeleted = c;
                    break;
                }
            }

            if (toBeDeleted == null) continue;

            // Each found conversation is removed through the repository, and the audio router is
            // refreshed after every deletion, not once at the end.
            getContactRepository().deleteConversation(toBeDeleted);
            AudioRouter.INSTANCE.refresh();
        }

        // The selection is cleared only after the loop, which indexes into it. The toolbar is
        // switched back only when something was selected.
        if (this.selectedJids.size() > 0) {
            if (toolbarController != null) {
                toolbarController.setVisibilityToolbar();
            }
            this.selectedJids.clear();
        }
    }

    /**
     * Asks the mute service about each selected jid. A null state or NOT_MUTED counts as unmuted,
     * and any other option returns true at the first match; an empty selection returns false.
     */
    private boolean isAnyMuted() {
        MuteManager muteService = NotificationHelper.getInstance().getMuteService();
        for (int i = 0; i < this.selectedJids.size(); i++) {
            final ConversationMute.MuteOption option = muteService.getMuteState(this.selectedJids.get(i));
            if (option != null && !option.equals(ConversationMute.MuteOption.NOT_MUTED)) return true;
        }
        return false;
    }

    /**
     * Results follow selectedJids order, one per jid found among the adapter's current items. Jids
     * no longer listed are dropped, so the result can be shorter than the selection; the cost is
     * selection size times list size.
     */
    private List<Conversation> getSelectedConversations() {
        List<Conversation> selected = new ArrayList<>();
        for (int i = 0; i < this.selectedJids.size(); i++) {
            final String jid = this.selectedJids.get(i);

            for (Object obj : getConversationItems()) {
                if (!(obj instanceof Conversation)) continue;

                Conversation c = (Conversation) obj;
                if (c.getConversationJid().equals(jid)) {
                    selected.add(c);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * Looks only at current adapter items, so a selected jid missing from the list counts as not
     * pinned.
     */
    private boolean isAnySelectedPinned() {
        for (Conversation conversation : getSelectedConversations()) {
            if (conversation.isPinned()) return true;
        }
        return false;
    }

    /**
     * On API 21 and later the toolbar gets the scroll, enter-always and snap flags, so it scrolls
     * away with the list and snaps back. This needs the toolbar's layout params to be AppBarLayout
     * params, or the cast fails.
     */
    private void showSearchInput() {
        if (this.toolbar != null && Build.VERSION.SDK_INT >= 21) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.toolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
        }

        if (getActivity() != null) {

            // The soft-input mode changes one second later. The activity is checked again inside
            // the delayed task because the fragment may have been detached during the delay.
            MainApplication.Companion.getMainHandler().postDelayed(() -> {
                if (getActivity() != null) getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }, 1000);

        }
    }

    /**
     * Undoes showSearchInput: zero scroll flags pin the toolbar, and the window gets resize and
     * pan together, applied at once rather than after a delay.
     */
    private void hideSearchInput() {
        if (this.toolbar != null && Build.VERSION.SDK_INT >= 21) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) this.toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * Every observer is registered with this fragment as owner, so the single removeObserver(this)
     * in unregisterContactReceiver drops them all. Most handlers refresh one row by jid through
     * openConversation.
     */
    private void registerEventListeners() {
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.UPDATE_ALL_CONVERSATIONS, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                // The full reload runs in the background, while the empty view is hidden at once,
                // before the load finishes.
                loadConversations(true);
                SmsTabScreen.this.noMessagesLayout.setVisibility(View.GONE);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.GROUP_CHANGED, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                // GROUP_CHANGED and GROUP_KICK deliver a Conversation, CONVERSATION_DELETED
                // delivers a jid String, and the other events deliver an Intent; each handler
                // casts its data to match.
                final String conversationJid = ((Conversation) data).getConversationJid();
                new Intent().putExtra("com.atomcall.atom.c_jid", conversationJid);
                SmsTabScreen.this.openConversation(conversationJid, false);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.CONVERSATION_DELETED, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                String conversationJid = (String) data;
                // The row is removed directly, without a lookup, and the empty view is recomputed
                // from the new item count.
                SmsTabScreen.this.adapter.removeConversation(conversationJid);
                SmsTabScreen.this.updateEmptyView();
                return Unit.INSTANCE;
            }
        });
        // One observer serves both badge changes and content changes. Typing state is reset first,
        // then the row is refreshed; the update-position extra defaults to false when absent.
        NotificationCenter.eventBus.addObserver(this, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                Intent intent = (Intent) data;
                TypingManager.INSTANCE.setTypingObject(null);
                TypingManager.INSTANCE.notifyForTyping();
                SmsTabScreen.this.openConversation(intent.getStringExtra("com.atomcall.atom.c_jid"), intent.getBooleanExtra("com.atomcall.atom.c_update_position", false));
                return Unit.INSTANCE;
            }
        }, new NotificationCenter.EventType[]{NotificationCenter.EventType.CONVERSATION_BADGES_CHANGED, NotificationCenter.EventType.CONVERSATION_CHANGED});
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.GROUP_AVATAR_CHANGED, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                Intent intent = (Intent) data;
                String conversationJid = intent.getStringExtra("com.atomcall.atom.c_jid");
                // Cached images for the group room id and for the jid, plus the jid's thumbnail,
                // are evicted before the row refresh, so the row cannot redraw the old avatar from
                // cache.
                BaseImageLoader.getInstance().remove(String.valueOf(intent.getStringExtra("com.atomcall.atom.GROUP_CHAT_ROOMID")));
                BaseImageLoader.getInstance().remove(intent.getStringExtra("com.atomcall.atom.c_jid"));
                ThumbnailCache.INSTANCE.removeBitmap(conversationJid);
                SmsTabScreen.this.openConversation(conversationJid, false);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.MUTE_CHANGED, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                Intent intent = (Intent) data;
                // The conversation id extra defaults to 0 when missing. When no conversation
                // matches, the first adapter item is used instead, and its jid is written into the
                // received intent before the row refresh.
                Conversation conversation = SmsTabScreen.getContactRepository().getConversationById(intent.getLongExtra("com.atomcall.atom.MUTE_CHANGED_CONVID", 0L));
                if (conversation == null) {
                    conversation = (Conversation) SmsTabScreen.this.adapter.getItem(0);
                }
                if (conversation != null) {
                    intent.putExtra("com.atomcall.atom.c_jid", conversation.getConversationJid());
                    SmsTabScreen.this.openConversation(conversation.getConversationJid(), false);
                }
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.PROFILE_CHANGED, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                String jid = ((Intent) data).getStringExtra("com.atomcall.atom.PROFILE_PICTURE_USER_NUMBER");
                Logger.debug(SmsTabScreen.LOG_TAG, "PROFILE_CHANGED -> " + jid);

                // The scan runs on the executor and stops at the first matching jid. Only that
                // row's name is set to null, and its index is captured so the main-thread notify
                // targets that single position.
                MainApplication.Companion.getExecutor().submit(() -> {
                    if (adapter == null) return;

                    for (int i = 0; i < adapter.getItems().size(); i++) {
                        Object item = adapter.getItems().get(i);
                        if (!(item instanceof Conversation)) continue;
                        Conversation chatData = (Conversation) item;
                        if (chatData.getConversationJid().equals(jid)) {
                            chatData.setConversationName(null);
                            final int position = i;
                            MainApplication.Companion.getMainHandler().post(() -> adapter.notifyItemChanged(position));
                            return;
                        }
                    }
                });
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.GROUP_KICK, new Function1<Object, Unit>() {
            @Override
            public Unit invoke(Object data) {
                final String jid = ((Conversation) data).getConversationJid();
                SmsTabScreen.this.openConversation(jid, false);
                return Unit.INSTANCE;
            }
        });
        // The receiver is registered on the host activity, so getActivity() must be non-null here.
        // It is registered last, after all event observers.
        IntentFilter contactUpdateFilter = new IntentFilter();
        contactUpdateFilter.addAction("com.atomcall.atom.updateImageCache");
        contactUpdateFilter.addAction("com.atomcall.atom.updateContactList");
        getActivity().registerReceiver(this.contactChangeReceiver, contactUpdateFilter);
    }

    /**
     * Reads the pin state of the selection as it is before any change and picks the text from that
     * state and the selection size. For example, one unpinned selection shows chat_pinned, while
     * three selections with one pinned show chats_unpinned.
     */
    private void showPinnedToast() {
        String pinned;
        if (this.selectedJids.size() == 1) {
            if (isAnySelectedPinned()) {
                pinned = getContext().getResources().getString(R.string.chat_unpinned);
            } else {
                pinned = getContext().getResources().getString(R.string.chat_pinned);
            }
        } else {
            if (isAnySelectedPinned()) {
                pinned = getContext().getResources().getString(R.string.chats_unpinned);
            } else {
                pinned = getContext().getResources().getString(R.string.chats_pinned);
            }
        }
        Toast.makeText(getContext(), pinned, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the list and its adapter and loads conversations synchronously through
     * reloadConversations. It then sets up the contact receiver and event observers, all released
     * in onDestroyView. The host is cast to HomeActivity, so any other host type fails here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean flag = AppConstants.featureEnabled;
        setHasOptionsMenu(true);
        View view;
        view = inflater.inflate(R.layout.screen_sms, container, false);

        HomeActivity homeActivity = (HomeActivity) getActivity();
        if (homeActivity != null) {
            this.toolbar = homeActivity.getToolbar();
        }
        this.noMessagesLayout = (LinearLayout) view.findViewById(R.id.no_messages_layout);
        this.noMessagesTitle = (TextView) view.findViewById(R.id.no_messages_title_text);
        this.noMessageText = (TextView) view.findViewById(R.id.no_message_text);

        this.rootLayout = (RelativeLayout) view.findViewById(R.id.screenTabSmsRootLayout);
        // A tap on empty space hides the search view's keyboard, once the menu has created a
        // search item.
        this.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchItem != null) {
                    hideKeyboardForView(searchItem.getActionView());
                }
            }
        });
        new ArrayList<>();
        // The listener is kept in a field and reused when the view is recreated. A plain click
        // asks to delete the row; a long click opens it.
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    SmsTabScreen.this.showDeleteDialog(position);
                }

                @Override
                public void onItemLongClick(View v, int position) {
                    // ignore repeated clicks within one second
                    long now = SystemClock.elapsedRealtime();
                    // AppConstants.timestamp is static and only updated on accepted clicks. With
                    // the last accepted click at 5000 ms, a click at 5600 ms gives 600 and is
                    // dropped, while one at 6200 ms gives 1200 and proceeds.
                    long deltaTime = now - AppConstants.timestamp;
                    if (deltaTime < 1000) {
                        return;
                    }
                    AppConstants.timestamp = SystemClock.elapsedRealtime();
                    // The name comes from the row's display_name view and is stored on the opened
                    // conversation; a row without that view passes an empty name.
                    TextView tvTitle = (TextView) v.findViewById(R.id.display_name);
                    CharSequence contactName = tvTitle != null ? tvTitle.getText() : "";

                    SmsTabScreen.this.openConversationAt(position, contactName);
                    // When a chat is opened from a search, the window mode is reset, the keyboard
                    // is hidden and the search is collapsed.
                    if (SmsTabScreen.this.isSearchExpanded()) {
                        Activity activity = SmsTabScreen.this.getActivity();
                        if (activity != null) {
                            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                        SmsTabScreen.this.hideKeyboardForView(SmsTabScreen.this.searchItem.getActionView());
                        SmsTabScreen.this.collapseSearch();
                    }
                }
            };
        }

        // The adapter calls back into this fragment for selection state (isSelected,
        // toggleSelection, getItems) as well as for filter results and item selection.
        this.adapter = new ConversationListAdapter(this, this.itemClickListener);

        this.adapter.setSelectionHelper(this);
        this.adapter.eventListener = this;

        if (getActivity() instanceof ToolbarController) {
            this.toolbarController = (ToolbarController) getActivity();
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.tab_sms_recycler_view);
        // Every scroll adds its dy to scrollOffset; apart from this, only scrollToTop changes it.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                SmsTabScreen.this.scrollOffset = SmsTabScreen.this.scrollOffset + dy;
            }
        });
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(listLayoutManager);
        recyclerView.setAdapter(this.adapter);
        // Must come after the adapter is created, because reloadConversations returns early while
        // adapter is null.
        reloadConversations();

        initContactChangeReceiver();
        registerEventListeners();
        backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

            }
        };
        // Registered on the activity's fragment manager, and removed in onDestroyView using the
        // same listener object.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // While a chat is open, this tab adds nothing to the menu.
        if (ChatNavigator.Navigator.isChatOpen()) {
            return;
        }

        if (menu != null && getActivity() != null) {
            menu.clear();
            inflater.inflate(R.menu.tab_sms_menu, menu);

            // deleteEnabled carries the last value from setDeleteEnabled, so a menu created after
            // the list loaded still gets the right enabled state.
            deleteHistoryItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);

            searchItem = menu.findItem(R.id.searchSms);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both handled items still fall through to the superclass call, and its result is
            // returned.
            case R.id.delete_history_list:
                showDeleteAllDialog();
                break;
            case R.id.settings_button:
                openSettings();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The flag set by openConversationAt makes one prepare pass skip the clear and re-inflate
        // below, then resets itself.
        if (suppressOptionsMenu) {
            suppressOptionsMenu = false;
            super.onPrepareOptionsMenu(menu);
            return;
        }

        if (menu != null && getActivity() != null) {
            // The menu is cleared and re-inflated on every prepare, so the item references and the
            // search view's listeners below are set up again each time.
            menu.clear();
            getActivity().getMenuInflater().inflate(R.menu.tab_sms_menu, menu);

            deleteHistoryItem = menu.findItem(R.id.delete_history_list).setEnabled(deleteEnabled);
            searchItem = menu.findItem(R.id.searchSms);

            // The delete-history item shows only when the adapter has at least one item.
            if (adapter.getItemCount() > 0) {
                deleteHistoryItem.setVisible(true);
            } else {
                deleteHistoryItem.setVisible(false);
            }

            searchItem.setVisible(true);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Integer.MAX_VALUE removes the search view's width cap, so it can span the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

            LinearLayout searchEditTextFrame = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);
            if (searchEditTextFrame != null) {
                // Left and right margins are zeroed while the top and bottom margins are kept, and
                // the same params object is given to the text field.
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchEditTextFrame.getLayoutParams();
                params.setMargins(0, params.topMargin, 0, params.bottomMargin);
                searchAutoComplete.setLayoutParams(params);
            }

            searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
            searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
            searchAutoComplete.setHintTextColor(getResources().getColor(R.color.search_view_text_color));
            searchAutoComplete.setHint(R.string.search);

            // Focus drives both the FAB, which is passed the inverse of focus, and the toolbar.
            // Losing focus while the search stays expanded lets the toolbar scroll away; every
            // other case pins it.
            searchView.setOnQueryTextFocusChangeListener((view, focused) -> {
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().hideShowFABButton(!focused);
                }
                if (!focused && isSearchExpanded()) {
                    showSearchInput();
                } else {
                    hideSearchInput();
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text equal to lastSearchQuery is not filtered again and only re-pins the
                    // toolbar. Returning false leaves default handling to the SearchView.
                    if (SmsTabScreen.this.lastSearchQuery.equals(newText)) {
                        SmsTabScreen.this.hideSearchInput();
                    } else {
                        SmsTabScreen.this.lastSearchQuery = newText;
                        SmsTabScreen.this.applySearchFilter(SmsTabScreen.this.lastSearchQuery);
                    }

                    return false;
                }
            });

            // Searchable info is attached only when both the search service and the activity's
            // component name are available.
            if (searchManager != null && getActivity().getComponentName() != null) {

                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            }
            super.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with startMuteTimer in onResume.
        getMuteService().stopMuteTimer();
    }

    /**
     * Undoes the registrations made in onCreateView. The activity must still be attached, since
     * the receiver and the back-stack listener are removed through it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cancelSearchTask();
        unregisterContactReceiver();
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
    }

    private void unregisterContactReceiver() {
        getActivity().unregisterReceiver(this.contactChangeReceiver);
        NotificationCenter.eventBus.removeObserver(this);
    }

    /**
     * Unlike notifyAdapterAndClearSelection, rows are unchecked one by one by posting
     * CONVERSATION_LIST_ITEM_SET_UNCHECKED for each jid, instead of redrawing the whole list. With
     * no selection or no adapter, nothing happens.
     */
    public void exitSelectionMode() {
        if (this.selectedJids.size() <= 0 || adapter == null) return;

        if (this.toolbarController != null) {
            this.toolbarController.setVisibilityToolbar();
        }

        for (int i = 0; i < this.selectedJids.size(); i++) {
            final String jid = this.selectedJids.get(i);
            NotificationCenter.eventBus.postNotification(NotificationCenter.EventType.CONVERSATION_LIST_ITEM_SET_UNCHECKED, jid);
        }
        this.selectedJids.clear();
    }

    public void refreshChangedConversations() {
        if (adapter != null) {
            this.adapter.refreshChangedConversations();
        }
    }

    public boolean isListLoaded() {
        // True only when the view exists and the adapter holds at least one item.
        return adapter != null && recyclerView != null && adapter.getItemCount() > 0;
    }

    /**
     * Scrolls a list that is not at its top back to the top; false when it already is there.
     */
    public boolean scrollToTop() {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // The first fully visible position is 0 at the top and -1 when no item is fully visible;
        // both count as already at the top.
        if (manager == null || manager.findFirstCompletelyVisibleItemPosition() <= 0) {
            return false;
        }
        recyclerView.smoothScrollToPosition(0);
        scrollOffset = 0;
        return true;
    }

    public boolean collapseSearch() {
        // Reports whether a search item exists, not whether anything was actually expanded.
        if (this.searchItem != null) {
            MenuItemCompat.collapseActionView(this.searchItem);
            return true;
        }
        return false;
    }

    @Override
    public void buttonsClick(int index) {
        // Index 0 leaves selection mode, and indexes 1 to 6 match the MessageButton ids. Mute and
        // pin actions clear the selection right away; delete clears it only through its dialog.
        switch (index) {
            case 0:
                exitSelectionMode();
                break;
            case 1:
                // Both mute cases pass the selection to the same inherited mute dialog through
                // changeMuteState. An empty selection skips the dialog but still clears the
                // selection.
                List<Conversation> toUnmute = getSelectedConversations();
                if (toUnmute.size() != 0) {
                    changeMuteState(toUnmute);
                }
                notifyAdapterAndClearSelection();
                break;
            case 2:
                List<Conversation> toMute = getSelectedConversations();
                if (toMute.size() != 0) {
                    changeMuteState(toMute);
                }
                notifyAdapterAndClearSelection();
                break;
            case 3:
                // The toast comes before pinning, so it reads the pin state as it was before the
                // change.
                showPinnedToast();
                setConversationsPinned(getSelectedConversations(), true);
                notifyAdapterAndClearSelection();
                break;
            case 4:
                showPinnedToast();
                setConversationsPinned(getSelectedConversations(), false);
                notifyAdapterAndClearSelection();
                break;
            case 5:
                AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
                builder.setMessage(R.string.delete_selected_conversation);
                // Confirming deletes every selected conversation and clears the selection;
                // cancelling only redraws and clears the selection.
                builder.setPositiveButton(getContext().getString(R.string.delete).toUpperCase(), (dialog, which) -> {
                    deleteSelectedConversations();
                });
                builder.setNegativeButton(getContext().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
                    notifyAdapterAndClearSelection();
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The dialog width is set after show(), once the dialog's window is in use.
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                DialogUtils.styleDialog(dialog);
                break;
            case 6:
                // The theme is applied to the fragment's context before the PopupMenu is built
                // from it. Without a context, no menu is shown.
                if (getContext() != null) {
                    getContext().setTheme(R.style.ConversationTheme);
                } else {
                    return;
                }

                // The popup is anchored to the bar's menu button, looked up by
                // MENU_MESSAGE_BUTTON's id, and each chosen item goes to onMoreMenuItem.
                PopupMenu popup = new PopupMenu(getContext(), this.extendedBar.getItemByTag(MessageButton.MENU_MESSAGE_BUTTON.buttonId));
                popup.getMenuInflater().inflate(R.menu.extend_bar_menu, popup.getMenu());
                popup.setGravity(Gravity.END);
                popup.setOnMenuItemClickListener(item -> {
                    onMoreMenuItem(item);
                    return false;
                });
                popup.show();
                break;
        }
    }

    /**
     * The query is stored in the static searchQuery before filtering starts. On the forward
     * screen, kicked groups are hidden from the filter's results.
     */
    public void applySearchFilter(String query) {
        cancelSearchTask();
        searchQuery = query;
        ConversationListAdapter.ConversationFilter conversationFilter = (ConversationListAdapter.ConversationFilter) this.adapter.getFilter();
        conversationFilter.hideKicked = screenType == SmsTabType.FORWARD_SCREEN;
        conversationFilter.filter(query);
    }

    public void reloadConversations() {
        // Runs the search with an empty query on the calling thread, which fetches the full list,
        // hiding kicked groups only on the forward screen. The result is computed even when the
        // adapter is null, then discarded.
        final List<Object> conversations = ChatMessageUtils.searchConversations("", screenType == SmsTabType.FORWARD_SCREEN);

        if (adapter == null) {
            return;
        }

        // An empty result shows the no-results text. Otherwise, if the fragment is attached, the
        // empty layout becomes invisible while still taking space.
        if (conversations.size() == 0) {
            showNoResults();
        } else {
            if (isAdded()) {
                showNoMessages();
            }
        }
        // The adapter receives the current searchQuery along with the items.
        if (conversations != null) adapter.replaceItems(conversations, searchQuery);
        // Without a search, the delete item's enabled state follows the item count. A list of
        // nothing, or of a single ChatHeaderItem, counts as empty: [header] shows the no-messages
        // layout, while [header, conversation] hides it.
        if ((searchQuery == null || searchQuery.isEmpty())) {
            setDeleteEnabled(this.deleteHistoryItem, conversations.size() != 0);
            if (conversations.size() == 0 || (conversations.size() == 1 && conversations.get(0) instanceof ChatHeaderItem)) {
                noMessagesTitle.setText(R.string.no_messages_title);
                noMessagesLayout.setVisibility(View.VISIBLE);
            } else {
                noMessagesLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * INVISIBLE keeps the empty layout's space, unlike the GONE used elsewhere in this class.
     */
    private void showNoMessages() {
        noMessagesTitle.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.INVISIBLE);
    }

    private void showNoResults() {
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noMessagesTitle.setText(R.string.no_found_results);
    }

    /**
     * The flag is kept even when the menu item does not exist yet, so the next menu creation
     * applies it.
     */
    private void setDeleteEnabled(final MenuItem item, boolean enabled)
    {
        deleteEnabled = enabled;
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    public List<Object> getConversationItems() {
        return this.adapter.getItems();
    }

    @Override
    public List<String> getItems() {
        return this.selectedJids;
    }

    public boolean isSearchExpanded() {
        return this.searchItem != null && MenuItemCompat.isActionViewExpanded(this.searchItem);
    }

    public void notifyAdapterChanged() {
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Acts only when the tab becomes hidden while attached: an existing selection is refreshed
        // and cleared, so no selection remains after leaving the tab.
        if (getActivity() == null || isVisibleToUser == true) {
            return;
        }

        if (isReady()) {
            refreshChangedConversations();
            notifyAdapterAndClearSelection();
        }
    }

    public void openSettings() {
        getNavigator().showFragment(SmsSettingsFragment.class, null, null, false);
    }

    /**
     * With a selection and an adapter, this redraws the whole list, restores the toolbar and
     * clears the selection. Without an adapter, the selection is kept.
     */
    public void notifyAdapterAndClearSelection() {

        if (this.selectedJids.size() > 0) {
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
                if (this.toolbarController != null) {
                    this.toolbarController.setVisibilityToolbar();
                }

                this.selectedJids.clear();
            }
        }
    }


    /**
     * Only CHAT_CONTACTS entries get a dialog; other entry types and a null item do nothing, and
     * the negative button just dismisses.
     */
    public void showDeleteDialog(int index) {
        MediaEntry e = (MediaEntry) adapter.getItem(index);

        if (e == null)
            return;

        switch (e.getType()) {
            case CHAT_CONTACTS:
                final Conversation conversation = (Conversation) e;
                String title;
                // A group uses its group's name, or "Group" when the group object is missing. A
                // personal chat normalizes its display number with PhoneUtils.getCountryCode() to
                // find a contact and shows the contact's name, else its number, falling back to
                // the conversation's display number.
                if (conversation.isGroup()) {
                    ZangiGroup group = conversation.getZangiGroup();
                    title = group != null ? group.getFiledName() : "Group";
                } else {
                    ZangiContact contact = getContactImporter().findContact(PhoneUtils.normalizeNumber(conversation.getDisplayNumber(), PhoneUtils.getCountryCode(), false));
                    if (contact != null) {
                        title = (contact.getName() != null ? contact.getName() : contact.getDisplayNumber());
                    } else {
                        title = conversation.getDisplayNumber();
                    }
                }
                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(title);
                builder.setMessage(R.string.delete_conversation);
                builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes through the repository without touching the adapter row here,
                        // then collapses a search that was left expanded.
                        getContactRepository().deleteConversation(conversation);
                        AudioRouter.INSTANCE.refresh();
                        if (isSearchExpanded()) {
                            collapseSearch();
                        }
                    }
                });
                builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);

                Dialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isSelected(String text) {
        return this.selectedJids.contains(text);
    }

    /**
     * Delegates to the inherited mute dialog with the given conversations.
     */
    public void changeMuteState(List<Conversation> conversations) {
        showMuteDialogForConversations(conversations);
    }

    /**
     * Rebuilds buttonsMap from scratch on every toggle and adds or removes text in selectedJids.
     * The first selection switches the toolbar to the selection menu, removing the last one
     * switches it back, and the return value says whether text was added; onItemSelected completes
     * the map afterwards.
     */
    @Override
    public boolean toggleSelection(String text) {
        this.buttonsMap = new LinkedHashMap();

        boolean addedIntoSelection;
        if (this.selectedJids.contains(text)) {
            // On removal, the unmute id with the mute icon is put first. That fixes the key's
            // position at the front even if the branch below replaces its icon.
            this.buttonsMap.put(MessageButton.UNMUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_mute);
            this.selectedJids.remove(text);
            addedIntoSelection = false;
        } else {
            this.selectedJids.add(text);
            if (this.selectedJids.size() == 1) {
                // toolbarController must be set whenever selection starts or ends, since both
                // toolbar calls in this method are unguarded.
                this.toolbarController.setVisibilityMenu();
            }
            addedIntoSelection = true;
        }

        if (isReady()) {
            if (this.extendedBar != null && this.extendedBar.getCountOfSelectionTextView() != null) {
                this.extendedBar.getCountOfSelectionTextView().setText(String.valueOf(this.selectedJids.size()));
            }
        } else {
            this.toolbarController.setVisibilityToolbar();
        }
        // A single personal conversation hides both mute buttons. Otherwise both are shown, and
        // the map gets one mute entry: id 2 with the unmute icon when any selection is muted, else
        // id 1 with the mute icon.
        if (this.selectedJids.size() == 1 && getSelectedConversations().get(0).isPersonal()) {
            if (this.extendedBar != null) {
                this.extendedBar.isShowInfoOrCopyOrReplyButton(false, MessageButton.MUTE_MESSAGE_BUTTON.buttonId);
                this.extendedBar.isShowInfoOrCopyOrReplyButton(false, MessageButton.UNMUTE_MESSAGE_BUTTON.buttonId);
            }
        } else {
            if (isAnyMuted()) {
                this.buttonsMap.put(MessageButton.MUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_unmute);
            } else {
                this.buttonsMap.put(MessageButton.UNMUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_mute);
            }
            if (this.extendedBar != null) {
                this.extendedBar.isShowInfoOrCopyOrReplyButton(true, MessageButton.MUTE_MESSAGE_BUTTON.buttonId);
                this.extendedBar.isShowInfoOrCopyOrReplyButton(true, MessageButton.UNMUTE_MESSAGE_BUTTON.buttonId);
            }
        }

        // The pin entry follows the same pattern: id 4 with the unpin icon when any selected
        // conversation is pinned, else id 3 with the pin icon. For two unmuted selections with one
        // pinned, the map ends with id 1, then id 4.
        if (isAnySelectedPinned()) {
            this.buttonsMap.put(MessageButton.PIN_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_unpin);
        } else {
            this.buttonsMap.put(MessageButton.UNPIN_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_pin);
        }

        return addedIntoSelection;
    }

    public void loadConversations(boolean update) {
        // Runs on the application executor; the results are applied in onPostExecute on the main
        // thread.
        new SmsTabScreen.LoadConversationsTask(SmsTabScreen.this, update).executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * With a non-empty searchQuery, the row is not updated in place: a database lookup runs
     * instead and its onPostExecute updates the row. Without a search, the row is updated and
     * the list jumps to the top only if the user has scrolled less than one searched-item height.
     * For example, with a 72 px item height, an offset of 40 px scrolls back to 0, while 300 px
     * leaves the position alone.
     */
    private void openConversation(String jid, Boolean changePosition) {
        // A null or empty jid skips the in-place update and goes to lookupConversation, which
        // returns at once for null.
        if (jid == null || jid.isEmpty()) {
            onConversationChanged(jid);
            return;
        }

        if (searchQuery != null && !searchQuery.equals("")) {
            lookupConversation(jid, false);
            return;
        }

        adapter.updateConversation(jid, changePosition);
        updateEmptyView();

        if (this.scrollOffset < getActivity().getResources().getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void onConversationChanged(String jid) {
        lookupConversation(jid, false);
        Logger.debug(LOG_TAG, "!!!!!Receive " + jid);
    }

    /**
     * Fetches one conversation by jid in the background. On the main thread it then updates that
     * row, or removes the row for searchJid when nothing was found, and recomputes the delete
     * state and the empty view from the adapter size.
     */
    private static class ConversationLookupTask extends AsyncTask<String, Void, java.util.List<Conversation>> {
        private SmsTabScreen screen;
        private String searchJid;

        @Override
        protected java.util.List<Conversation> doInBackground(String... params) {
            List<Conversation> conversations = new ArrayList<>();
            Conversation convFromDb = getContactRepository().getConversation(params[0]);
            // A null result from the emoji step means no conversation, which gives an empty result
            // list.
            Conversation result = SmileGetterItem.Companion.parseEmojiForConv(convFromDb);
            if (result != null) {
                conversations.add(result);
            }
            return conversations;
        }

        private ConversationLookupTask(SmsTabScreen screen, String jid, boolean update) {
            this.screen = screen;
            this.searchJid = jid;
        }

        @Override
        protected void onPostExecute(final List<Conversation> items) {
            super.onPostExecute(items);

            if (screen.adapter == null) return;
            if (items.size() > 0) {
                for (Conversation conv : items) {
                    screen.adapter.updateConversation(conv.getConversationJid(), false);
                }
            } else {
                screen.adapter.removeConversation(searchJid);
            }
            screen.setDeleteEnabled(screen.deleteHistoryItem, screen.adapter.getSize() != 0);
            // The empty layout shows only when both the lookup and the adapter are empty. For
            // example, deleting the last conversation removes its row, the size becomes 0, and the
            // no-messages layout appears with the delete item hidden.
            if (items.size() == 0 && screen.adapter.getSize() == 0) {
                screen.noMessagesTitle.setText(R.string.no_messages_title);
                screen.noMessagesLayout.setVisibility(View.VISIBLE);
                screen.deleteHistoryItem.setVisible(false);
            } else {
                screen.noMessagesLayout.setVisibility(View.GONE);
                screen.deleteHistoryItem.setVisible(true);
            }

        }
    }

    public void lookupConversation(String jid, boolean update) {
        if (jid == null)
            return;

        // The jid is stored in the task for the removal case and is also passed as the background
        // parameter.
        new SmsTabScreen.ConversationLookupTask(SmsTabScreen.this, jid, update).executeOnExecutor(MainApplication.Companion.getExecutor(), jid);
    }

    /**
     * Unlike the lookup task, this uses getItemCount and touches neither the title nor the delete
     * item.
     */
    void updateEmptyView() {
        if (adapter.getItemCount() == 0) {
            noMessagesLayout.setVisibility(View.VISIBLE);
        } else {
            noMessagesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFilterResult(List<Object> items) {
        if (items == null) {
            return;
        }

        if (adapter == null) {
            return;
        }

        if (items.size() == 0) {
            showNoResults();
        } else {
            if (isAdded()) {
                showNoMessages();
            }
        }
        if ((searchQuery == null || searchQuery.isEmpty())) {
            setDeleteEnabled(this.deleteHistoryItem, items.size() != 0);
            if (items.size() == 0 || (items.size() == 1 && items.get(0) instanceof ChatHeaderItem)) {
                noMessagesTitle.setText(R.string.no_messages_title);
                noMessagesLayout.setVisibility(View.VISIBLE);
                deleteHistoryItem.setVisible(false);
            } else {
                noMessagesLayout.setVisibility(View.GONE);
                deleteHistoryItem.setVisible(true);
            }
        }
    }

    /**
     * Runs after toggleSelection, which creates buttonsMap. The delete and menu buttons are put last
     * so they follow the mute and pin entries. A new ExtendedBar is built on each call and handed
     * to the long-click listener.
     */
    @Override
    public void onItemSelected(ConversationListItem contact) {
        this.buttonsMap.put(MessageButton.DELETE_MESSAGE_BUTTON.buttonId, R.drawable.ic_drowbale_delete_button_tab_sms_screen);
        this.buttonsMap.put(MessageButton.MENU_MESSAGE_BUTTON.buttonId, R.drawable.ic_more);

        this.extendedBar = new ExtendedBar(getContext(), this.buttonsMap);
        this.extendedBar.setDelegate(this);

        if (this.itemLongClickListener != null) {
            this.itemLongClickListener.onItemLongClicked(this.extendedBar);
        }
    }


    private void openConversationAt(int index, CharSequence contactName) {
        // The menu-suppression flag is set before anything else, even when the entry turns out to
        // be null.
        suppressOptionsMenu = true;

        MediaEntry e = (MediaEntry) this.adapter.getItem(index);

        if (e == null)
            return;

        switch (e.getType()) {
            case CHAT_CONTACTS:
                final Conversation conversation = (Conversation) e;
                // The row's displayed name is stored on the conversation before navigation.
                conversation.setConversationName(contactName.toString());
                ChatNavigator.Navigator.openConversation(conversation, getActivity(), R.id.drawer_layout, null, false, false);
                break;
            case ZANGI_CONTACT:
                ZangiContact contact = (ZangiContact) e;
                // A contact row opens a dialog of that contact's numbers instead of a chat.
                showContactNumbersDialog(contact);
                break;
            case ZANGI_MESSAGE:
                ZangiMessage msg = (ZangiMessage) e;
                // A message row opens the conversation of the message's chat, with its unread
                // count reset to 0, marked complete, and the message id passed to the navigator.
                // Nothing opens if that conversation is not found.
                Conversation msgConv = getContactRepository().getConversation(msg.getChat());
                if (msgConv != null) {
                    if (msgConv.getUnreadSmsCount() > 0) {
                        msgConv.setUnreadSmsCount(0);
                    }
                    msgConv.setComplete(true);
                    ChatNavigator.Navigator.openConversation(msgConv, getActivity(), R.id.drawer_layout, new Long(msg.getId()), false, false);
                }
                break;
            default:
                break;
        }

    }

    public void onMoreMenuItem(MenuItem item) {
        // Both ids are checked independently; the actions match the options menu's settings and
        // delete-all items.
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }
        if (item.getItemId() == R.id.delete_history_list_more) {
            showDeleteAllDialog();
        }
    }

    public void showDeleteAllDialog() {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.delete_all_conversations);
        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After clearing, the last search text is applied again so the adapter re-filters,
                // and the home toolbar is restored.
                getContactRepository().clearConversations();
                AudioRouter.INSTANCE.refresh();
                applySearchFilter(lastSearchQuery);
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().setVisibilityToolbar();
                }

                SmsTabScreen.this.onPhoneNumberChanged("ScreenTAbSms all");
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);

        Dialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setConversationsPinned(List<Conversation> conversations, boolean pinned) {
        for (int i = 0; i < conversations.size(); i++) {
            getContactRepository().updatePinned(conversations.get(i), pinned);
        }

        // Each conversation is updated through the repository first; then the adapter is re-sorted
        // and fully redrawn, since a pin change can move rows.
        adapter.sortItems();
        notifyAdapterChanged();
    }

    /**
     * Implemented outside this fragment; it receives the ExtendedBar built for each selection
     * change.
     */
    public interface ItemLongClickListener {

        void onItemLongClicked(final ExtendedBar extendedBar);
    }
}
