/*
 * Gives every file bubble its transfer controls, preview sizing and transfer progress display.
 * Each button, the progress ring and each label are made lazily by its getter, which adds it as a
 * hidden child; the getM... getters return the field as it stands, possibly null. The static
 * show/hide methods switch these views between the transfer states: progress, done and cancelled.
 * They create only the views a state needs and hide the others only if they already exist.
 * createAwsEventCallback ties one transfer's events to those switches on the main thread, and
 * drops events once the row shows another message.
 */
package com.zalrebex.zangi.items.conversationAdapterItems;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.media.MediaPlayerController;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.util.regex.Pattern;

/**
 * A bubble that shows a file: an image or video preview, or the icon of a voice, audio or
 * document file, with the buttons of its transfer (play, reload, cancel, gif) and the transfer's
 * progress. The buttons are made on first use.
 */
public abstract class BaseMediaView extends BaseItem {

    /**
     * Each of these stays null until its lazy getter runs, so code that must not create a view
     * reads the field directly and checks for null, as the static state methods do.
     */
    protected ImageView mPlayMediaButton;
    protected ImageView mReloadMediaButton;
    protected ImageView mCancelMediaButton;
    protected ImageView mGifMediaButton;
    protected ImageView mImageStatus;
    protected CircularProgressBar mMediaProgressBar;
    protected TextView mUploadDownloadTextSize;
    protected TextView mTextSize;
    protected TextView mInfoMediaText;

    private ImageView mediaImage;
    private Drawable trashDrawable;
    private DownloadProgressListener awsEventCallback;
    private String messageId;
    private int iconsWidthHeight;
    /**
     * Both ids are read only when the button is first built, so setPlayButtonId and
     * setCancelButtonId must run before getPlayMediaButton or getCancelMediaButton to take effect.
     */
    private int playButtonId = R.drawable.play_button;
    private int cancelButtonId = R.drawable.cancel_media_button;
    /**
     * Zero means no background; like the ids above, it only applies to controls created after it
     * is set.
     */
    private int voiceIconsBackground;
    private boolean voiceItem;
    private boolean autoPlayTurnedOn;
    /**
     * Stays -1 until setImageAspectRatio runs; -1, and any code other than 1 or 2, gives the wide
     * size.
     */
    private int aspectCode = -1;

    protected final int dateDefaultColor;
    protected final int dateWhiteColor = Color.WHITE;
    protected final int dateBackgroundLeftRightPadding = ScreenUtils.dpToPx(10);
    protected final int dateBackgroundTopBottomPadding = ScreenUtils.dpToPx(2);

    /**
     * One inset serves the left, right and top padding getters.
     */
    private final int imagePadding = ScreenUtils.dpToPx(3);
    private final int maxImageWidth;

    /**
     * Matches a run of 9 to 20 digits, with or without a leading plus; the email pattern ignores
     * case. Here both are only returned by their getters.
     */
    private final Pattern pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))");
    private final Pattern emailPattern = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}", Pattern.CASE_INSENSITIVE);

    public BaseMediaView(Context context) {
        super(context);
        dateDefaultColor = ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color);
        int[] size = ScreenUtils.getScreenSize(context);
        // Multiplying before dividing keeps integer precision: on a 1080x1920 screen, 1080 * 56 /
        // 100 = 604 px.
        maxImageWidth = Math.min(size[0], size[1]) * 56 / 100;
    }

    public ImageView getMPlayMediaButton() {
        return mPlayMediaButton;
    }

    /**
     * Built with whatever playButtonId holds at first call.
     */
    public ImageView getPlayMediaButton() {
        if (mPlayMediaButton == null) {
            mPlayMediaButton = createIconButton(playButtonId);
        }
        return mPlayMediaButton;
    }

    public ImageView getMReloadMediaButton() {
        return mReloadMediaButton;
    }

    /**
     * Goes through the protected factory so a subclass can build its own reload button; an
     * override must assign mReloadMediaButton, or this returns null.
     */
    public ImageView getReloadMediaButton() {
        if (mReloadMediaButton == null) {
            createReloadMediaButton();
        }
        return mReloadMediaButton;
    }

    /**
     * Created with no image (resource 0).
     */
    protected void createReloadMediaButton() {
        mReloadMediaButton = createIconButton(0);
    }

    public ImageView getMCancelMediaButton() {
        return mCancelMediaButton;
    }

    /**
     * Same pattern as reload: an overriding createCancelMediaContainer must set
     * mCancelMediaButton.
     */
    public ImageView getCancelMediaButton() {
        if (mCancelMediaButton == null) {
            createCancelMediaContainer();
        }
        return mCancelMediaButton;
    }

    protected void createCancelMediaContainer() {
        mCancelMediaButton = createIconButton(cancelButtonId);
    }

    public ImageView getMGifMediaButton() {
        return mGifMediaButton;
    }

    public ImageView getGifMediaButton() {
        if (mGifMediaButton == null) {
            mGifMediaButton = createIconButton(R.drawable.download_media_button);
        }
        return mGifMediaButton;
    }

    /**
     * The status icon also starts with no image.
     */
    public ImageView getImageStatus() {
        if (mImageStatus == null) {
            mImageStatus = createIconButton(0);
        }
        return mImageStatus;
    }

    public CircularProgressBar getMMediaProgressBar() {
        return mMediaProgressBar;
    }

    /**
     * The ring is added hidden; showMediaProgress makes it visible.
     */
    public CircularProgressBar getMediaProgressBar() {
        if (mMediaProgressBar == null) {
            mMediaProgressBar = new CircularProgressBar(getContext());
            mMediaProgressBar.setVisibility(View.GONE);
            addView(mMediaProgressBar);
        }
        return mMediaProgressBar;
    }

    public TextView getMUploadDownloadTextSize() {
        return mUploadDownloadTextSize;
    }

    public TextView getUploadDownloadTextSize() {
        if (mUploadDownloadTextSize == null) {
            mUploadDownloadTextSize = createLabel();
        }
        return mUploadDownloadTextSize;
    }

    public TextView getMTextSize() {
        return mTextSize;
    }

    public TextView getTextSize() {
        if (mTextSize == null) {
            mTextSize = createLabel();
        }
        return mTextSize;
    }

    public TextView getInfoMediaText() {
        if (mInfoMediaText == null) {
            mInfoMediaText = createLabel();
        }
        return mInfoMediaText;
    }

    /**
     * Every control built here is already a child and starts GONE. A resId of 0 leaves it without
     * an image. The background is applied only if voiceIconsBackground is non-zero at that moment.
     */
    private ImageView createIconButton(int resId) {
        ImageView button = new ImageView(getContext());
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (resId != 0) {
            button.setImageResource(resId);
        }
        if (voiceIconsBackground != 0) {
            button.setBackgroundResource(voiceIconsBackground);
        }
        button.setVisibility(View.GONE);
        addView(button);
        return button;
    }

    /**
     * Labels are white 11 sp text on the status background, hidden until a state shows them.
     */
    private TextView createLabel() {
        TextView label = new TextView(getContext());
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        label.setBackground(ChatDrawables.INSTANCE.getStatusViewBackground());
        label.setVisibility(View.GONE);
        addView(label);
        return label;
    }

    public ImageView getMediaImage() {
        return mediaImage;
    }

    public void setMediaImage(ImageView mediaImage) {
        this.mediaImage = mediaImage;
    }

    public Drawable getTrashDrawable() {
        return trashDrawable;
    }

    public void setTrashDrawable(Drawable trashDrawable) {
        this.trashDrawable = trashDrawable;
    }

    public DownloadProgressListener getAwsEventCallback() {
        return awsEventCallback;
    }

    public void setAwsEventCallback(DownloadProgressListener awsEventCallback) {
        this.awsEventCallback = awsEventCallback;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * The row is tagged with the id of the message it shows, so late transfer callbacks of a
     * recycled row are told apart.
     */
    public void setId(String messageId) {
        this.messageId = messageId;
    }

    public int getIconsWidthHeight() {
        return iconsWidthHeight;
    }

    public void setIconsWidthHeight(int iconsWidthHeight) {
        this.iconsWidthHeight = iconsWidthHeight;
    }

    public void setPlayButtonId(int playButtonId) {
        this.playButtonId = playButtonId;
    }

    public void setCancelButtonId(int cancelButtonId) {
        this.cancelButtonId = cancelButtonId;
    }

    public int getVoiceIconsBackground() {
        return voiceIconsBackground;
    }

    public void setVoiceIconsBackground(int voiceIconsBackground) {
        this.voiceIconsBackground = voiceIconsBackground;
    }

    public boolean isVoiceItem() {
        return voiceItem;
    }

    public void setVoiceItem(boolean voiceItem) {
        this.voiceItem = voiceItem;
    }

    public void setAutoPlayTurnedOn(boolean autoPlayTurnedOn) {
        this.autoPlayTurnedOn = autoPlayTurnedOn;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Pattern getEmailPattern() {
        return emailPattern;
    }

    public int imageCornerRadius() {
        return cornerRadius;
    }

    public int getImageLeftPadding() {
        return imagePadding;
    }

    public int getImageRightPadding() {
        return imagePadding;
    }

    public int getImageTopPadding() {
        return imagePadding;
    }

    public int getHorizontalImageWidth() {
        return maxImageWidth;
    }

    /**
     * With maxImageWidth 604: wide is 604 x 453 (604 * 3 / 4), tall is 453 x 604.
     */
    public int getHorizontalImageHeight() {
        return maxImageWidth * 3 / 4;
    }

    public int getVerticalImageWidth() {
        return maxImageWidth * 3 / 4;
    }

    public int getVerticalImageHeight() {
        return maxImageWidth;
    }

    /**
     * The preview takes the shape of the picture: wide, tall or square (the message's aspect
     * code 0, 1 or 2); a message without one is shown wide.
     */
    public void setImageAspectRatio(ZangiMessage message) {
        aspectCode = message.getAspectRatio();
    }

    /**
     * Codes 1 (tall) and 2 (square) both take the narrower vertical width.
     */
    public int getImageWidth() {
        return aspectCode == 1 || aspectCode == 2 ? getVerticalImageWidth() : getHorizontalImageWidth();
    }

    /**
     * For code 2 the height also uses the vertical width, so a square preview is 453 x 453 in the
     * example above.
     */
    public int getImageHeight() {
        if (aspectCode == 1) {
            return getVerticalImageHeight();
        }
        return aspectCode == 2 ? getVerticalImageWidth() : getHorizontalImageHeight();
    }

    /**
     * Shows the local file when the message has one, otherwise its thumbnail.
     */
    public void reloadThumbnail(ZangiMessage message) {
        ImageView image = getMediaImage();
        if (image == null) {
            return;
        }
        String path = message.getFilePath();
        // For a video the local file is the video itself, so the thumbnail is used even when that
        // file exists.
        if (path == null || !new File(path).exists() || message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            path = message.getThumbPath();
        }
        // The loading placeholder is shown when neither the file nor the thumbnail exists on disk.
        if (path == null || !new File(path).exists()) {
            image.setImageResource(R.drawable.sticker_loading);
            return;
        }
        // Glide loads at the bubble's computed size and center-crops, so the picture fills the
        // aspect box.
        Glide.with(getContext()).load(new File(path)).apply(new RequestOptions().override(getImageWidth(), getImageHeight()).centerCrop()).into(image);
    }

    /**
     * The voice player, shared by all voice and audio bubbles.
     */
    public MediaPlayerController getMediaPlayer() {
        return NotificationHelper.getInstance().getVoiceRecorder();
    }

    public void downloadMessage(ZangiMessage message) {
        // Both transfer starters refuse with a toast while signalling is disconnected; nothing is
        // queued for later.
        if (!ZangiEngine.getInstance().getSignallingService().isConnected()) {
            BaseScreenFragment.showToastById(getContext(), R.string.not_connected_system_error);
            return;
        }
        ZangiEngine.getInstance().getMessagingService().sendMessage(message);
    }

    public void uploadMessage(ZangiMessage message) {
        if (!ZangiEngine.getInstance().getSignallingService().isConnected()) {
            BaseScreenFragment.showToastById(getContext(), R.string.not_connected_system_error);
            return;
        }
        // Marking the message not uploaded first means BaseItem.setMessageStatus, which counts
        // that status as waiting, shows the spinner for a non-personal message.
        message.setStatus(ZangiMessage.STATUS_NOT_UPLOADED);
        ZangiEngine.getInstance().getMessagingService().uploadMessage(message);
    }

    /**
     * The transfer runs: the cancel button over the progress ring replaces the other buttons.
     */
    public static void showMediaProgress(ZangiMessage message, BaseMediaView view) {
        // Buttons that were never created are left alone rather than built just to be hidden;
        // cancel and the ring are created if needed.
        if (view.mReloadMediaButton != null) view.mReloadMediaButton.setVisibility(View.GONE);
        if (view.mPlayMediaButton != null) view.mPlayMediaButton.setVisibility(View.GONE);
        if (view.mGifMediaButton != null) view.mGifMediaButton.setVisibility(View.GONE);
        view.getCancelMediaButton().setVisibility(View.VISIBLE);
        view.getMediaProgressBar().setVisibility(View.VISIBLE);
        // Voice bubbles show no size label during a transfer.
        if (!view.isVoiceItem()) {
            view.getUploadDownloadTextSize().setText(PhoneUtils.formatFileSize(message.getFileSize()));
            view.getUploadDownloadTextSize().setVisibility(View.VISIBLE);
        }
        view.requestLayout();
    }

    /**
     * Clears the progress state; only a video gets its play button back, while other types show
     * nothing new here.
     */
    public static void hideMediaProgress(ZangiMessage message, BaseMediaView view) {
        if (view.mCancelMediaButton != null) view.mCancelMediaButton.setVisibility(View.GONE);
        if (view.mMediaProgressBar != null) view.mMediaProgressBar.setVisibility(View.GONE);
        if (view.mUploadDownloadTextSize != null) view.mUploadDownloadTextSize.setVisibility(View.GONE);
        if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
            view.getPlayMediaButton().setVisibility(View.VISIBLE);
        }
        view.requestLayout();
    }

    /**
     * A cancelled or failed transfer: the reload button offers it again.
     */
    public static void showMediaCanceled(ZangiMessage message, BaseMediaView view) {
        hideMediaProgress(message, view);
        // A non-voice bubble hides play so reload stands alone; a voice bubble keeps its play
        // button.
        if (view.mPlayMediaButton != null && !view.isVoiceItem()) view.mPlayMediaButton.setVisibility(View.GONE);
        view.getReloadMediaButton().setVisibility(View.VISIBLE);
        view.requestLayout();
    }

    /**
     * Compression reuses the transfer progress display, and the percent is set after the ring is
     * made visible.
     */
    public static void showCompressProgress(ZangiMessage message, int percent, BaseMediaView view) {
        showMediaProgress(message, view);
        view.getMediaProgressBar().setProgress(percent);
    }

    /**
     * A failed compression is shown like a cancelled transfer, offering reload.
     */
    public static void onCompressFailed(ZangiMessage message, BaseMediaView view) {
        showMediaCanceled(message, view);
    }

    /**
     * Follows one transfer on the row while the row still shows the message with messageId.
     */
    public static DownloadProgressListener createAwsEventCallback(final ZangiMessage message, final BaseMediaView view, final String messageId) {
        return new DownloadProgressListener() {
            // Compares the captured id with the row's current tag, falling back to the message's
            // own id when the row has none; a null captured id never matches, so that listener
            // changes no view.
            private boolean showsMessage() {
                return messageId != null && messageId.equals(view.getMessageId() != null ? view.getMessageId() : message.getMsgId());
            }

            @Override
            public void onStart(int transferId) {
                // Each UI change is posted to the main handler, and the id is checked when the
                // post runs, because the row may be recycled between the event and the post.
                MainApplication.Companion.getMainHandler().post(() -> {
                    if (showsMessage()) showMediaProgress(message, view);
                });
            }

            @Override
            public void onProgress(int transferId, long progress) {
                // The progress is stored by message id in the helper, if the row has one, before
                // and regardless of the match check; only the ring update depends on it.
                if (view.mConversationAdapterHelper != null) {
                    view.mConversationAdapterHelper.setProgress(message.getMsgId(), (float) progress);
                }
                MainApplication.Companion.getMainHandler().post(() -> {
                    if (showsMessage()) view.getMediaProgressBar().setProgress((float) progress);
                });
            }

            @Override
            public void onComplete(int transferId, String path) {
                MainApplication.Companion.getMainHandler().post(() -> {
                    if (!showsMessage()) return;
                    hideMediaProgress(message, view);
                    // For an incoming message the preview is reloaded, so reloadThumbnail can pick
                    // up the newly downloaded local file.
                    if (message.isIncoming() && view.getMediaImage() != null) view.reloadThumbnail(message);
                });
            }

            @Override
            public void onFailed(int transferId) {
                MainApplication.Companion.getMainHandler().post(() -> {
                    if (showsMessage()) showMediaCanceled(message, view);
                });
            }

            @Override
            public void onCanceled() {
                // A cancel is handled as a failure; onFailed ignores the transfer id, so 0 is
                // passed.
                onFailed(0);
            }
        };
    }
}
