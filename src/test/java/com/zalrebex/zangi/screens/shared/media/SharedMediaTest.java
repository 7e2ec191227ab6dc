/*
 * Stores two received images in PEER's chat and opens that chat's shared media. The test then
 * polls the grid until it shows both. A long press on the first cell starts a selection of one.
 * The extended bar's delete button must then remove that message from the grid and from storage
 * while the other one stays.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.call.DataManager;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.shared.media.adapters.MediaGridAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backend.TestAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * The shared media of a chat lists its images; one selected with a long press and deleted leaves
 * the grid and the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedMediaTest {

    private static final String PEER = "37455123457";

    /**
     * Returns the grid once both the adapter's count and the number of attached children equal
     * count, so the cells exist and can be clicked. It drains the main looper and sleeps 20 ms
     * between checks, and fails after 10 seconds.
     */
    private static RecyclerView gridWith(SharedMediaActivity activity, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            RecyclerView grid = (RecyclerView) activity.findViewById(R.id.items_tumbnails_recycle);
            if (grid != null && grid.getAdapter().getItemCount() == count && grid.getChildCount() == count) {
                return grid;
            }
            Thread.sleep(20);
        }
        fail("the grid never showed " + count + " items");
        return null;
    }

    @Test
    public void longPressSelectsAnImageAndDeleteRemovesIt() throws Exception {
        // Sets the local account number the two images are addressed to.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37491000002", true);
        DataManager storage = ZangiEngine.getInstance().getStorageService();
        TestAccounts.saveReceivedImage(PEER, "37491000002", "shared1", 1000L, null);
        TestAccounts.saveReceivedImage(PEER, "37491000002", "shared2", 2000L, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharedMediaActivity.class)
                .putExtra(AppConstants.userPhoneNumberForMediaAction, new String[]{PEER});
        SharedMediaActivity activity = Robolectric.buildActivity(SharedMediaActivity.class, intent).setup().get();

        RecyclerView grid = gridWith(activity, 2);
        // The grid's order is not assumed, so the id of whichever image landed in cell 0 is
        // recorded.
        String picked = ((MediaGridAdapter) grid.getAdapter()).getItem(0).getMsgId();
        grid.getChildAt(0).performLongClick();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.container_extend_bar);
        ExtendedBar extendedBar = (ExtendedBar) bar.getChildAt(0);
        // The selection counter shows one selected item after the long press.
        assertEquals("1", extendedBar.getCountOfSelectionTextView().getText().toString());
        extendedBar.getItemByTag(SharedMediaActivity.ButtonType.DELETE_BUTTON.code).performClick();

        gridWith(activity, 1);
        assertNull(storage.getMessageById(picked));
        // The image that was not picked must still be in storage.
        assertNotNull(storage.getMessageById(picked.equals("shared1") ? "shared2" : "shared1"));
    }
}
