/*
 * Full-screen pager activity that shows a conversation's media messages one page at a time. The
 * toolbar shows the sender and date, and a bottom bar offers save, delete and forward. onCreate
 * loads the message list either from storage for a jid or from a serialized list in the intent. It
 * then builds the adapter around the pager and bottom bar, and wires event-bus observers and two
 * broadcast receivers. Page changes, download events and button clicks all lead to chechFileState,
 * which redraws the bottom bar from the current message and the shared isDownloaded and
 * downloadingMsgId fields. Deleted message ids accumulate and are handed back to the caller as the
 * activity result when it closes.
 */
package com.zalrebex.zangi.mediabrowser;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ContactSyncService;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.mediabrowser.viewer.FullscreenMediaAdapter;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements BottomBar.BottomBarListener,View.OnClickListener,FullscreenMediaAdapter.IconsVisibilityListener {
    private static final String TAG = ApplicationGalleryBrowser.class.getCanonicalName();
    /**
     * Points at the live instance from onCreate until onDestroy clears it, so it is null when no
     * browser is open.
     */
    public static ApplicationGalleryBrowser sInstance;
    private FullscreenMediaAdapter adapter;
    private String jid;
    public static final String BUNDLE_MSG_JID = "message_jid";
    public static final String BUNDLE_MSG_ID = "message_id";
    public static final String isReverse_Order_Sort_Flag = "reverse_order";
    /**
     * Static, so the last value read from an intent stays visible to other code after this
     * activity ends.
     */
    public static boolean isReverseOrderSort = false;
    private List<ZangiMessage> zangiFiles;
    /**
     * Ids of messages removed with the left bottom-bar button, returned in onBackPressed under the
     * "result" extra; it is created as an ArrayList, so the cast there succeeds.
     */
    private List<String> deletedMsgIds = new ArrayList<>();
    /**
     * Together with downloadingMsgId, marks whether the message on the current page is
     * mid-download; the two download observers set it and chechFileState reads it.
     */
    private boolean isDownloaded = true;
    private String downloadingMsgId;
    private ViewPager viewPager;
    private BottomBar bottomBar;
    private Menu menu;

    /**
     * Assigned in setContactInfoInToolbar rather than directly in onCreate, so it stays null until
     * that method has run once.
     */
    private ImageView imgShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_application_gallery_browser);
        sInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) view.setVisibility(View.GONE);
        }
        // The event bus takes Kotlin lambdas, so each observer returns Unit; onDestroy removes all
        // three together via removeObserver(this).
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.CREATE_TRANSFER_ID, payload -> {
            Intent intent = (Intent) payload;
            createTransferId(intent);
            return kotlin.Unit.INSTANCE;
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.FILE_DOWNLOADED_INPROGRESS, payload -> {
            // Only events for the message on the visible page change the download flags; events
            // for other pages are ignored.
            if (payload != null) {
                ZangiMessage zangiFile = (ZangiMessage) payload;
                if (zangiFile.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
                    isDownloaded = false;
                    downloadingMsgId = zangiFile.getMsgId();
                    chechFileState(zangiFile);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
        NotificationCenter.eventBus.addObserver(this, NotificationCenter.EventType.FILE_DOWNLOAD_COMPLETE, payload -> {
            if (payload != null) {
                ZangiMessage zangiFile = (ZangiMessage) payload;
                if (zangiFile.getMsgId().equals(adapter.getMessageAt(viewPager.getCurrentItem()).getMsgId())) {
                    isDownloaded = true;
                    chechFileState(zangiFile);
                }
            }
            return kotlin.Unit.INSTANCE;
        });
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle("");
        // There are two ways in. By default the list is read from storage for the jid and the
        // start page is found by message id. With the shared-media flag, the list and start index
        // come ready-made in the extras.
        int position = 0;
        if (!getIntent().getBooleanExtra(AppConstants.isFromSharedMediaAction, false)) {
            jid = getIntent().getStringExtra(BUNDLE_MSG_JID);
            String selectedFileId = getIntent().getStringExtra(BUNDLE_MSG_ID);
            zangiFiles = NotificationHelper.getInstance().getStorageService().getFileMessages(jid, false);
            isReverseOrderSort = getIntent().getBooleanExtra(isReverse_Order_Sort_Flag, false);
            // Reversal happens before the search, so the index found is in displayed order; e.g.
            // with five files and the selected one first in storage order, reversal moves it to
            // index 4 and position becomes 4.
            if (isReverseOrderSort) {
                Collections.reverse(zangiFiles);
            }
            // If no message matches selectedFileId, position stays 0 and the pager opens on the
            // first page.
            for (int index = 0; index < zangiFiles.size(); index++) {
                if (zangiFiles.get(index).getMsgId().equals(selectedFileId)) {
                    position = index;
                    break;
                }
            }
        } else {
            zangiFiles = (List<ZangiMessage>) getIntent().getExtras().getSerializable(AppConstants.zangiFileMessagesArrayAction);
            position = getIntent().getIntExtra(AppConstants.pagerAdapterPositionAction, 0);
        }
        Logger.debug("====p ", "position: " + position);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // Must run before the adapter is built, because the adapter receives bottomBar in its
        // constructor.
        createBottomToolBar();

        adapter = new FullscreenMediaAdapter(this, zangiFiles, viewPager, getSupportActionBar(), bottomBar);

        viewPager.setAdapter(adapter);
        adapter.iconsListener = this;

        // The pager's current item is read before setCurrentItem(position) further down, so this
        // is the message at index 0. The call also assigns imgShare, which the click listener set
        // later in onCreate relies on.
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
        setContactInfoInToolbar(message);

        viewPager.setOffscreenPageLimit(0);
        viewPager.setDrawingCacheEnabled(false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
                setContactInfoInToolbar(message);
                chechFileState(message);
                adapter.onPageSelected(position);
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        viewPager.setCurrentItem(position);

        // Decodes the bitmaps shown in the pager. Thumbnail types use the thumb path. Full images
        // and videos use the file path, unless the message is still sending or the file is missing
        // on disk; then they fall back to the thumb path.
        BaseImageLoader imageLoader = new BaseImageLoader(getBaseContext(), false, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                Bitmap btmp = null;
                try {
                    ZangiMessage message = (ZangiMessage) data;

                    // Types not listed in the switch leave path empty.
                    String path = "";
                    switch (message.getMsgType()) {
                        case THUMB_VIDEO:
                        case THUMB_IMAGE:
                            path = message.getThumbPath();
                            Logger.debug(TAG, "is thumb");
                            break;
                        case VIDEO:
                        case IMAGE:
                            Logger.debug(TAG, "is file");
                            if (!message.isInSendingProcess()) {
                                path = message.getFilePath();
                                if (!(new File(path)).exists()) {
                                    path = message.getThumbPath();
                                }
                            } else {
                                path = message.getThumbPath();
                            }
                            break;
                    }
                    Logger.debug("====p ", "path: " + path);
                    btmp = MediaUtils.decodeScaledBitmapFile(path, 0);

                } catch (Exception ex) {
                    Logger.error(TAG, ex.getMessage(), ex);
                }

                return btmp;

            }
        };
        imgShare.setOnClickListener(this);
        adapter.setImageLoader(imageLoader);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.atomcall.atom.XMPP_MESSAGES_REPLACE");
        // The replace broadcast swaps updated messages into the list, and the transfer-id
        // broadcast does the same work as the CREATE_TRANSFER_ID observer; onDestroy unregisters
        // both.
        this.registerReceiver(this.updateImageReceiver, intentFilter);
        this.registerReceiver(trasferIdReceiver, new IntentFilter("com.atomcall.atom.TRANSFER_ID_CREATED_RECEIVER"));
        // The initial bottom-bar state comes from the same message shown in the toolbar.
        chechFileState(message);
    }

    /**
     * A missing or non-positive trId (the default is 0) leaves the adapter unchanged; only a
     * positive id attaches a transfer listener for msgId.
     */
    private void createTransferId(Intent intent) {
        String msgId = intent.getStringExtra("msgId");
        int trId = intent.getIntExtra("trId", 0);
        if (trId > 0) adapter.attachTransferListener(msgId, trId);
    }

    /**
     * Chooses among three bottom-bar states. A status of -6, or a download in progress for this
     * message, shows only the delete icon with no title. A stored Giphy record for the remote
     * path, or a non-GIF whose file is no longer in the hidden directory, shows the dimmed saved
     * title plus delete. Otherwise the bar offers save, and the delete icon appears only when the
     * message is not a valid GIF.
     */
    private void chechFileState(ZangiMessage message) {
        if (message == null) {
            return;
        }
        Giphy giphy = NotificationHelper.getInstance().getStorageService().getGiphy(message.getFileRemotePath());
        if (message.getMsgStatus() == -6 || (!isDownloaded && message.getMsgId().equals(downloadingMsgId))) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.showLeftItem();
            bottomBar.hideTitle();
        } else if (giphy != null || (!message.isGif() && !isFileNotSaved(message))) {
            bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
            bottomBar.setTitle(getResources().getString(R.string.saved));
            bottomBar.showLeftItem();
            bottomBar.showTitle();
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white_trans_40));
        } else {
            bottomBar.setTitle(getResources().getString(R.string.save));
            bottomBar.getTitleTextView().setTextColor(getResources().getColor(R.color.color_white));
            bottomBar.showTitle();
            if (message.isValidGif()) {
                bottomBar.hideLeftItem();
            } else {
                bottomBar.setLeftImageResource(R.drawable.ic_delete_for_gif);
                bottomBar.showLeftItem();
            }
        }
    }

    // A file still in the hidden files directory has not been saved yet
    private boolean isFileNotSaved(ZangiMessage message) {
        // Because || binds looser than &&, this reads as ((status not -3 and not -5) or valid
        // file) and path inside the hidden dir; e.g. status -3 with an invalid file returns false
        // whatever the path.
        return (message.getMsgStatus() != -3 && message.getMsgStatus() != -5 || message.isValidFile())
                && message.getFilePath().contains(CoreServiceImpl.hiddenCallFilesDir);
    }

    @SuppressLint("ResourceAsColor")
    private void setContactInfoInToolbar(ZangiMessage message) {
        if (message == null) {
            return;
        }
        // The toolbar views are looked up again on each call, which happens on every page change.
        TextView name = (TextView) findViewById(R.id.tv_name_toolbar);
        TextView date = (TextView) findViewById(R.id.tv_date_toolbar);
        imgShare = (ImageView) findViewById(R.id.img_share);
        String nameStr;

        String number = message.getFrom();
        ZangiContact contact = ContactSyncService.getInstance().getContactByNumber(number);

        if (contact == null) {
            Profile profile = ProfileServiceImpl.getInstance().getProfile(number);
            if (profile == null) {
                nameStr = "+" + number;
            } else {
                nameStr = profile.getDisplayName();
                if (nameStr.isEmpty()) {
                    nameStr = "+" + number;
                }
                nameStr = nameStr.trim();
            }
        } else {
            nameStr = contact.getName();
        }

        Long longDate = message.getTime();
        // Shows the date only, with no time, using the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String dateStr = sdf.format(new Date(longDate));

        date.setText(dateStr);
        name.setText(nameStr);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to super, so the base class also sees each item.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.forward_button:
                forwardMessageFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
                break;
            case R.id.share_dutton:
                shareFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
        }

        return super.onOptionsItemSelected(item);
    }

    public void shareFromPhotoBrowser(ZangiMessage message) {
        File file = new File(message.getFilePath());
        if (file.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);

            if (message.getMsgType().equals(ZangiMessage.MessageType.VIDEO)) {
                share.setType("video/*");
            } else if (message.getMsgType().equals(ZangiMessage.MessageType.IMAGE)) {
                if (message.isGif()) {
                    share.setType("image/gif");
                    share.putExtra("id", message.getExtra());
                } else {
                    share.setType("image/*");
                }
            }


            Uri uri;
            // From API 24, a content Uri from the FileProvider authority is used and read
            // permission is granted; if that throws, it falls back to a plain file Uri as on older
            // versions.
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    uri = FileProvider.getUriForFile(getBaseContext(), "com.atomcall.atom.provider", file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception e) {
                    uri = Uri.fromFile(file);
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                }
            } else {
                uri = Uri.fromFile(file);
                share.putExtra(Intent.EXTRA_STREAM, uri);
            }
            startActivity(Intent.createChooser(share, "Share images to.."));
        }
    }


    /**
     * Opens ForwardMessageFragment through the screen service, passing the message and the forward
     * title string id as intent extras.
     */
    public void forwardMessageFromPhotoBrowser(ZangiMessage message) {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.forwardMessageObjectAction, message);
        intent.putExtra(AppConstants.forwardMessageTitleAction, R.string.forward_title);
        getScreenService().showFragment(ForwardMessageFragment.class, intent, null, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_tool_bar, menu);
        this.menu = menu;
        // Keeps the menu group in step with the share icon, in case setIconsVisibility hid the
        // icon before the menu existed.
        if (imgShare != null && imgShare.getVisibility() == View.GONE) {
            menu.setGroupVisible(R.id.main_menu_group, false);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Only imgShare registers this activity as its click listener, so any click here means
        // share the current page.
        shareFromPhotoBrowser(adapter.getMessageAt(viewPager.getCurrentItem()));
    }

    @Override
    public void onRightItemClick() {
        Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  save gif");
        // The right bottom-bar button forwards the current message.
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
        forwardMessageFromPhotoBrowser(message);
        return;
    }

    @Override
    public void onLeftItemClick() {
        // A null GIF item stops the whole action, including for non-GIF messages.
        GifItem item = adapter.createCurrentGifItem();
        if (item == null) {
            return;
        }
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
        // The id is recorded before branching, so GIF deletes are also returned to the caller.
        deletedMsgIds.add(message.getMsgId());
        if (message.isGif() && item != null) {
            Logger.info("GIPHY ", "ApplicationGalleryBrowser click ->  delete_gif");
            NotificationHelper.getInstance().getMessagingService().deleteGif(item);
            chechFileState(message);
        } else {
            // Non-GIF removal only happens while a conversation is open. The page is dropped from
            // the adapter, the chat fragment deletes the message if it is still referenced, and
            // the chat is flagged for refresh.
            if (ChatNavigator.Navigator.getCurrentConversation() != null) {
                adapter.getHolders().remove(message.getMsgId());
                adapter.getMessages().remove(message);
                if (ChatNavigator.Navigator.getChatFragmentReference() != null && ChatNavigator.Navigator.getChatFragmentReference().get() != null)
                    ChatNavigator.Navigator.getChatFragmentReference().get().deleteMessage(message, false);
                ChatNavigator.Navigator.setNeedsRefresh(true);
                // Removing the last page closes the browser, and onBackPressed then marks the
                // result with IS_LAST_MESSAGE.
                if (adapter.getHolders().size() == 0) {
                    onBackPressed();
                } else
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onTitleClick() {
        // GIFs are saved through the messaging service and other media is copied to the gallery;
        // either way the bottom bar is redrawn afterwards.
        ZangiMessage message = adapter.getMessageAt(viewPager.getCurrentItem());
        if (message.isGif()) {
            GifItem gifItem = adapter.createCurrentGifItem();
            if (gifItem == null) {
                return;
            }
            NotificationHelper.getInstance().getMessagingService().saveGif(gifItem);

        } else {
            MediaUtils.saveToGallery(message);
        }
        chechFileState(message);
        return;
    }

    /**
     * Reads the id from "msgId", falling back to "msgId2", and loads the stored message. It
     * replaces any list entry whose id equals the new message's id or its rel, then redraws the
     * pager.
     */
    private BroadcastReceiver updateImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgIdKey;
            if (intent.getStringExtra("msgId") != null) {
                msgIdKey = "msgId";
            } else {
                msgIdKey = "msgId2";
            }
            String msgId = intent.getStringExtra(msgIdKey);
            Logger.debug(TAG, "update received");
            if (msgId != null) {
                ZangiMessage message = getStorageService().getMessageById(msgId);
                String rel = message.getRel();
                for (ZangiMessage mess : zangiFiles) {
                    if (mess.getMsgId().equals(rel) || mess.getMsgId().equals(message.getMsgId())) {
                        zangiFiles.set(zangiFiles.indexOf(mess), message);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Mirrors the CREATE_TRANSFER_ID observer for the broadcast form of the same intent.
     */
    private BroadcastReceiver trasferIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            createTransferId(intent);
        }
    };

    private void createBottomToolBar() {
        bottomBar = new BottomBar(this);
        // Builds a 48dp-high bar spanning the width and pinned to the bottom of the main layout,
        // with this activity as delegate for left, right and title clicks.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(48));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bottomBar.setLayoutParams(lp);
        bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
        bottomBar.setDelegate(this);
        ((RelativeLayout) findViewById(R.id.gallery_main_layout)).addView(bottomBar);
    }

    @Override
    protected void onDestroy() {
        // Clears the static instance and detaches every observer and receiver registered in
        // onCreate.
        sInstance = null;
        super.onDestroy();
        NotificationCenter.eventBus.removeObserver(this);
        unregisterReceiver(updateImageReceiver);
        unregisterReceiver(trasferIdReceiver);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The deleted ids go back under "result"; IS_LAST_MESSAGE is added only when no pages
        // remain.
        i.putExtra("result", (ArrayList<String>) deletedMsgIds);
        if (adapter.getHolders().size() == 0) {
            i.putExtra("IS_LAST_MESSAGE", true);
        }
        setResult(RESULT_OK, i);
        super.onBackPressed();
    }

    @Override
    public void setIconsVisibility(boolean visible) {
        if (bottomBar != null) {
            if (!visible) {
                bottomBar.setRightImageResource(0);
            } else {
                bottomBar.setRightImageResource(R.drawable.ic_forward_for_gif);
            }
        }
        if (imgShare != null) {
            if (!visible) {
                imgShare.setVisibility(View.GONE);
            } else {
                imgShare.setVisibility(View.VISIBLE);
            }
        }
        if (menu != null) {
            menu.setGroupVisible(R.id.main_menu_group, visible);
        }
    }
}
