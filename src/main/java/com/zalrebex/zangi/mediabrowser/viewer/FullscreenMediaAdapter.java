/*
 * Pages through a list of image and video messages in a ViewPager, building each page from a
 * layout and a holder object that wraps its views. Holders are kept in a map keyed by message id,
 * and that map is how the progress, completion and failure callbacks (from MediaTransferListener,
 * the two task runnables or the public by-id methods) find the page to update. Each page shows the
 * file if it is on disk, otherwise a thumbnail, a not-found panel, or a retry or low-data prompt
 * chosen by the message status. setImageLoader must be called before non-GIF image pages are
 * built, and page selections go through onPageSelected so the selected video is paused and the
 * icon bar follows the page's error state. Because getItemPosition returns POSITION_NONE, each
 * notifyDataSetChanged discards and rebuilds all pages.
 */
package com.zalrebex.zangi.mediabrowser.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.gif.AnimationSettings;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.call.filetransfer.listener.DownloadProgressListener;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressBar;
import com.zalrebex.zangi.extended.circularprogressbar.CircularProgressListener;
import com.zalrebex.zangi.mediabrowser.BottomBar;
import com.zalrebex.zangi.mediabrowser.SwipeDismissTouchListener;
import com.zalrebex.zangi.screens.sms.TouchImageView;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullscreenMediaAdapter extends PagerAdapter {

    private AppCompatActivity activity;
    /**
     * Backing list, read by position; getCount treats a null list as empty.
     */
    private List<ZangiMessage> messages;
    private LayoutInflater inflater;
    /**
     * Read for its current item by title updates, syncCurrentMedia, stopVideoPlayback and
     * attachTransferListener.
     */
    private ViewPager viewPager;
    private SwipeDismissTouchListener touchListener;
    /**
     * Holder of each built page, keyed by message id; filled in instantiateItem and read by the
     * by-id callbacks. A rebuilt page overwrites the entry for its message.
     */
    private Map<String, MediaHolder> holders = new HashMap<String, MediaHolder>();
    private BaseImageLoader imageLoader;

    private BottomBar bottomBar;
    public interface IconsVisibilityListener{
        void setIconsVisibility(boolean visible);
    }
    /**
     * Told by syncCurrentMedia to hide the icons while the selected page shows a not-found or
     * invalid-file panel; while it is null no icon update happens.
     */
    public IconsVisibilityListener iconsListener = null;

    /**
     * Points at the most recently built video holder until syncCurrentMedia sets it to the
     * selected page's holder; startVideo acts on whichever holder it holds at that moment.
     */
    private VideoMediaHolder currentVideo;
    private ImageMediaHolder currentImage;
    private ActionBar actionBar;

    /**
     * Lets only the first video built at the current position start by itself; it is cleared after
     * that start and also whenever an image page is built, so later videos wait for the play
     * button.
     */
    private boolean pendingAutoPlay = true;


    /**
     * Controller created with the latest video page; play clicks and syncCurrentMedia read this
     * field when they run, so they use the newest one.
     */
    private MediaController mc;
    /**
     * Created lazily by a video error callback; maps a message id to false once its player reports
     * an error, so syncCurrentMedia can show the invalid-file panel again.
     */
    private HashMap<String,Boolean> mediaErrors;

    public FullscreenMediaAdapter(AppCompatActivity activity, List<ZangiMessage> messages, ViewPager pager,
                                  ActionBar actionBar, BottomBar bottomBar) {
        this.activity = activity;
        this.messages = messages;
        this.viewPager = pager;
        this.actionBar = actionBar;
        this.bottomBar = bottomBar;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Reconciles the selected page. For a video, it pauses playback, brings back the play button
     * and detaches the controller, so the user has to tap to play again; it then sets the icon bar
     * from the page's error state. For an image, the icons follow the not-found panel.
     */
    private void syncCurrentMedia() {
        ZangiMessage message =  getMessageAt(viewPager.getCurrentItem());
        MediaHolder holder = holders.get(message.getMsgId());
        if (holder != null) {
            if (holder instanceof VideoMediaHolder) {
                currentVideo = (VideoMediaHolder) holder;
                // With the controller visible, it is hidden first; the pause below only happens
                // when the player allows pausing.
                if (mc.isShowing()) {
                    mc.hide();
                if (currentVideo != null && currentVideo.videoView.canPause()) {
                    currentVideo.videoView.pause();
                    currentVideo.playButton.setVisibility(View.VISIBLE);
                    currentVideo.videoView.setMediaController(null);
                }
                } else {
                    if (currentVideo.videoView.isPlaying()) {
                        currentVideo.videoView.pause();
                        currentVideo.playButton.setVisibility(View.VISIBLE);
                        currentVideo.videoView.setMediaController(null);
                    }
                }
                // Icons are only updated when the layout has a not-found panel and a listener is
                // set.
                if (currentVideo.fileNotFoundContainer != null && iconsListener != null) {
                    // A recorded error for this message re-applies the invalid-file panel and
                    // hides the icons, while errors recorded only for other messages leave the
                    // icons as they were. With no recorded errors at all, the icons follow the
                    // panel's current visibility.
                    if (mediaErrors != null && !mediaErrors.isEmpty()) {
                        if (mediaErrors.get(message.getMsgId()) != null && !mediaErrors.get(message.getMsgId())) {
                            currentVideo.fileExistContainer.setVisibility(View.GONE);
                            currentVideo.fileNotFoundContainer.setVisibility(View.VISIBLE);
                            currentVideo.notFoundTitle.setText(R.string.croped_file);
                            currentVideo.notFoundDescription.setText(R.string.croped_file_is_not_valid);
                            iconsListener.setIconsVisibility(false);
                        }
                    } else {
                        if (currentVideo.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                            iconsListener.setIconsVisibility(false);
                        } else {
                            iconsListener.setIconsVisibility(true);
                        }
                    }
                }
            } else if (holder instanceof ImageMediaHolder) {
                currentImage = (ImageMediaHolder) holder;
                // Images have no error map, so the icons just follow whether the not-found panel
                // is showing.
                if (currentImage.fileNotFoundContainer != null && iconsListener != null) {
                    if (currentImage.fileNotFoundContainer.getVisibility() == View.VISIBLE) {
                        iconsListener.setIconsVisibility(false);
                    } else {
                        iconsListener.setIconsVisibility(true);
                    }
                }
            }
        }
    }

    /**
     * Only removes the page view; its holder stays in the map. The cast requires each page layout
     * root to be a RelativeLayout, as isViewFromObject also assumes.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    public Map<String, MediaHolder> getHolders() {
        return holders;
    }

    public List<ZangiMessage> getMessages() {
        return messages;
    }

    /**
     * Starts the video in currentVideo and hides its play button, so currentVideo must already
     * have been set by a built video page.
     */
    public void startVideo() {
        currentVideo.videoView.start();
        currentVideo.playButton.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Returns true only when the current page is a video and its video can pause. Otherwise
     * nothing is stopped.
     */
    public boolean stopVideoPlayback() {
        ZangiMessage message =  getMessageAt(viewPager.getCurrentItem());
        MediaHolder holder = holders.get(message.getMsgId());
        if (holder instanceof VideoMediaHolder) {
            // Unlike the pause used in syncCurrentMedia, stopPlayback releases the VideoView's
            // player.
            if (((VideoMediaHolder) holder).videoView.canPause()) {
                ((VideoMediaHolder) holder).videoView.stopPlayback();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a GifItem for the current message from its remote path, the Giphy gif and thumbnail
     * paths derived from it, zero sizes and default animation settings; returns null when no
     * message exists at the current position.
     */
    public GifItem createCurrentGifItem() {
        ZangiMessage message =  getMessageAt(viewPager.getCurrentItem());
        if (message == null) {
            return null;
        }
        GifItem item = new GifItem(message.getFileRemotePath(), Giphy.Companion.gifPath(message.getFileRemotePath()),
                Giphy.Companion.gifThumbPath(message.getFileRemotePath()), 0.0F, 0.0F, AnimationSettings.Companion.getDefault());
        Logger.log("NEW_ANIM","prepareMediaAnimation TR");
        return item;
    }

    /**
     * Builds one page: the layout and holder depend on the message type, the holder is stored
     * under the message id, and the view is tagged with that id so attachTransferListener can find
     * it with findViewWithTag.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ZangiMessage message = messages.get(position);
        View itemView = null;

        switch (message.getMsgType()) {
            case IMAGE:
            case THUMB_IMAGE:
                // images preview and downloading
                itemView = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
                RelativeLayout root1 = (RelativeLayout)itemView.findViewById(R.id.view_pager_root);
                ImageMediaHolder imgholder = new ImageMediaHolder(itemView, message.getMsgId());

                // Building any image page stops later video pages from starting by themselves.
                pendingAutoPlay = false;
                // A missing file, or status -5, falls back to the stored thumbnail; without a
                // thumbnail the not-found panel is shown instead.
                if (!new File(message.getFilePath()).exists() || message.getMsgStatus() == -5) {
                    Bitmap thumb = message.getThumbnail(activity);
                    if (thumb != null) {
                        imgholder.touchImageView.setImageBitmap(thumb);
                        imgholder.fileNotFoundContainer.setVisibility(View.GONE);
                        imgholder.fileExistContainer.setVisibility(View.VISIBLE);
                    } else {
                        imgholder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                        imgholder.fileExistContainer.setVisibility(View.GONE);
                    }
                } else {
                    imgholder.fileExistContainer.setVisibility(View.VISIBLE);
                    imgholder.fileNotFoundContainer.setVisibility(View.GONE);
                    // Valid GIFs play animated through Glide in the plain ImageView, loaded from
                    // the local gif file for the remote path; other images go to the zoomable
                    // TouchImageView through the injected image loader.
                    if (message.isValidGif()) {
                        imgholder.imageView.setVisibility(View.VISIBLE);
                        imgholder.touchImageView.setVisibility(View.GONE);
                        RequestManager manager = Glide.with(MainApplication.Companion.getAppContext());
                        RequestBuilder<GifDrawable> requestBuilder = manager.asGif();
                        requestBuilder.load(MediaUtils.getGifFile(message.getFileRemotePath()));
                        requestBuilder.into(imgholder.imageView);
                    } else {
                        imgholder.imageView.setVisibility(View.GONE);
                        imgholder.touchImageView.setVisibility(View.VISIBLE);
                        Logger.log("====p ", "adapter load path: " + message);
                        imageLoader.loadImage(message, imgholder.touchImageView,R.drawable.deletet_file );
                    }
                }
                // Status picks the overlay: -6 shows the low-data prompt and -5 the retry prompt.
                // Otherwise a transfer still in progress with a transfer id gets a progress
                // listener registered with the messaging service, and the info layout is hidden.
                if (message.getMsgStatus() == -6) {
                    imgholder.showLowDataState();
                } else if (message.getMsgStatus() == -5) {
                    imgholder.showRetryState(message.isIncoming());
                } else  {
                    if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                        DownloadProgressListener listener = createProgressListener(message, imgholder,
                                FullscreenMediaAdapter.this, activity);
                        ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message,listener);
                    }
                    imgholder.setInfoVisible(false);
                }
                // Cancel and info clicks are wired on every image page, whichever state it ended
                // in.
                imgholder.setInfoClickListener(message);
                imgholder.setCancelListener(message);
                imgholder.touchImageView.setOnTouchListener(touchListener);
                // Tapping the image toggles the action bar and the bottom bar together.
                imgholder.touchImageView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }});
                // Same toggle on the GIF view, because the TouchImageView is hidden when a GIF is
                // shown.
                imgholder.imageView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }});
                holders.put(message.getMsgId(), imgholder);
                itemView.setTag(message.getMsgId());
                break;

            case VIDEO:
            case THUMB_VIDEO:
                // video playing
                itemView = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
                RelativeLayout root2 = (RelativeLayout)itemView.findViewById(R.id.view_pager_root);
                // Reassigned for each video page built, including neighbours the pager builds off
                // screen, so it refers to the last built video until syncCurrentMedia runs.
                currentVideo = new VideoMediaHolder(itemView, message.getMsgId());

                // Each video page creates a new controller, replacing the shared mc field.
                mc = new MediaController(activity);
                currentVideo.fileExistContainer.setVisibility(View.VISIBLE);
                // The thumbnail is drawn as the video view's background until playback starts;
                // setThumbnail also hides the play button.
                currentVideo.setThumbnail(message.getThumbPath());
                if (message.getMsgStatus() == -6) {
                    currentVideo.showLowDataState();
                } else  if (message.getMsgStatus() == -5) {
                    currentVideo.showRetryState(message.isIncoming());
                } else if (!message.isThumbnailMessage() && message.getMsgStatus() >=0 ) {
                    if (new File(message.getFilePath()).exists()) {
                        currentVideo.videoView.setVisibility(View.VISIBLE);
                        currentVideo.fileExistContainer.setVisibility(View.VISIBLE);
                        currentVideo.fileNotFoundContainer.setVisibility(View.GONE);
                        // Auto-start happens once, for the page at the current position, while
                        // pendingAutoPlay is still set; other pages get the play button and no
                        // controller.
                        if (!currentVideo.videoView.isPlaying() && pendingAutoPlay
                                 && position == viewPager.getCurrentItem()) {
                            // Clearing the background removes the thumbnail so the video frames
                            // can be seen.
                            currentVideo.setThumbnail( (String) null);
                            currentVideo.videoView.setMediaController(mc);
                            currentVideo.videoView.start();
                            pendingAutoPlay = false;
                        } else {
                            currentVideo.videoView.setMediaController(null);
                            currentVideo.playButton.setVisibility(View.VISIBLE);
                        }
                        currentVideo.setInfoVisible(false);
                        currentVideo.videoView.setVideoPath(message.getFilePath());
                        // The error callback captures this holder rather than reading
                        // currentVideo, which may point at another page by the time the player
                        // fails.
                        final VideoMediaHolder errorHolder = currentVideo;
                        // A player error is recorded as false under the message id so
                        // syncCurrentMedia can show the invalid-file panel again; returning true
                        // marks the error as handled, so VideoView shows no error dialog of its
                        // own.
                        currentVideo.videoView.setOnErrorListener((MediaPlayer mp, int what, int extra) -> {
                          if (mediaErrors == null) {
                            mediaErrors = new HashMap<>();
                          }
                          mediaErrors.put(message.getMsgId(), false);
                          errorHolder.fileExistContainer.setVisibility(View.GONE);
                          errorHolder.fileNotFoundContainer.setVisibility(View.VISIBLE);
                          errorHolder.notFoundTitle.setText(R.string.croped_file);
                          errorHolder.notFoundDescription.setText(R.string.croped_file_is_not_valid);
                          return true;
                        });
                        currentVideo.setPlayClickListener(message);
                        currentVideo.setCompletionListener(message);
                    } else {
                    // The file is gone from disk, so the not-found panel replaces the player.
                    currentVideo.fileExistContainer.setVisibility(View.GONE);
                    currentVideo.fileNotFoundContainer.setVisibility(View.VISIBLE);
                    currentVideo.notFoundTitle.setText(R.string.file_not_found);
                    currentVideo.notFoundDescription.setText(R.string.file_not_found_desc);
                    }
                } else {
                    // An incomplete transfer with a transfer id gets a progress listener so the
                    // page tracks the running upload or download.
                    if (message.getFileTransferId() > 0 && message.isInSendingProcess()) {
                        DownloadProgressListener listener = createProgressListener(message, currentVideo,
                                FullscreenMediaAdapter.this, activity);
                        ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message,listener);
                    }
                    currentVideo.setInfoVisible(false);
                }
                currentVideo.setInfoClickListener(message);
                currentVideo.setCancelListener(message);

                // The swipe-dismiss listener and the bar toggle go on the video view as well as on
                // the page root below.
                currentVideo.videoView.setOnTouchListener(touchListener);
                currentVideo.videoView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (actionBar.isShowing()) {
                            actionBar.hide();
                            bottomBar.setVisibility(View.GONE);
                        } else {
                            actionBar.show();
                            bottomBar.setVisibility(View.VISIBLE);
                        }
                    }});
                holders.put(message.getMsgId(), currentVideo);
                itemView.setTag(message.getMsgId());
                break;

            default:
                break;
        }

        // Changes the title only when this position is the pager's current item.
        updateActionBarTitle(message, position);

        // Message types other than image and video leave itemView null, so nothing is added to the
        // pager.
        if (itemView != null) {
            ((ViewPager) container).addView(itemView);

            itemView.setOnTouchListener(touchListener);
            itemView.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        bottomBar.setVisibility(View.GONE);
                    } else {
                        actionBar.show();
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                }});
        }

        return itemView;
    }

    /**
     * The object returned by instantiateItem is the page root, cast to RelativeLayout here and in
     * destroyItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    /**
     * Updates the title for the selected position, then pauses its video and syncs the icons
     * through syncCurrentMedia.
     */
    public void onPageSelected(int position) {
        ZangiMessage message = getMessageAt(position);
        updateActionBarTitle(message, position);
        syncCurrentMedia();
    }

    /**
     * Failure entry point by id: reloads the message from storage and switches its page to the
     * retry prompt; ids with no built page are ignored.
     */
    public void onMediaFailed(String messageID) {
        MediaHolder holder = holders.get(messageID);
        if (holder != null) {
            Logger.log("NEW_ANIM","failedMedia TR");
            showFailedMedia(NotificationHelper.getInstance().getStorageService().getMessageById(messageID), holder);
        }
    }

    /**
     * Any exception from the list, such as an out-of-range position, is printed and null is
     * returned instead.
     */
    public ZangiMessage getMessageAt(int position) {
        ZangiMessage message =null;
        try {
            message = messages.get(position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return message;
    }

    /**
     * Wraps the views that image and video pages share: the info layout for retry prompts, the
     * cancel button and the circular progress bar. messageId ties the holder to its message for
     * the listener checks.
     */
    public class MediaHolder {
        String messageId = "";

        LinearLayout infoLayout;
        ImageView infoIcon;
        TextView infoText;
        ImageView cancelButton;
        CircularProgressBar progressBar;
        /**
         * Listener registered by attachTransferListener, kept on the holder together with its
         * page.
         */
        public DownloadProgressListener progressListener;

        public MediaHolder(View view, String messageId) {
            infoLayout = (LinearLayout)view.findViewById(R.id.media_info_layout);
            infoIcon = (ImageView)view.findViewById(R.id.media_info_icon);
            infoText = (TextView)view.findViewById(R.id.media_info_text);
            cancelButton = (ImageView)view.findViewById(R.id.media_cancel_button);
            progressBar = (CircularProgressBar)view.findViewById(R.id.media_progress_bar);
            this.messageId = messageId;
        }

        public String getMessageId() {
            return messageId;
        }

        /**
         * Visibility is only set when it differs, so repeated calls during progress updates change
         * nothing.
         */
        public void setInfoVisible(boolean visible) {
            if (visible) {
                if (infoLayout.getVisibility() != View.VISIBLE) {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoLayout.getVisibility() != View.GONE) {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Incoming messages get the download icon and text, outgoing ones the upload variants; the
         * info layout is then shown, and a click on it retries through setInfoClickListener.
         */
        public void showRetryState(boolean incoming) {
            if (incoming) {
                infoIcon.setImageResource(R.drawable.download_full_media_button);
                infoText.setText(R.string.down_failed_retry);
            } else {
                infoIcon.setImageResource(R.drawable.upload_full_media_button);
                infoText.setText(R.string.upl_failed_retry);
            }
            setInfoVisible(true);
        }

        /**
         * The low-data prompt uses the download wording whatever the message direction.
         */
        public void showLowDataState() {
            infoIcon.setImageResource(R.drawable.download_full_media_button);
            infoText.setText(R.string.down_lowdata_retry);
            setInfoVisible(true);
        }

        /**
         * Cancel only takes effect when the messaging service resets the transfer id. The message
         * then gets status -5 and is saved, and the page moves to the retry prompt, the same state
         * instantiateItem shows for -5 when the page is rebuilt.
         */
        public void setCancelListener(final ZangiMessage message) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NotificationHelper.getInstance().getMessagingService().resetFileTransferId(message)) {
                        message.setStatus(-5);
                        NotificationHelper.getInstance().getStorageService().saveMessage(message);
                        showFailedMedia(message, MediaHolder.this);
                    }
                }
            });
        }

        /**
         * Retry from the info layout: incoming messages go to sendMessage, outgoing ones to
         * uploadMessage.
         */
        public void setInfoClickListener(final ZangiMessage message) {
            infoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.isIncoming()) {
                        NotificationHelper.getInstance().getMessagingService().sendMessage(message);
                    } else {
                        NotificationHelper.getInstance().getMessagingService().uploadMessage(message);
                    }
                }
            });
        }

    }

    /**
     * Image page holder: a zoomable TouchImageView for stills and a plain ImageView for GIFs, plus
     * panels for an existing or a missing file.
     */
    public class ImageMediaHolder extends MediaHolder {
        TouchImageView touchImageView;
        ImageView imageView;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;

        public ImageMediaHolder(View view, String messageId) {
            super(view, messageId);
            imageView = (ImageView)view.findViewById(R.id.imgDisplay);
            touchImageView = (TouchImageView) view.findViewById(R.id.imgDisplay_touch);
            fileExistContainer  = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
        }

        @Override
        public void showRetryState(boolean incoming) {
            super.showRetryState(incoming);
        }

        @Override
        public void showLowDataState() {
            super.showLowDataState();
        }
    }

    /**
     * Video page holder with the VideoView, its play button, and a not-found panel whose title and
     * description are set for a missing file or an invalid file.
     */
    public class VideoMediaHolder extends MediaHolder {
        Button playButton;
        VideoView videoView;
        private RelativeLayout fileExistContainer;
        private LinearLayout fileNotFoundContainer;
        private TextView notFoundTitle;
        private TextView notFoundDescription;

        public VideoMediaHolder(View view, String messageId) {
            super(view, messageId);
            videoView = (VideoView) view.findViewById(R.id.video_view_id);
            playButton = (Button)view.findViewById(R.id.play_button_video_view);
            fileExistContainer = (RelativeLayout) view.findViewById(R.id.file_exist_container);
            fileNotFoundContainer = (LinearLayout) view.findViewById(R.id.file_not_found_container);
            notFoundTitle = (TextView) view.findViewById(R.id.tv_file_not_found);
            notFoundDescription = (TextView) view.findViewById(R.id.tv_file_not_found_description);
        }

        /**
         * Video pages also hide the play button while a retry or low-data prompt is shown.
         */
        @Override
        public void showRetryState(boolean incoming) {
            playButton.setVisibility(View.GONE);
            super.showRetryState(incoming);
        }

        @Override
        public void showLowDataState() {
            playButton.setVisibility(View.GONE);
            super.showLowDataState();
        }

        /**
         * Play removes the thumbnail background, attaches the controller and starts playback. If
         * the message file is missing, the player is pointed at the auto-save folder instead, with
         * the message id plus the message extension as the name; with no extension it is .mp4 for
         * video messages and .jpg otherwise, so id abc gives the auto-save folder followed by
         * abc.mp4.
         */
        public void setPlayClickListener(ZangiMessage message) {
            playButton.setOnClickListener( (View v) -> {
                setThumbnail((String)null);
                // mc is read when the click happens, so this is the controller from the most
                // recently built video page.
                videoView.setMediaController(mc);
                playButton.setVisibility(View.GONE);
                if (!new File(message.getFilePath()).exists()) {
                    String ext = message.getExt();
                    if (TextUtils.isEmpty(ext)) {
                        if (message.isVideoMessage()) {
                            ext = ".mp4";
                        } else {
                            ext = ".jpg";
                        }
                    }
                    String videoFilePath = MediaUtils.getAutoSaveFolder() + message.getMsgId() + ext;
                    videoView.setVideoPath(videoFilePath);
                }
                videoView.start();
            });
        }

        /**
         * When playback ends, the thumbnail comes back and the controller is detached; the play
         * button is shown last because setThumbnail hides it.
         */
        public void setCompletionListener(ZangiMessage message) {
            videoView.setOnCompletionListener((MediaPlayer mp) -> {
                setThumbnail(message.getThumbPath());
                videoView.setMediaController(null);
                playButton.setVisibility(View.VISIBLE);
            });
        }


        /**
         * Sets the video view background from a thumbnail file path, or clears it when the path is
         * null. setBackground exists only from API 16, so older versions use
         * setBackgroundDrawable.
         */
        public void setThumbnail(String thumb) {
            playButton.setVisibility(View.GONE);
            if (thumb != null) {
                if (Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(new BitmapDrawable(MainApplication.Companion.getAppContext().getResources(), thumb));
                } else {
                    videoView.setBackgroundDrawable(new BitmapDrawable(thumb));
                }
            } else {
                if (Build.VERSION.SDK_INT >= 16) {
                    videoView.setBackground(null);
                } else {
                    videoView.setBackgroundDrawable(null);
                }

            }
            videoView.post(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Progress entry point by id; ignored when no holder exists for the message.
     */
    public void setMediaProgress(String messageID, long progress) {
        MediaHolder holder = holders.get(messageID);
        if (holder != null) {
            Logger.log("NEW_ANIM","setMediaProgress TR");
            updateProgress(holder, progress);
        }
    }

    /**
     * Puts a holder into the in-progress look, with the progress bar and cancel button visible and
     * the info layout and play button hidden, then sets the bar. Values of 5 or less are raised to
     * 5, so a just-started transfer still shows some arc: progress 2 shows 5, progress 40 shows
     * 40.
     */
    static void updateProgress(MediaHolder holder, long progress) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (holder instanceof VideoMediaHolder) {
            if (((VideoMediaHolder)holder).playButton.getVisibility() != View.GONE) {
                ((VideoMediaHolder)holder).playButton.setVisibility(View.GONE);
            }
        }
        if (progress > 5) {
            holder.progressBar.setProgress(progress);
        } else {
            holder.progressBar.setProgress(5.0F);
        }
    }

    /**
     * Must be set before any non-GIF image page is built, since instantiateItem calls the loader
     * directly.
     */
    public void setImageLoader(BaseImageLoader loader) {
        imageLoader = loader;
    }

    /**
     * Each progress listener is a MediaTransferListener bound to one message, one holder and this
     * adapter.
     */
    private static DownloadProgressListener createProgressListener(ZangiMessage message, MediaHolder holder, FullscreenMediaAdapter adapter, Activity activity) {
        return new MediaTransferListener(activity, message, holder, adapter);
    }

    /**
     * Completion entry point by id: plays the completion animation, then notifyDataSetChanged
     * rebuilds all pages from the current message state.
     */
    public void finishMediaProgress(String messageID) {
        MediaHolder holder = holders.get(messageID);
        if (holder != null) {
            Logger.log("NEW_ANIM","finishMediaProgress TR");
            finishProgressAnimation(holder, this);
            notifyDataSetChanged();
        }
    }

    /**
     * Drives the bar to 100. When that animation ends, the listener removes itself and hides the
     * bar and the cancel button, and shows the play button for videos. Because the listener
     * removes itself, a later transfer on the same holder can animate again.
     */
    static void finishProgressAnimation(MediaHolder holder, FullscreenMediaAdapter adapter) {
        // only one completion animation at a time
        if (holder.progressBar.getListeners().size() == 0) {
            holder.progressBar.setProgress(100.0F);
            holder.progressBar.addListener(new  CircularProgressListener() {
                @Override
                public void onAnimationEnd(float value) {
                    super.onAnimationEnd(value);
                    holder.progressBar.removeListener(this);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.cancelButton.setVisibility(View.GONE);
                    if (holder instanceof VideoMediaHolder) {
                        ((VideoMediaHolder)holder).playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Leaves the in-progress look: stops and hides the bar, hides the cancel and play buttons,
     * then shows the retry prompt for the message direction. Used by onMediaFailed, the cancel
     * button and FailedMediaTask.
     */
    static void showFailedMedia(ZangiMessage message, MediaHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
        holder.progressBar.stopAnimation();
        holder.cancelButton.setVisibility(View.GONE);
        if (holder instanceof VideoMediaHolder) {
            ((VideoMediaHolder)holder).playButton.setVisibility(View.GONE);
        }
        holder.showRetryState(message.isIncoming());
    }

    /**
     * Same in-progress look as updateProgress, starting at 5. It casts to VideoMediaHolder
     * whenever the message is a video, so a video message needs a video holder.
     */
    private static void initProgress(Context context, ZangiMessage message, MediaHolder holder) {
        if (holder.progressBar.getVisibility() != View.VISIBLE) {
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (holder.infoLayout.getVisibility() != View.GONE) {
            holder.infoLayout.setVisibility(View.GONE);
        }
        if (holder.cancelButton.getVisibility() != View.VISIBLE) {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        if (message.isVideoMessage()) {
            VideoMediaHolder videoHolder = (VideoMediaHolder)holder;
            if (videoHolder.playButton.getVisibility() != View.GONE) {
                videoHolder.playButton.setVisibility(View.GONE);
            }
        }
        holder.progressBar.setProgress(5.0F);
    }

    /**
     * Hooks a newly started transfer to the visible page only: the message must be at the current
     * item and its view must be found by tag. It then stores a new listener on the holder, sets
     * the transfer id on the message, registers the listener and shows the starting progress.
     */
    public void attachTransferListener(String messageID, int fileTransferId) {
        ZangiMessage message = getMessageAt(viewPager.getCurrentItem());
        if (message != null && message.getMsgId().equals(messageID)) {
            View view = viewPager.findViewWithTag(messageID);
            if (view != null) {
                MediaHolder holder = holders.get(messageID);
                holder.progressListener = createProgressListener(message, holder, FullscreenMediaAdapter.this,activity);
                message.setFileTransferId(fileTransferId);
                ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, holder.progressListener);
                initProgress(activity, message, holder);
            }
        }
    }

    /**
     * Sets the title for the current page only. VIDEO and IMAGE get the preview title when
     * incoming with a negative status, THUMB_VIDEO and THUMB_IMAGE get it whenever incoming, and
     * any other case clears the title.
     */
    private void updateActionBarTitle(ZangiMessage message, int position) {
        if (viewPager.getCurrentItem() != position) {
            return;
        }
        switch (message.getMsgType()) {
            case VIDEO:
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;
            case THUMB_VIDEO:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.video_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case IMAGE:
                if (message != null && message.isIncoming() && message.getMsgStatus() < 0) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            case THUMB_IMAGE:
                if (message != null && message.isIncoming()) {
                    activity.getSupportActionBar().setTitle(R.string.photo_prev);
                } else {
                    activity.getSupportActionBar().setTitle("");
                }
                break;

            default:
                activity.getSupportActionBar().setTitle("");
                break;


        }


    }

    /**
     * Swipe-dismiss listener attached to page views as they are built; pages built before this
     * call keep the one they had.
     */
    public void setTouchListener(SwipeDismissTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * POSITION_NONE makes each notifyDataSetChanged destroy and re-create every page.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
