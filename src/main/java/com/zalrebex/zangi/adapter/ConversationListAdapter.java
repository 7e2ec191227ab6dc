/*
 * Backs the chat list screen's RecyclerView with one shared list of entries: conversations,
 * section titles, contacts, searched messages and a header item. Each entry is bound to a view
 * holder chosen by its type value. Outside search the list holds conversations ordered by
 * sortItems, and updateConversation and removeConversation patch single rows as storage changes.
 * Search runs through ConversationFilter, whose result replaceItems swaps in together with the
 * search key that the binders then highlight. A SearchFilter must be set through
 * setSelectionHelper before conversation rows bind, because tap handling and the selected state
 * both read it; long-press selection is reported through AdapterEventListener.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.FileExtensionType;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.managers.TypingManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.SmileGetterItem;
import com.zalrebex.zangi.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.utils.FastDateTimeUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.listeners.ItemClickListener;
import com.zalrebex.zangi.listeners.SearchFilter;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.chatlist.ChatHeaderItem;
import com.zalrebex.zangi.screens.chatlist.ChatHeaderViewHolder;
import com.zalrebex.zangi.screens.chatlist.ConversationViewHolder;
import com.zalrebex.zangi.screens.chatlist.MessageViewHolder;
import com.zalrebex.zangi.screens.chatlist.SectionViewHolder;
import com.zalrebex.zangi.screens.utils.ContactViewHolder;
import com.zalrebex.zangi.utils.ChatMessageUtils;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.TextMeasureUtils;
import com.zalrebex.zangi.utils.ThumbnailCache;
import com.zalrebex.zangi.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = ConversationListAdapter.class.getCanonicalName();
    /**
     * Receives selection and filter-result callbacks; publishResults calls it without a null
     * check, so it must be set before any filter result is published.
     */
    public AdapterEventListener eventListener;
    private Context context;
    /**
     * Holds the selected conversation JIDs and whether selection mode is on; setSelectionHelper
     * never replaces it with null once it is set.
     */
    private SearchFilter selectionHelper;
    /**
     * A synchronized wrapper, so ConversationFilter can copy it on its worker thread while holding
     * the list's own lock. Every entry must implement MediaEntry, because getItemViewType casts
     * each one.
     */
    private List<Object> items = Collections.synchronizedList(new ArrayList<Object>());
    private ItemClickListener clickListener;
    /**
     * The current search text, lowercased by the filter; when it is null or empty the list is the
     * plain conversation list, and getItemViewType only recomputes dividers when it is non-empty.
     */
    private String searchKey;
    /**
     * The own number, used as the reference when the filter and the profile task normalize contact
     * numbers into JIDs.
     */
    private String ownJid;
    /**
     * Two conversation row views built in the constructor; once enableViewReuse has run,
     * onCreateViewHolder hands them out before it creates new ones.
     */
    private ArrayList<ConversationListItem> cachedItemViews;
    /**
     * Written by getItemViewType and read by the binders, so it describes the row whose type was
     * computed most recently.
     */
    private boolean showDivider = true;
    private Boolean reuseCachedViews = false;
    /**
     * Result of the latest long-press toggle; true means that conversation has just become
     * selected.
     */
    boolean itemSelected = false;

    public ConversationListAdapter(Fragment fragment, ItemClickListener listener) {
        // The fragment must already be attached here, since its context is kept for inflating
        // rows, loading resources and building the cached row views.
        context = fragment.getContext();
        setClickListener(listener);
        ownJid = PhoneUtils.getCurrentNumber();

        cachedItemViews = new ArrayList<>();
        cachedItemViews.add(new ConversationListItem(context));
        cachedItemViews.add(new ConversationListItem(context));
    }

    /**
     * Orders conversations with pinned before unpinned. Pinned ones go by later pin date first,
     * with ties broken by later update date; unpinned ones go by later update date first. Example:
     * pinned A (pin 200), pinned B (pin 100) and unpinned C (update 900) sort as A, B, C, even
     * though C was updated last. A pair where either entry is not a Conversation compares as
     * equal, and Collections.sort is stable, so equal pairs keep their order.
     */
    public void sortItems() {
        Collections.sort(items, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof Conversation && o2 instanceof Conversation) {
                    Conversation conv1 = (Conversation) o1;
                    Conversation conv2 = (Conversation) o2;
                    if (conv1.isPinned() && conv2.isPinned()) {
                        if (conv1.getPinnedDate() > conv2.getPinnedDate())
                            return -1;
                        else if (conv1.getPinnedDate() < conv2.getPinnedDate())
                            return 1;
                        else {
                            if (conv1.getLastUpdateDate() > conv2.getLastUpdateDate())
                                return -1;
                            else if (conv1.getLastUpdateDate() < conv2.getLastUpdateDate())
                                return 1;
                        }
                    } else if (!conv1.isPinned() && !conv2.isPinned()) {
                        if (conv1.getLastUpdateDate() > conv2.getLastUpdateDate())
                            return -1;
                        else if (conv1.getLastUpdateDate() < conv2.getLastUpdateDate())
                            return 1;
                    } else {
                        if (conv1.isPinned() && !conv2.isPinned()) return -1;
                        else if (!conv1.isPinned() && conv2.isPinned()) return 1;
                    }
                }
                return 0;
            }
        });
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Redraws the rows after the live durations were checked; callable from any thread.
     */
    public void updateLiveDurations() {
        MainApplication.Companion.getMainHandler().post(this::notifyDataSetChanged);
    }

    /**
     * Also prepares the chat navigator; from then on, type 1 rows take the two views prebuilt in
     * the constructor before any new ones are made.
     */
    public void enableViewReuse() {
        ChatNavigator.Navigator.prepare();
        reuseCachedViews = true;
    }

    @Override
    public Filter getFilter() {
        return new ConversationFilter();
    }

    /**
     * Returns null for a position at or past the end; a negative position reaches the list and
     * throws.
     */
    public Object getItem(int position) {
        if (position >= getSize()) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The view type is the entry's own type value. During search the method also sets showDivider:
     * it is hidden on the last row and on any row whose next row has a different type, and shown
     * otherwise. Example: in [chat title, conversation, conversation, messages title], position 1
     * keeps its divider because position 2 is also a conversation, while position 2 hides it
     * because a title follows. Outside search showDivider keeps its previous value.
     */
    @Override
    public int getItemViewType(int position) {
        MediaEntry entry = (MediaEntry) this.items.get(position);
        int type = entry.getType().getValue();
        if (!TextUtils.isEmpty(searchKey)) {
            int listsize = items.size();
            if (position == listsize - 1) showDivider = false;
            else if (position < items.size() - 1) {
                MediaEntry entryNext = (MediaEntry) this.items.get(position + 1);
                showDivider = entry.getType().getValue() != entryNext.getType().getValue() ? false : true;
            } else showDivider = true;
        }

        return type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Positions past the end are skipped; the item itself is read at the holder's adapter
        // position, not at the passed position.
        if (this.items == null || position <= this.items.size() - 1) {
            final Object item = this.items.get(holder.getAdapterPosition());
            final int itemViewType = holder.getItemViewType();

            // In selection mode, a tap on a conversation row toggles that row's JID and repaints
            // its selected state, and taps on other row types do nothing. Outside selection mode
            // the tap goes to clickListener.onItemLongClick. Conversation rows look up their index
            // by JID at tap time, because updateConversation can move a row after it was bound;
            // other rows report the position captured at bind.
            holder.itemView.setOnClickListener(view -> {
                if (selectionHelper != null && selectionHelper.isReady()) {
                    if (itemViewType == 1) {
                        ConversationListItem itemView = (ConversationListItem) view;
                        Conversation item1 = itemView.getConversation();
                        itemView.setItemSelected(selectionHelper.toggleSelection(item1.getConversationJid()));
                    }
                } else {
                    if (view instanceof ConversationListItem) {
                        ConversationListItem itemView = (ConversationListItem) view;
                        Conversation item1 = itemView.getConversation();
                        clickListener.onItemLongClick(view, indexOfItem(item1));
                    } else {
                        clickListener.onItemLongClick(view, position);
                    }
                }
            });
            // view types: 0, 2, 5 section titles; 1 conversation; 4 contact; 6 message; 7 header
            switch (itemViewType) {
                // Types 0, 2 and 5 share SectionViewHolder and differ only in the title string set
                // here.
                case 0:
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                    sectionViewHolder.titleView.setText(context.getString(R.string.chat_contacts));
                    break;
                // Reads selectionHelper without a null check, so it must be set before any
                // conversation row binds; the search key, selected state and typing info are all
                // set before configureItem is given the conversation.
                case 1:
                    Conversation conversation = (Conversation) item;
                    ConversationListItem view = (ConversationListItem) holder.itemView;
                    view.setSearchKey(searchKey);
                    view.setItemSelected(selectionHelper.isSelected(conversation.getConversationJid()));
                    view.setMTypingObjectInfo(TypingManager.INSTANCE.getTypingObject());
                    view.configureItem(conversation);

                    if (showDivider) view.dividerView.setVisibility(View.VISIBLE);
                    else view.dividerView.setVisibility(View.GONE);

                    // A long press toggles selection for the row's JID and keeps the result in
                    // itemSelected; the event listener hears only about rows that became selected,
                    // not rows that were deselected.
                    view.setDelegate(new ConversationListItem.ItemLongClickDelegate() {
                        @Override
                        public void onItemLongClick(ConversationListItem object) {
                            Conversation conversation = object.getConversation();
                            String m_zid = conversation.getConversationJid();
                            itemSelected = selectionHelper.toggleSelection(m_zid);

                            object.setItemSelected(itemSelected);

                            if (eventListener != null && itemSelected) {
                                eventListener.onItemSelected(object);
                            }
                        }
                    });
                    break;
                case 2:
                    SectionViewHolder sectionViewHolder1 = (SectionViewHolder) holder;
                    sectionViewHolder1.titleView.setText(context.getString(R.string.other_contacts));
                    break;
                case 4:
                    ZangiContact contact = (ZangiContact) item;
                    bindContact(contact, (ContactViewHolder) holder, position);
                    break;
                case 5:
                    SectionViewHolder sectionViewHolder2 = (SectionViewHolder) holder;
                    sectionViewHolder2.titleView.setText(context.getString(R.string.messages));
                    break;
                case 6:
                    ZangiMessage zangiMessage = (ZangiMessage) item;
                    bindSearchedMessage((MessageViewHolder) holder, position, zangiMessage);
                    break;
                case 7:
                    // Each header button first restyles both buttons through setButtonSelected,
                    // with the chats button marked active when it is the one pressed, and then
                    // forwards the click to the listener held by the header item.
                    ChatHeaderItem headerItem = (ChatHeaderItem) item;
                    final View.OnClickListener onChatListener = headerItem.getChatsClickListener();
                    final View.OnClickListener onContactsListener = headerItem.getContactsClickListener();
                    final ChatHeaderViewHolder headerViewHolder = (ChatHeaderViewHolder) holder;
                    ((ChatHeaderViewHolder) holder).getChatsButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setButtonSelected(headerViewHolder, true);
                            onChatListener.onClick(v);
                        }
                    });
                    ((ChatHeaderViewHolder) holder).getContactsButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setButtonSelected(headerViewHolder, false);
                            onContactsListener.onClick(v);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Types 0, 2 and 5 inflate the same section layout, and type 1 uses a ConversationListItem
     * built in code. Any type not listed gives a null holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case 1:
                // Removing index 0 on each use means each cached view is handed out at most once;
                // after both are used, every conversation row gets a new view.
                if (cachedItemViews.size() > 0 && reuseCachedViews) {
                    view = cachedItemViews.get(0);
                    cachedItemViews.remove(0);
                } else {
                    view = new ConversationListItem(context);
                }

                holder = new ConversationViewHolder(view);
                break;
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_contact_list_item, parent, false);
                holder = new ContactViewHolder(view);
                break;
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searched_message_item, parent, false);
                holder = new MessageViewHolder(view);
                break;
            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_tab_list_header, parent, false);
                holder = new ChatHeaderViewHolder(view);
                break;
            default:
                holder = null;
        }
        return holder;
    }

    /**
     * For each selected JID, notifies every row whose conversation has that JID, then clears the
     * list returned by the selection helper. The cast means every entry must be a Conversation or
     * null when this runs.
     */
    public void refreshChangedConversations() {
        List<String> selectedItems = selectionHelper.getItems();
        for (String jid : selectedItems) {
            for (int i = 0; i < items.size(); i++) {
                Conversation conv = (Conversation) items.get(i);
                if (conv != null && conv.getConversationJid().equals(jid)) {
                    notifyItemChanged(i);
                }
            }
        }
        selectionHelper.getItems().clear();
    }


    public int getSize() {
        return items.size();
    }

    /**
     * Returns the adapter's live list itself, so a caller that changes it must also send the
     * matching notify calls.
     */
    public List<Object> getItems() {
        return items;
    }

    public void setClickListener(ItemClickListener adapterListener) {
        this.clickListener = adapterListener;
    }

    /**
     * Copies the given entries into the adapter's own list, records the search key the binders
     * highlight, sorts, and redraws every row; the caller's list object is not kept.
     */
    public void replaceItems(List<Object> items, String search) {
        this.items.clear();
        this.items.addAll(items);
        this.searchKey = search;
        sortItems();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first conversation with this JID and notifies just that row. The loop must
     * stop right after the removal, because removing through the list rather than the iterator
     * makes the iterator's next step throw a ConcurrentModificationException.
     */
    public void removeConversation(String jid) {
        int index = 0;
        for (Iterator<Object> it = items.iterator(); it.hasNext(); index++) {
            Object o = it.next();
            if (o instanceof Conversation) {
                if (((Conversation) o).getConversationJid().equals(jid)) {
                    items.remove(index);
                    notifyItemRemoved(index);
                    break;
                }
            }
        }
    }

    /**
     * Reloads the conversation from storage and patches the list. A JID already present is merged
     * into the existing object, which stays in the list; a new JID is inserted where the unpinned
     * conversations begin. Nothing happens for a null JID or for one that storage does not return.
     */
    public void updateConversation(String jid, Boolean moveToTop) {
        if (jid == null) return;
        Conversation conv = ZangiEngine.getInstance().getStorageService().getConversation(jid);
        if (conv == null) return;
        // index counts the pinned conversations passed so far, i.e. where unpinned ones start
        int index = 0;
        if (items.size() != 0) {
            int position = -1;
            for (Iterator<Object> it = this.items.iterator(); it.hasNext(); ) {
                position++;
                Object item = it.next();
                if (item instanceof Conversation) {
                    Conversation ch = (Conversation) item;
                    if (ch.getConversationJid().equals(jid)) {
                        mergeConversation(ch, conv);
                        // The merged object is reinserted at index, the first unpinned slot; a
                        // pinned conversation takes its own position instead and so stays where it
                        // is. Example: in [P1, P2, U1, U2] with U2 updated, index reaches 2 after
                        // the two pinned rows, so U2 moves from 3 to 2 and the list becomes [P1,
                        // P2, U2, U1].
                        if (moveToTop) {
                            items.remove(position);
                            if (conv.isPinned()) index = position;
                            items.add(index, ch);
                            notifyItemMoved(position, index);
                        } else {
                            // Without a move, index points at the matched row so that the change
                            // notification below redraws it.
                            index = position;
                        }
                        notifyItemChanged(index);
                        break;
                    } else if (ch.isPinned()) {
                        index++;
                    } else if (items.size() - 1 == position) {
                        items.add(index, conv);
                        notifyItemInserted(index);
                        notifyItemChanged(index);
                        break;
                    }
                }
            }
            // When every entry scanned was a pinned conversation, index has run up to the list
            // size, so the new conversation is appended after them. Example: [P1, P2] gives index
            // 2, which is past the last position, 1.
            if (index > items.size() - 1) {
                items.add(index, conv);
                notifyItemInserted(index);
                notifyItemChanged(index);
            }
        } else {
            index = 0;
            // An empty list simply gets the conversation as its only row.
            items.add(index, conv);
            notifyItemInserted(index);
            notifyItemChanged(index);
        }
    }

    /**
     * Copies fresh storage data into the object already shown. If both carry the same last message
     * id, that message is updated in place: its status only rises (2 becomes 3, but 3 never drops
     * back to 2), its text and type are replaced, and seen can only turn on. A null or different
     * id replaces the last message outright. Unread count, pin and mute state, and the group are
     * copied in both cases; the display name follows the group only when one exists.
     */
    private void mergeConversation(Conversation toSet, Conversation from) {
        if (from.getZangiMessages().getMsgId() != null && from.getZangiMessages().getMsgId().equals(toSet.getZangiMessages().getMsgId())) {
            if (toSet.getZangiMessages().getMsgStatus() < (from.getZangiMessages().getMsgStatus())) {
                toSet.getZangiMessages().setStatus(from.getZangiMessages().getMsgStatus());
            }
            if (toSet.getZangiMessages().getMsg() != null && from.getZangiMessages().getMsg() != null) {
                if (!toSet.getZangiMessages().getMsg().equals(from.getZangiMessages().getMsg()))
                    toSet.getZangiMessages().setMsg(from.getZangiMessages().getMsg());
            }
            if (toSet.getZangiMessages().getMsgType() != null && from.getZangiMessages().getMsgType() != null) {
                if (!toSet.getZangiMessages().getMsgType().equals(from.getZangiMessages().getMsgType()))
                    toSet.getZangiMessages().setMsgTypeByInt(from.getZangiMessages().getMsgType().ordinal());
            }
            toSet.setIncompleteText(from.getIncompleteText());
            toSet.getZangiMessages().setMsg(from.getZangiMessages().getMsg());
            toSet.setLastMessage(from.getLastMessage());
            toSet.setLastMessageSpanable(from.getLastMessageSpanable());
            if (from.getZangiMessages().isSeen()) {
                toSet.getZangiMessages().setSeen(true);
            }
        } else {
            toSet.setLastMessageId(from.getLastMessageId());
            toSet.setZangiMessages(from.getZangiMessages());
            toSet.setLastMessage(from.getLastMessage());
            toSet.setLastMessageSpanable(from.getLastMessageSpanable());
        }
        if (from.getZangiGroup() != null) {
            toSet.setDisplayName(from.getZangiGroup().getFiledName());
            toSet.setConversationName(toSet.getDisplayName());
        }
        toSet.setZangiGroup(from.getZangiGroup());
        toSet.setUnreadSmsCount(from.getUnreadSmsCount());
        toSet.setPinned(from.isPinned());
        toSet.setCurrentMute(from.getCurrentMute());

    }

    /**
     * Tries equals first, then a JID match among the conversations; that fallback casts the
     * argument, so the argument must be a Conversation whenever equals finds nothing. When nothing
     * matches, it returns 0 rather than -1, so a missing conversation reports the first row.
     */
    public int indexOfItem(Object item) {
        int index = items.indexOf(item);
        if (index < 0) {
            for (int i = 0; i < items.size(); i++) {
                Object o = items.get(i);
                if (o instanceof Conversation) {
                    if (((Conversation) o).getConversationJid().equals(((Conversation) item).getConversationJid())) {
                        return i;
                    }
                }
            }
            index = 0;
        }
        return index;
    }

    /**
     * Passes an empty search text, so bindMessageText takes the displayed text from the message
     * itself. The sender name is then resolved. A chat whose number equals a fixed name string
     * shows that string. An id starting with "gid" shows the stored group's name, or stays blank.
     * Any other id shows the cached contact's name; without one it shows the profile name or
     * default, and a ProfileLoadTask looks the contact up and rewrites the name later.
     */
    private void bindSearchedMessage(final MessageViewHolder holder, int position, ZangiMessage zangiMessage) {
        TextView txtDate = holder.dateView;
        long time = zangiMessage.getTime();
        String formatDate = FastDateTimeUtils.INSTANCE.formatRelativeDate(time);
        txtDate.setText(formatDate);
        bindMessageText(holder, zangiMessage, zangiMessage.getMsgTypeOrdinal(), "", position);

        String jid = PhoneUtils.getNumberFromJid(zangiMessage.getChat());
        if (jid.equalsIgnoreCase("atom call")) {
            holder.nameView.setText(jid);
        } else if (jid.startsWith("gid")) {
            Conversation conversation = NotificationHelper.getInstance().getStorageService().getConversation(jid);
            if (conversation != null && conversation.getZangiGroup() != null) {
                holder.nameView.setText(conversation.getZangiGroup().getFiledName());
            } else {
                holder.nameView.setText("");
            }
        } else {
            ZangiContact zangiContact = NotificationHelper.getInstance().getContactService().getCachedContact(jid);
            if (zangiContact != null) {
                holder.nameView.setText(zangiContact.getName());
            } else {
                Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(jid);
                holder.nameView.setText(ProfileServiceImpl.getDisplayNameOrDefault(profile, jid));
                // The row position goes in as the task parameter and comes back to onPostExecute,
                // where updateContactName drops the result if the holder has since moved to
                // another position.
                new ProfileLoadTask(jid, holder, position).executeOnExecutor(MainApplication.Companion.getExecutor(), position);
            }
        }

        // Uses the divider state left by the latest getItemViewType call.
        if (showDivider) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the text first and tags the view with the message id; setHighlightedText checks that
     * tag before writing text that was built off the main thread, so a recycled view never
     * receives another message's text.
     */
    private void bindMessageText(MessageViewHolder holder, ZangiMessage zangiMessage, int msgType, String searchText, int position) {
        holder.messageView.setText("");
        holder.messageView.setTag(zangiMessage.getMsgId());
        // A message without an id gets no date. Without a search text, only the seven types listed
        // get text, through ChatMessageUtils, and every other type stays blank.
        if (zangiMessage.getMsgId() == null) {
            holder.dateView.setText("");
            if (TextUtils.isEmpty(searchText)) {
                switch (msgType) {
                    case ZangiMessage.JOIN_ROOM:
                    case ZangiMessage.LEAVE_ROOM:
                    case ZangiMessage.GROUP_CHANGE_AVATAR:
                    case ZangiMessage.GROUP_CHANGE:
                    case ZangiMessage.KICK_ROOM:
                    case ZangiMessage.DELETED_MSG:
                    case ZangiMessage.MESSAGE_TYPE_BALANCE:
                        ChatMessageUtils.setMessageText(context, holder.messageView, zangiMessage);
                        break;
                    default:
                        holder.messageView.setText("");
                        break;
                }
            } else {
                setHighlightedText(zangiMessage, searchText, holder.messageView);
            }
        } else {
            switch (msgType) {
                case ZangiMessage.MESSAGE_TYPE_LOCATION:
                    holder.messageView.setText(R.string.location_message);
                    break;
                case ZangiMessage.MESSAGE_TYPE_TEXT:
                    // An unseen incoming message always shows its full text and ignores any search
                    // text; in every other case a non-empty search text wins over the message
                    // text. Called from bindSearchedMessage, the search text is empty, so the
                    // message text is used either way.
                    if (zangiMessage.isIncoming()) {
                        if (zangiMessage.isSeen() || zangiMessage.isSeenDelivered()) {
                            searchText = (TextUtils.isEmpty(searchText)) ? zangiMessage.getMsg() : searchText;
                        } else {
                            searchText = zangiMessage.getMsg();
                        }
                    } else if (TextUtils.isEmpty(searchText))
                        searchText = zangiMessage.getMsg();
                    setHighlightedText(zangiMessage, searchText, holder.messageView);
                    break;
                case ZangiMessage.MESSAGE_TYPE_STICKER:
                    holder.messageView.setText(R.string.sticker_message);
                    break;
                case ZangiMessage.MESSAGE_TYPE_IMAGE:
                case ZangiMessage.MESSAGE_TYPE_THUMB_IMAGE:
                    if (zangiMessage.isGif()) {
                        holder.messageView.setText(R.string.gif_message);
                    } else {
                        holder.messageView.setText(R.string.image_message);
                    }
                    break;
                case ZangiMessage.MESSAGE_TYPE_VIDEO:
                case ZangiMessage.MESSAGE_TYPE_THUMB_VIDEO:
                    holder.messageView.setText(R.string.video_message);
                    break;
                case ZangiMessage.MESSAGE_TYPE_VOICE:
                    holder.messageView.setText(R.string.voice_message);
                    break;
                case ZangiMessage.MESSAGE_TYPE_FILE:
                    ZangiFileInfo zangiFileInfo = zangiMessage.getZangiFileInfo();
                    // A file message without file info returns here, with the text still empty
                    // from the start of the method.
                    if(zangiFileInfo == null) {
                        return;
                    }

                    FileExtensionType fileExtensionType = MediaUtils.getFileExtensionType(zangiFileInfo.getFileType());

                    // Audio files get the audio label; any other extension shows the file name, or
                    // the generic file label when the name is null or empty.
                    switch (fileExtensionType) {
                        case AUDIO:
                            holder.messageView.setText(R.string.audio_message);
                            break;
                        default:
                            if (zangiMessage.getFileName() != null && !zangiMessage.getFileName().isEmpty()) {
                                holder.messageView.setText(zangiMessage.getFileName());
                            } else {
                                holder.messageView.setText(R.string.file_message);
                            }
                            break;
                    }
                    break;
                case ZangiMessage.JOIN_ROOM:
                case ZangiMessage.LEAVE_ROOM:
                case ZangiMessage.GROUP_CHANGE_AVATAR:
                case ZangiMessage.GROUP_CHANGE:
                case ZangiMessage.KICK_ROOM:
                case ZangiMessage.DELETED_MSG:
                case ZangiMessage.MESSAGE_TYPE_BALANCE:
                    ChatMessageUtils.setMessageText(context, holder.messageView, zangiMessage);
                    break;
                default:
                    if (zangiMessage != null) {
                        String msgText = zangiMessage.getMsg();

                        if (msgText != null) {
                            holder.messageView.setText(msgText);
                        } else {
                            holder.messageView.setText("");
                        }

                    } else {
                        holder.messageView.setText("");
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing for a null text.
     */
    void setHighlightedText(ZangiMessage item, String searchText, TextView tvToSet) {
        if (searchText == null) {
            return;
        }
        // without message info the text may contain smileys, so it is parsed off the main thread
        boolean hasEmoj = item.getZangiMessageInfo() == null ? true : (item.getZangiMessageInfo().getHasSmile() == 1 || item.getZangiMessageInfo().getHasSmile() == -1);
        if (hasEmoj) {
            final String s = searchText;
            final ZangiMessage z = item;
            final TextView tv = tvToSet;
            // Parsing runs on the shared executor, and the result is posted back to the main
            // thread. It is applied only if the view's tag still equals this message's id, because
            // the row may have been rebound in the meantime. The search key is read when the
            // posted code runs, not when parsing started.
            MainApplication.Companion.getExecutor().execute(() -> {
                StringBuilder indexesMap = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(s, indexesMap);
                final Spanned span = Html.fromHtml(indexesMap.toString(), new SmileGetterItem(context.getResources(), false), null);
                SmileGetterItem.setCentredSpan(indexesMap, span);

                MainApplication.Companion.getMainHandler().post(() -> {
                    if (tv.getTag() != null && tv.getTag().equals(z.getMsgId())) {
                        ScreenUtils.highlightText(tv, span, searchKey, TextView.BufferType.SPANNABLE);
                    }
                });
            });
        } else {
            // When searchKey is null the raw text is set without smiley parsing; otherwise parsing
            // and highlighting run on the calling thread.
            if (searchKey == null || searchKey == "") {
                tvToSet.setText(searchText);
            } else {
                StringBuilder indexesMap = new StringBuilder();
                SmileGetterItem.Companion.parseEmojisResult(searchText, indexesMap);
                Spanned span = Html.fromHtml(indexesMap.toString(), new SmileGetterItem(context.getResources(), false), null);
                SmileGetterItem.setCentredSpan(indexesMap, span);
                ScreenUtils.highlightText(tvToSet, span, searchKey, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Writes the name only if the holder still sits at the position the lookup started for. A
     * contact's name wins over the profile name, and the search key is highlighted in it. Any
     * exception is logged, not thrown.
     */
    public void updateContactName(int position, ZangiContact contact, Profile profile, MessageViewHolder holder, String jid) {
        try {
            if (holder.itemView != null && holder.getLayoutPosition() == position) {
                String name = contact != null ? contact.getName() : ProfileServiceImpl.getDisplayNameOrDefault(profile, jid);
                ScreenUtils.highlightText(holder.nameView, name, searchKey, TextView.BufferType.SPANNABLE);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Loads an avatar only for contacts with an external id. The source is the first non-empty one
     * among the picture URI suffix, the first number's full form, and the first number normalized
     * with the current country code. With no source, no image load is started. The name is
     * formatted before the search key is highlighted, and the divider is set only when the layout
     * has one.
     */
    private void bindContact(ZangiContact contact, ContactViewHolder holder, int position) {
        if (contact == null) return;
        String uriSource = null;
        if (contact.getExtId() != null) {
            if (!TextUtils.isEmpty(contact.getPpUriSuffix())) {
                uriSource = contact.getPpUriSuffix();
            } else {
                List<ZangiNumber> numbers = contact.numbers;
                if (numbers != null && numbers.size() > 0) {
                    if (!TextUtils.isEmpty(contact.numbers.get(0).getFullNumber())) {
                        uriSource = contact.numbers.get(0).getFullNumber();
                    } else if (!TextUtils.isEmpty(contact.numbers.get(0).getNumber())) {
                        uriSource = PhoneUtils.normalizeNumber(contact.getNumbers().get(0).getNumber(), PhoneUtils.getCountryCode(), true);
                    }
                }
            }
            if (uriSource != null)
                ThumbnailCache.INSTANCE.loadImage(context, holder.avatarView, uriSource, null, false, R.drawable.ic_default_contact_avatar, null);
        }

        // isZangi alone decides whether the icon view is shown or removed from layout.
        if (contact.isZangi()) {
            holder.zangiIconView.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIconView.setVisibility(View.GONE);
        }

        String name = contact.getName();
        name = ScreenUtils.formatName(name);
        ScreenUtils.highlightText(holder.nameView, name, searchKey, TextView.BufferType.SPANNABLE);

        if (holder.dividerView != null) {
            if (showDivider) holder.dividerView.setVisibility(View.VISIBLE);
            else holder.dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * true styles the chats button as active (white text on the enabled background) and the
     * contacts button as inactive; false swaps the two, so exactly one button looks active.
     */
    public void setButtonSelected(ChatHeaderViewHolder viewHolder, boolean isSelected) {
        if (isSelected) {
            viewHolder.getChatsButton().setTextColor(context.getResources().getColor(R.color.color_white));
            viewHolder.getContactsButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            viewHolder.getContactsButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
            viewHolder.getChatsButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
        } else {
            viewHolder.getChatsButton().setTextColor(context.getResources().getColor(R.color.app_gray_2));
            viewHolder.getContactsButton().setTextColor(context.getResources().getColor(R.color.color_white));
            viewHolder.getContactsButton().setBackgroundResource(R.drawable.rounded_corners_enabled);
            viewHolder.getChatsButton().setBackgroundResource(R.drawable.rounded_corners_disabled);
        }
    }

    /**
     * A null argument is ignored, so an earlier helper stays in place.
     */
    public void setSelectionHelper(SearchFilter selectionHelper) {
        if (selectionHelper != null) {
            this.selectionHelper = selectionHelper;
        }
    }

    /**
     * Android's Filter calls performFiltering on a worker thread and publishResults on the main
     * thread. The two share showAll and the adapter's searchKey, which performFiltering writes and
     * publishResults reads.
     */
    public class ConversationFilter extends Filter {
        /**
         * When true, kicked conversations are dropped from search results; each instance made by
         * getFilter starts with it false.
         */
        public boolean hideKicked;
        /**
         * Set true only by an empty query, which lets publishResults accept that full-list result
         * while the search key is empty.
         */
        private boolean showAll;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            constraint = (constraint == null) ? "" : constraint;

            String key = constraint.toString().toLowerCase();
            searchKey = key;
            ArrayList<Object> filteredDataList = new ArrayList<>();
            FilterResults filterResults = new FilterResults();
            showAll = false;
            if (TextUtils.isEmpty(key) || constraint.equals("")) {
                List<Object> fullList = NotificationHelper.getInstance().getStorageService().getConversationItems();
                filterResults.values = fullList;
                filterResults.count = fullList.size();
                showAll = true;
                return filterResults;
            } else {
                ArrayList<Conversation> originalData = new ArrayList<>();
                // Conversations are copied out while holding the list's own lock, as synchronized
                // lists require during iteration, so the matching below works on a snapshot.
                synchronized (items) {
                    for (Object item : items) {
                        if (item instanceof Conversation) {
                            originalData.add((Conversation) item);
                        }
                    }
                }
                if (hideKicked) {
                    for (Iterator<Conversation> it = originalData.iterator(); it.hasNext(); ) {
                        Conversation conversation = it.next();
                        if (conversation.getZangiMessages() != null && conversation.getZangiMessages().getMsg() != null) {
                            conversation.getZangiMessages().getZangiMessageInfo();
                        }
                        if (conversation.isKicked())
                            it.remove();
                    }
                }
                List<ZangiMessage> msgs = NotificationHelper.getInstance().getStorageService().searchMessages(key);

                Map<String, Conversation> uniqueList = new HashMap<>();
                List<String> matchedJids = new ArrayList<>();
                List<Conversation> independentList = new ArrayList<>();
                String lowerKey = key.toLowerCase();
                // The key also matches at the start of a word. For key "an", a name starting with
                // "an" matches, and so does "mary ann", which contains " an"; "diana" does not.
                String wordStartKey = " " + lowerKey;
                for (Conversation conv : originalData) {
                    // A group conversation matches only on its display name, and one with an empty
                    // name never matches.
                    if (conv.isGroup()) {
                        String name = conv.getDisplayName();
                        if (TextUtils.isEmpty(name))
                            continue;
                        name = name.toLowerCase();
                        if (!name.startsWith(lowerKey) && !name.contains(wordStartKey)) continue;
                        independentList.add(conv);
                    } else {
                        // A one-to-one conversation first tries the profile display name with the
                        // same prefix or word-start rule. It then falls back to the conversation
                        // name, or the computed display name, where the key may appear anywhere,
                        // so "diana" does match "an" there. Conversations still unmatched,
                        // including every one without a profile, go into uniqueList, keyed by
                        // number, for the contact pass.
                        String jid = PhoneUtils.getNumberFromJid(conv.getConversationJid());
                        Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(jid);
                        if (profile != null) {
                            if (!TextUtils.isEmpty(profile.getDisplayName())) {
                                String name = profile.getDisplayName().toLowerCase();
                                if (name.startsWith(lowerKey) || name.contains(wordStartKey)) {
                                    independentList.add(conv);
                                } else {
                                    String convName = (conv.getConversationName() != null && !conv.getConversationName().isEmpty()) ? conv.getConversationName().toLowerCase() : TextMeasureUtils.getConversationDisplayName(MainApplication.Companion.getContext(), conv).toLowerCase();
                                    if (convName.contains(lowerKey) || convName.contains(wordStartKey)) {
                                        independentList.add(conv);
                                    } else {
                                        uniqueList.put(jid, conv);
                                    }
                                }
                            } else {
                                String convName = (conv.getConversationName() != null && !conv.getConversationName().isEmpty()) ? conv.getConversationName().toLowerCase() : TextMeasureUtils.getConversationDisplayName(MainApplication.Companion.getContext(), conv).toLowerCase();
                                if (convName.contains(lowerKey) || convName.contains(wordStartKey)) {
                                    independentList.add(conv);
                                } else {
                                    uniqueList.put(jid, conv);
                                }
                            }
                        } else {
                            uniqueList.put(jid, conv);
                        }
                    }
                }

                List<ZangiContact> searchedContactList = new ArrayList<>();
                // A found contact whose normalized number is a key in uniqueList is attached to
                // that conversation, and the conversation joins the results instead of the contact
                // being listed. Contacts with no such number appear under the other-contacts
                // title. matchedJids keeps each number once, so a conversation reached through
                // several contacts is added once and holds the last contact attached.
                List<ZangiContact> contacts = NotificationHelper.getInstance().getContactService().searchContacts(key, 1, true);
                for (ZangiContact contact : contacts) {
                    List<ZangiNumber> numbers = contact.getNumbers();
                    boolean add = true;
                    for (ZangiNumber number : numbers) {
                        String numberJid = PhoneUtils.normalizeNumber(number.getNumber(), ownJid, false);
                        if (uniqueList.containsKey(numberJid)) {
                            if (!matchedJids.contains(numberJid)) {
                                matchedJids.add(numberJid);
                            }
                            add = false;
                            Conversation conversation = uniqueList.get(numberJid);
                            conversation.setZangiContact(contact);
                            uniqueList.put(numberJid, conversation);
                        }
                    }
                    if (add) {
                        searchedContactList.add(contact);
                    }
                }
                if (!matchedJids.isEmpty()) {
                    for (String jid : matchedJids) {
                        independentList.add(uniqueList.get(jid));
                    }
                }
                // Both lists are sorted by their elements' natural order, so Conversation and
                // ZangiContact must be Comparable.
                Collections.sort(independentList);
                Collections.sort(searchedContactList);
                if (!independentList.isEmpty()) {
                    filteredDataList.add(MediaType.TITLE_CHAT_CONTACTS);
                    filteredDataList.addAll(independentList);
                }
                if (!searchedContactList.isEmpty()) {
                    filteredDataList.add(MediaType.TITLE_OTHER_CONTACTS);
                    filteredDataList.addAll(searchedContactList);
                }
                // The messages title is added only when the search found messages.
                if (msgs.size() > 0) filteredDataList.add(MediaType.TITLE_MESSAGES);
                filteredDataList.addAll(msgs);
                filterResults.values = filteredDataList;
                filterResults.count = filteredDataList.size();
                return filterResults;
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results == null) {
                return;
            }
            if ((TextUtils.isEmpty(searchKey) || constraint.equals("")) && !showAll) {
                return;
            }
            ArrayList<Object> filteredData = (ArrayList<Object>) results.values;
            if (filteredData == null) {
                return;
            }
            replaceItems(filteredData, searchKey);
            eventListener.onFilterResult(filteredData);
        }

    }

    /**
     * Looks up a message sender off the main thread. A contact found by raw number is cached under
     * the jid; otherwise the profile for the number normalized against ownJid is fetched and
     * cached under the jid. Failures are logged, and the task still reports back with whichever of
     * contact and profile was found.
     */
    private class ProfileLoadTask extends AsyncTask<Integer, Void, Integer> {
        private final String jid;
        private final MessageViewHolder holder;
        private ZangiContact contact = null;
        private Profile profile = null;

        public ProfileLoadTask(String jid, MessageViewHolder holder, int position) {
            this.jid = jid;
            this.holder = holder;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                String rawNumber = PhoneUtils.getNumberFromJid(jid);
                ZangiContact tmp = NotificationHelper.getInstance().getContactService().getContactByNumber(rawNumber);
                if (tmp != null) {
                    contact = tmp;
                    NotificationHelper.getInstance().getContactService().cacheContact(jid, contact);
                } else {
                    String convJid = PhoneUtils.normalizeNumber(jid, ownJid, true);
                    profile = NotificationHelper.getInstance().getProfileService().getProfile(convJid);
                    NotificationHelper.getInstance().getProfileService().cacheProfile(jid, profile);
                }
            } catch (Exception e) {
                Logger.warn(TAG, e.getMessage());
            }
            // The position given to executeOnExecutor comes back unchanged, so onPostExecute knows
            // which row the lookup belongs to.
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer position) {
            updateContactName(position, contact, profile, holder, jid);
        }
    }

    /**
     * onItemSelected fires only when a long press selects a conversation row; onFilterResult
     * receives the same list that was just passed to replaceItems.
     */
    public interface AdapterEventListener {

        void onItemSelected(ConversationListItem object);

        void onFilterResult(List<Object> objects);
    }

}
