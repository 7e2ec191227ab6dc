/*
 * Runs the messaging service end to end against a back end started for each test. setUp starts the
 * back end, reports external storage as mounted, creates the media directories and grants storage
 * and contacts permissions, then signs the engine in as ME and opens a second relay client as
 * PEER. Each test takes one of two paths. In one, the service sends and the peer reads the
 * resulting frame with peer.next. In the other, the peer pushes frames through receive and the
 * test polls the local store through stored until waitFor sees the expected state. Status changes
 * land on the engine's own threads, so store checks go through waitFor rather than direct
 * assertions.
 */
package com.zalrebex.zangi.core.services.impl;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ChatNavigator;
import com.zalrebex.zangi.screens.EmptyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import backend.Backend;
import backend.TestAccounts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Two users through the back end's relay: "me" is the program (its engine and messaging service),
 * the peer a second client of the relay and the file store.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * ME is the account the engine signs in as, and PEER is the second relay client. Both are
     * written into JSON fields, so messages and receipts are addressed by them.
     */
    private static final String ME = "37491000061";
    private static final String PEER = "37491000062";

    private Backend backend;
    private TestAccounts.Peer peer;
    private ChatMessageService service;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh back end, and tearDown stops it again together with the engine.
        backend = Backend.start(0);
        // The storage state is set before the directories are created, so the check in the next
        // call sees mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaUtils.checkStorageAndCreateDirs();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        TestAccounts.startAs(backend, ME);
        peer = new TestAccounts.Peer(backend, PEER);
        // The service is taken from the engine only after it has been started as ME, so it belongs
        // to that session.
        service = ZangiEngine.getInstance().getMessagingService();
    }

    @After
    public void tearDown() throws Exception {
        // The peer's connection is closed before the engine and back end are stopped.
        peer.close();
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void aTextGoesOutArrivesAndBothReceiptsComeBack() throws Exception {
        // Only the id is kept. It is the key for reading the stored copy back and for the receipts
        // the peer sends.
        String id = service.createOutgoingMessage(PEER, "hello", null, false, null, null, false).getMsgId();

        JsonObject got = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        assertEquals("hello", got.get("msg").getAsString());
        assertEquals(ME, got.get("from").getAsString());
        // The server's receipt alone moves the stored status to STATUS_SERVER_DELIVERED, before
        // the peer sends any receipt.
        waitFor("the server's receipt", () -> stored(id).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);

        // The delivered receipt names the message and sends it back with "to" set to ME. The seen
        // receipt below carries ME as "from" instead.
        peer.send("delivered", "{\"msgId\":\"" + id + "\",\"to\":\"" + ME + "\"}");
        waitFor("delivered", () -> stored(id).getMsgStatus() == ZangiMessage.STATUS_USER_DELIVERED);
        peer.send("seen", "{\"msgId\":\"" + id + "\",\"from\":\"" + ME + "\"}");
        // Seen is tracked apart from the status value, so it is checked with isSeen.
        waitFor("seen", () -> stored(id).isSeen());
    }

    @Test
    public void anImageUploadsAndThePeerDownloadsTheSameBytes() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A blank 40 by 30 bitmap compressed as JPEG at quality 90 gives a real image file to
            // send.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ZangiMessage image = ChatMessageService.createDescribedFileMessage(PEER, "", picture.getPath(), "", false);
        service.sendFile(image, null);

        JsonObject got = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        // A message an earlier test in this JVM left unsent may be resent first.
        while (!image.getMsgId().equals(got.get("msgId").getAsString())) got = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        assertEquals("IMAGE", got.get("msgType").getAsString());
        // The download URL is the back end's base URL, then "files/atomfiletransfer/", then the
        // fileRemotePath the message frame carried.
        byte[] downloaded = get("files/atomfiletransfer/" + got.get("fileRemotePath").getAsString());
        // What went up is the picture as the program compresses it for sending.
        assertTrue(MediaUtils.compressAndSaveMessageImage(RuntimeEnvironment.getApplication(), image, "expected.jpg"));
        // The bytes the peer downloads must equal, byte for byte, the file the compression just
        // wrote to the engine's temp directory.
        assertArrayEquals(Files.readAllBytes(new File(CoreServiceImpl.tempDir + "expected.jpg").toPath()), downloaded);
    }

    @Test
    public void deleteForEveryoneRemovesTheMessageOnBothSides() throws Exception {
        String mine = service.createOutgoingMessage(PEER, "mine", null, false, null, null, false).getMsgId();
        // The first frame is the message itself and is discarded; only the delete that follows is
        // examined.
        peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        // Delete for everyone is offered in the open chat.
        ChatNavigator.Navigator.setConversation(service.getStorageService().getConversation(PEER));
        // setup takes the activity through create, start and resume with the chosen conversation,
        // and the wait holds until the navigator reports it current.
        Robolectric.buildActivity(EmptyActivity.class).setup();
        waitFor("the chat", () -> ChatNavigator.Navigator.getCurrentConversation() != null);
        // The test expects this call, made with the chat open, to produce a DELETE_MSG frame whose
        // rel is the message's id, and to turn the local copy into DELETED_MSG.
        service.sendReadReceipts(Collections.singletonList(stored(mine)));

        JsonObject delete = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        // The resender may send the message again before the server's receipt is stored.
        while (mine.equals(delete.get("msgId").getAsString())) delete = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        assertEquals("DELETE_MSG", delete.get("msgType").getAsString());
        assertEquals(mine, delete.get("rel").getAsString());
        assertEquals(ZangiMessage.MessageType.DELETED_MSG, stored(mine).getMsgType());

        // The peer's side works the same way: a text p1 is stored first, then a DELETE_MSG whose
        // rel names p1 must turn p1 into DELETED_MSG.
        receive("{\"msgId\":\"p1\",\"msg\":\"theirs\",\"msgType\":\"TXT\"}");
        waitFor("their message", () -> stored("p1") != null);
        receive("{\"msgId\":\"p2\",\"msg\":\"\",\"msgInfo\":\"" + PEER + "\",\"msgType\":\"DELETE_MSG\",\"rel\":\"p1\"}");
        waitFor("their message deleted", () -> stored("p1").getMsgType() == ZangiMessage.MessageType.DELETED_MSG);
    }

    @Test
    public void aMessageWrittenOfflineGoesOutAfterReconnect() throws Exception {
        // The connection is dropped and the message is written while disconnected. The test does
        // nothing to reconnect; it waits for the engine to reconnect by itself and then send the
        // queued message.
        ZangiWrapper.stop();
        waitFor("the disconnect", () -> !ZangiEngine.getInstance().getSignallingService().isConnected());
        String id = service.createOutgoingMessage(PEER, "later", null, false, null, null, false).getMsgId();

        waitFor("the reconnect", () -> ZangiEngine.getInstance().getSignallingService().isConnected());
        JsonObject got = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        assertEquals(id, got.get("msgId").getAsString());
        waitFor("the server's receipt", () -> stored(id).getMsgStatus() == ZangiMessage.STATUS_SERVER_DELIVERED);
    }

    @Test
    public void anEditFromThePeerChangesTheStoredText() throws Exception {
        receive("{\"msgId\":\"p3\",\"msg\":\"helo\",\"msgType\":\"TXT\"}");
        waitFor("their message", () -> stored("p3") != null);
        // An edit arrives as its own message whose rel names the edited one. The stored p3 must
        // take the new text and be flagged as edited.
        receive("{\"msgId\":\"p4\",\"msg\":\"hello\",\"msgType\":\"EDITE_MSG\",\"rel\":\"p3\"}");
        waitFor("the edit", () -> stored("p3").isEdited());
        assertEquals("hello", stored("p3").getMsg());
    }

    @Test
    public void aReplyCarriesTheMessageItAnswers() throws Exception {
        receive("{\"msgId\":\"p5\",\"msg\":\"lunch?\",\"msgType\":\"TXT\"}");
        waitFor("their message", () -> stored("p5") != null);
        // Passing the stored p5 as the message being answered makes the outgoing frame carry p5 in
        // repId.
        service.createOutgoingMessage(PEER, "yes", null, false, null, stored("p5"), false);

        JsonObject got = peer.next("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE");
        assertEquals("yes", got.get("msg").getAsString());
        assertEquals("p5", got.get("repId").getAsString());
    }

    @Test
    public void anImageThatCannotBeStoredIsMarkedFailedWithNoChatOpen() throws Exception {
        // No chat screen is open, and the storage has no room left for the picture.
        service.setIdListener(null);
        // The image arrives with a remote path on the back end. The wait checks for null first
        // because stored returns nothing until the message has been saved.
        receive("{\"msgId\":\"p7\",\"msg\":\"\",\"msgInfo\":\"\",\"msgType\":\"IMAGE\",\"fileRemotePath\":\"" + PEER + "/p7\"}");
        waitFor("the picture marked failed", () -> stored("p7") != null && stored("p7").getMsgStatus() == ZangiMessage.STATUS_FAILED);
    }

    /**
     * The frame is built by dropping the opening brace of fields and prefixing to, type and the
     * current time. For example, {"msgId":"p1"} becomes
     * {"to":"<ME>","type":"chat","time":"<now>","msgId":"p1"}. fields must therefore start with
     * "{".
     */
    private void receive(String fields) throws Exception {
        peer.send("msg", "{\"to\":\"" + ME + "\",\"type\":\"chat\",\"time\":\"" + System.currentTimeMillis() + "\"," + fields.substring(1));
    }

    /**
     * The waits above treat a null result as "not stored yet".
     */
    private ZangiMessage stored(String msgId) {
        return service.getStorageService().getMessageById(msgId);
    }

    private byte[] get(String path) throws Exception {
        // The path is appended to the base URL as it stands.
        try (InputStream in = new URL(backend.baseUrl() + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The body is read in 8 KB chunks until read returns zero or less, then returned
            // whole.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }
}
