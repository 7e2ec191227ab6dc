/*
 * Tests the full-screen image browser over a chat that holds two received images.
 * openChatWithImages saves the images, asks the chat navigator to open the chat, and builds
 * EmptyActivity from the intent that request started, so the chat fragment is live before any
 * browser opens. The tests open the browser in three ways: as a fragment from a tapped bubble,
 * through ImageZoomAnimator.showIn, or as the ApplicationGalleryBrowser activity. They check the
 * pager's page count and current page, back handling, recreation, sharing and deletion.
 * Robolectric runs posted work only when the main looper is idled, so each UI step is followed by
 * idleMainLooper.
 */
package com.zalrebex.zangi.mediabrowser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.EmptyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import backend.TestAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The full-screen browser opened from a chat shows the chat's images from the tapped one, and its
 * delete takes the image out of the browser and the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {

    private static final String PEER = "37455123456";
    private DataManager storage;
    private ActivityController<EmptyActivity> chatScreen;

    @Before
    public void setUp() {
        // The received images below are addressed to this identity's number.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        storage = ZangiEngine.getInstance().getStorageService();
    }

    /** Two images from PEER, their chat open in EmptyActivity as a notification opens it. */
    private EmptyActivity openChatWithImages() throws Exception {
        // Times 1000 and 2000 put img1 before img2, which is why opening on img2 means pager index
        // 1.
        TestAccounts.saveReceivedImage(PEER, "37491000002", "img1", 1000L, PEER + "/img1");
        TestAccounts.saveReceivedImage(PEER, "37491000002", "img2", 2000L, PEER + "/img2");
        ChatNavigator.Navigator.openChat(PEER, null, false, PEER, null, null);
        // openChat only requests the start. The requested intent is taken from the application and
        // used to build the activity, as the system would.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        chatScreen = Robolectric.buildActivity(EmptyActivity.class, chat).setup();
        EmptyActivity host = chatScreen.get();
        ShadowLooper.idleMainLooper();
        assertNotNull(ChatNavigator.Navigator.getCurrentConversation());
        return host;
    }

    @Test
    public void tappedImageBubbleOpensTheBrowserAndBackClosesOnlyIt() throws Exception {
        EmptyActivity host = openChatWithImages();
        RecyclerView list = ChatNavigator.Navigator.getChatFragmentReference().get().getView().findViewById(R.id.chat_recycler_view);
        // The RecyclerView creates no rows until it is measured and laid out, so it gets an exact
        // 1080 by 1920 frame before its children are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View image = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by message id rather than position, because the list's order and
            // row count depend on the adapter.
            if (row instanceof ConversationItemView && "img2".equals(((ConversationItemView) row).getMessage().getMsgId())) {
                image = row.findViewById(R.id.image_row_image_view);
            }
        }
        image.performClick();
        ShadowLooper.idleMainLooper();

        GalleryBrowserFragment browser = (GalleryBrowserFragment) host.getSupportFragmentManager().findFragmentByTag(GalleryBrowserFragment.TAG);
        ViewPager pager = (ViewPager) browser.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Two pages, opened on index 1, which is img2, the tapped image.
        assertEquals(1, pager.getCurrentItem());

        host.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Back must close only the browser fragment: the host is not finishing and the chat
        // fragment is still added.
        assertNull(host.getSupportFragmentManager().findFragmentByTag(GalleryBrowserFragment.TAG));
        assertFalse(host.isFinishing());
        assertTrue(ChatNavigator.Navigator.getChatFragmentReference().get().isAdded());
    }

    /** The browser opened from a bubble still shows the chat's images from the tapped one after the screen turns. */
    @Test
    public void theBrowserKeepsItsImagesWhenTheScreenTurns() throws Exception {
        EmptyActivity host = openChatWithImages();
        // The browser fragment is shown over the whole content area for img2 in PEER's chat.
        ImageZoomAnimator.Companion.showIn(GalleryBrowserFragment.newInstance(null, "img2", PEER, false), host.getSupportFragmentManager(), android.R.id.content);
        ShadowLooper.idleMainLooper();

        // recreate destroys and rebuilds the activity as a screen turn does. The browser is found
        // again by its tag and must rebuild the same two pages on index 1.
        host = chatScreen.recreate().get();
        ShadowLooper.idleMainLooper();
        GalleryBrowserFragment browser = (GalleryBrowserFragment) host.getSupportFragmentManager().findFragmentByTag(GalleryBrowserFragment.TAG);
        ViewPager pager = (ViewPager) browser.getView().findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    /** An image sent from the app's own folder, where pictures shared into the app are kept, is shared on as a content URI. */
    @Test
    public void imageSentFromTheAppsFolderIsSharedOnAsAContentUri() throws Exception {
        EmptyActivity host = openChatWithImages();
        File kept = new File(RuntimeEnvironment.getApplication().getFilesDir(), "img3.jpg");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            // A 16 by 16 JPEG in the app's files directory stands in for a picture shared into the
            // app.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ZangiMessage sent = new ZangiMessage();
        sent.setMsgId("img3");
        sent.setChat(PEER);
        sent.setFrom("37491000002");
        sent.setTo(PEER);
        sent.setTime(3000L);
        sent.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_IMAGE);
        // An outgoing image keeps its file's path in extra.
        sent.setExtra(kept.getPath());
        sent.setStatus(3);
        // Saving the message makes it a third image in the chat, after img1 and img2 by its time.
        storage.saveConversationMessage(sent);

        ImageZoomAnimator.Companion.showIn(GalleryBrowserFragment.newInstance(null, "img3", PEER, false), host.getSupportFragmentManager(), android.R.id.content);
        ShadowLooper.idleMainLooper();
        GalleryBrowserFragment browser = (GalleryBrowserFragment) host.getSupportFragmentManager().findFragmentByTag(GalleryBrowserFragment.TAG);
        browser.getView().findViewById(R.id.img_share).performClick();
        // The intent that was started carries the share intent in EXTRA_INTENT, and that share
        // intent's EXTRA_STREAM must use the content scheme, not a file path.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void opensOnTheTappedImageAndDeleteRemovesIt() throws Exception {
        // the chat of the images is open, as when the browser is opened from a bubble
        openChatWithImages();

        // The activity form of the browser gets the chat and the starting message through intent
        // extras, rather than fragment arguments.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationGalleryBrowser.class)
                .putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_JID, PEER)
                .putExtra(ApplicationGalleryBrowser.BUNDLE_MSG_ID, "img2");
        ApplicationGalleryBrowser browser = Robolectric.buildActivity(ApplicationGalleryBrowser.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = (ViewPager) browser.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        ViewGroup main = (ViewGroup) browser.findViewById(R.id.gallery_main_layout);
        // The bottom bar is the last child of the main layout, and its left item deletes the
        // current image.
        BottomBar bar = (BottomBar) main.getChildAt(main.getChildCount() - 1);
        bar.getLeftItem().performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, pager.getAdapter().getCount());
        // Only img2 is deleted, both from the pager and from storage; img1 stays.
        assertNull(storage.getMessageById("img2"));
        assertNotNull(storage.getMessageById("img1"));
        browser.onBackPressed();
        // On back, the browser returns RESULT_OK with the deleted ids in the "result" list extra,
        // so the chat can drop those ids too.
        ArrayList<String> deleted = shadowOf(browser).getResultIntent().getStringArrayListExtra("result");
        assertTrue(deleted.contains("img2"));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
    }
}
