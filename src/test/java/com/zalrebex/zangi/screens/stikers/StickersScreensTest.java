/*
 * Drives the sticker market activity against the local back end. setUp starts that back end on a
 * free port, grants the storage permissions and signs in. It then runs the engine's start task and
 * blocks until buckets 1 and 2 exist, so each test begins with both packs known; tearDown closes a
 * still-live activity before stopping the engine and the back end. Tests reach screens through
 * small helpers: openPackRow taps the row of a bucket id, waitForPage waits until the last
 * fragment has a given class and a view, and findView searches a view tree depth first.
 * Robolectric only records the intents the activity starts, so tests read them from the shadow
 * and, where the next screen matters, build a new activity from one.
 */
package com.zalrebex.zangi.screens.stikers;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.EngineStartTask;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.gif.AnimationSettings;
import com.zalrebex.zangi.core.gif.GifItem;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.Giphy;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.items.InviteContactItem;
import com.zalrebex.zangi.screens.gifs.GifActionSheet;
import com.zalrebex.zangi.screens.gifs.GifLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import backend.Backend;
import backend.TestAccounts;

import static backend.TestAccounts.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sticker market of a signed-in user, with the featured packs the engine's start loads from the
 * back end: a free pack downloads as a zip and its stickers show, a paid one stays locked and offers
 * to invite a contact to get it free. And the saved GIF library: a saved GIF is listed and deleted
 * from its action sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class StickersScreensTest {

    private static final String ME = "37491000051";

    /**
     * Null until a test builds the activity; a test that replaces it destroys the old controller
     * itself, so tearDown only has the current one to close.
     */
    private ActivityController<StickerMarketActivity> market;

    @Before
    public void setUp() throws Exception {
        // Started before signing in, since start sets the system properties that point the app at
        // the back end's ports; 0 lets the system pick a free port.
        Backend backend = Backend.start(0);
        // A device with its storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestAccounts.signInAs(backend, ME);
        // The start task runs on the test thread, but loading the featured packs can end later, so
        // the wait polls until both bucket 1 and bucket 2 are there.
        EngineStartTask.INSTANCE.run();
        waitFor("the featured packs", () -> stickers().getBucket(1) != null && stickers().getBucket(2) != null);
    }

    @After
    public void tearDown() {
        // The market is null in a test that never built it and may already be destroyed; the check
        // keeps destroy from running on it twice.
        if (market != null && !market.get().isDestroyed()) {
            market.pause().stop().destroy();
        }
        // Called after the activity is closed, so the activity shuts down while the engine is
        // still up.
        TestAccounts.stopEngineAndBackend();
    }

    @Test
    public void freePackDownloadsFromTheServerAndItsStickersShow() throws Exception {
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        openPackRow(1);
        StickerDetailFragment page = waitForPage(StickerDetailFragment.class);
        // The first AppCompatButton found depth first on the detail page is taken as its download
        // button.
        findView(page.getView(), AppCompatButton.class).performClick();
        // The download ends in the background; once bucket 1 reports downloaded, it must hold
        // exactly one sticker box.
        waitFor("the pack downloaded", () -> stickers().getBucket(1).isDownloaded());
        assertEquals(1, stickers().getStickerBoxes(1).size());

        // Going back and opening row 1 again must create a fresh detail page that lists the
        // downloaded stickers: the reference check proves the old page was replaced, and the list
        // must be shown with exactly one row.
        market.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        openPackRow(1);
        ShadowLooper.idleMainLooper();
        // A plain cast: if another page is on top, the test ends in a ClassCastException rather
        // than an assertion.
        StickerDetailFragment stickersPage = (StickerDetailFragment) topFragment();
        assertTrue(stickersPage != page);
        ListView rows = stickersPage.getView().findViewById(com.atomcall.atom.R.id.stickers_list_view);
        assertTrue(rows.isShown());
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void paidPackStaysLocked() {
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        // A paid pack's row opens the share page instead of the detail page, and nothing gets
        // downloaded.
        openPackRow(2);
        waitForPage(StickerShareFragment.class);
        assertFalse(stickers().getBucket(2).isDownloaded());
    }

    @Test
    public void inviteToGetALockedPackFreeTextsTheChosenContact() {
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+37455123456");
        number.setFullNumber("37455123456");
        ZangiContact contact = new ZangiContact();
        contact.setExtId(42L);
        contact.setName("Ann Lee");
        contact.setNumbers(new ArrayList<>(Collections.singletonList(number)));
        ZangiEngine.getInstance().getStorageService().saveContacts(Collections.singletonList(contact), true);
        // With these two settings, the market opens on its own on the locked page, with no row
        // tap, as the wait below expects.
        ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickerInviteAvailableAction, 1);
        ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, 2);
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        StickerShareFragment locked = waitForPage(StickerShareFragment.class);
        locked.getView().findViewById(com.atomcall.atom.R.id.send_invite_get_free).performClick();
        // Robolectric records the started intent without launching it, so the test checks that it
        // targets the market again and then builds the second market from that intent by hand.
        Intent next = shadowOf(market.get()).getNextStartedActivity();
        assertEquals(StickerMarketActivity.class.getName(), next.getComponent().getClassName());

        // The first market is closed before the second is built, leaving only the second for
        // tearDown.
        market.pause().stop().destroy();
        market = Robolectric.buildActivity(StickerMarketActivity.class, next).setup();
        ContactInviteFragment invite = waitForPage(ContactInviteFragment.class);
        ListView contacts = invite.getView().findViewById(com.atomcall.atom.R.id.listview);
        // The invite list fills asynchronously; the single saved contact must be its only row
        // before row 0 is tapped.
        waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(null, 0, 0);
        Intent sms = shadowOf(market.get()).getNextStartedActivity();
        // The tap must start an SMS compose intent: smsto: data holding the contact's full number,
        // and a body holding the application link followed by /i/.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString().startsWith("smsto:") && sms.getDataString().contains("37455123456"));
        assertTrue(sms.getStringExtra("sms_body").contains(market.get().getString(com.atomcall.atom.R.string.application_link) + "/i/"));
    }

    @Test
    public void tapOnAContactWhileASearchIsUnderWayTextsThatContact() throws Exception {
        ZangiContact ann = contact(42L, "Ann Lee", "37455123456");
        ZangiContact bob = contact(43L, "Bob Stone", "37455654321");
        ZangiEngine.getInstance().getStorageService().saveContacts(java.util.Arrays.asList(ann, bob), true);
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        // The invite page is added straight into the fragment holder with commitNow, so its view
        // exists as soon as the call returns.
        ContactInviteFragment invite = new ContactInviteFragment();
        market.get().getSupportFragmentManager().beginTransaction().add(com.atomcall.atom.R.id.fragment_holder, invite).commitNow();
        ListView contacts = invite.getView().findViewById(com.atomcall.atom.R.id.listview);
        waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        // Row order is not fixed, so the first contact's row is found by name: position 0 if row 0
        // carries that name, else 1.
        int annRow = "Ann Lee".equals(((InviteContactItem) contacts.getAdapter().getItem(0)).getName()) ? 0 : 1;

        // The search runs; the tap lands before its result is shown.
        java.util.concurrent.ThreadPoolExecutor pool = MainApplication.Companion.getMainExecutor();
        long done = pool.getCompletedTaskCount();
        ((EditText) invite.getView().findViewById(com.atomcall.atom.R.id.contacts_search_et)).setText("Bob");
        long end = System.currentTimeMillis() + 5000;
        while ((pool.getCompletedTaskCount() == done || pool.getActiveCount() > 0) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        contacts.performItemClick(null, annRow, annRow);
        Intent sms = shadowOf(market.get()).getNextStartedActivity();
        // The data string is passed as the failure message, so a wrong recipient shows up in the
        // report.
        assertTrue(sms.getDataString(), sms.getDataString().contains("37455123456"));
    }

    /**
     * Builds a contact with one number: the number field gets a leading plus and the full number
     * stays bare, so 123 gives +123 and 123.
     */
    private static ZangiContact contact(long extId, String name, String phone) {
        ZangiNumber number = new ZangiNumber();
        number.setNumber("+" + phone);
        number.setFullNumber(phone);
        ZangiContact contact = new ZangiContact();
        contact.setExtId(extId);
        contact.setName(name);
        contact.setNumbers(new ArrayList<>(Collections.singletonList(number)));
        return contact;
    }

    @Test
    public void savedGifIsListedAndDeleted() throws Exception {
        File gif = new File(Giphy.Companion.gifPath("g1"));
        File thumb = new File(Giphy.Companion.gifThumbPath("g1"));
        // Both the GIF file and its thumbnail get the same small PNG bytes, with their folders
        // created first.
        for (File f : new File[]{gif, thumb}) {
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(png());
            }
        }
        ZangiEngine.getInstance().getStorageService().saveGiphy(new Giphy("g1", System.currentTimeMillis(), 200, 100, thumb.getPath(), gif.getPath()));
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        GifLibraryFragment library = new GifLibraryFragment();
        // A one-element array, because the lambda can only capture an effectively final local; it
        // receives the long-pressed item.
        GifItem[] pressed = new GifItem[1];
        library.setLongPressListener(item -> pressed[0] = item);
        market.get().getSupportFragmentManager().beginTransaction().add(com.atomcall.atom.R.id.fragment_holder, library).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = findView(library.getView(), RecyclerView.class);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Measured at exactly 1080×1920 and laid out so the RecyclerView creates its child views;
        // before layout, getChildAt(0) has no row to long-press.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performLongClick();
        assertEquals("g1", pressed[0].getId());

        // The action sheet is built by hand with the pressed item under the giphyResult argument,
        // added with commitNow, then taken from the top of the fragment list.
        GifActionSheet sheet = new GifActionSheet();
        Bundle args = new Bundle();
        args.putSerializable("giphyResult", pressed[0]);
        sheet.setArguments(args);
        market.get().getSupportFragmentManager().beginTransaction().add(com.atomcall.atom.R.id.fragment_holder, sheet).commitNow();
        ShadowLooper.idleMainLooper();
        Fragment dialog = topFragment();
        ListView actions = findView(dialog.getView(), ListView.class);
        // Each action row is inflated from the adapter and its first TextView is compared to the
        // delete label; delete keeps the last matching position and stays -1 when nothing matches.
        int delete = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (findText(actions.getAdapter().getView(i, null, actions), market.get().getString(com.atomcall.atom.R.string.delete_gif))) {
                delete = i;
            }
        }
        assertTrue(delete >= 0);
        actions.performItemClick(null, delete, delete);
        // Deletion runs asynchronously; once the storage no longer returns the record, its GIF
        // file must be gone from disk as well.
        waitFor("the gif deleted", () -> ZangiEngine.getInstance().getStorageService().getGiphy("g1") == null);
        assertFalse(gif.exists());
    }

    private StickerServiceImpl stickers() {
        return ZangiEngine.getInstance().getStickerService();
    }

    /**
     * Gives the bytes of a 4×4 PNG; PNG is lossless, so the quality value 100 has no effect on
     * them.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Searches the first ListView under the fragment holder for the row whose bucket has the given
     * id and clicks that position with no view; the test fails if no row has the id.
     */
    private void openPackRow(int id) {
        ListView list = findView(market.get().findViewById(com.atomcall.atom.R.id.fragment_holder), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((StickerBucket) list.getAdapter().getItem(i)).getId() == id) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("pack " + id + " is not listed");
    }

    /**
     * The last entry of the support fragment manager's list is taken as the page on top; the
     * result is null when no fragment has been added.
     */
    private Fragment topFragment() {
        java.util.List<Fragment> fragments = market.get().getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    /**
     * Waits until the top fragment has the given class and its view has been created, then reads
     * the top fragment again and casts it.
     */
    private <T extends Fragment> T waitForPage(Class<T> page) {
        waitFor(page.getSimpleName(), () -> page.isInstance(topFragment()) && topFragment().getView() != null);
        return page.cast(topFragment());
    }

    /**
     * Searches depth first, checking the root before its children. For a group that holds a group
     * with a TextView, followed by another TextView, the nested one is returned. Subclasses match
     * too, and the result is null when nothing in the tree matches.
     */
    private static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Compares only the first TextView found under root, which may be a subclass such as a Button;
     * contentEquals lets a styled CharSequence match the plain string. The result is false when
     * the tree holds no TextView.
     */
    private static boolean findText(View root, String text) {
        TextView view = findView(root, TextView.class);
        return view != null && text.contentEquals(view.getText());
    }
}
