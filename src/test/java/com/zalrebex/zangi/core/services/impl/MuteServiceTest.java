/*
 * Checks timed mutes through the engine's storage and mute service. setUp sets an identity in the
 * configuration and saves one incoming message; the conversation returned for that message is the
 * one every test mutes. The expiry test stores a 15-minute mute dated 16 minutes back, starts the
 * core, and polls the stored mutes for up to six seconds until the timer removes them. The other
 * test sets a mute now and reads it back through both the state and the info accessors. tearDown
 * stops the mute service after each test.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.call.MuteManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.mute.model.ConversationMute;
import com.zalrebex.zangi.core.mute.model.ConversationMute.MuteOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Timed mutes: a mute whose time has passed is removed by the expiry timer the engine starts; one
 * still within its time stays.
 */
@RunWith(RobolectricTestRunner.class)
public class MuteServiceTest {

    private static final String PEER = "37455123456";
    private DataManager storage;
    private MuteManager mutes;
    private Conversation conversation;

    @Before
    public void setUp() {
        ZangiEngine engine = ZangiEngine.getInstance();
        // The saved message is addressed to the same number as this identity, so it counts as
        // received by the signed-in user.
        engine.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        storage = engine.getStorageService();
        mutes = engine.getMuteService();
        ZangiMessage m = new ZangiMessage();
        m.setMsgId("m1");
        m.setChat(PEER);
        m.setFrom(PEER);
        m.setTo("37491000002");
        m.setMsg("hello");
        m.setTime(1000L);
        m.setIncoming(true);
        // saveConversationMessage returns the conversation the message was filed under, and that
        // conversation is what gets muted.
        conversation = storage.saveConversationMessage(m);
    }

    @After
    public void tearDown() {
        mutes.stop();
    }

    @Test
    public void timedMuteExpiresOnTheEngineTimer() throws Exception {
        // A 15-minute mute that began 16 minutes ago has been expired for one minute when the core
        // starts.
        long sixteenMinutesAgo = System.currentTimeMillis() - 16 * 60 * 1000L;
        assertTrue(storage.saveMute(ConversationMute.create(conversation, MuteOption.MUTED_15_MIN, sixteenMinutesAgo)));
        ZangiEngine.getInstance().startCore();
        // The loop polls every 100 ms for at most 6000 ms; if the mutes are still there, the
        // assertions after it fail.
        long end = System.currentTimeMillis() + 6000;
        while (!storage.getAllMutes().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(storage.getAllMutes().isEmpty());
        assertNull(mutes.getMuteState(conversation));
    }

    @Test
    public void muteWithinItsTimeStays() {
        assertTrue(mutes.setMuteState(conversation, MuteOption.MUTED_15_MIN));
        assertEquals(MuteOption.MUTED_15_MIN, mutes.getMuteState(conversation));
        assertEquals(MuteOption.MUTED_15_MIN, mutes.getMuteInfo(conversation).getMuteOption());
    }
}
