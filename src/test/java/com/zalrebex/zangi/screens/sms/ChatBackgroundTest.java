/*
 * Writes one small JPEG into the thumbnails directory and saves a chat message. The test then
 * opens the background picker for that chat's number and waits for the grid to show a cell.
 * Tapping the cell must store the thumbnail's path as the conversation's background. Tapping None
 * must store "def".
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * A chat's background is the downloaded one tapped in the grid, and "def" once None is tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {

    @Test
    public void tappedBackgroundIsTheChatsUntilNoneIsTapped() throws Exception {
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        // Writing a file into the thumbnails directory gives the grid a downloaded background to
        // show.
        File thumb = new File(CoreServiceImpl.thumbsDir, "a001.jpg");
        thumb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DataManager storage = ZangiEngine.getInstance().getStorageService();
        // the chat under the jid the screen looks it up by
        String peer = PhoneUtils.formatNumber("37455123458", PhoneUtils.getCountryCode(), false);
        ZangiMessage m = new ZangiMessage();
        m.setMsgId("bg1");
        m.setChat(peer);
        m.setFrom(peer);
        m.setTo("37491000002");
        m.setTime(1000L);
        m.setIncoming(true);
        m.setMsg("hi");
        // Saving a message creates the conversation, which holds the background path.
        storage.saveConversationMessage(m);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenChooseBackground.class)
                .putExtra(AppConstants.userIndividualBackgroundAction, "37455123458");
        ScreenChooseBackground screen = Robolectric.buildActivity(ScreenChooseBackground.class, intent).setup().get();
        RecyclerView grid = null;
        long end = System.currentTimeMillis() + 10000;
        // Polls the main looper until the grid exists and has at least one child, failing after 10
        // seconds.
        while (grid == null || grid.getChildCount() == 0) {
            if (System.currentTimeMillis() > end) fail("no background in the grid");
            ShadowLooper.idleMainLooper();
            grid = (RecyclerView) screen.findViewById(R.id.chooseBgGridView);
        }
        grid.getChildAt(0).performClick();
        // The stored path is the absolute path of the thumbnail written above.
        assertEquals(thumb.getAbsolutePath(), storage.getConversation(peer).getBackgroundPath());

        screen.findViewById(R.id.noneButton).performClick();
        assertEquals("def", storage.getConversation(peer).getBackgroundPath());
    }
}
