package com.zalrebex.zangi.screens.sms;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.google.gson.JsonObject;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter.ConversationMessageAdapter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView;
import com.zalrebex.zangi.managers.ChatDrawables;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.EmptyActivity;
import com.zalrebex.zangi.screens.ReplyedView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import backend.TestAccounts;

/**
 * The chat screen of the program's user ("me", the engine started as the program starts it) with a
 * second user who speaks to the back end's relay directly. The chat is opened as a notification
 * opens it, in EmptyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    private static final String ME = "37491000031";
    private static final String PEER = "37491000032";

    private TestAccounts.Peer peer;
    private ActivityController<EmptyActivity> screen;

    @Before
    public void setUp() throws Exception {
        Backend backend = Backend.start(0);
        Application app = RuntimeEnvironment.getApplication();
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
        ChatNavigator.Navigator.setConversation(conversation);
        screen = Robolectric.buildActivity(EmptyActivity.class).setup();
        waitFor("the chat", () -> adapter() != null);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null && !screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        peer.close();
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void textTypedAndSentIsListedWithTheTickOfEachReceipt() throws Exception {
        ZangiMessage sent = type("hello peer");
        waitFor("the server's receipt", () -> find(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);
        JsonObject got = awaitMessage("hello peer");
        assertEquals(ME, got.get("from").getAsString());
        waitFor("the sent tick", () -> ChatDrawables.INSTANCE.getServerDeliveredBitmap() == statusOf(sent));

        peer.send("delivered", "{\"msgId\":\"" + sent.getMsgId() + "\",\"to\":\"" + ME + "\"}");
        waitFor("the delivered status", () -> find(sent.getMsgId()).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);
        waitFor("the delivered tick", () -> ChatDrawables.INSTANCE.getUserDeliveredBitmap() == statusOf(sent));
    }

    @Test
    public void incomingMessageShowsAtOnceAndIsSeen() throws Exception {
        receive("p1", "are you there?");
        waitFor("the incoming message", () -> find("p1") != null);
        assertTrue(find("p1").isIncoming());
        // The peer is told p1 was seen (other receipts and statuses are passed over).
        JsonObject seen;
        do {
            seen = TestAccounts.Peer.body(peer.frame("RTMP_CHAT_EVENT_TYPE_INST_MESSAGE", "ZLMessage_SEEN"));
        } while (!"p1".equals(seen.get("msgId").getAsString()));
    }

    @Test
    public void replyAndDeleteForEveryoneChangeTheList() throws Exception {
        receive("p2", "lunch?");
        waitFor("the incoming message", () -> find("p2") != null);

        chat().startReply(find("p2"));
        ZangiMessage answer = type("yes");
        assertNotNull(answer.getReplyMessage());
        assertEquals("p2", answer.getReplyMessage().getRel());
        waitFor("the answer's row with the message it answers", () -> {
            ConversationItemView row = rowOf(answer);
            return row != null && findView(row, ReplyedView.class) != null && findView(row, ReplyedView.class).isShown();
        });
        JsonObject delivered = awaitMessage("yes");
        assertEquals(answer.getMsgId(), delivered.get("msgId").getAsString());

        adapter().deleteMessage(answer, false);
        ShadowLooper.idleMainLooper();
        TextView everywhere = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.get().getString(R.string.delete_message_everywhere));
        assertNotNull(everywhere);
        everywhere.performClick();
        ShadowLooper.idleMainLooper();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the answer shown as deleted", () -> find(answer.getMsgId()) != null
                && find(answer.getMsgId()).getMsgType() == ZangiMessage.MessageType.DELETED_MSG);
        JsonObject delete = awaitMessageOfType("DELETE_MSG");
        assertEquals(answer.getMsgId(), delete.get("rel").getAsString());
    }

    /** Types text into the chat's input and sends it: the message the list shows for it. */
    private ZangiMessage type(String text) {
        EditText input = findView(screen.get().findViewById(R.id.chat_input_container), EditText.class);
        input.setText(text);
        View send = screen.get().findViewById(R.id.send_button);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        waitFor("the sent message in the list", () -> findByText(text) != null);
        return findByText(text);
    }

    private void receive(String id, String text) throws Exception {
        peer.send("msg", "{\"to\":\"" + ME + "\",\"msgId\":\"" + id + "\",\"msg\":\"" + text
                + "\",\"msgInfo\":\"\",\"msgType\":\"TXT\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"}");
    }

    private ChatFragment chat() {
        return (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ChatFragment");
    }

    private ConversationMessageAdapter adapter() {
        ShadowLooper.idleMainLooper();
        ChatFragment chat = chat();
        if (chat == null || chat.getView() == null) return null;
        RecyclerView list = chat.getView().findViewById(R.id.chat_recycler_view);
        return (ConversationMessageAdapter) list.getAdapter();
    }

    private ZangiMessage find(String msgId) {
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
        return text == null ? null : text.getMessageDate().getRightBitmap();
    }

    private static <T extends View> T findView(View root, Class<T> type) {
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
        while (true) {
            JsonObject body = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
            if (body.has("msg") && text.equals(body.get("msg").getAsString())) return body;
        }
    }

    private JsonObject awaitMessageOfType(String msgType) throws Exception {
        while (true) {
            JsonObject body = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
            if (body.has("msgType") && msgType.equals(body.get("msgType").getAsString())) return body;
        }
    }
}
