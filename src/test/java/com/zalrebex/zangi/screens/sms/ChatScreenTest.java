/*
 * Drives the chat screen end to end against a back end started for each test. setUp starts the
 * back end, registers ME, connects PEER as a raw peer, saves ME's profile and puts a single chat
 * with PEER into ChatNavigator before EmptyActivity is built, so the screen opens on that chat.
 * Each test acts through views or the adapter, then polls with waitFor. Helpers such as adapter()
 * idle the main looper on every call, which is what lets the UI catch up between polls. What the
 * peer sends goes through Peer.send; what it receives is read back from its frames by
 * awaitMessage.
 */
package com.zalrebex.zangi.screens.sms;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationMessageAdapter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.items.ForwardListItem;
import com.zalrebex.zangi.items.conversationAdapterItems.ContactItem;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem;
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.ReplyedView;
import com.zalrebex.zangi.screens.ShareActivity;
import com.zalrebex.zangi.utils.ForwardItemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import backend.TestAccounts;

/**
 * The chat screen of the program's user ("me", the engine started as the program starts it) with a
 * second user who speaks to the back end's relay directly. The chat is opened as a notification
 * opens it, in EmptyActivity. Pictures are drawn in native graphics mode, as the start command
 * draws them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatScreenTest {
    /**
     * ME is the number the engine registers as; PEER and PEER2 each get their own raw connection
     * to the back end.
     */
    private static final String ME = "37491000031";
    private static final String PEER = "37491000032";
    private static final String PEER2 = "37491000033";

    private Backend backend;
    private TestAccounts.Peer peer;
    /**
     * Replaced by a fresh controller when a test closes and reopens the chat, so tearDown always
     * sees the latest one.
     */
    private ActivityController<EmptyActivity> screen;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the engine starts and before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        TestAccounts.startAsRegistered(backend, ME);
        peer = new TestAccounts.Peer(backend, PEER);

        // The profile the user gives at registration, which messages carry to new contacts.
        Profile me = new Profile(ME);
        me.setFirstName("Me");
        ZangiEngine.getInstance().getProfileService().saveMyProfile(me);
        Conversation conversation = new Conversation();
        conversation.createSingleChat(PEER);
        // Must be set before the activity is built, since the activity opens the chat held here.
        ChatNavigator.Navigator.setConversation(conversation);
        screen = Robolectric.buildActivity(EmptyActivity.class).setup();
        // Passes once ChatFragment is attached and its list has an adapter; until then adapter()
        // returns null.
        waitFor("the chat", () -> adapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        // The guard covers a test that destroyed the screen itself and failed before building it
        // again, so the screen is not destroyed twice.
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        // The peer is closed before the engine and back end stop.
        peer.close();
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void textTypedAndSentIsListedWithTheTickOfEachReceipt() throws Exception {
        ZangiMessage sent = type("hello peer");
        waitFor("the sent bubble's words", () -> "hello peer".equals(wordsOf(sent)));
        // The status moves to STATUS_SERVER_DELIVERED once the server acknowledges the message.
        waitFor("the server's receipt", () -> find(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);
        JsonObject got = awaitMessage("hello peer");
        assertEquals(ME, got.get("from").getAsString());
        // Compared with ==, so the row must draw the very bitmap instance ChatDrawables holds, not
        // an equal copy.
        waitFor("the sent tick", () -> ChatDrawables.INSTANCE.getServerDeliveredBitmap() == statusOf(sent));

        // The peer sends a delivered receipt that names the msgId and ME, and the status then
        // moves to STATUS_USER_DELIVERED.
        peer.send("delivered", "{\"msgId\":\"" + sent.getMsgId() + "\",\"to\":\"" + ME + "\"}");
        waitFor("the delivered status", () -> find(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);
        waitFor("the delivered tick", () -> ChatDrawables.INSTANCE.getUserDeliveredBitmap() == statusOf(sent));
    }

    @Test
    public void incomingMessageShowsAtOnceAndIsSeen() throws Exception {
        receive("p1", "are you there?");
        waitFor("the incoming message", () -> find("p1") != null);
        assertTrue(find("p1").isIncoming());
        waitFor("the received bubble's words", () -> "are you there?".equals(wordsOf(find("p1"))));
        // The peer is told p1 was seen (other receipts and statuses are passed over).
        JsonObject seen;
        // Reads SEEN frames one by one and skips those whose msgId is not p1; it ends only once
        // p1's arrives.
        do {
            seen = TestAccounts.Peer.body(peer.frame("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_SEEN"));
        } while (!"p1".equals(seen.get("msgId").getAsString()));
    }

    @Test
    public void replyAndDeleteForEveryoneChangeTheList() throws Exception {
        receive("p2", "lunch?");
        waitFor("the incoming message", () -> find("p2") != null);

        // Marks p2 as the message being answered, so the next typed message carries p2 as its
        // reply, with rel "p2".
        chat().startReply(find("p2"));
        ZangiMessage answer = type("yes");
        assertNotNull(answer.getReplyMessage());
        assertEquals("p2", answer.getReplyMessage().getRel());
        waitFor("the answer's row with the message it answers", () -> {
            ConversationItemView row = rowOf(answer);
            // The row must be laid out and its ReplyedView shown, not merely present.
            return row != null && findView(row, ReplyedView.class) != null && findView(row, ReplyedView.class).isShown();
        });
        JsonObject delivered = awaitMessage("yes");
        assertEquals(answer.getMsgId(), delivered.get("msgId").getAsString());

        // Expected to open a dialog of delete choices; idling the looper lets it show before its
        // text is searched.
        adapter().deleteMessage(answer, false);
        ShadowLooper.idleMainLooper();
        TextView everywhere = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.get().getString(R.string.delete_message_everywhere));
        assertNotNull(everywhere);
        // Choosing "delete everywhere" raises a second, confirming AlertDialog, which is confirmed
        // with its positive button.
        everywhere.performClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The row stays in the list, but its message type becomes DELETED_MSG.
        waitFor("the answer shown as deleted", () -> find(answer.getMsgId()) != null
                && find(answer.getMsgId()).getMsgType() == ZangiMessage.MessageType.DELETED_MSG);
        // The peer gets a DELETE_MSG whose rel names the deleted message.
        JsonObject delete = awaitMessageOfType("DELETE_MSG");
        assertEquals(answer.getMsgId(), delete.get("rel").getAsString());
    }

    /** A contact card whose numbers carry no app flag, as another client may send it, opens the contact's page. */
    @Test
    public void sharedContactOpensItsPage() throws Exception {
        // msgInfo holds an escaped JSON array of numbers, each with fullNumber, number and type,
        // and no app flag.
        peer.send("msg", "{\"to\":\"" + ME + "\",\"msgId\":\"c1\",\"msg\":\"Ann Lee\",\"msgInfo\":\"[{\\\"fullNumber\\\":\\\"37491000099\\\",\\\"number\\\":\\\"091000099\\\",\\\"type\\\":\\\"mobile\\\"}]\",\"msgType\":\"CONTACT_WITH_INFO\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
        waitFor("the contact card", () -> find("c1") != null && rowOf(find("c1")) != null && findView(rowOf(find("c1")), ContactItem.class) != null);

        // Activities started before the tap are passed over.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // The tap goes to the TextView inside the card that shows the contact's name.
        findText(findView(rowOf(find("c1")), ContactItem.class), "Ann Lee").performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void linkInAMessageGetsThePreviewOfItsPage() throws Exception {
        // A JDK HTTP server on the loopback address; port 0 lets the system pick a free port,
        // which is read back into the link.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/menu", ex -> {
            byte[] page = "<html><head><title>Lunch menu</title></head><body>Soup</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // The length sent is the byte count of the UTF-8 page.
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        site.start();
        try {
            receive("p3", "Menu is here http://127.0.0.1:" + site.getAddress().getPort() + "/menu");
            // The preview is expected to take its title from the page's title element.
            waitFor("the link's preview", () -> {
                ConversationItemView row = find("p3") == null ? null : rowOf(find("p3"));
                LinkItem link = row == null ? null : findView(row, LinkItem.class);
                return link != null && "Lunch menu".equals(link.getLinkTitleText());
            });
        } finally {
            // Stopped in finally, so the port is released even if waitFor fails.
            site.stop(0);
        }
    }

    @Test
    public void forwardedAndSharedTextReachTheChosenChat() throws Exception {
        // The second peer is closed by try-with-resources, before tearDown closes the first.
        try (TestAccounts.Peer second = new TestAccounts.Peer(backend, PEER2)) {
            // A message from PEER2 creates its conversation, so that chat can appear as a target
            // in the forward list.
            receive(second, "q1", "hi");
            waitFor("the second chat", () -> ZangiEngine.getInstance().getStorageService().getConversation(PEER2) != null);
            receive("p4", "Gate code is 4512");
            waitFor("the message to forward", () -> find("p4") != null);

            adapter().forwardMessage(find("p4"));
            // forwardMessage starts the forward screen, and its intent is taken from the chat
            // activity's shadow.
            pickChat(shadowOf(screen.get()).getNextStartedActivity(), PEER2);
            awaitMessage(second, "Gate code is 4512");

            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "dinner at 7?");
            send.setClipData(ClipData.newPlainText(null, "dinner at 7?")); // as the system adds it to a text share
            // ShareActivity is expected to start the same forward screen, here aimed at PEER's
            // chat.
            ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
            pickChat(shadowOf(share).getNextStartedActivity(), PEER);
            awaitMessage(peer, "dinner at 7?");
        }
    }

    @Test
    public void backgroundChosenInChatSettingsShowsInTheChat() {
        // External storage is set to mounted before the chooser is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The chat is closed while the background is chosen in chat settings, and drawn as it opens again.
        screen.pause().stop().destroy();
        // The extra's key marks the action; its empty value is all the chooser is given.
        Intent choose = new Intent(RuntimeEnvironment.getApplication(), ScreenChooseBackground.class).putExtra(AppConstants.userIndividualBackgroundAction, "");
        ScreenChooseBackground chooser = Robolectric.buildActivity(ScreenChooseBackground.class, choose).setup().get();
        RecyclerView grid = chooser.findViewById(R.id.chooseBgGridView);
        // Waits until the grid shows three cells.
        waitFor("the served backgrounds", () -> grid.getChildCount() == 3);
        grid.getChildAt(1).performClick();
        // The pick is read back from storage under DEFAULT_BACKGROUND_PATH; it is the file the
        // later pixel check decodes.
        String chosen = ZangiEngine.getInstance().getStorageService().getString("DEFAULT_BACKGROUND_PATH", null);

        screen = Robolectric.buildActivity(EmptyActivity.class).setup();
        waitFor("the chat", () -> adapter() != null);
        BitmapDrawable shown = (BitmapDrawable) chat().getView().findViewById(R.id.chat_content).getBackground();
        assertNotNull(shown);
        // Compares one pixel, at (4, 4), of the decoded file with the same pixel of the chat's
        // background bitmap; native graphics mode gives both bitmaps real pixels.
        assertEquals(BitmapFactory.decodeFile(chosen).getPixel(4, 4), shown.getBitmap().getPixel(4, 4));
    }

    /** Ticks the chat with number on the forward screen the intent opens, and sends. */
    private static void pickChat(Intent pick, String number) {
        // The intent must target ForwardMessageActivity, or the later casts and view ids would not
        // apply.
        assertEquals(ForwardMessageActivity.class.getName(), pick.getComponent().getClassName());
        ForwardMessageActivity forward = Robolectric.buildActivity(ForwardMessageActivity.class, pick).setup().get();
        RecyclerView list = forward.findViewById(R.id.forward_list);
        // A one-cell array, so the lambda can store the row it finds.
        View[] row = new View[1];
        waitFor("the chat with " + number + " to pick", () -> {
            // Measured and laid out at 480×4000 on each poll; without a layout the RecyclerView
            // has no children to scan.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Only chat-type rows match, and only when they show the number with a leading
                // "+". If several match, the last one wins.
                if (((ForwardListItem) child).getType() == ForwardItemInfo.ContentType.CHAT_TYPE && findText(child, "+" + number) != null) {
                    row[0] = child;
                }
            }
            return row[0] != null;
        });
        // Tapping the base layout ticks the row; the send button then sends to every ticked chat.
        row[0].findViewById(R.id.forward_list_item_base_layout).performClick();
        forward.findViewById(R.id.sand_button).performClick();
    }

    /** The words the message's text bubble draws. */
    private String wordsOf(ZangiMessage message) {
        ConversationItemView row = rowOf(message);
        TextItem text = row == null ? null : findView(row, TextItem.class);
        // Reads the bubble's private field "text" by reflection. The cast to Object picks
        // valueOf(Object), so a null field gives the string "null" and never equals the expected
        // words.
        return text == null ? null : String.valueOf((Object) ReflectionHelpers.getField(text, "text"));
    }

    /** Types text into the chat's input and sends it: the message the list shows for it. */
    private ZangiMessage type(String text) {
        EditText input = findView(screen.get().findViewById(R.id.chat_input_container), EditText.class);
        input.setText(text);
        View send = screen.get().findViewById(R.id.send_button);
        // The send button must be visible once the input holds text.
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        // Matched by text, so if two messages share the same text, the first one in the list is
        // returned.
        waitFor("the sent message in the list", () -> findByText(text) != null);
        return findByText(text);
    }

    private void receive(String id, String text) throws Exception {
        receive(peer, id, text);
    }

    private static void receive(TestAccounts.Peer from, String id, String text) throws Exception {
        // text is spliced into the JSON unescaped, so it must hold no quote or backslash. time is
        // the current clock in milliseconds, as a string.
        from.send("msg", "{\"to\":\"" + ME + "\",\"msgId\":\"" + id + "\",\"msg\":\"" + text
                + "\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
    }

    private ChatFragment chat() {
        // Null until the fragment is added under the tag "ChatFragment".
        return (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ChatFragment");
    }

    private ConversationMessageAdapter adapter() {
        // Idling the main looper here runs pending UI work on each call, so waitFor polls that
        // call it make progress.
        ShadowLooper.idleMainLooper();
        ChatFragment chat = chat();
        if (chat == null || chat.getView() == null) return null;
        RecyclerView list = chat.getView().findViewById(R.id.chat_recycler_view);
        return (ConversationMessageAdapter) list.getAdapter();
    }

    private ZangiMessage find(String msgId) {
        // Linear search over the adapter's messages. It needs the chat to be open, since adapter()
        // is null before that.
        for (ZangiMessage m : adapter().getMessages()) {
            if (msgId.equals(m.getMsgId())) return m;
        }
        return null;
    }

    private ZangiMessage findByText(String text) {
        for (ZangiMessage m : adapter().getMessages()) {
            if (text.equals(m.getMsg())) return m;
        }
        return null;
    }

    /** The row the list shows for the message, laid out as on screen. */
    private ConversationItemView rowOf(ZangiMessage message) {
        RecyclerView list = chat().getView().findViewById(R.id.chat_recycler_view);
        // Laid out at 1080×1920 so the list binds its visible rows. A message scrolled outside
        // that window has no row, and null is returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof ConversationItemView && ((ConversationItemView) child).getMessage() != null
                    && message.getMsgId().equals(((ConversationItemView) child).getMessage().getMsgId())) {
                return (ConversationItemView) child;
            }
        }
        return null;
    }

    private android.graphics.Bitmap statusOf(ZangiMessage message) {
        ConversationItemView row = rowOf(message);
        if (row == null) return null;
        com.zalrebex.zangi.items.conversationAdapterItems.TextItem text = findView(row, com.zalrebex.zangi.items.conversationAdapterItems.TextItem.class);
        // The tick is the right-hand bitmap of the bubble's date view; null when the row or its
        // TextItem is missing.
        return text == null ? null : text.getMessageDate().getRightBitmap();
    }

    private static <T extends View> T findView(View root, Class<T> type) {
        // Depth-first search in preorder: the root itself, then each child's subtree in order. The
        // first match wins.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView findText(View root, String text) {
        // Matches only when the TextView's whole text equals text, compared with contentEquals so
        // any CharSequence works.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The body of the next message the peer gets whose text is text. */
    private JsonObject awaitMessage(String text) throws Exception {
        return awaitMessage(peer, text);
    }

    private static JsonObject awaitMessage(TestAccounts.Peer to, String text) throws Exception {
        while (true) {
            // Each call takes the next text-message frame the peer gets and skips those whose msg
            // differs. It returns only on a match.
            JsonObject body = to.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
            if (body.has("msg") && text.equals(body.get("msg").getAsString())) return body;
        }
    }

    private JsonObject awaitMessageOfType(String msgType) throws Exception {
        while (true) {
            // Same loop as awaitMessage, but it matches on msgType and reads only the first peer.
            JsonObject body = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
            if (body.has("msgType") && msgType.equals(body.get("msgType").getAsString())) return body;
        }
    }
}
