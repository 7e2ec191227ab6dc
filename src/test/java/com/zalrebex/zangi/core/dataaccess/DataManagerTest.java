/*
 * Checks that the engine's storage service saves messages, conversations, unread counts, recent
 * calls and contacts and reads them back. Every test gets a fresh database: setUp stores the
 * user's own number in the configuration service and takes the storage service, and tearDown stops
 * the service and deletes the database file. The helpers message and recent build records with
 * only the fields the assertions read, all in the chat with PEER unless a test names another
 * number.
 */
package com.zalrebex.zangi.core.dataaccess;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Data saved through the DataManager (the engine's storage service) reads back, and the rules the
 * DAOs apply to it hold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class) // the storage alone, without the engine's start thread
public class DataManagerTest {

    private static final String PEER = "37455123456";
    private DataManager storage;

    @Before
    public void setUp() {
        // The own number is stored before the storage service is taken, and message() uses the
        // same number as the user's side of each chat.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        storage = ZangiEngine.getInstance().getStorageService();
    }

    @After
    public void tearDown() {
        // The storage service outlives the test's application (and keeps its database path), so
        // its database is deleted for the next test.
        File db = new File(DatabaseManager.getWritableDatabase(RuntimeEnvironment.getApplication()).getPath());
        // The path is read while the database is still open, and the file is deleted only after
        // the service has stopped using it.
        storage.stop();
        SQLiteDatabase.deleteDatabase(db);
    }

    /**
     * Incoming messages go from the chat's number to the own number and start unread; outgoing
     * ones go the other way and start read.
     */
    private static ZangiMessage message(String msgId, String chat, String text, boolean incoming, long time) {
        ZangiMessage m = new ZangiMessage();
        m.setMsgId(msgId);
        m.setChat(chat);
        m.setFrom(incoming ? chat : "37491000002");
        m.setTo(incoming ? "37491000002" : chat);
        m.setMsg(text);
        m.setTime(time);
        m.setIncoming(incoming);
        m.setUnread(incoming);
        return m;
    }

    @Test
    public void messageAndConversationReadBack() {
        // Saving the first message of a chat creates its conversation and returns it.
        Conversation saved = storage.saveConversationMessage(message("m1", PEER, "hello", true, 1000L));
        assertNotNull(saved);

        Conversation conversation = storage.getConversation(PEER);
        assertNotNull(conversation);
        assertEquals("hello", conversation.getLastMessage());
        ZangiMessage read = storage.getMessageById("m1");
        assertEquals("hello", read.getMsg());
        // The message is linked to its conversation by the conversation's row id.
        assertEquals(conversation.getConversationFildId(), read.getConvId());
    }

    @Test
    public void deletingTheLastMessageShowsThePreviousOne() {
        storage.saveConversationMessage(message("m1", PEER, "first", true, 1000L));
        storage.saveConversationMessage(message("m2", PEER, "second", false, 2000L));
        assertEquals("second", storage.getConversation(PEER).getLastMessage());

        // Deleting m2, the newest, makes the conversation's last message fall back to m1 at time
        // 1000.
        storage.deleteMessage("m2");

        assertNull(storage.getMessageById("m2"));
        assertEquals("first", storage.getConversation(PEER).getLastMessage());
    }

    @Test
    public void unreadCountsOnlyIncomingUnreadOfTheChat() {
        storage.saveConversationMessage(message("m1", PEER, "a", true, 1000L));
        storage.saveConversationMessage(message("m2", PEER, "b", true, 2000L));
        storage.saveConversationMessage(message("m3", PEER, "c", false, 3000L));
        storage.saveConversationMessage(message("m4", "37455999999", "d", true, 4000L));

        // m1 and m2 are incoming and unread in PEER's chat, giving 2; m3 is outgoing and not
        // counted; m4 adds one unread from another chat, giving 3 in all.
        assertEquals(2, storage.getUnreadCount(PEER));
        assertEquals(3, storage.getUnreadCount());

        // Marking PEER's chat read leaves only m4 unread: 0 for PEER and 1 in all.
        storage.markChatAsRead(PEER);

        assertEquals(0, storage.getUnreadCount(PEER));
        assertEquals(1, storage.getUnreadCount());
    }

    @Test
    public void missedRecentsAreFilteredNewestFirst() {
        // Of c1 (missed, 1000), c2 (incoming, 2000) and c3 (missed, 3000), only the two missed
        // calls come back, c3 before c1 by time.
        RecentCall old = recent("c1", CallType.MISSED, 1000L);
        RecentCall answered = recent("c2", CallType.INCOMING, 2000L);
        RecentCall latest = recent("c3", CallType.MISSED, 3000L);
        assertTrue(storage.addRecent(old));
        assertTrue(storage.addRecent(answered));
        assertTrue(storage.addRecent(latest));

        List<RecentCall> missed = storage.getMissedRecents();
        assertEquals(2, missed.size());
        assertEquals("c3", missed.get(0).getComment());
        assertEquals("c1", missed.get(1).getComment());
        // containsRecent finds a call by the id kept in its comment field, whatever its type, so
        // the answered c2 counts.
        assertTrue(storage.containsRecent("c2"));
        assertFalse(storage.containsRecent("c4"));
    }

    /**
     * The call id goes into the comment field; the number is kept without a plus and the note with
     * one.
     */
    private static RecentCall recent(String callId, CallType type, long time) {
        RecentCall recent = new RecentCall();
        recent.setComment(callId);
        recent.setType(type);
        recent.setTimestamp(time);
        recent.setNumber(PEER);
        recent.setNote("+" + PEER);
        return recent;
    }

    @Test
    public void contactIsFoundByNumberWithOrWithoutPlus() {
        ZangiNumber number = new ZangiNumber();
        // The number is saved with a plus and its full form without, so lookups in either form
        // reach contact 42, and an unknown number yields null.
        number.setNumber("+" + PEER);
        number.setFullNumber(PEER);
        ZangiContact contact = new ZangiContact();
        contact.setExtId(42L);
        contact.setName("Ann");
        contact.setNumbers(Collections.singletonList(number));
        storage.saveContact(contact);

        assertEquals(Long.valueOf(42L), storage.getContactByNumber(PEER).getExtId());
        assertEquals(Long.valueOf(42L), storage.getContactByNumber("+" + PEER).getExtId());
        assertNull(storage.getContactByNumber("37455000000"));
    }
}
