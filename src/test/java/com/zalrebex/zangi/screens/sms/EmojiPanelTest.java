/*
 * Tests the chat's emoji panel on a screen built like the one a notification opens. setUp signs in
 * ME, runs the engine start task, puts a single chat with PEER into ChatNavigator and builds
 * EmptyActivity, then waits for ChatFragment's view. It then opens the panel through
 * onSmileButtonClick(SMILE) and waits for EmojiPanelFragment in chat_smile_panel. One test taps an
 * emoji cell and the delete key and reads the input. The other fires the sticker listener, then
 * checks the list, storage and recent stickers. tearDown destroys the screen and stops the engine
 * and back end.
 */
package com.zalrebex.zangi.screens.sms;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.atomcall.atom.R;
import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationMessageAdapter;
import com.zalrebex.zangi.adapter.SmileTabPagerAdapter;
import com.zalrebex.zangi.bottomPanel.PanelButtonType;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.EmptyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;
import backend.TestAccounts;

/** The emoji panel of the chat, opened with the panel button of the chat's input. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {
    private static final String ME = "37491000041";
    private static final String PEER = "37491000042";

    private ActivityController<EmptyActivity> screen;
    private ChatFragment chat;

    @Before
    public void setUp() throws Exception {
        Backend backend = Backend.start(0);
        TestAccounts.signInAs(backend, ME);
        // The start task is run here so the engine is up before the chat opens.
        EngineStartTask.INSTANCE.run();
        Conversation conversation = new Conversation();
        conversation.createSingleChat(PEER);
        ChatNavigator.Navigator.setConversation(conversation);
        screen = Robolectric.buildActivity(EmptyActivity.class).setup();
        // The lambda stores the fragment in chat as a side effect, and the other methods read it
        // from there.
        waitFor("the chat", () -> (chat = (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ChatFragment")) != null
                && chat.getView() != null);
        chat.onSmileButtonClick(PanelButtonType.SMILE);
        // panel() reads through chat, so this wait must come after chat is set.
        waitFor("the emoji panel", () -> panel() != null && panel().getView() != null);
    }

    @After
    public void tearDown() {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void emojiTappedGoesIntoTheInputAndTheDeleteKeyTakesItOut() {
        View page = panel().getView().findViewById(R.id.view_pager_emoji);
        // The pager is measured and laid out at 1080×800 first, so its page and the grid inside it
        // exist.
        page.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 1080, 800);
        RecyclerView grid = find(page, RecyclerView.class);
        assertNotNull(grid);
        // The grid gets its own layout so its cells are created; without it getChildAt(0) would be
        // null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 800);
        EditText input = find(screen.get().findViewById(R.id.chat_input_container), EditText.class);
        input.setText("hi ");
        // The cursor is placed after "hi ", at index 3, so the emoji is inserted there.
        input.setSelection(3);

        grid.getChildAt(0).performClick();
        // The first cell adds its single emoji, two UTF-16 units, at the cursor.
        assertEquals("hi \uD83D\uDE00", input.getText().toString());

        // One press of the delete key removes both units of the emoji, leaving "hi ".
        panel().getView().findViewById(R.id.delete_keyboard_emoji).performClick();
        assertEquals("hi ", input.getText().toString());
    }

    @Test
    public void stickerTappedIsSentToTheChatAndBecomesRecent() {
        SmileTabPagerAdapter tabs = (SmileTabPagerAdapter) ((ViewPager) panel().getView().findViewById(R.id.view_pager_emoji)).getAdapter();
        // Calls the pager adapter's listener directly with the sticker name "1001_3", rather than
        // tapping a sticker cell.
        tabs.listener.onStickerCilck("1001_3");

        waitFor("the sticker in the chat", () -> shown("1001_3") != null);
        // Sticker rows hold their name in msgInfo, which is what shown() matches on.
        String id = shown("1001_3").getMsgId();
        // The stored copy may lag behind the list, so it is waited for before it is read.
        waitFor("the stored sticker", () -> ZangiEngine.getInstance().getStorageService().getMessageById(id) != null);
        ZangiMessage sticker = ZangiEngine.getInstance().getStorageService().getMessageById(id);
        assertEquals(ZangiMessage.MessageType.STICKER, sticker.getMsgType());
        assertEquals(PEER, sticker.getChat());
        boolean recent = false;
        // OR-ed over every recent item, so the name may be at any position in the list.
        for (RecentStickersItem item : ZangiEngine.getInstance().getStickerService().getRecentStickers()) {
            recent |= "1001_3".equals(item.getFileName());
        }
        assertTrue(recent);
    }

    private EmojiPanelFragment panel() {
        return (EmojiPanelFragment) chat.getChildFragmentManager().findFragmentById(R.id.chat_smile_panel);
    }

    /** The chat's row whose sticker is name. */
    private ZangiMessage shown(String name) {
        RecyclerView list = chat.getView().findViewById(R.id.chat_recycler_view);
        for (ZangiMessage m : ((ConversationMessageAdapter) list.getAdapter()).getMessages()) {
            // Matches the first message whose msgInfo equals name; messages with a null msgInfo
            // never match.
            if (name.equals(m.getMsgInfo())) return m;
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            // Depth-first in preorder, returning the first view of the type, or the root itself if
            // it matches.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
