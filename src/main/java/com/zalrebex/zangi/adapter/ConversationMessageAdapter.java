package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.AudioRouter;
import com.zalrebex.zangi.core.enums.MessageKind;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.services.impl.ChatMessageService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PermissionUtils;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.items.conversationAdapterItems.BaseMediaView;
import com.zalrebex.zangi.items.conversationAdapterItems.BuildViewSystemInvite;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemDelegate;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.items.conversationAdapterItems.EventItem;
import com.zalrebex.zangi.items.conversationAdapterItems.IncomingMessagesContainer;
import com.zalrebex.zangi.items.conversationAdapterItems.UnreadInfoItem;
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem;
import com.zalrebex.zangi.listeners.ContactSelectionListener;
import com.zalrebex.zangi.listeners.LinkClickListener;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ConversationScreen;
import com.zalrebex.zangi.screens.MessageSelection;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.GroupMsgStatusFragment;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.calls.CallLauncher;
import com.zalrebex.zangi.utils.ClockUtils;
import com.zalrebex.zangi.utils.ConversationMessageHelper;
import com.zalrebex.zangi.utils.AlertView;
import com.zalrebex.zangi.utils.DialogUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.zalrebex.zangi.utils.link.LinkWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConversationMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ConversationMessageHelper.MessageActionListener, ConversationItemDelegate {

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so this shared instance should
     * only be used from one thread.
     */
    static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final String TAG = ConversationMessageAdapter.class.getSimpleName();

    private List<ZangiMessage> messages = new ArrayList<>();
    private Context context;
    private FragmentActivity activity;

    private ConversationScreen conversationScreen;

    public ConversationCallback callback;
    private boolean isRtl;

    private String conversationId;

    private ContactSelectionListener listener;

    private MessageSelection selectionManager;

    private final Object lock = new Object();

    public ConversationMessageHelper messageCache;
    private int selectedColor;

    private boolean unreadMarkerAdded = false;
    private ZangiMessage unreadInfoMessage = new ZangiMessage();
    private int newMessageCount;
    private boolean pendingEmailMode = false;

    private int lastAnimatedPosition = -1;

    // -1 until the chat sound setting is read, then 1 (on) or 0 (off)
    private int chatSound = -1;

    public ConversationMessageAdapter(Context context, FragmentActivity activity, ConversationScreen conversationScreen, Boolean skipInit) {
        // With skipInit the adapter keeps null context, activity and cache. Only a non-skipped
        // adapter can bind rows.
        if (!skipInit) {
            this.context = context;
            this.activity = activity;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                selectedColor = context.getResources().getColor(R.color.color_black_trans_3, context.getTheme());
            } else {
                selectedColor = context.getResources().getColor(R.color.color_black_trans_3);
            }
            if (conversationScreen != null) {
                this.conversationScreen = conversationScreen;
            }
            ScreenUtils.getInstance(context);
            messageCache = new ConversationMessageHelper(this.context);
            messageCache.setMessages(messages);
            messageCache.setConversationScreen(this.conversationScreen);
            messageCache.setListener(this);
            initUnreadInfoMessage();
            isRtl = LayoutDirectionManager.Companion.isRtl();
        }
    }

    private void initUnreadInfoMessage() {
        unreadInfoMessage.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_UNREAD);
        // The marker's time is its creation time, and its id is derived from that time.
        long currentTime = System.currentTimeMillis();
        unreadInfoMessage.setTime(currentTime);
        unreadInfoMessage.setMsgId("msgId" + currentTime);
    }

    public void setMessageKind(MessageKind kind) {
    }

    private boolean isTextMessage(ZangiMessage message) {
        return message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_TEXT;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ZangiMessage msg = getItem(position);

        boolean showDate = shouldShowDate(position, msg);

        Conversation conversation = ChatNavigator.Navigator.getCurrentConversation();
        // A one-to-one conversation without a display email takes it from the first incoming
        // message that carries one, and saves it at once.
        if (conversation != null && !conversation.isGroup() && TextUtils.isEmpty(conversation.getDisplayEmail()) && !TextUtils.isEmpty(msg.getEmail()) && msg.isIncoming()) {
            conversation.setDisplayEmail(msg.getEmail());
            BaseScreenFragment.getContactRepository().saveConversation(conversation);
        }
        // Binding the row that the new-messages button points to means the user has reached it.
        // The button is hidden and the pending list dropped, unless the button is pinned.
        if (callback != null && callback.getNewMessagesButton() != null && scrollTarget != null && (msg.getMsgId().equals(scrollTarget.getMsgId())) && callback.getNewMessagesButton().getVisibility() == View.VISIBLE && !callback.isNewMessagesButtonPinned()) {
            callback.getNewMessagesButton().setVisibility(View.GONE);
            pendingMessages.clear();
        }

        boolean updateItem = true;
        // Event, unread-info and item views take the itemView branch below. The two system-invite
        // types use the MessageHolder content branch.
        boolean needToInitHandlers = false;
        // Group start flags are recomputed over the whole list on every bind of a group message,
        // so the cost grows with list length.
        if (msg.isGroup())
            updateFirstInGroup();

        switch (holder.getItemViewType()) {
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED:
                SystemMessageHolder sh = (SystemMessageHolder) ((MessageHolder) holder).content;
                sh.bindTitle(msg.getMsgId());
                configureInviteView(msg, sh, position, false);
                updateInviteView(msg, sh, position, false, showDate);
                updateItem = false;
                needToInitHandlers = false;
                break;
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE:
                SystemMessageHolder sh2 = (SystemMessageHolder) ((MessageHolder) holder).content;
                sh2.bindTitle(msg.getMsgId());
                configureInviteView(msg, sh2, position, true);
                updateInviteView(msg, sh2, position, true, showDate);
                updateItem = false;
                needToInitHandlers = false;
                break;
            case ZangiMessage.MESSAGE_TYPE_STRICT_EVENT: //this is an event view
                EventHolder eh = (EventHolder) holder;
                bindEventDate(msg, (EventItem) eh.itemView, position);
                ((EventItem) eh.itemView).updateItem(msg);
                updateItem = false;
                needToInitHandlers = true;
                break;
            case ZangiMessage.MESSAGE_TYPE_UNREAD_INFO: //bind unread info view
                updateItem = false;
                needToInitHandlers = true;
                break;
            case ZangiMessage.MESSAGE_TYPE_BALANCE: //bind event view
                EventHolder ceh = (EventHolder) holder;
                bindEventDate(msg, (EventItem) ceh.itemView, position);
                ((EventItem) ceh.itemView).updateItem(msg);
                updateItem = false;
                needToInitHandlers = true;
                break;
            case ZangiMessage.MESSAGE_TYPE_STRICT_MESSAGE: //bind conversation item view
                // Only the newest row animates. animateEntrance ignores positions at or below
                // lastAnimatedPosition, so a rebind does not replay the animation.
                if (position == messages.size() - 1) {
                    animateEntrance(holder.itemView, position);
                }
                bindDateLabel(msg, (ConversationItemView) holder.itemView, position);
                ((ConversationItemView) holder.itemView).updateItem(msg, showDate, holder.getItemViewType(), position, getConversationId());
                updateItem = true;
                needToInitHandlers = true;
                break;
        }
        if (needToInitHandlers) {
            if (updateItem) {
                ConversationItemView view = (ConversationItemView) holder.itemView;
                view.setMessage(msg);
                view.setPosition(position);
            }

            if (selectionManager != null && getSelectionManager().getMessages().contains(msg)) {
                holder.itemView.setBackgroundColor(selectedColor);
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            BaseMessageHolder bh = ((MessageHolder) holder).content;
            if (bh == null) return;
            if (updateItem) {
                if (bh.cloudLayout != null) {
                    bh.cloudLayout.setOnClickListener(v -> {
                        handleBubbleClick(msg, bh, position);
                    });
                    bh.cloudLayout.setOnLongClickListener(view -> {
                        return selectByLongPress(position, bh.cloudLayout);
                    });
                }
            }
            if (bh.cloudLayout != null) {
                if (selectionManager != null && getSelectionManager().getMessages().contains(msg)) {
                    bh.cloudLayout.setBackgroundColor(selectedColor);
                } else {
                    bh.cloudLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    private void handleBubbleClick(ZangiMessage message, BaseMessageHolder holder, int position) {
        if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_STICKER && message.isIncoming()) {
            openCachedMedia(message, holder, position);
        } else if (hasSelectedItems()) {
            toggleSelection(position, holder.cloudLayout);
        } else if (callback.isPanelOpen()) {
            callback.closePanel();
        } else {
            openMessageDelayed(message.getMsg(), context, message);
        }
    }

    private void handleItemClick(ZangiMessage message, MessageHolder holder, int position) {
        if (ChatNavigator.Navigator.getCurrentConversation() != null && ChatNavigator.Navigator.getCurrentConversation().isFromServer() || !callback.isInteractionEnabled()) {
            return;
        }
        if (message == null) {
            return;
        }
        if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_STICKER && message.isIncoming()) {
            openCachedItemMedia(message, holder.itemView, position);
        } else if (hasSelectedItems()) {
            toggleSelection(position, holder.itemView);
        } else if (callback.isPanelOpen()) {
            callback.closePanel();
        } else {
            openMessageDelayed(message.getMsg(), context, message);
        }
    }

    /**
     * Created lazily on first use. The group and personal flags are taken from the conversation
     * open at that moment and are not updated afterwards.
     */
    public MessageSelection getSelectionManager() {
        if (selectionManager == null) {
            boolean isGroup = false;
            boolean isPersonal = false;

            if (ChatNavigator.Navigator.getCurrentConversation() != null) {
                isGroup = ChatNavigator.Navigator.getCurrentConversation().isGroup();
                isPersonal = ChatNavigator.Navigator.getCurrentConversation().isPersonal();
            }

            selectionManager = new MessageSelection(isGroup, isPersonal);
            selectionManager.setListener(new MessageSelection.SelectionListener() {
                @Override
                public void onSelectionToggled(boolean hasSelection) {
                    ChatNavigator.Navigator.setEditEnabled(!hasSelection);
                }

                @Override
                public void onCountChanged(int selection) {
                    ChatNavigator.Navigator.setSelectedCount(selection);
                    // Editing is allowed only for a single selected outgoing group message with
                    // status 1 or more, and only when the selection allows multiple items.
                    if (isGroupSingleMessage(selectionManager.getMessages(), selectionManager.isAllowMultiple())) {
                        ChatNavigator.Navigator.setEditAllowed(true);
                    } else {
                        ChatNavigator.Navigator.setEditAllowed(false);
                    }
                }
            });
        }

        return selectionManager;
    }

    private boolean hasSelectedItems() {
        // Checks the field first so that asking whether anything is selected does not create the
        // selection manager.
        return selectionManager != null && !getSelectionManager().getMessages().isEmpty();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_COMPLIED:
                SystemMessageHolder sh = new SystemMessageHolder();
                View v = createIncomingView(sh);
                return new MessageHolder(v, sh);
            case ZangiMessage.MESSAGE_TYPE_STRICT_SYSTEM_INVITE:
                SystemMessageHolder sh2 = new SystemMessageHolder();
                View v2 = createIncomingView(sh2);
                return new MessageHolder(v2, sh2);
            case ZangiMessage.MESSAGE_TYPE_STRICT_EVENT: //this is an event view
            case ZangiMessage.MESSAGE_TYPE_BALANCE:
                EventItem view = new EventItem(context);
                return new EventHolder(view);

            case ZangiMessage.MESSAGE_TYPE_UNREAD_INFO: //this is an unread info view
                UnreadInfoItem item = new UnreadInfoItem(context);
                // Tapping the unread marker removes it and resets the pending state.
                item.setOnClickListener(view1 -> removeUnreadInfo());
                return new UnreadInfoHolder(item);
        }
        ConversationItemView view2 = new ConversationItemView(context, activity, isRtl, messageCache, this);

        view2.setMSelectionManager(getSelectionManager());

        MessageHolder holder = new MessageHolder(view2, null);

        // Click handlers read the message and position from the view at click time, not from
        // captured variables, because the holder is recycled. onBindViewHolder keeps them current
        // through setMessage and setPosition.
        view2.setOnClickListener(v -> {
            handleItemClick(view2.getMessage(), holder, view2.getPosition());
        });
        view2.setOnLongClickListener(view1 -> {
            return selectByLongPress(view2.getPosition(), view2);
        });
        view2.setLinkMovementMethodClickListener(linkClickListener);
        return holder;
    }

    @Override
    public void onReplyViewClick(ReplyedView replyedView) {
        if (callback == null || replyedView == null) return;
        Long rel = replyedView.getRel();
        // A reply reference of -1 has no target to scroll to.
        if (!(rel == -1)) {
            callback.scrollToMessage(rel);
        }
    }

    @Override
    public void updateLinkItem(ZangiMessage message, int position) {
        updateMessage(message);
    }

    @Override
    public void itemsOnClickFunctionality(int position, ConversationItemView itemView) {
        toggleSelection(position, itemView);
    }

    @Override
    public void bubbleClick(int position, ConversationItemView convItem, ZangiMessage msg) {
        if (!callback.isInteractionEnabled()) return;
        if (convItem.isInSelectedMode()) {
            toggleSelection(position, convItem);
        } else {
            openMessageDelayed(msg.getMsg(), context, msg);
        }
    }

    @Override
    public void onRefresh() {
        notifyDataSetChanged();
    }

    @Override
    public void itemsOnLongClickFunctionality(int position, ConversationItemView convItem) {
        selectByLongPress(position, convItem);
    }

    @Override
    public void mediaImageClick(int position, ConversationItemView convItem, ZangiMessage msg, View v) {
        if (!callback.isInteractionEnabled()) return;
        if (convItem.isInSelectedMode()) {
            toggleSelection(position, convItem);
        } else {
            callback.openMedia(v, msg);
        }
    }

    @Override
    public void onAvatarTaped(ZangiMessage msg) {
        callback.onAvatarClick(msg);
    }

    @Override
    public void forwardMessage(ZangiMessage msg) {
        List<ZangiMessage> selected = new ArrayList<>();
        selected.add(msg);
        forwardMessages(selected);
    }

    private void removeUnreadInfo() {
        synchronized (messages) {
            messages.remove(unreadInfoMessage);
        }
        updateDateHeaders(messages);
        pendingMessages.clear();
        if (callback != null)
            callback.hideNewMessagesButton();

        unreadMarkerAdded = false;
        newMessageCount = 0;

        notifyDataSetChanged();
    }

    private boolean isKickBottomVisible() {
        try {
            // Any failure, for example a cleared screen reference, counts as not visible.
            int visible = ChatNavigator.Navigator.getConversationScreenRef().get().getKickBottomLayout().getVisibility();
            return visible == View.VISIBLE ? true : false;
        } catch (Exception e) {
        }
        return false;
    }

    private View createIncomingView(SystemMessageHolder sh) {
        LinearLayout incomingMessagesContainer = new IncomingMessagesContainer(context, isRtl);
        BuildViewSystemInvite customView = new BuildViewSystemInvite(context, messageCache);

        sh.dateText = (TextView) incomingMessagesContainer.findViewById(R.id.incoming_messages_group_text);
        sh.cloudLayout = (RelativeLayout) incomingMessagesContainer.findViewById(R.id.incoming_messages_cloud_layout);
        sh.contactAvatar = (AvatarImageView) incomingMessagesContainer.findViewById(R.id.incoming_messages_contact_avatar);
        sh.cardLayout = (RelativeLayout) incomingMessagesContainer.findViewById(R.id.incoming_messages_card_relative);
        sh.smallBubble = incomingMessagesContainer.findViewById(R.id.incoming_messages_small_bubble);

        sh.mainCard = incomingMessagesContainer.findViewById(R.id.incoming_messages_main_card);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CardView card = (CardView) sh.mainCard;
            card.addView(customView);
        } else {
            RelativeLayout card = (RelativeLayout) sh.mainCard;
            card.addView(customView);
        }

        sh.systemContainer = incomingMessagesContainer.findViewById(R.id.system_message_container);
        sh.systemContactName = (TextView) incomingMessagesContainer.findViewById(R.id.system_contact_name);
        sh.systemIncomingText = (TextView) incomingMessagesContainer.findViewById(R.id.system_incoming_message);
        sh.systemLinkText = (TextView) incomingMessagesContainer.findViewById(R.id.system_link_description);
        sh.systemInviteButton = (TextView) incomingMessagesContainer.findViewById(R.id.system_invite_button);
        sh.systemThankText = (TextView) incomingMessagesContainer.findViewById(R.id.system_thank_text_view);
        sh.systemDate = (TextView) incomingMessagesContainer.findViewById(R.id.system_message_date);
        return incomingMessagesContainer;
    }

    /**
     * Marks the first message of each run. A run is consecutive incoming messages (from the same
     * sender in a group) or consecutive outgoing ones. Info messages end a run. A null message or
     * a missing current conversation stops the pass and leaves later flags as they were.
     */
    private void updateFirstInGroup() {
        synchronized (messages) {
            // -1: nothing before, 0: last message was outgoing, 1: last message was incoming
            int lastDirection = -1;
            String lastSender = null;
            for (int i = 0; i < messages.size(); i++) {
                ZangiMessage message = messages.get(i);
                if (message == null) {
                    return;
                }
                if (ChatNavigator.Navigator.getCurrentConversation() == null) {
                    return;
                }
                if (message.isInfoMessage()) {
                    lastSender = null;
                    lastDirection = -1;
                    continue;
                }
                if (message.isIncoming()) {
                    if (ChatNavigator.Navigator.getCurrentConversation().isGroup()) {
                        String currentSender = message.getFrom();
                        if (currentSender.equals(lastSender) && lastDirection == 1) {
                            message.setFirstInGroup(false);
                        } else {
                            message.setFirstInGroup(true);
                            lastSender = currentSender;
                            lastDirection = 1;
                        }
                    } else {
                        if (lastDirection == 1) {
                            message.setFirstInGroup(false);
                        } else {
                            message.setFirstInGroup(true);
                            lastDirection = 1;
                        }
                    }
                } else {
                    if (lastDirection == 0) {
                        message.setFirstInGroup(false);
                    } else {
                        message.setFirstInGroup(true);
                        lastDirection = 0;
                    }
                }
            }
        }
    }

    public void scrollToEnd(boolean currentUserAction) {
        if (conversationScreen == null) {
            Logger.error(TAG, "can not invalidate items, because user goes back, or list fragment got closed/destroyed !!!!!!!!!!!");
            return;
        }

        if (currentUserAction) {
            conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
        } else {
            // Without a user action, the list follows only if the row before the newest was the
            // last one visible, meaning the user was already at the bottom. Example: 30 items with
            // last visible 28 scrolls to 29.
            if (conversationScreen.linearLayoutManager.findLastVisibleItemPosition() == getItemCount() - 2) {
                conversationScreen.recyclerView.scrollToPosition(getItemCount() - 1);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        ZangiMessage msg = getItem(position);
        return msg.getMsgStrictType(false);
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Map<String, Spanned> getSpannedCache() {
        return messageCache.getSpannedMap();
    }

    public void refreshSelection() {
        // clear() leaves the recorded positions in place. They are used here to redraw the rows
        // that were highlighted, then dropped.
        getSelectionManager().clearSelection();
        if (!getSelectionManager().getIndexes().isEmpty()) {
            for (int i = 0; i < getSelectionManager().getIndexes().size(); i++) {
                int position = getSelectionManager().getIndexes().get(i);
                notifyItemAt(position);
            }
        }
        getSelectionManager().clearIndexes();
    }

    public void refreshVoiceItems() {
        synchronized (messages) {
            Logger.info(TAG, "!!!!!Update all voiceMessages");
            // Refreshes voice and file rows only while they are on screen and no call is active.
            // On any exception it falls back to a full refresh.
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgType().equals(ZangiMessage.MessageType.VOICE) || messages.get(i).getMsgType().equals(ZangiMessage.MessageType.FILE)) {
                    View v = null;
                    try {
                        if (conversationScreen != null) {
                            int firstItemIndex = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                            v = conversationScreen.recyclerView.getChildAt(i - firstItemIndex);
                        }
                        if (v != null && !AvSession.hasActiveSession()) {
                            notifyItemChanged(i);
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void cacheMessagesAsync(final List<ZangiMessage> oldMessages) {
        if (oldMessages == null || oldMessages.isEmpty()) {
            return;
        }

        MainApplication.Companion.getExecutor().submit(() -> {
            cacheMessages(oldMessages);
        });
    }

    public void setConversationId(long id) {
        messageCache.setConversationId(id);
    }

    public void setNewMessageCount(int count) {
        newMessageCount = count;
    }

    private boolean isGroupSingleMessage(List<ZangiMessage> messages, boolean isAllowMultiple) {
        if (messages == null) return false;
        if (messages.size() == 1) {
            messages.size();
            if (!messages.get(0).isGroup()) {
                return false;
            }
            return isAllowMultiple && !messages.get(0).isIncoming() && messages.get(0).getMsgStatus() >= 1;
        }
        return false;
    }

    private void cacheMessages(List<ZangiMessage> messagesToCache) {
        if (messagesToCache != null && !messagesToCache.isEmpty()) {
            // Shares lock with cacheMessageAsync so cache writes from several executor tasks do
            // not interleave.
            synchronized (lock) {
                for (int i = messagesToCache.size() - 1; i >= 0; i--) {
                    ZangiMessage message = messagesToCache.get(i);
                    messageCache.processSmiles(message);
                }
            }
        }
    }

    private void showMessageOptions(final ZangiMessage msg) {
        // The contact lookup runs on a pool thread. The option list is posted back to the main
        // handler because listener.showOptions touches the UI.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final String contactNumber = msg.getMsg();
            final String mine = PhoneUtils.getCountryCode();
            final String formattedZangiNumber = PhoneUtils.formatNumber(contactNumber, mine, false);

            ZangiContact contact = ContactSyncService.getInstance().getContactByNumber(formattedZangiNumber);

            boolean isMyNumber;
            boolean isZangiContact;
            ZangiNumber zangiNumber;
            boolean existInAddressBook;

            if (contact != null) {
                existInAddressBook = true;
                isMyNumber = contact.isMe();
                isZangiContact = contact.isZangi();
                if (pendingEmailMode) {
                    msg.setEmail(msg.getMsg());
                }
                zangiNumber = null;
            } else {
                existInAddressBook = false;
                List<String> emailList = new ArrayList<>();
                List<String> phoneList = new ArrayList<>();

                if (pendingEmailMode) {
                    emailList.add(msg.getMsg());
                } else {
                    phoneList.add(formattedZangiNumber == null ? "" : formattedZangiNumber);
                }

                String userName = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
                // With no address book contact, the message counts as the user's own only if its
                // raw text equals the stored username.
                isMyNumber = msg.getMsg().equals(userName);
                zangiNumber = PhoneUtils.findZangiNumber(emailList, phoneList, false);
                isZangiContact = zangiNumber != null;
            }

            final List<Integer> listnames = new ArrayList<>();

            if (isMyNumber) {
                listnames.add(R.string.message_from_message);
                listnames.add(R.string.copy_title_message);
                listnames.add(R.string.forward_title);
                listnames.add(R.string.delete);
            } else if (isZangiContact) {
                if (!existInAddressBook && msg.isIncoming()) {
                    listnames.add(R.string.add_contact);
                }
                listnames.add(R.string.call_from_message);
                if (AppConstants.isVideoCallEnabled) {
                    listnames.add(R.string.video_call);
                }
                listnames.add(R.string.message_from_message);
                if (AppConstants.callOutEnabled && !pendingEmailMode) {
                    listnames.add(R.string.call_out);
                }
                if (AppConstants.CALL_BACK_ENABLED) {
                    listnames.add(R.string.call_back_from_message);
                }
                listnames.add(R.string.copy_title_message);
                listnames.add(R.string.forward_title);
                listnames.add(R.string.delete);
            } else {
                if (!existInAddressBook && msg.isIncoming()) {
                    listnames.add(R.string.add_contact);
                }
                if (!msg.isIncoming()) {
                    listnames.add(R.string.invite);
                }
                if (AppConstants.callOutEnabled && !pendingEmailMode) {
                    listnames.add(R.string.call_out);
                }
                if (AppConstants.CALL_BACK_ENABLED) {
                    listnames.add(R.string.call_back_from_message);
                }
                listnames.add(R.string.copy_title_message);
                listnames.add(R.string.forward_title);
                listnames.add(R.string.delete);
            }

            final ZangiNumber finalZangiCustomRowNumber = zangiNumber;
            MainApplication.Companion.getMainHandler().post(() -> {
                if (listener != null) {
                    listener.showOptions(listnames, msg, contact, finalZangiCustomRowNumber);
                }
            });
        });
    }

    private String formatDate(ZangiMessage message) {
        return ClockUtils.formatDay(context, message.getTime());
    }

    private void cacheMessageAsync(final ZangiMessage msg) {
        MainApplication.Companion.getExecutor().submit(() -> {
            synchronized (lock) {
                messageCache.processSmiles(msg);
            }
        });
    }

    private void notifyMessageChanged(ZangiMessage msg) {
        if (callback != null) {
            callback.refreshMessage(msg);
        }
    }

    private void loadFileInfo(final List<ZangiMessage> messages) {
        MainApplication.Companion.getExecutor().execute(() -> {
            // getZangiFileInfo is called only for its effect on the message. The result is
            // discarded.
            synchronized (messages) {
                for (ZangiMessage msg : messages) {
                    if (msg.getMsgType().ordinal() == ZangiMessage.MESSAGE_TYPE_FILE) {
                        msg.getZangiFileInfo();
                    }
                }
            }
        });
    }

    private boolean canShowStatusInfo(ZangiMessage message, boolean isGroup) {
        if (message == null) {
            return false;
        }
        // Status info is shown only for the user's own group messages with status 1 or more.
        return isGroup && !message.isIncoming() && message.getMsgStatus() >= 1;
    }

    private void openMessageDetails(ZangiMessage msg) {
        Bundle bundle = new Bundle();
        bundle.putString("com.atomcall.atom.c_jid", msg.getChat());
        bundle.putString("com.atomcall.atom.msg_id", msg.getMsgId());
        NotificationHelper.getInstance().getAudioPlayer().showFragment(GroupMsgStatusFragment.class, new Intent().putExtras(bundle), null, false);
    }

    public class BaseMessageHolder {
        public TextView dateText;
        public RelativeLayout cloudLayout;
        public AvatarImageView contactAvatar;
        public RelativeLayout cardLayout;
        public View smallBubble;
        public View mainCard;
        public View systemContainer;
        TextView systemDate;

        void bindTitle(String msgId) {
        }
    }

    private static class UnreadInfoHolder extends RecyclerView.ViewHolder {
        private UnreadInfoHolder(View itemView) {
            super(itemView);
        }
    }

    public class SystemMessageHolder extends BaseMessageHolder {
        TextView systemIncomingText;
        TextView systemContactName;
        TextView systemLinkText;
        TextView systemInviteButton;
        TextView systemThankText;
    }

    private static class EventHolder extends RecyclerView.ViewHolder {
        private EventHolder(View itemView) {
            super(itemView);
        }
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        public BaseMessageHolder content;

        private MessageHolder(View itemView, BaseMessageHolder content) {
            super(itemView);
            this.content = content;
        }
    }

    private void updateDateHeaders(List<ZangiMessage> newItems) {
        if (newItems == null) return;
        for (int i = 0; i < newItems.size(); i++) {
            ZangiMessage message = newItems.get(i);
            boolean isNeedSetDisplayDate = isDateChanged(i, formatDate(message));

            if (isNeedSetDisplayDate) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }
    }

    public void addMessage(ZangiMessage msg) {
        int mostVisibleItem = 0;
        int firstCompletelyItem = 0;

        synchronized (messages) {
            if (messages != null) {
                // binarySearch assumes messages is kept sorted by ZangiMessage.compareTo. Only
                // insertSorted and the paging methods keep it that way. A non-negative result
                // means an equal message is already present, so the call is a no-op.
                int itemIndex = Collections.binarySearch(messages, msg);
                if (itemIndex >= 0) {
                    //obviously similar object is present in the list, so ignore it.
                    return;
                }
            }
            // Only GROUP_CREATE messages may land at index 0 when they sort before everything. Any
            // other message that sorts first is dropped by insertSorted.
            insertSorted(messages, msg, msg.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE);
        }

        if (conversationScreen != null) {
            mostVisibleItem = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            firstCompletelyItem = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
        }

        if ((firstCompletelyItem == 0 || firstCompletelyItem == -1) && callback != null && ChatNavigator.Navigator.getCurrentConversation() != null) {
            callback.hideEmptyState();
        }

        int addedIndex = messages.indexOf(msg);
        //unread part
        if (msg.isIncoming() && !messages.isEmpty() && (addedIndex - mostVisibleItem > 1)) {
            if (callback != null)
                callback.showNewMessagesButton(clearUnreadListener);

            insertSorted(pendingMessages, msg, true);
            if (!unreadMarkerAdded) {
                synchronized (messages) {
                    // The marker goes just before the pending block, assuming the pending messages
                    // are the newest. Example: 20 rows with 3 pending puts the marker at index 17.
                    // It is added once until removeUnreadInfo resets unreadMarkerAdded.
                    messages.add((messages.size() - pendingMessages.size()), unreadInfoMessage);
                }
                unreadMarkerAdded = true;
            }
            // When the new row lands at or below the viewport, the jump target is the newest
            // pending message. Otherwise it is the oldest one.
            if (addedIndex >= mostVisibleItem) {
                scrollTarget = pendingMessages.get((pendingMessages.size() - 1));
            } else {
                scrollTarget = pendingMessages.get(0);
            }
        }
        //end unread part
        cacheMessageAsync(msg);

        //calculate showDate
        boolean isNeedSetDisplayDate = isDateChanged(messages.size() - 1, formatDate(msg));
        if (isNeedSetDisplayDate) {
            msg.setShowDate(true);
        } else if (msg.getMsgType() == ZangiMessage.MessageType.GROUP_CREATE) {
            msg.setShowDate(true);
        } else {
            msg.setShowDate(false);
        }

        if (shouldPlaySound()) {
            if (msg.isIncoming()) {
                // The receive sound also stops any incoming sound already playing.
                NotificationHelper.getInstance().getSoundService().playSound(R.raw.receive_message);
                NotificationHelper.getInstance().getSoundService().stopIncomingSound();
            } else if (msg.getMsgType() == ZangiMessage.MessageType.VOICE
                    || msg.getMsgType() == ZangiMessage.MessageType.FILE) {
                NotificationHelper.getInstance().getSoundService().playSendSound(R.raw.send_voice_message);
                NotificationHelper.getInstance().getSoundService().stopOutgoingSound();
            }
        }
        if (!msg.isIncoming()) {
            scrollToEnd(true);
        } else {
            scrollToEnd(false);
        }
    }

    private List<ZangiMessage> pendingMessages = new ArrayList<>();
    private ZangiMessage scrollTarget = null;

    private View.OnClickListener clearUnreadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (messages) {
                pendingMessages.clear();
                // Scrolls to the end and hides the button. The unread marker itself stays in
                // place.
                if (conversationScreen != null)
                    conversationScreen.recyclerView.smoothScrollToPosition(messages.size());

                v.setVisibility(View.GONE);
            }
        }
    };

    private void openForwardScreen(ArrayList<String> ids) {
        Intent intent = new Intent(context, ForwardMessageActivity.class);
        intent.putStringArrayListExtra(AppConstants.forwardMessageObjectIdsListAction, ids);
        intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        context.startActivity(intent);
    }

    public void forwardMessages(List<ZangiMessage> msgs) {
        if (msgs == null) {
            msgs = getSelectionManager().getMessages();
        }

        ArrayList<String> ids = new ArrayList<>(msgs.size());
        // Sorts the list in place, so the ids are forwarded in chronological order. When msgs was
        // null this also reorders the selection's own list.
        Collections.sort(msgs);
        boolean noFile = false;
        for (ZangiMessage message : msgs) {
            ids.add(message.getMsgId());
            if (message.isFileMessage()) {
                // Stops forwarding when the storage permission is not yet granted. The callback
                // does nothing, so the user has to forward again after granting it.
                if (!PermissionUtils.checkPermission(activity, 1007, true, (permissions, granted) -> {
                })) {
                    return;
                }

                String filePath = null;
                if (message.getMsgType().ordinal() == ZangiMessage.MESSAGE_TYPE_FILE && message.isIncoming()) {
                    // Incoming files of this type are looked up in callFilesDir as name.type. All
                    // other files fall back to the stored path.
                    filePath = CoreServiceImpl.callFilesDir + message.getZangiFileInfo().getFileName() + "." + message.getZangiFileInfo().getFileType();
                }
                if (filePath == null) {
                    filePath = message.getFilePath();
                }
                if (!new File(filePath).exists()) {
                    noFile = true;
                }
            }
        }
        // One missing file cancels the whole forward and clears the selection.
        if (noFile) {
            DialogUtils.showAlert(context, R.string.deleted_item_forward, true);
            getSelectionManager().clearSelection();
            notifyDataSetChanged();
        } else {
            openForwardScreen(ids);
        }
    }

    public void forwardAsCopy(ZangiMessage msg) {
        // Dropping the cached spanned HTML before forwarding makes the copy carry the plain
        // message text.
        msg.setmSpannedHtml(null);
        forwardMessage(msg);
    }

    private void animateEntrance(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation bottomUp = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            view.startAnimation(bottomUp);
            lastAnimatedPosition = position;
        }
    }

    public void onMessageChanged(final ZangiMessage msg) {
        if (msg == null || messages == null) {
            return;
        }

        // Copies only status and seen into the stored object, so its other fields and cached
        // layout flags are kept. The refresh is posted to the main handler so this can be called
        // from any thread.
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(msg.getMsgId())) {
                    messages.get(i).setStatus(msg.getMsgStatus());
                    messages.get(i).setSeen(msg.isSeen());

                    final int index = i;
                    MainApplication.Companion.getMainHandler().post(() -> notifyItemAt(index));
                    break;
                }
            }
        }
    }

    public interface ConversationCallback {
        void showEmptyState(boolean isPersonal);

        void onSelectionModeChanged(Boolean hasSelectedItems);

        TextView getNewMessagesButton();

        void hideEmptyState();

        void onAvatarClick(ZangiMessage msg);

        boolean isPanelOpen();

        boolean isNewMessagesButtonPinned();

        boolean canReply();

        void closePanel();

        void refreshMessage(ZangiMessage item);

        void hideNewMessagesButton();

        void stopVoicePlayback();

        void openMedia(final View v, ZangiMessage msg);

        void scrollToMessage(final long id);

        void onMessageUpdated(ZangiMessage msg);

        void startEditing(final boolean editMode, ZangiMessage message);

        void showNewMessagesButton(View.OnClickListener listener);

        void hideKeyboard();

        boolean isInteractionEnabled();
    }

    private void confirmDelete(final List<ZangiMessage> list, final boolean isFromImageBrowser) {
        AlertView.AlertListener listener = new AlertView.AlertListener() {

            @Override
            public void onItemSelected(int selectedIndex) {

            }

            @Override
            public void onItemSelected(String selectedItem) {
                if (context.getString(R.string.delete_for_me).equals(selectedItem)) {
                    for (ZangiMessage msg : list) {
                        // Voice messages stop playback instead of posting FILE_DELETED. "Delete
                        // for me" removes rows locally only.
                        if (msg.getMsgType() == ZangiMessage.MessageType.VOICE) {
                            callback.stopVoicePlayback();
                        } else {
                            NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.FILE_DELETED, msg);
                        }
                        removeMessageFromList(msg);
                    }
                    if (!ChatNavigator.Navigator.isSelectionLocked()) {
                        getSelectionManager().clearSelection();
                    }
                    if (isFromImageBrowser) {
                        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
                    }
                    DialogUtils.dismissDialog();
                } else if (context.getString(R.string.delete_message_everywhere).equals(selectedItem)) {
                    DialogUtils.dismissDialog();
                    showDeleteEverywhereDialog(list, isFromImageBrowser);
                }
            }

            @Override
            public void onListSelected(List<String> items) {

            }
        };

        DialogUtils.showListDialog(context, new Object(), AlertView.AlertType.DELETE_MESSAGE, listener);
    }

    private void showDeleteEverywhereDialog(final List<ZangiMessage> list, final boolean isFromImageBrowser) {
        AlertDialog.Builder builder = DialogUtils.createBuilder(context);
        builder.setTitle(context.getResources().getString(R.string.delete_message_everywhere));
        builder.setMessage(context.getResources().getString(R.string.delete_every_where_message));
        builder.setNegativeButton(context.getResources().getString(R.string.cancel).toUpperCase(), (dialog, which) -> {
            if (!ChatNavigator.Navigator.isSelectionLocked()) {
                getSelectionManager().clearSelection();
            }
            notifyDataSetChanged();
        });
        builder.setPositiveButton(context.getResources().getString(R.string.delete).toUpperCase(), (dialog, which) -> {
            // The image browser is told before the files are deleted. The rows themselves are not
            // removed here; that is left to the messaging service's deleteMessages.
            if (isFromImageBrowser) {
                NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
            }
            for (ZangiMessage msg : list) {
                if (msg.getMsgType() == ZangiMessage.MessageType.VOICE) {
                    callback.stopVoicePlayback();
                    String voiceMessageFileName;
                    if (msg.isIncoming()) {
                        voiceMessageFileName = CoreServiceImpl.callFilesDir + msg.getMsgId() + ".m4a";
                    } else {
                        voiceMessageFileName = msg.getFilePath();
                    }
                    File file = new File(voiceMessageFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                } else {
                    NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.FILE_DELETED, msg);
                }
            }
            NotificationHelper.getInstance().getMessagingService().sendReadReceipts(list);
            if (!ChatNavigator.Navigator.isSelectionLocked()) {
                getSelectionManager().clearSelection();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        Window dialogWindow = alertDialog.getWindow();
        dialogWindow.setLayout(DialogUtils.getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

        DialogUtils.styleDialog(alertDialog);
    }

    public void deleteMessage(ZangiMessage msg, boolean isFromImageBrowser) {
        List<ZangiMessage> list = new ArrayList<>();
        list.add(msg);
        String myJid = PhoneUtils.getCurrentNumber();

        // Delete everywhere is offered only for the user's own message, when the selection manager
        // allows it, and outside personal conversations. Everything else is removed locally at
        // once.
        if (msg.getFrom() != null && msg.getFrom().equals(myJid) && getSelectionManager().isRecent(msg) && !ChatNavigator.Navigator.getCurrentConversation().isPersonal()) {
            confirmDelete(list, isFromImageBrowser);
        } else {
            if (isFromImageBrowser) {
                NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, new Intent().putExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", true));
            }
            removeMessageFromList(msg);
        }
    }

    public void deleteSelectedMessages() {
        if (getSelectionManager().canEdit()) {
            confirmDelete(getSelectionManager().getMessages(), false);
        } else {
            for (ZangiMessage message : getSelectionManager().getMessages()) {
                removeMessageFromList(message);
            }
            if (!ChatNavigator.Navigator.isSelectionLocked()) {
                getSelectionManager().clearSelection();
            }
            callback.stopVoicePlayback();
        }
    }

    public void openSelectedMessageInfo() {
        openMessageDetails(getSelectionManager().getMessages().get(0));
    }

    public void editSelectedMessage() {
        if (!getSelectionManager().getMessages().isEmpty()) {
            ZangiMessage message = getSelectionManager().getMessages().get(0);
            callback.startEditing(true, message);
            refreshSelection();
        }
    }

    public void showMessageDetails(ZangiMessage msg) {
        openMessageDetails(msg);
    }

    private void removeMessageFromList(ZangiMessage msg) {
        // The index is taken before removal. Afterwards the same index points at the following
        // message, which is rebound further down.
        int position = messages.indexOf(msg);
        synchronized (messages) {
            if (messages.size() >= 2) {
                // If the removed row carried the day header, the next row takes it over so the day
                // label does not vanish.
                if ((position < messages.size() - 1) && msg.isShowDate()) {
                    messages.get(position + 1).setShowDate(true);
                }
            }
            Iterator<ZangiMessage> iterator = messages.iterator();
            while (iterator.hasNext()) {
                ZangiMessage message = iterator.next();
                if (msg.getMsgId().equals(message.getMsgId())) {
                    String voiceMessageFileName;
                    if (msg.getMsgType().ordinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
                        callback.stopVoicePlayback();
                        if (msg.isIncoming()) {
                            // Incoming voice files live in callFilesDir named by message id with
                            // an .m4a suffix. Outgoing ones use the stored path.
                            voiceMessageFileName = CoreServiceImpl.callFilesDir + msg.getMsgId() + ".m4a";
                        } else {
                            voiceMessageFileName = msg.getFilePath();
                        }
                        File file = new File(voiceMessageFileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    iterator.remove();
                    break;
                }
            }
            notifyDataSetChanged();
        }

        View v = null;
        if (conversationScreen != null) {
            int firstItemIndex = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
            v = conversationScreen.recyclerView.getChildAt(position - firstItemIndex);
        }

        if (v != null) {
            v.setVisibility(View.GONE);
            if (conversationScreen != null) {
                conversationScreen.recyclerView.removeViewInLayout(v);
            }
        }
        if ((position < (messages.size())) && position > -1) {
            updateMessage(messages.get(position));
        }
        Conversation conversation = NotificationHelper.getInstance().getStorageService().getConversation(msg.getChat());

        BaseScreenFragment.getContactRepository().deleteMessage(msg.getMsgId());
        // A conversation left with no last message is refreshed in the conversation service. A
        // group conversation in that state also closes the screen.
        if (conversation != null && conversation.getLastMessageId() == 0) {
            NotificationHelper.getInstance().getStorageService().updateConversation(conversation);
            if (conversation.isGroup()) {
                activity.finish();
            }
        }
        if (conversationScreen != null) {
            int mostVisibleItem = conversationScreen.linearLayoutManager.findLastVisibleItemPosition();
            // Removes the unread marker once it has become the last visible row.
            if (messages.indexOf(unreadInfoMessage) == mostVisibleItem) {
                removeUnreadInfo();
            }
        }
        if (null != conversation) {
            AudioRouter.INSTANCE.refresh();
        }
        Intent intent = new Intent();
        intent.putExtra("com.atomcall.atom.c_jid", msg.getChat());
        NotificationCenter.EventBus.postEvent(NotificationCenter.EventType.CONVERSATION_CHANGED, intent);
    }

    public void copySelectedMessages() {
        List<ZangiMessage> selectedMessages = getSelectionManager().getMessages();
        Collections.sort(selectedMessages);
        String textToDisplay = "";
        for (ZangiMessage message : selectedMessages) {
            textToDisplay += message.getMsg() + "\n";
        }
        // Messages are joined oldest first with newlines, and the trailing newline is trimmed.
        // Example: "a\nb\n" becomes "a\nb".
        String trimmedText = ViewUtils.trimEnd(textToDisplay, '\n');
        CallLauncher.copyText(activity, "conversation_text", trimmedText);
        getSelectionManager().clearSelection();
        notifyDataSetChanged();
    }

    public void copyToClipboard(String content) {
        CallLauncher.copyText(activity, "conversation_text", content);
    }

    private void showContactOptions(ZangiMessage message) {
        if (callback != null) {
            callback.hideKeyboard();
        }
        showMessageOptions(message);
    }

    private void bindMessageDate(ZangiMessage msg, BaseMessageHolder holder, int position) {
        if (isDateChanged(position, formatDate(msg))) {
            msg.setShowDate(true);
        } else {
            msg.setShowDate(false);
        }

        if (msg.isShowDate()) {
            holder.dateText.setVisibility(View.VISIBLE);
            holder.dateText.setText(formatDate(msg));
        } else {
            holder.dateText.setVisibility(View.GONE);
        }
    }

    private boolean isDateChanged(int position, String formatDate) {
        // Position 0 always shows a date.
        if (position == 0) { // first item should always show a date
            return true;
        }
        ZangiMessage existingItem = messages.get(position - 1);

        // A row right after the unread marker never gets its own date.
        if (existingItem.getMsgType().equals(ZangiMessage.MessageType.UNREAD_INFO)) {
            return false;
        }

        return messages.size() > (position - 1) && !formatDate(existingItem).equals(formatDate);
    }

    public int updateMessage(final ZangiMessage msg) {
        if (msg == null || messages == null) {
            return -1;
        }
        synchronized (this) {
            Logger.info(TAG, "!!!!!Update message msg.getMsgId=" + msg.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(msg.getMsgId())) {
                    // Carries the old object's layout flags onto the replacement. Without this, a
                    // refreshed row would lose its date header or group-start state until the next
                    // full rebind.
                    msg.setShowDate(messages.get(i).isShowDate());
                    msg.setFirstInGroup(messages.get(i).isFirstInGroup());
                    messages.set(i, msg);
                    final int updateIndex = i;
                    try {
                        notifyItemChanged(updateIndex);
                        if (!getSelectionManager().isEmpty()) {
                            for (int j = getSelectionManager().getMessages().size() - 1; j >= 0; j--) {
                                ZangiMessage innerMsg = getSelectionManager().getMessages().get(j);
                                if (innerMsg.getMsgId().equals(msg.getMsgId())) {
                                    // A selected message that became DELETED_MSG is dropped from
                                    // the selection. Any other update swaps the new object into
                                    // the selection so contains() keeps matching.
                                    if (msg.getMsgType() == ZangiMessage.MessageType.DELETED_MSG) {
                                        if (getSelectionManager().getMessages().contains(innerMsg)) {
                                            getSelectionManager().removeMessage(innerMsg, -1);
                                        }
                                    } else {
                                        getSelectionManager().getMessages().set(j, msg);
                                    }
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    return updateIndex;
                }
            }
            return -1;
        }
    }

    public int indexOfId(long id) {
        for (int i = 0; i < messages.size(); i++) {
            ZangiMessage item = messages.get(i);
            if (item.getId() == id) {
                return i;
            }
        }

        // An id that is not found yields the last index rather than -1. An empty list yields -1.
        return (messages.size() - 1);
    }

    /**
     * Walks from the end and inserts right after the last item that compares less than or equal,
     * so equal items keep their arrival order. Example: keys [1, 3] with value 2 gives [1, 2, 3].
     * A value smaller than every item is added at index 0 only when addToStart is true; otherwise
     * it is not added at all. This locks the adapter instance, not the list passed in.
     */
    private synchronized void insertSorted(List<ZangiMessage> list, ZangiMessage value, boolean addToStart) {
        if (list.isEmpty()) {
            list.add(value);
        } else {
            boolean inserted = false;
            for (int i = list.size() - 1; i >= 0; i--) {
                ZangiMessage item = list.get(i);
                if (value.compareTo(item) >= 0) {
                    list.add(i + 1, value);
                    inserted = true;
                    break;
                }
            }

            if (!inserted && addToStart) {
                list.add(0, value);
            }
        }
    }

    public int replaceMessage(String messageId, ZangiMessage newMessage) {
        if (newMessage == null) {
            return -1;
        }

        synchronized (messages) {
            Logger.info(TAG, "!!!!!Replace message which=" + messageId + " with " + newMessage.getMsgId());
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (messages.get(i).getMsgId().equals(messageId)) {
                    // && binds tighter than ||. Outgoing thumbnail image or video rows are not
                    // refreshed; every incoming row and every other type is.
                    boolean refresh = !messages.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_IMAGE) && !messages.get(i).getMsgType().equals(ZangiMessage.MessageType.THUMB_VIDEO) || messages.get(i).isIncoming();
                    messages.set(i, newMessage);
                    View v = null;
                    try {
                        if (conversationScreen != null) {
                            int firstItemIndex = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                            // Maps an adapter index to a child index by subtracting the first
                            // visible position. A null child means the row is off screen, so no
                            // refresh is needed.
                            v = conversationScreen.recyclerView.getChildAt(i - firstItemIndex);
                        }
                        if (v != null) {
                            if (refresh) {
                                notifyDataSetChanged();
                            }
                        }
                        if (!getSelectionManager().isEmpty()) {
                            for (int j = getSelectionManager().getMessages().size() - 1; j >= 0; j--) {
                                ZangiMessage innerMsg = getSelectionManager().getMessages().get(j);
                                if (innerMsg.getMsgId().equals(newMessage.getMsgId())) {
                                    getSelectionManager().getMessages().set(j, newMessage);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public void onMessageChangedItem(ZangiMessage m) {
        callback.onMessageUpdated(m);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public ZangiMessage getItem(int position) {
        synchronized (messages) {
            return messages.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not stable per message. They change whenever rows are inserted or
        // removed.
        return position;
    }

    public void onMessageLoaded(ZangiMessage msg) {
        notifyMessageChanged(msg);
    }

    @Override
    public void onSelectionChanged(boolean hasSelectedItems) {
        if (callback != null) {
            callback.onSelectionModeChanged(Boolean.valueOf(hasSelectedItems));
        }
    }

    private void handleLinkClick(final String link, ZangiMessage msg) {
        // Reset on every link tap so an earlier mailto tap does not leak into a later one.
        pendingEmailMode = false;
        if (link.startsWith("http")) {
            LinkWebView.Companion.handleMessage(msg);
            LinkWebView.Companion.setUrl(link);
            BaseScreenFragment.getNavigator().showFragment(LinkWebView.class, null, null, false);
        } else if (link.startsWith("tel:") && link.length() > 12) {
            String formattedZangiNumber = link.substring(link.indexOf(":") + 1, link.length());

            String valid = PhoneUtils.normalizeNumber(formattedZangiNumber, PhoneUtils.getCountryCode(), false);
            Logger.info(TAG, "valid number=" + valid);
            if (valid != null) {
                showContactOptions(msg);
            } else {
                Toast.makeText(context, R.string.invalid_number, Toast.LENGTH_LONG).show();
            }
        } else if (link.startsWith("mailto:") && link.length() > 10) {
            pendingEmailMode = true;
            showContactOptions(msg);
        } else if (AppConstants.FREE_MINUTES_ENABLED && link.startsWith("minutes")) {
            NotificationHelper.getInstance().getAudioPlayer().showFragment(FreeMinutesFragment.class, null, null, false);
        }
    }

    private LinkClickListener linkClickListener = new LinkClickListener() {

        @Override
        public void onLinkClick(View v, String link, int position) {
            // While a selection is active, tapping a link toggles the row instead of opening it.
            if (hasSelectedItems()) {
                toggleSelection(position, v);
            } else if (link != null) {
                if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                    ZangiMessage tempMessage = messages.get(position);
                    handleLinkClick(link, tempMessage);
                } else {
                    BaseScreenFragment.showToastById(context, R.string.not_connected);
                }

            } else {
                // A null link opens the message menu, but only for an index still inside the list.
                if (position > messages.size() - 1) {
                    Logger.warn(TAG, "Invalid index, size is " + messages.size() + " index is" + position);
                    return;
                }
                ZangiMessage msg = messages.get(position);
                openMessageDelayed(msg.getMsg(), context, msg);
            }
        }
    };

    /**
     * Decides whether this row closes a visual block. The last row always does; info messages
     * never do. The row also does when the next row is one of the listed types, or comes from the
     * other direction or another sender.
     */
    private boolean shouldShowDate(int position, ZangiMessage message) {
        if (message.isInfoMessage()) return false;
        if (position + 1 >= messages.size()) return true;
        ZangiMessage next = messages.get(position + 1);
        if (next.getMsgType().ordinal() >= ZangiMessage.GROUP_CREATE && next.getMsgType().ordinal() <= ZangiMessage.KICK_ROOM && next.getMsgType().ordinal() != ZangiMessage.FAKE
                || next.getMsgType().ordinal() == ZangiMessage.DELETED_MSG || next.getMsgType().ordinal() == ZangiMessage.GROUP_DELETED) return true;
        if (next.isIncoming() != message.isIncoming()) return true;
        if (!message.getFrom().equals(next.getFrom())) return true;
        return false;
    }


    public void setMessages(List<ZangiMessage> messages, boolean isNewConversation) {
        if (messages == null) {
            messages = new ArrayList<>();
        }

        synchronized (this.messages) {
            if (isNewConversation) {
                // A new conversation adopts the caller's list object and points the cache at it.
                // Otherwise the rows are appended to the current list.
                this.messages = messages;
                this.messageCache.setMessages(this.messages);
            } else {
                this.messages.addAll(messages);
            }

            boolean empty = this.messages.size() == 0;

            if (callback != null) {
                if (empty && ChatNavigator.Navigator.getCurrentConversation() != null) {
                    callback.showEmptyState(ChatNavigator.Navigator.getCurrentConversation().isPersonal());
                } else {
                    callback.hideEmptyState();
                }
            }

            int size = this.messages.size();
            // Places the unread marker newMessageCount rows from the end. Example: 50 rows and 5
            // new puts it at index 45. With a count of 0, or a count of size or more, no marker is
            // added and newMessageCount is left unchanged.
            int position = (size - newMessageCount);
            if (position > 0 && position < size) {
                this.messages.add(position, unreadInfoMessage);
                if (size >= newMessageCount) {
                    unreadMarkerAdded = true;
                    newMessageCount = 0;
                } else {
                    unreadMarkerAdded = true;
                    newMessageCount = 0;
                }
            }

        }

        // Gets the list that was passed in, which for an appended page holds only the new rows.
        this.loadFileInfo(messages);
        if (selectionManager != null) {
            getSelectionManager().clearSelection();
        }

        notifyDataSetChanged();
    }

    private void updateInviteView(ZangiMessage msg, SystemMessageHolder holder, int position, boolean isReceiver, boolean showCircular) {
        BuildViewSystemInvite invite = (BuildViewSystemInvite) holder.systemContainer;
        invite.updateItem(msg, holder, position, isReceiver, showCircular);
        bindMessageDate(msg, holder, position);
    }

    private void configureInviteView(ZangiMessage msg, SystemMessageHolder holder, int position, boolean isReceiver) {
        BuildViewSystemInvite invite = (BuildViewSystemInvite) holder.systemContainer;
        invite.configureView(msg, getConversationId(), position, holder, linkClickListener, isReceiver);
    }

    public void prependMessages(List<ZangiMessage> oldMessages) {
        if (oldMessages == null || oldMessages.size() == 0 || ChatNavigator.Navigator.getCurrentConversation() == null) {
            return;
        }
        synchronized (messages) {
            // Older pages go in at the front. notifyItemRangeInserted(0, n) lets the RecyclerView
            // keep the rows already on screen in place. The date headers are then recomputed for
            // the whole list, since the old first row may lose its date.
            messages.addAll(0, oldMessages);
        }
        cacheMessagesAsync(oldMessages);
        loadFileInfo(oldMessages);
        updateDateHeaders(messages);
        notifyItemRangeInserted(0, oldMessages.size());
    }


    public void resetSelection() {
        if (ChatNavigator.Navigator.isSelectionLocked()) {
            return;
        }
        getSelectionManager().clearSelection();
    }

    public Map<String, Float> getUploadProgress() {
        return messageCache.getProgressMap();
    }

    public void notifyItemAt(int position) {
        notifyItemChanged(position);
    }

    public void updateVideoConvert(String messageId, ChatMessageService.TransferState state, int percent) {
        synchronized (messages) {
            if (conversationScreen != null) {
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getMsgId().equals(messageId)) {
                        ZangiMessage item = getItem(i);
                        Logger.info(TAG, "VIDEO CONVERT  " + " msgId = " + messageId + "  State = " + state.toString() + "  Progress = " + String.valueOf(percent));
                        int firstItemIndex = conversationScreen.linearLayoutManager.findFirstVisibleItemPosition();
                        View v = conversationScreen.recyclerView.getChildAt(i - firstItemIndex);
                        try {
                            if (v != null) {
                                VideoItem videoItem = ((ConversationItemView) v).getVideoItem();
                                if (videoItem != null) {
                                    switch (state) {
                                        case COMPRESSING:
                                            BaseMediaView.showCompressProgress(item, percent, videoItem);
                                            videoItem.setCompressingState(true);
                                            break;
                                        case COMPRESS_FAILED:
                                            videoItem.setCompressingState(false);
                                            BaseMediaView.onCompressFailed(item, videoItem);
                                            // A failed compression removes the message from the
                                            // conversation. Only the row on screen is updated for
                                            // the other states.
                                            removeMessageFromList(messages.get(i));
                                            break;
                                        case COMPRESSED:
                                            videoItem.setCompressingState(false);
                                            videoItem.hideMediaProgress(item, videoItem);
                                            break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.info(TAG, e.getMessage());
                        }
                    }
                }
            }
        }
    }

    private void openCachedMedia(final ZangiMessage msg, BaseMessageHolder holder, int position) {
        if (hasSelectedItems()) {
            toggleSelection(position, holder.cloudLayout);
        } else {
            StickerServiceImpl.StickerFileInfo fileInfo = messageCache.getStickerService().getStickerFileInfo(msg.getMsgInfo());

            if (fileInfo == null) {
                return;
            }

            File file = messageCache.getStickerService().getStickerFile(fileInfo.getFileName(true), context);
            // Opens the menu for items whose size string parses below 2000, or whose file is
            // already cached. parseInt throws on a non-numeric size.
            if (Integer.parseInt(fileInfo.getId()) < 2000 || file.exists()) {
                openMessageDelayed(msg.getMsg(), context, msg);
            }

        }
    }

    private void openCachedItemMedia(final ZangiMessage msg, View view, int position) {
        if (hasSelectedItems()) {
            toggleSelection(position, view);
        } else {
            StickerServiceImpl.StickerFileInfo fileInfo = messageCache.getStickerService().getStickerFileInfo(msg.getMsgInfo());

            if (fileInfo == null) {
                return;
            }

            File file = messageCache.getStickerService().getStickerFile(fileInfo.getFileName(true), context);
            if (Integer.parseInt(fileInfo.getId()) < 2000 || file.exists()) {
                openMessageDelayed(msg.getMsg(), context, msg);
            }
        }
    }

    /**
     * A long press starts a selection only when none exists. Once something is selected it returns
     * false, and taps toggle instead.
     */
    private boolean selectByLongPress(int position, View v) {
        if (ChatNavigator.Navigator.getCurrentConversation() != null && ChatNavigator.Navigator.getCurrentConversation().isFromServer()) {
            return false;
        } else if (!callback.isInteractionEnabled()) {
            return false;
        }

        if (getSelectionManager().getMessages().size() == 0) {
            if (position >= getItemCount()) {
                Logger.error(TAG, "Wrong position, size is " + getItemCount() + " position is" + position);
                return false;
            }

            ZangiMessage message = null;
            try {
                message = getItem(position);
            } catch (Exception e) {
                Logger.error(TAG, "Wrong position, error message = " + e.getMessage());
            }
            if (message != null) {
                getSelectionManager().addMessage(message, position);
                v.setBackgroundColor(selectedColor);
                return true;
            }
        }

        return false;
    }

    private void toggleSelection(int position, View v) {
        if (selectionManager != null && callback.isInteractionEnabled()) {
            List<ZangiMessage> items = getSelectionManager().getMessages();

            // With nothing selected, the tap only resets the highlight.
            if (items.size() > 0) {
                if (messages.size() > position) {
                    ZangiMessage message = getItem(position);
                    if (items.contains(message)) {
                        getSelectionManager().removeMessage(message, position);
                        v.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        getSelectionManager().addMessage(message, position);
                        v.setBackgroundColor(selectedColor);
                    }
                }
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void showMessageMenu(String URLPath, Context context, final ZangiMessage msg) {
        List<Integer> dialogList = new ArrayList<>();

        if (msg == null) return;

        // When replying is not allowed, a reduced menu is shown and the function returns.
        if (!callback.canReply()) {
            if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
                dialogList.add(R.string.copy_title_message);
                if (canShowStatusInfo(msg, ChatNavigator.Navigator.getCurrentConversation() != null ? ChatNavigator.Navigator.getCurrentConversation().isGroup() : false)) {
                    dialogList.add(R.string.msg_status_info);
                }
                dialogList.add(R.string.delete);
                dialogList.add(R.string.forward_title);
            } else {
                dialogList.add(R.string.copy_title_message);
                dialogList.add(R.string.delete);
            }
            final CharSequence[] items = new CharSequence[dialogList.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = context.getResources().getString(dialogList.get(i));
            }
            if (listener != null) {
                listener.showOptions(dialogList, msg, null, null);
            }
            return;
        }
        if (ZangiMessage.MessageType.SYSTEM != msg.getMsgType()) {
            // Saving to the gallery is offered only for files stored in the hidden call files
            // directory.
            if (msg.getFilePath().contains(CoreServiceImpl.hiddenCallFilesDir)) {
                dialogList.add(R.string.save_to_gallery);
            }
            boolean isKickBottom = isKickBottomVisible();
            dialogList.add(R.string.reply);
            if (isTextMessage(msg)) {
                dialogList.add(R.string.copy_title_message);
            }
            if (canShowStatusInfo(msg, ChatNavigator.Navigator.getCurrentConversation() != null ? ChatNavigator.Navigator.getCurrentConversation().isGroup() : false)) {
                dialogList.add(R.string.msg_status_info);
            }
            dialogList.add(R.string.delete);
            // Editing is offered only for outgoing messages of ordinal 0, and only while the kick
            // bottom layout is hidden.
            if (!msg.isIncoming() && !isKickBottom && (msg.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_TEXT)) {
                dialogList.add(R.string.edit);
            }
            dialogList.add(R.string.forward_title);
            if (ZangiMessage.MessageType.STICKER != msg.getMsgType()) {
                dialogList.add(R.string.share_media);
            }
        } else {
            dialogList.add(R.string.copy_title_message);
            dialogList.add(R.string.delete);
        }

        final CharSequence[] items = new CharSequence[dialogList.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = context.getResources().getString(dialogList.get(i));
        }
        if (listener != null) {
            listener.showOptions(dialogList, msg, null, null);
        }
    }

    private void openMessageDelayed(final String URLPath, final Context context, final ZangiMessage msg) {
        if (callback != null) {
            callback.hideKeyboard();
        }
        // new Handler() binds to the calling thread's looper. The 100 ms delay lets the keyboard
        // hide before the menu appears.
        Handler h = new Handler();
        h.postDelayed(() -> {
            showMessageMenu(URLPath, context, msg);
        }, 100);
    }

    public void setListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    public void setConversation(String conversationId, MessageKind status) {
        this.conversationId = conversationId;
        setMessageKind(status);
        notifyDataSetChanged();
    }

    private void bindDateLabel(ZangiMessage message, ConversationItemView convItemView, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            long previousTime = messages.get(position - 1).getTime();
            boolean sameDay = isSameDay(message.getTime(), previousTime);
            if (!sameDay) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            convItemView.getSectionNameByDate().setVisibility(View.VISIBLE);
            convItemView.getSectionNameByDate().setText(formatDate(message));
        } else {
            if (convItemView.getMSectionNameByDate() == null) return;
            convItemView.getSectionNameByDate().setVisibility(View.GONE);
        }
    }

    private void bindEventDate(ZangiMessage message, EventItem convItemView, int position) {
        if (position == 0) {
            message.setShowDate(true);
        } else {
            long previousTime = messages.get(position - 1).getTime();
            boolean sameDay = isSameDay(message.getTime(), previousTime);
            if (!sameDay) {
                message.setShowDate(true);
            } else {
                message.setShowDate(false);
            }
        }
        if (message.isShowDate()) {
            convItemView.getSectionNameByDate().setVisibility(View.VISIBLE);
            convItemView.getSectionNameByDate().setText(formatDate(message));
        } else {
            if (convItemView.get_sectionNameByDate() == null) return;
            convItemView.getSectionNameByDate().setVisibility(View.GONE);
        }
    }

    /**
     * Compares calendar days as yyyyMMdd strings in the default time zone. Two timestamps minutes
     * apart across local midnight count as different days.
     */
    private Boolean isSameDay(long time1, long time2) {
        String time1Format = DAY_FORMAT.format(Long.valueOf(time1));
        String time2Format = DAY_FORMAT.format(Long.valueOf(time2));
        return time1Format.equals(time2Format);
    }

    /**
     * The chat sound setting is read once per adapter and cached. Later changes to it take effect
     * only in a new adapter.
     */
    private Boolean shouldPlaySound() {
        if (chatSound == -1) {
            chatSound = BaseScreenFragment.getContactRepository().getBoolean("com.atomcall.atom.CHAT_SOUND", true).booleanValue() ? 1 : 0;
        }
        if (chatSound == 1) {
            return true;
        }

        return false;
    }
}
