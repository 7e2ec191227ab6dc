/*
 * Builds a chat row in code: a vertical layout holding an optional day label, then a horizontal
 * row of avatar and bubble. The bubble stacks the sender name, an optional reply preview and one
 * content view. updateItem places the row, picks the bubble background and shows the avatar and
 * name, then bindReply and bindContent fill the bubble. Content views are made once per kind and
 * swapped in, and prepare gives each of them the delegate that receives taps. loadLinkInfo reads a
 * link preview on a background executor and returns it through LinkLoadCallback.
 */
package com.zalrebex.zangi.items.conversationAdapterItems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.listeners.LinkClickListener;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.screens.AvatarImageView;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.MessageSelection;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.utils.AvatarLoadTask;
import com.zalrebex.zangi.utils.ConversationMessageHelper;
import com.zalrebex.zangi.utils.ScreenUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One message row of the chat: the day label when the day changes, then the bubble, on the right
 * for sent messages and on the left for received ones. In a group a received bubble has the
 * sender's avatar beside it and the sender's name on top. A reply shows the answered message above
 * the content. The content view is chosen by the message type and kept for reuse.
 */
public class ConversationItemView extends LinearLayout {

    /**
     * Stored in a link preview part that the page did not have.
     */
    public final String none = "NONE";
    /**
     * Stored in the link preview parts when the page could not be read.
     */
    public final String faild = "faild";

    private static final String TAG = "ConversationItemView";
    /**
     * Ids of messages whose preview is being read. The set is shared by all rows and synchronized
     * because ids are added on the caller's thread and removed on executor threads; an id leaves
     * the set when its read ends, so one message has at most one read in flight.
     */
    private static final Set<String> linkRequests = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Handed to each content view in prepare.
     */
    public FragmentActivity mActivity;
    private final boolean isRtl;
    private final ConversationMessageHelper helper;
    private final ConversationItemDelegate delegate;
    private MessageSelection mSelectionManager;
    private LinkClickListener linkMovementMethodClickListener;

    /**
     * These are the last bound values, kept so content views and the delegate can read them back
     * through the getters.
     */
    private ZangiMessage message;
    private boolean lastMessage;
    private int viewType;
    private int position;
    private String searchKey;

    private TextView mSectionNameByDate;
    private final LinearLayout row;
    private final AvatarImageView avatar;
    private final LinearLayout bubble;
    private final TextView contactName;
    private ReplyedView replyedView;
    /**
     * The content view now in the bubble: one of the eight cached kinds below, or null before the
     * first bind.
     */
    private BaseItem content;

    /**
     * There is one cached view per content kind, created on first need and kept, so a row that
     * shows several kinds over its life holds each of them once.
     */
    private TextItem textItem;
    private LinkItem linkItem;
    private ImageItem imageItem;
    private VideoItem videoItem;
    private VoiceItem voiceItem;
    private FileItem fileItem;
    private StickerItem stickerItem;
    private ContactItem contactItem;

    public ConversationItemView(Context context, FragmentActivity activity, boolean isRtl, ConversationMessageHelper helper, ConversationItemDelegate delegate) {
        super(context);
        this.mActivity = activity;
        this.isRtl = isRtl;
        this.helper = helper;
        this.delegate = delegate;
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int side = context.getResources().getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings);
        setPadding(side, ScreenUtils.dpToPx(2), side, ScreenUtils.dpToPx(2));

        row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // Bottom gravity keeps the avatar level with the bottom of a taller bubble.
        row.setGravity(Gravity.BOTTOM);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int avatarSize = context.getResources().getDimensionPixelOffset(R.dimen.conversation_avatar_size);
        avatar = new AvatarImageView(context);
        LayoutParams avatarParams = new LayoutParams(avatarSize, avatarSize);
        avatarParams.setMarginEnd(ScreenUtils.dpToPx(4));
        row.addView(avatar, avatarParams);
        // The listener reads the field at tap time; before the first bind there is no message and
        // the tap is ignored.
        avatar.setOnClickListener(v -> {
            if (message != null) delegate.onAvatarTaped(message);
        });

        bubble = new LinearLayout(context);
        bubble.setOrientation(VERTICAL);
        bubble.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen.conversation_bubble_min_height));
        row.addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        contactName = new TextView(context);
        contactName.setSingleLine(true);
        contactName.setEllipsize(TextUtils.TruncateAt.END);
        contactName.setTypeface(null, Typeface.BOLD);
        contactName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        contactName.setPadding(ScreenUtils.dpToPx(8), ScreenUtils.dpToPx(4), ScreenUtils.dpToPx(8), 0);
        // The name is the bubble's first child, so the reply preview is later inserted at index 1
        // below it and the content is appended after both.
        bubble.addView(contactName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMSelectionManager(MessageSelection selectionManager) {
        this.mSelectionManager = selectionManager;
    }

    public void setLinkMovementMethodClickListener(LinkClickListener listener) {
        this.linkMovementMethodClickListener = listener;
    }

    /**
     * While messages are selected, taps on a bubble's parts select instead of acting.
     */
    public boolean isInSelectedMode() {
        return mSelectionManager != null && !mSelectionManager.getMessages().isEmpty();
    }

    public ZangiMessage getMessage() {
        return message;
    }

    public void setMessage(ZangiMessage message) {
        this.message = message;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

    public int getViewType() {
        return viewType;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public VideoItem getVideoItem() {
        // Non-null only while the video view is the one shown, so callers never get the cached,
        // detached video view.
        return content == videoItem ? videoItem : null;
    }

    public TextView getMSectionNameByDate() {
        return mSectionNameByDate;
    }

    /**
     * The day label above the bubble, made on first use.
     */
    public TextView getSectionNameByDate() {
        if (mSectionNameByDate == null) {
            mSectionNameByDate = new TextView(getContext());
            mSectionNameByDate.setId(R.id.messages_group_text);
            mSectionNameByDate.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.conversation_item_time_layout_background));
            mSectionNameByDate.setTextColor(ContextCompat.getColor(getContext(), R.color.color_white));
            mSectionNameByDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelOffset(R.dimen.group_layout_text_size));
            mSectionNameByDate.setTypeface(null, Typeface.BOLD);
            mSectionNameByDate.setAllCaps(true);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = ScreenUtils.dpToPx(4);
            params.bottomMargin = ScreenUtils.dpToPx(4);
            // Index 0 puts the label above the row.
            addView(mSectionNameByDate, 0, params);
        }
        return mSectionNameByDate;
    }

    /**
     * Binds the row to msg. lastMessage tells whether the bubble ends a run of one sender, where
     * a group shows the avatar; searchKey is highlighted in the text.
     */
    public void updateItem(ZangiMessage msg, boolean lastMessage, int viewType, int position, String searchKey) {
        this.message = msg;
        this.lastMessage = lastMessage;
        this.viewType = viewType;
        this.position = position;
        this.searchKey = searchKey;

        boolean incoming = msg.isIncoming();
        // Side choice traced: incoming in LTR gives START, incoming in RTL gives END, outgoing in
        // LTR gives END, outgoing in RTL gives START.
        boolean startSide = incoming != isRtl;
        row.setGravity((startSide ? Gravity.START : Gravity.END) | Gravity.BOTTOM);

        Drawable shape = incoming ? ChatDrawables.INSTANCE.getBubbleIncomingShapeDrawable() : ChatDrawables.INSTANCE.getBubbleOutgoingShapeDrawable();
        // Each row gets a new drawable from the shared one's constant state, so rows do not share
        // one drawable's bounds and callbacks; a drawable without a constant state is used as is.
        bubble.setBackground(shape != null && shape.getConstantState() != null ? shape.getConstantState().newDrawable() : shape);

        boolean groupIncoming = incoming && msg.isGroup();
        if (groupIncoming) {
            // INVISIBLE keeps the avatar's width on every bubble of a group run so they line up;
            // only the bubble that ends the run loads and shows the picture. Outgoing and
            // non-group rows drop the space with GONE.
            avatar.setVisibility(lastMessage ? VISIBLE : INVISIBLE);
            if (lastMessage) avatar.loadAvatar(msg.getFrom(), false);
        } else {
            avatar.setVisibility(GONE);
        }
        int nameWidth = 0;
        if (groupIncoming && msg.isFirstInGroup()) {
            helper.showContactName(contactName, msg);
            // The width of the name text plus its side padding. For example, 120 px of text with 8
            // dp on each side at density 2 gives 152. The width is 0 when no name is shown, and it
            // is passed to the sticker, link and text views.
            nameWidth = (int) contactName.getPaint().measureText(contactName.getText().toString()) + contactName.getPaddingLeft() + contactName.getPaddingRight();
        } else {
            contactName.setVisibility(GONE);
        }

        // The reply is bound before the content because the text view is handed the reply preview
        // only if bindReply has left it visible.
        bindReply(msg);
        bindContent(msg, position, searchKey, nameWidth);
    }

    private void bindReply(ZangiMessage msg) {
        // A deleted message shows no reply even if it answered one; the preview is hidden rather
        // than removed, so it can be reused later.
        if (msg.getReplyMessage() == null || msg.getMsgType() == ZangiMessage.MessageType.DELETED_MSG) {
            if (replyedView != null) replyedView.setVisibility(GONE);
            return;
        }
        if (replyedView == null) {
            replyedView = new ReplyedView(getContext(), null, 0, helper.getSpannedMap());
            replyedView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ScreenUtils.dpToPx(34)));
            bubble.addView(replyedView, 1);
            // position here is the field, read at tap time, so the listener stays correct after
            // the row is rebound to another position.
            replyedView.setOnClickListener(v -> {
                if (isInSelectedMode()) {
                    delegate.itemsOnClickFunctionality(position, this);
                } else {
                    delegate.onReplyViewClick(replyedView);
                }
            });
        }
        replyedView.setVisibility(VISIBLE);
        replyedView.configureView(msg);
    }

    private void bindContent(ZangiMessage msg, int position, String searchKey, int nameWidth) {
        BaseItem item;
        switch (msg.getMsgType()) {
            case IMAGE:
            case THUMB_IMAGE:
                if (imageItem == null) imageItem = prepare(new ImageItem(getContext(), false));
                imageItem.updateItem(msg, position, helper, lastMessage, this, searchKey, linkMovementMethodClickListener);
                item = imageItem;
                break;
            case VIDEO:
            case THUMB_VIDEO:
                if (videoItem == null) videoItem = prepare(new VideoItem(getContext(), false));
                videoItem.updateItem(msg, position, helper, lastMessage, this, searchKey, linkMovementMethodClickListener);
                item = videoItem;
                break;
            case VOICE:
                if (voiceItem == null) voiceItem = prepare(new VoiceItem(getContext(), false));
                // Only the image, video, file and text views receive searchKey; the voice, sticker
                // and contact views do not.
                voiceItem.updateItem(msg, position, helper, lastMessage, this);
                item = voiceItem;
                break;
            case FILE:
                if (fileItem == null) fileItem = prepare(new FileItem(getContext(), false));
                fileItem.updateItem(msg, position, helper, lastMessage, this, searchKey);
                item = fileItem;
                break;
            case STICKER:
                if (stickerItem == null) stickerItem = prepare(new StickerItem(getContext(), false));
                stickerItem.setContactNameWith(nameWidth);
                stickerItem.updateItem(msg, position, helper, lastMessage, this);
                item = stickerItem;
                break;
            case CONTACT:
            case OLD_CONTACT:
                if (contactItem == null) contactItem = prepare(new ContactItem(getContext(), false));
                contactItem.updateItem(msg, position, helper, lastMessage, this);
                item = contactItem;
                break;
            default:
                // Every other type is treated as text. It becomes a link preview when
                // hasLinkPreview finds a stored preview, and plain text otherwise.
                if (hasLinkPreview(msg)) {
                    if (linkItem == null) linkItem = prepare(new LinkItem(getContext(), false));
                    linkItem.setContactNameWith(nameWidth);
                    linkItem.updateItem(msg, position, helper, this, linkMovementMethodClickListener);
                    item = linkItem;
                } else {
                    if (textItem == null) textItem = prepare(new TextItem(getContext(), false));
                    textItem.setContactNameWith(nameWidth);
                    textItem.updateItem(msg, position, helper, true, this, searchKey, linkMovementMethodClickListener, replyedView != null && replyedView.getVisibility() == VISIBLE ? replyedView : null);
                    item = textItem;
                }
                break;
        }
        // Views are swapped only when the kind changes, so the bubble holds one content view after
        // the name and reply; rebinding the same kind reuses the view in place.
        if (content != item) {
            if (content != null) bubble.removeView(content);
            bubble.addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            content = item;
        }
        // Requested on every bind because the reused view's size changes with the new message.
        item.requestLayout();
    }

    /**
     * Wires a new content view to this row's delegate, activity and helper before its first bind.
     */
    private <T extends BaseItem> T prepare(T item) {
        item.setDelegate(delegate);
        item.mActivity = mActivity;
        item.mConversationAdapterHelper = helper;
        return item;
    }

    /**
     * A text message whose link preview was read and found something to show.
     */
    private boolean hasLinkPreview(ZangiMessage msg) {
        ZangiMessageInfo info = msg.getZangiMessageInfo();
        // A null info means no preview, and hasLink must be exactly 1.
        if (info == null || info.getHasLink() != 1) {
            return false;
        }
        // A stored part counts only when it is not empty and not one of the two marker values. For
        // example, a title of faild, a description of NONE, an empty canonical url and no image
        // give false, so the message shows as plain text.
        return isPreviewPart(msg.getTitle()) || isPreviewPart(msg.getDescription()) || isPreviewPart(msg.getCannonicalUrl()) || !TextUtils.isEmpty(msg.getImageUrl());
    }

    private boolean isPreviewPart(String value) {
        return !TextUtils.isEmpty(value) && !none.equals(value) && !faild.equals(value);
    }

    /**
     * The row's message changed after its link preview was read; the list rebinds it.
     */
    public void updateLinkItem(ZangiMessage msg, int position) {
        // A null message is not passed on.
        if (msg != null) {
            delegate.updateLinkItem(msg, position);
        }
    }

    /**
     * Reads the preview of the first link of the text once per message: the page's title,
     * description, address and picture. The result is stored with the message by
     * UpdateLinkRunnable, which has the row rebound.
     */
    public void loadLinkInfo(final ZangiMessage msg, CharSequence text, final int position) {
        // Stops when there is no message, when the message already has a title, or when no
        // conversation is open.
        if (msg == null || !TextUtils.isEmpty(msg.getTitle()) || ChatNavigator.Navigator.getCurrentConversation() == null) {
            return;
        }
        // url may be null; the read still runs and returns an empty result that is not retryable.
        final String url = firstUrl(text);
        final String msgId = msg.getMsgId();
        // add returns false while the same id is already being read, so a second bind during a
        // read starts nothing.
        if (!linkRequests.add(msgId)) {
            return;
        }
        final LinkLoadCallback callback = new LinkLoadCallback(this, msg, position);
        // The finally block removes the id even if the callback throws, so a later bind can read
        // again.
        MainApplication.Companion.getExecutor().execute(() -> {
            try {
                callback.invoke(readPreview(url, msgId));
            } finally {
                linkRequests.remove(msgId);
            }
        });
    }

    private static String firstUrl(CharSequence text) {
        // Only URLSpans are searched. The first whose address starts with http wins, so tel: and
        // mailto: spans are skipped, and text that is not spanned gives null.
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
                String url = span.getURL();
                if (url != null && url.startsWith("http")) return url;
            }
        }
        return null;
    }

    private static AvatarLoadTask readPreview(String url, String msgId) {
        // The result travels in an AvatarLoadTask: localPath holds the title, url the description,
        // cachePath the site host, cacheable whether the page is a video, bitmap the picture and
        // key the error text.
        AvatarLoadTask task = new AvatarLoadTask(null, null, null, null, null, false, null, null, true, new AtomicBoolean(false), null, null);
        if (url == null) {
            // With no link to read, the result is marked not retryable.
            task.setRetryable(false);
            return task;
        }
        try {
            // Fetches and parses the page with a 10 second timeout.
            Document document = Jsoup.connect(url).userAgent("Mozilla/5.0").timeout(10000).get();
            String title = meta(document, "og:title");
            // The og:title tag is used first, then the page's title element.
            task.setLocalPath(title != null ? title : document.title());
            task.setUrl(meta(document, "og:description") != null ? meta(document, "og:description") : meta(document, "description"));
            String site = meta(document, "og:url");
            // The host comes from og:url, or from the link itself when the page has none.
            task.setCachePath(new URL(site != null ? site : url).getHost());
            String type = meta(document, "og:type");
            // True only when og:type contains video, as in video.other.
            task.setCacheable(type != null && type.contains("video"));
            String image = meta(document, "og:image");
            if (image != null) {
                // The image address is resolved against the link, so a relative og:image also
                // works. The picture is saved as a JPEG at quality 85 under the message id in the
                // link thumbnail folder before it is set on the result.
                try (InputStream in = new URL(new URL(url), image).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Data that cannot be decoded leaves the result without a picture.
                    if (bitmap != null) {
                        new File(CoreServiceImpl.linkThumbDir).mkdirs();
                        try (FileOutputStream out = new FileOutputStream(CoreServiceImpl.linkThumbDir + msgId + ".jpg")) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        }
                        task.setBitmap(bitmap);
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(TAG, "link preview failed " + e.getMessage());
            // Any failure, from the fetch to the file write, ends the read here. The parts set so
            // far stay, and key holds the exception message, or the text null when there is none.
            task.setKey(String.valueOf(e.getMessage()));
        }
        return task;
    }

    private static String meta(Document document, String name) {
        // Matches a meta tag by either property or name, so both Open Graph tags and the plain
        // description tag are found. The first match wins, and empty content counts as missing.
        Element element = document.selectFirst("meta[property=" + name + "], meta[name=" + name + "]");
        if (element == null) return null;
        String value = element.attr("content");
        return TextUtils.isEmpty(value) ? null : value;
    }
}
