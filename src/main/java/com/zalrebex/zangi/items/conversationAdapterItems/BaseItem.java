package com.zalrebex.zangi.items.conversationAdapterItems;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.managers.LayoutDirectionManager;
import com.zalrebex.zangi.utils.ClockUtils;
import com.zalrebex.zangi.utils.ConversationMessageHelper;
import com.zalrebex.zangi.utils.ScreenUtils;
import com.zalrebex.zangi.utils.StatusView;

/**
 * The content of one message bubble. Subclasses measure and lay out their own children; this
 * keeps what every bubble has: the message, the time label with its status ticks, the spinner
 * shown while a sent message waits for the server, and the paddings around the time.
 */
public abstract class BaseItem extends ViewGroup {

    /**
     * Corner radius of images inside bubbles, in px.
     */
    public static final int cornerRadius = ScreenUtils.dpToPx(8);

    private static final int LOADING_VIEW_INSET = ScreenUtils.dpToPx(2);

    private ZangiMessage message;
    protected boolean lastMessage;
    private ConversationItemDelegate delegate;
    private int baseItemWidth;
    private int baseItemHeight;
    private StatusView messageDate;
    private int timeLeftPadding;
    private int timeRightPadding;
    private int timeBottomPadding;
    private int timeRightDrawableLeftPadding;
    private boolean drawWithWhiteColor;

    protected ProgressBar mLoadingView;
    protected ConversationMessageHelper mConversationAdapterHelper;
    protected boolean isRTL = LayoutDirectionManager.Companion.isRtl();
    public Activity mActivity;

    public BaseItem(Context context) {
        super(context);
        setWillNotDraw(false);
        timeLeftPadding = ScreenUtils.dpToPx(6);
        timeBottomPadding = context.getResources().getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding);
        timeRightPadding = context.getResources().getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding);
        messageDate = new StatusView(context);
        messageDate.setTextSize(11);
        messageDate.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color));
        addView(messageDate);
    }

    /**
     * The widest a bubble gets: three quarters of the shorter screen side.
     */
    public static int getDefaultBubbleWidth() {
        int[] size = ScreenUtils.getScreenSize(null);
        return Math.min(size[0], size[1]) * 75 / 100;
    }

    public ZangiMessage getMessage() {
        return message;
    }

    public void setMessage(ZangiMessage message) {
        this.message = message;
    }

    public boolean isLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(boolean lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ConversationItemDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(ConversationItemDelegate delegate) {
        this.delegate = delegate;
    }

    public int getBaseItemWidth() {
        return baseItemWidth;
    }

    public void setBaseItemWidth(int baseItemWidth) {
        this.baseItemWidth = baseItemWidth;
    }

    public int getBaseItemHeight() {
        return baseItemHeight;
    }

    public void setBaseItemHeight(int baseItemHeight) {
        this.baseItemHeight = baseItemHeight;
    }

    public StatusView getMessageDate() {
        return messageDate;
    }

    public int getTimeLeftPadding() {
        return timeLeftPadding;
    }

    public int getTimeRightPadding() {
        return timeRightPadding;
    }

    public void setTimeRightPadding(int timeRightPadding) {
        this.timeRightPadding = timeRightPadding;
    }

    public int getTimeBottomPadding() {
        return timeBottomPadding;
    }

    public void setTimeBottomPadding(int timeBottomPadding) {
        this.timeBottomPadding = timeBottomPadding;
    }

    public int getTimeRightDrawableLeftPadding() {
        return timeRightDrawableLeftPadding;
    }

    public void setTimeRightDrawableLeftPadding(int timeRightDrawableLeftPadding) {
        this.timeRightDrawableLeftPadding = timeRightDrawableLeftPadding;
    }

    public boolean isDrawWithWhiteColor() {
        return drawWithWhiteColor;
    }

    public void setDrawWithWhiteColor(boolean drawWithWhiteColor) {
        this.drawWithWhiteColor = drawWithWhiteColor;
    }

    public ProgressBar getMLoadingView() {
        return mLoadingView;
    }

    /**
     * The spinner beside the time of a sent message that the server has not taken yet; created on
     * first use.
     */
    public ProgressBar getLoadingView() {
        if (mLoadingView == null) {
            mLoadingView = new ProgressBar(getContext());
            mLoadingView.setIndeterminate(true);
            mLoadingView.setVisibility(View.GONE);
            addView(mLoadingView);
        }
        return mLoadingView;
    }

    /**
     * How far the spinner sits inside the square the time's height gives it.
     */
    public int loadingViewInset() {
        return LOADING_VIEW_INSET;
    }

    public int getLoadingViewWidth() {
        return getMessageDate().getTextHeightPaint() - 2 * LOADING_VIEW_INSET;
    }

    public int loadingViewMeasureSpec() {
        return MeasureSpec.makeMeasureSpec(getLoadingViewWidth(), MeasureSpec.EXACTLY);
    }

    public String getDate(ZangiMessage message) {
        return ClockUtils.formatTime(message.getTime(), getContext());
    }

    public int getTextWidth(String text, Paint paint) {
        return (int) Math.ceil(paint.measureText(text == null ? "" : text));
    }

    public int getTextHeight(String text, Paint paint) {
        Rect bounds = new Rect();
        String s = text == null || text.isEmpty() ? "0" : text;
        paint.getTextBounds(s, 0, s.length(), bounds);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        return Math.max(bounds.height(), metrics.descent - metrics.ascent);
    }

    /**
     * Puts the status of a sent message beside its time: the spinner while it waits for the
     * server, one tick once the server has it, two once the peer got it, the seen tick once read.
     * An edited message also shows the pencil.
     */
    public void setMessageStatus() {
        ZangiMessage message = getMessage();
        if (message == null) {
            return;
        }
        Bitmap status = null;
        boolean waiting = false;
        if (!message.isIncoming()) {
            int s = message.getMsgStatus();
            if (message.isSeen() || s == ZangiMessage.STATUS_VIEWED) {
                status = ChatDrawables.INSTANCE.getSeenBitmap();
            } else if (s == ZangiMessage.STATUS_USER_DELIVERED) {
                status = ChatDrawables.INSTANCE.getUserDeliveredBitmap();
            } else if (s == ZangiMessage.STATUS_SERVER_RECIEVED || s == ZangiMessage.STATUS_SERVER_DELIVERED) {
                status = drawWithWhiteColor ? ChatDrawables.INSTANCE.getServerDeliveredWhiteBitmap() : ChatDrawables.INSTANCE.getServerDeliveredBitmap();
            } else if (s == ZangiMessage.STATUS_SENT || s == ZangiMessage.STATUS_NOT_SENT || s == ZangiMessage.STATUS_NOT_UPLOADED) {
                waiting = !message.isPersonal();
            } else {
                status = ChatDrawables.INSTANCE.getStatusEmptyBitmap();
            }
        }
        messageDate.setRightBitmap(status);
        messageDate.setLeftBitmap(message.isEdited() ? ChatDrawables.INSTANCE.getEditedMessageBitmap() : null);
        if (waiting) {
            getLoadingView().setVisibility(View.VISIBLE);
        } else if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        messageDate.requestLayout();
        messageDate.invalidate();
        requestLayout();
    }

    /**
     * Draws what the bubble paints itself (text laid out without child views).
     */
    protected void drawText(Canvas canvas) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawText(canvas);
    }
}
