/*
 * Shows a chat's image, video and GIF messages full screen in a ViewPager, with a sender name and
 * date header and a bottom bar for save, delete and forward. onCreateView loads the messages,
 * either from the activity's intent or from storage for chatId, and opens the page whose id
 * matches initialMsgId. onResume registers a broadcast receiver and event-bus observers that keep
 * the adapter and the bottom bar current; onPause removes both. ImageZoomAnimator, started in
 * onViewCreated, drives the open and close animations through the ViewAnimationCallback methods.
 * The downloadComplete flag links download events, page changes and updateToolbar.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import viewanimator.ViewAnimator;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.mediabrowser.viewer.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * BottomBar.BottomBarListener gives the delete (left), save (title) and forward (right) actions;
 * ViewAnimationCallback lets the zoom animator and SwipeDismissTouchListener read the thumbnail
 * and change background alpha and visibility.
 */
public class GalleryBrowserFragment
        extends Fragment
        implements BottomBar.BottomBarListener,
        ViewAnimationCallback,
        View.OnClickListener,
        View.OnKeyListener, FullscreenMediaAdapter.IconsVisibilityListener {
    public static final String TAG = GalleryBrowserFragment.class.getCanonicalName();
    public ViewPager pager;
    private RoundImageView animatedImage;
    private FullscreenMediaAdapter adapter;
    /**
     * Source of the thumbnail the zoom animation starts from. Thumbnails are disabled in onResume
     * and enabled again in hideBrowser; after the system recreates the fragment this is null and
     * the thumbnail getters return null.
     */
    private MediaThumbnailProvider thumbnailProvider;
    private String initialMsgId = "";
    private String chatId;
    private RelativeLayout mainLayout;
    private View rootView;
    private AppBarLayout topLayout;
    private android.support.v7.widget.Toolbar toolbar;
    private ActionBar actionBar;
    private BottomBar bottomBar;
    private ImageView shareButton;
    /**
     * Message whose deletion was handed to the chat screen; the
     * INVITE_IMAGE_BROWSER_TO_DELETE_ITEM observer removes it from the adapter once that event
     * reports success.
     */
    private ZangiMessage pendingDeleteMessage = null;
    /**
     * Ids of the messages the delete action ran on; entries are only ever added.
     */
    private List<String> deletedIds = new ArrayList<>();
    /**
     * True when onPause stopped a playing video, so onResume restarts it once and then clears the
     * flag.
     */
    private boolean resumeGif = false;
    private boolean downloadComplete = true;
    /**
     * The list handed to the adapter; the receiver below replaces entries in it and then notifies
     * the adapter.
     */
    private List<ZangiMessage> messages;
    private boolean fromIntent;
    /**
     * Registered in onResume and unregistered in onPause. It loads the updated message from
     * storage and swaps it in for any entry whose id equals the new message's id or its rel id.
     */
    private BroadcastReceiver messageUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentActionConstant = "msgId";
            // Reads "msgId" when present and otherwise "msgId2"; if neither extra is present msgId
            // stays null and nothing happens.
            String msgId = intent.getStringExtra(intent.getStringExtra(intentActionConstant) == null ? "msgId2" : intentActionConstant);
            Logger.debug(TAG, "update received");
            if (msgId != null) {
                ZangiMessage message = NotificationHelper.getInstance().getStorageService().getMessageById(msgId);
                String referencedMessageId = message.getRel();
                for (ZangiMessage messag : messages) {
                    // Matching on rel lets a replacement message take the place of the entry it
                    // refers to. set keeps the list size unchanged, so the for-each loop can
                    // continue after a swap.
                    if (messag.getMsgId().equals(referencedMessageId) || messag.getMsgId().equals(message.getMsgId())) {
                        messages.set(messages.indexOf(messag), message);
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    };

    /**
     * Chooses one of three bottom-bar states for the message. Status -6 or a download in progress
     * shows delete only. A "saved" look (dimmed title, delete shown) is used when a Giphy is
     * stored for the remote path, or for a non-GIF that isSavedLocally rejects. Otherwise a white
     * "save" title is shown, and the delete icon is hidden for a valid GIF.
     */
    private void updateToolbar(ZangiMessage message) {

        // Events and scroll callbacks can arrive after the fragment is detached, when getResources
        // would throw.
        if (message == null || !isAdded())
            return;
        Context context = getContext() != null ? getContext() : MainApplication.Companion.getAppContext();
        // A stored Giphy entry for the message's remote path is what marks a GIF as already saved.
        Giphy giphy = NotificationHelper.getInstance().getStorageService().getGiphy(message.getFileRemotePath());

        // downloadComplete is cleared by FILE_DOWNLOADED_INPROGRESS and set again by
        // FILE_DOWNLOAD_COMPLETE, but only for the message on screen. A page change also sets it.
        if (message.getMsgStatus() != -6 && downloadComplete) {
            // Example: a non-GIF image whose path lies outside hiddenCallFilesDir gets the dimmed
            // "saved" title; the same image inside that directory falls to the else branch and
            // shows "save" with delete.
            if (giphy != null || (!message.isGif() && !isSavedLocally(message))) {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.setTitle(context.getResources().getString(R.string.saved));
                bottomBar.showLeftItem();
                bottomBar.showTitle();
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
            } else {
                bottomBar.setTitle(context.getResources().getString(R.string.save));
                bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
                bottomBar.showTitle();
                // A valid GIF gets no delete item while unsaved; an invalid one keeps it.
                if (message.isValidGif()) {
                    bottomBar.hideLeftItem();
                } else {
                    bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                    bottomBar.showLeftItem();
                }

            }
        } else {
            // No title here, so the save action cannot be reached until the status changes or
            // downloadComplete is set again.
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        }


    }

    /**
     * Returns false for status -3 or -5 when the file is not valid; in every other case the answer
     * depends only on whether the file path contains hiddenCallFilesDir.
     */
    private boolean isSavedLocally(ZangiMessage message) {
        if ((message.getMsgStatus() == -3 || message.getMsgStatus() == -5) && !message.isValidFile()) {
            return false;
        }

        return message.getFilePath().contains(CoreServiceImpl.hiddenCallFilesDir);
    }

    /**
     * The provider is kept only in a field, so a fragment recreated by the system starts without
     * it. The message id, chat id and flag are kept with the saved instance state.
     */
    public static GalleryBrowserFragment newInstance(MediaThumbnailProvider thumbProvider, String initialMsgId, String chatId, boolean fromIntent) {
        GalleryBrowserFragment galleryBrowserFragment = new GalleryBrowserFragment();
        galleryBrowserFragment.thumbnailProvider = thumbProvider;
        galleryBrowserFragment.setInitialMsgId(initialMsgId);
        galleryBrowserFragment.setChatId(chatId);
        galleryBrowserFragment.setFromIntent(fromIntent);
        return galleryBrowserFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialMsgId falls back to the value already in the field if the key is missing; chatId
        // and fromIntent are taken from the bundle without a fallback.
        if (savedInstanceState != null) {
            initialMsgId = savedInstanceState.getString("initialMsgId", initialMsgId);
            chatId = savedInstanceState.getString("chatId");
            fromIntent = savedInstanceState.getBoolean("fromIntent");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("initialMsgId", initialMsgId);
        outState.putString("chatId", chatId);
        outState.putBoolean("fromIntent", fromIntent);
    }

    /**
     * Called from onResume. onPause and onDestroyView remove every observer registered for this
     * fragment, so each resume adds a fresh set and handlers never run while paused.
     */
    private void registerEventListeners() {
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.INVITE_IMAGE_BROWSER_TO_DELETE_ITEM, data -> {
            // Acts only when the extra reports success and a delete was handed to the chat screen.
            // Holders are keyed by message id. Once the last one is removed, the browser closes by
            // a back press rather than showing an empty pager.
            boolean del = ((Intent) data).getBooleanExtra("IMAGE_OR_VIDEO_MESSAGE_DELETED", false);
            if (del && pendingDeleteMessage != null) {
                adapter.getHolders().remove(pendingDeleteMessage.getMsgId());
                adapter.getMessages().remove(pendingDeleteMessage);
                if (adapter.getHolders().size() == 0) {
                    getActivity().onBackPressed();
                } else {
                    adapter.notifyDataSetChanged();
                }

            }
            return Unit.INSTANCE;
        });
        // The payload is an Intent carrying msgId and trId; handleTransferId attaches a listener
        // to that transfer.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.CREATE_TRANSFER_ID, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                handleTransferId((Intent) data);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.SAVE_FILE, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                if (data != null) {
                    ZangiMessage zangiMessage = (ZangiMessage) data;
                    // Compared by reference, so the toolbar refreshes only when the event carries
                    // the same message object that the adapter holds for the current page.
                    if (zangiMessage == adapter.getMessageAt(pager.getCurrentItem())) {
                        updateToolbar(zangiMessage);
                    }
                }

                return Unit.INSTANCE;
            }
        });

        // Same removal path as the delete event above, but for any message the payload names, and
        // without needing pendingDeleteMessage.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.FILE_DELETED, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                if (data != null) {
                    ZangiMessage message = (ZangiMessage) data;
                    adapter.getHolders().remove(message.getMsgId());
                    adapter.getMessages().remove(message);
                    if (adapter.getHolders().size() == 0) {
                        getActivity().onBackPressed();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
                return Unit.INSTANCE;
            }
        });
        // Upload progress and compression progress (below) both go to setMediaProgress, so one
        // indicator shows both phases for the message id.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.MEDIA_FILE_UPLOADING_PROGRESS, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                Intent intent = (Intent) data;
                String msgId = intent.getStringExtra("msgId");
                long progress = intent.getLongExtra("progress", 0);
                adapter.setMediaProgress(msgId, progress);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.MEDIA_FILE_UPLOADING_COMPLETED, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                Intent intent = (Intent) data;
                String msgId = intent.getStringExtra("msgId");
                adapter.finishMediaProgress(msgId);
                return Unit.INSTANCE;
            }
        });
        // Only the page on screen changes downloadComplete; progress for other messages is
        // ignored. FILE_DOWNLOAD_COMPLETE below sets it back, and a page change also does.
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.FILE_DOWNLOADED_INPROGRESS, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                if (data != null) {
                    ZangiMessage zangiMessage = (ZangiMessage) data;
                    if (zangiMessage.getMsgId().equals(adapter.getMessageAt(pager.getCurrentItem()).getMsgId())) {
                        downloadComplete = false;
                        updateToolbar(zangiMessage);
                    }
                }
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.FILE_DOWNLOAD_COMPLETE, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                if (data != null) {
                    ZangiMessage zangiMessage = (ZangiMessage) data;
                    if (zangiMessage.getMsgId().equals(adapter.getMessageAt(pager.getCurrentItem()).getMsgId())) {
                        downloadComplete = true;
                        updateToolbar(zangiMessage);
                    }
                }
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.MEDIA_FILE_UPLOADING_FAILD, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                Intent intent = (Intent) data;
                String msgId = intent.getStringExtra("msgId");
                adapter.onMediaFailed(msgId);
                return Unit.INSTANCE;
            }
        });
        NotificationCenter.EventBus.addObserver(this, NotificationCenter.EventType.MEDIA_FILE_COMPRESS, new Function1<Object, Unit>() {
            public final Unit invoke(Object data) {
                Intent intent = (Intent) data;
                String msgId = intent.getStringExtra("msgId");
                long progress = intent.getLongExtra("progress", 0);
                adapter.setMediaProgress(msgId, progress);
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * The forward item stays unclickable until onResume, which blocks a second tap while the
     * forward screen opens. ForwardMessageFragment is shown with the message and a title resource
     * in the intent.
     */
    public void forwardMessage(ZangiMessage zangiMessage) {
        bottomBar.getRightItem().setClickable(false);
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectAction, zangiMessage);
        intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        NotificationHelper.getInstance().getAudioPlayer().showFragment(ForwardMessageFragment.class, intent, null, false);
    }

    public void shareMessage(ZangiMessage zangiMessage) {
        File file = new File(zangiMessage.getFilePath());
        if (file.exists()) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

            if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
                shareIntent.setType("video/*");
            } else if (zangiMessage.getMsgType().equals(ZangiMessage.MessageType.IMAGE)) {
                if (zangiMessage.isGif()) {
                    shareIntent.setType("image/gif");
                    shareIntent.putExtra("id", zangiMessage.getExtra());
                } else {
                    shareIntent.setType("image/*");
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.atomcall.atom.provider", file));
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                }
            } else {
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }

            startActivity(Intent.createChooser(shareIntent, "Share images to.."));
        }
    }

    /**
     * Gives the animator the thumbnail view for the current message's numeric id; returns null
     * without a provider or a current message.
     */
    @Override
    public ImageView getThumbView2() {
        ZangiMessage message = adapter.getMessageAt(pager.getCurrentItem());
        if (null != thumbnailProvider && message != null) {
            return thumbnailProvider.getThumbnail(message.getId());
        }
        return null;
    }

    /**
     * Only the share button registers this listener, so every click shares the current page.
     */
    @Override
    public void onClick(View v) {
        shareMessage(adapter.getMessageAt(pager.getCurrentItem()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.clear();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu routes menu callbacks here; the menus are rebuilt in
        // onPrepareOptionsMenu.
        rootView = inflater.inflate(R.layout.screen_application_gallery_browser, container, false);
        setHasOptionsMenu(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = rootView.findViewById(R.id.toolbar_shadow);
            if (shadow != null)
                shadow.setVisibility(View.GONE);
        }

        // These lookups must run before setupBottomBar, which adds the bar to mainLayout, and
        // before the adapter is created, since it receives the bar and the action bar.
        topLayout = rootView.findViewById(R.id.layout_top);
        toolbar = rootView.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setTitle("");
            }
        }

        mainLayout = rootView.findViewById(R.id.gallery_main_layout);

        int position = 0;

        // Opened from an intent: the message list and start page come from the activity's extras,
        // and chatId is not used.
        if (fromIntent) {
            messages = (List<ZangiMessage>) getActivity().getIntent().getExtras().getSerializable(AppConstants.zangiFileMessagesArrayAction);
            position = getActivity().getIntent().getIntExtra(AppConstants.pagerAdapterPositionAction, 0);
        } else {
            // Otherwise the list comes from storage for chatId, and the start page is the first
            // message whose id equals initialMsgId. With no match, or a null list, position stays
            // 0.
            messages = NotificationHelper.getInstance().getStorageService().getFileMessages(chatId, false);

            if (messages != null) {
                for (int i = 0; i < messages.size(); i++) {
                    if (messages.get(i).getMsgId().equals(initialMsgId)) {
                        position = i;
                        break;
                    }
                }
            }
        }

        Logger.debug("====p ", "position: " + position);

        animatedImage = rootView.findViewById(R.id.animate_image);
        pager = rootView.findViewById(R.id.pager);

        setupBottomBar(rootView);


        adapter = new FullscreenMediaAdapter((AppCompatActivity) getActivity(), messages, pager, ((AppCompatActivity) getActivity()).getSupportActionBar(), bottomBar);
        adapter.iconsListener = (this);
        pager.setAdapter(adapter);
        pager.setPageTransformer(true, new ScalePageTransformer());

        // Read before setCurrentItem(position), so the header and the final updateToolbar use
        // whatever page the pager reports at this point; onPageScrolled rebinds them after the
        // jump.
        ZangiMessage currentMessage = adapter.getMessageAt(pager.getCurrentItem());
        bindMessageHeader(rootView, currentMessage);
        pager.setOffscreenPageLimit(0);
        pager.setDrawingCacheEnabled(false);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // Runs on every scroll frame, so the header, bottom bar and adapter selection follow
            // the current item while swiping and after setCurrentItem.
            @Override
            public void onPageScrolled(int p0, float p1, int p2) {
                ZangiMessage currentMessage = adapter.getMessageAt(pager.getCurrentItem());
                bindMessageHeader(rootView, currentMessage);
                updateToolbar(currentMessage);
                adapter.onPageSelected(pager.getCurrentItem());
            }

            // A new page starts out as not downloading, so the previous page's in-progress state
            // does not hide the save title.
            @Override
            public void onPageSelected(int p0) {
                downloadComplete = true;
            }
        });

        pager.setCurrentItem(position);

        // Chooses the picture to decode: thumbnail types use the thumb path; images and videos use
        // the file unless it is still being sent or no longer exists, and then the thumb. Any
        // exception is logged and gives a null bitmap.
        BaseImageLoader imageLoader3 = new BaseImageLoader(getActivity(), false, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap bitmap = null;
                try {
                    ZangiMessage message = (ZangiMessage) data;
                    String picturePath = "";
                    switch (message.getMsgType()) {
                        case THUMB_IMAGE:
                        case THUMB_VIDEO:
                            Logger.debug(TAG, "is thumb");
                            picturePath = message.getThumbPath();
                            break;
                        case VIDEO:
                        case IMAGE:
                            Logger.debug(TAG, "is file");
                            if (!message.isInSendingProcess()) {
                                picturePath = message.getFilePath();
                                if (!(new File(picturePath)).exists()) {
                                    picturePath = message.getThumbPath();
                                }
                            } else {
                                picturePath = message.getThumbPath();
                            }
                            break;
                    }
                    Logger.debug("====p ", "path: " + picturePath);
                    bitmap = MediaUtils.decodeScaledBitmapFile(picturePath, 0);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
                return bitmap;
            }
        };
        // shareButton is assigned in bindMessageHeader, which ran above, and only when there was a
        // current message.
        if (shareButton != null) {
            shareButton.setOnClickListener(this);
        }
        adapter.setImageLoader(imageLoader3);
        updateToolbar(currentMessage);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Repeats the removal done in onPause for the case where the view is destroyed without a
        // matching pause cleanup.
        NotificationCenter.EventBus.removeObserver(this);
    }

    /**
     * Delete action. A null from createCurrentGifItem aborts before anything is recorded. A GIF is
     * removed from saved GIFs and the toolbar refreshes. Anything else is deleted through the open
     * chat screen, and the INVITE_IMAGE_BROWSER_TO_DELETE_ITEM event finishes it here.
     */
    @Override
    public void onLeftItemClick() {
        GifItem giphy = adapter.createCurrentGifItem();
        if (giphy == null) {
            return;
        }
        ZangiMessage message = adapter.getMessageAt(pager.getCurrentItem());
        deletedIds.add(message.getMsgId());
        // Only the non-null GIF item passes the check above, so this branch depends on isGif
        // alone.
        if (message.isGif() && giphy != null) {
            Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");

            NotificationHelper.getInstance().getMessagingService().deleteGif(giphy);
            updateToolbar(message);
        } else if (ChatNavigator.Navigator.getChatFragmentReference() != null) {
            pendingDeleteMessage = message;
            ChatNavigator.Navigator.getChatFragmentReference().get().deleteMessage(message, true);
            ChatNavigator.Navigator.setNeedsRefresh(true);
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(messageUpdateReceiver);
        // stopVideoPlayback reports whether to restart playback on the next resume.
        resumeGif = adapter.stopVideoPlayback();
        NotificationCenter.EventBus.removeObserver(this);
        super.onPause();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            menu.clear();
        }
        getActivity().getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        MenuItem shareItem = menu.findItem(R.id.share_dutton);
        shareItem.setVisible(false);
        MenuItem forwardItem = menu.findItem(R.id.forward_button);
        forwardItem.setVisible(false);
    }

    @Override
    public void onResume() {
        if (getActivity() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.atomcall.atom.XMPP_MESSAGES_REPLACE");
            getActivity().registerReceiver(messageUpdateReceiver, intentFilter);
            registerEventListeners();
        }
        if (thumbnailProvider != null) {
            thumbnailProvider.setThumbnailsEnabled(false);
        }
        if (resumeGif) {
            resumeGif = false;
            adapter.startVideo();
        }
        if (ChatNavigator.Navigator.getChatFragmentReference() != null) {
            // Tells the open chat screen that the gallery is in front again.
            ChatNavigator.Navigator.getChatFragmentReference().get().onGalleryResumed();
        }
        // Undoes the lock set by forwardMessage.
        bottomBar.getRightItem().setClickable(true);
        super.onResume();
    }

    @Override
    public void onRightItemClick() {
        Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");

        forwardMessage(adapter.getMessageAt(pager.getCurrentItem()));
    }

    /**
     * GIFs are saved as GifItem through the messaging service, and nothing happens if no item can
     * be built; other media go to the device gallery. The bottom bar is then refreshed.
     */
    @Override
    public void onTitleClick() {
        ZangiMessage message = adapter.getMessageAt(pager.getCurrentItem());

        if (message.isGif()) {
            GifItem giphy = adapter.createCurrentGifItem();
            if (giphy == null) {
                return;
            }
            NotificationHelper.getInstance().getMessagingService().saveGif(giphy);
        } else {
            MediaUtils.saveToGallery(message);
        }
        updateToolbar(message);
    }

    /**
     * The chrome and pager start hidden so only the animated image shows. The animation is posted
     * so that it starts after layout, when view sizes are known; the animator reveals the rest.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        actionBar.hide();
        bottomBar.setVisibility(View.GONE);
        pager.setVisibility(View.INVISIBLE);
        view.post(() -> new ImageZoomAnimator(this, false, false, false).startAnimation());
        adapter.setTouchListener(new SwipeDismissTouchListener(this));
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Resource 0 clears the forward icon; the share button is hidden or shown with it.
     */
    @Override
    public void setIconsVisibility(boolean visibility) {
        if (bottomBar != null) {
            if (!visibility) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }

        }
        if (shareButton != null) {
            if (!visibility) {
                shareButton.setVisibility(View.GONE);
            } else {
                shareButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A 48 dp bar aligned to the bottom of mainLayout, which must already be found; it starts with
     * the forward icon and reports clicks to this fragment.
     */
    private void setupBottomBar(View view) {
        bottomBar = new BottomBar(getActivity());
        RelativeLayout.LayoutParams bottomBarLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(48));
        bottomBarLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(bottomBarLayoutParam);

        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        mainLayout.addView(bottomBar);
    }

    public void setInitialMsgId(String initialMsgId) {
        this.initialMsgId = initialMsgId;
    }

    /**
     * setBackgroundAlpha and animateBackgroundAlpha give the bar the same alpha as the background,
     * so this returns the current background ratio.
     */
    @Override
    public float getInitialScale() {
        return bottomBar.getAlpha();
    }

    /**
     * A missing or non-positive trId (default 0) attaches nothing.
     */
    private void handleTransferId(Intent data) {
        String msgId = data.getStringExtra("msgId");
        int trId = data.getIntExtra("trId", 0);
        if (trId > 0) {
            adapter.attachTransferListener(msgId, trId);
        }
    }

    @Override
    public void hideBrowser() {
        if (getActivity() != null) {
            if (thumbnailProvider != null)
                thumbnailProvider.setThumbnailsEnabled(true);
            getActivity().onBackPressed();
        }
    }

    /**
     * The file shown here was forwarded: the browser closes onto the chat it was opened from.
     */
    public void onForwardFinished() {
        hideBrowser();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public RoundImageView getAnimatedImageView() {
        return animatedImage;
    }

    /**
     * GONE hides the action bar and any other value shows it; the bottom bar takes the value
     * directly.
     */
    @Override
    public void setBackgroundVisibility(int visibility) {
        bottomBar.setVisibility(visibility);
        if (actionBar != null) {
            if (visibility == View.GONE) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }

    }

    /**
     * The name comes from the contact list, then the profile, then the cached profile. Without one
     * it is "+" plus the number (e.g. "123" gives "+123"), which is also used when the profile
     * name is empty. Also assigns shareButton for onCreateView.
     */
    @SuppressLint("ResourceAsColor")
    private void bindMessageHeader(View view, ZangiMessage currentMessage) {
        if (currentMessage == null)
            return;
        TextView nameTextView = view.findViewById(R.id.tv_name_toolbar);
        TextView dateTextView = view.findViewById(R.id.tv_date_toolbar);
        shareButton = (ImageView) view.findViewById(R.id.img_share);
        String from = currentMessage.getFrom();
        ZangiContact Contact = ContactsManager.INSTANCE.getContactByNumber(from);
        String userName = "";
        if (Contact == null) {
            Profile profile = ProfileServiceImpl.getInstance().getProfile(from);
            if (profile == null) {
                profile = ProfileServiceImpl.getInstance().getCachedProfile(from);
            }
            if (profile == null) {
                userName = "+" + from;
            } else {
                userName = profile.getDisplayName();
                if (userName.isEmpty()) {
                    userName = "+" + from;
                }
                userName = userName.trim();
            }
        } else {
            userName = Contact.getName();
        }

        Long currentMessageTime = currentMessage.getTime();

        // The date uses the default locale and time zone, e.g. "2020/01/31".
        SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd");
        Date date = new Date(currentMessageTime);

        dateTextView.setText(dt.format(date));
        nameTextView.setText(userName);
    }

    @Override
    public void setBrowserVisibility(int visibility) {
        if (pager != null) {
            pager.setVisibility(visibility);
        }
    }

    /**
     * Reports the pager's visibility constant rather than a distance, and GONE before the pager
     * exists.
     */
    @Override
    public int getBrowserOffset() {
        if (pager != null) {
            return pager.getVisibility();
        } else
            return View.GONE;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /**
     * The ratio becomes the background's alpha byte, truncated: 0.5 gives (int) 127.5 = 127, a
     * half-transparent black. The top layout and bottom bar take the same ratio as their alpha.
     */
    @Override
    public void setBackgroundAlpha(float alphaRatio) {
        mainLayout.setBackgroundColor(Color.argb((int) (alphaRatio * 255), 0, 0, 0));
        topLayout.setAlpha(alphaRatio);
        bottomBar.setAlpha(alphaRatio);
    }

    @Override
    public void animateBackgroundAlpha(float fromRatio, float toRatio, long duration) {
        int fromColor = Color.argb((int) (fromRatio * 255), 0, 0, 0);
        int toColor = Color.argb((int) (toRatio * 255), 0, 0, 0);
        mainLayout.setBackgroundColor(fromColor);
        ViewAnimator colorAnimator = ViewAnimator.of(mainLayout).backgroundColor(toColor);
        colorAnimator.duration(duration);
        colorAnimator.start();
        topLayout.setAlpha(fromRatio);
        bottomBar.setAlpha(fromRatio);
        ViewAnimator alphaAnimator = ViewAnimator.of(new View[]{topLayout, bottomBar}).alpha(toRatio);
        alphaAnimator.duration(duration);
        alphaAnimator.start();
    }

    /**
     * Bitmap of the current message's thumbnail for the animator; null when there is no current
     * message.
     */
    @Override
    public Bitmap getThumbBitmap() {
        ZangiMessage message = adapter.getMessageAt(pager.getCurrentItem());
        if (message != null)
            return message.getThumbnail(getContext());
        return null;
    }

    public void setFromIntent(boolean fromIntent) {
        this.fromIntent = fromIntent;
    }

    /**
     * Supplied by the opening screen. getThumbnail maps a message id to the view on that screen
     * the zoom animates from; setThumbnailsEnabled turns those thumbnails off while the browser is
     * shown.
     */
    public interface MediaThumbnailProvider {
        ImageView getThumbnail(Long id);

        void setThumbnailsEnabled(boolean enabled);
    }
}
