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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zalrebex.zangi.EngineStartTask;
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
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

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

    private Backend backend;
    private final BlockingQueue<String> codes = new LinkedBlockingQueue<>();
    private final Handler gateway = new Handler() {
        @Override
        public void publish(LogRecord record) {
            codes.add(String.valueOf(record.getMessage()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private ActivityController<StickerMarketActivity> market;

    @Before
    public void setUp() throws Exception {
        Logger.getLogger("backend").addHandler(gateway);
        backend = Backend.start(0);
        // A device with its storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String token = signIn(ME);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ME, true);
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token, true);
        EngineStartTask.INSTANCE.run();
        waitFor("the featured packs", () -> stickers().getBucket(1) != null && stickers().getBucket(2) != null);
    }

    @After
    public void tearDown() {
        if (market != null && !market.get().isDestroyed()) {
            market.pause().stop().destroy();
        }
        ZangiEngine.getInstance().unregister();
        ZangiWrapper.stop();
        Backend.stop();
        Logger.getLogger("backend").removeHandler(gateway);
    }

    @Test
    public void freePackDownloadsFromTheServerAndItsStickersShow() throws Exception {
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        openPackRow(1);
        StickerDetailFragment page = waitForPage(StickerDetailFragment.class);
        findView(page.getView(), AppCompatButton.class).performClick();
        waitFor("the pack downloaded", () -> stickers().getBucket(1).isDownloaded());
        assertEquals(1, stickers().getStickerBoxes(1).size());

        market.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        openPackRow(1);
        ShadowLooper.idleMainLooper();
        StickerDetailFragment stickersPage = (StickerDetailFragment) topFragment();
        assertTrue(stickersPage != page);
        ListView rows = stickersPage.getView().findViewById(com.atomcall.atom.R.id.stickers_list_view);
        assertTrue(rows.isShown());
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void paidPackStaysLocked() {
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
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
        ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickerInviteAvailableAction, 1);
        ZangiEngine.getInstance().getConfigurationService().putInt(AppConstants.stickersGroupIdKey, 2);
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        StickerShareFragment locked = waitForPage(StickerShareFragment.class);
        locked.getView().findViewById(com.atomcall.atom.R.id.send_invite_get_free).performClick();
        Intent next = shadowOf(market.get()).getNextStartedActivity();
        assertEquals(StickerMarketActivity.class.getName(), next.getComponent().getClassName());

        market.pause().stop().destroy();
        market = Robolectric.buildActivity(StickerMarketActivity.class, next).setup();
        ContactInviteFragment invite = waitForPage(ContactInviteFragment.class);
        ListView contacts = invite.getView().findViewById(com.atomcall.atom.R.id.listview);
        waitFor("the contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1);
        contacts.performItemClick(null, 0, 0);
        Intent sms = shadowOf(market.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getDataString().startsWith("smsto:") && sms.getDataString().contains("37455123456"));
        assertTrue(sms.getStringExtra("sms_body").contains(market.get().getString(com.atomcall.atom.R.string.application_link) + "/i/"));
    }

    @Test
    public void savedGifIsListedAndDeleted() throws Exception {
        File gif = new File(Giphy.Companion.gifPath("g1"));
        File thumb = new File(Giphy.Companion.gifThumbPath("g1"));
        for (File f : new File[]{gif, thumb}) {
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                out.write(png());
            }
        }
        ZangiEngine.getInstance().getStorageService().saveGiphy(new Giphy("g1", System.currentTimeMillis(), 200, 100, thumb.getPath(), gif.getPath()));
        market = Robolectric.buildActivity(StickerMarketActivity.class).setup();
        GifLibraryFragment library = new GifLibraryFragment();
        GifItem[] pressed = new GifItem[1];
        library.setLongPressListener(item -> pressed[0] = item);
        market.get().getSupportFragmentManager().beginTransaction().add(com.atomcall.atom.R.id.fragment_holder, library).commitNow();
        ShadowLooper.idleMainLooper();
        RecyclerView grid = findView(library.getView(), RecyclerView.class);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performLongClick();
        assertEquals("g1", pressed[0].getId());

        GifActionSheet sheet = new GifActionSheet();
        Bundle args = new Bundle();
        args.putSerializable("giphyResult", pressed[0]);
        sheet.setArguments(args);
        market.get().getSupportFragmentManager().beginTransaction().add(com.atomcall.atom.R.id.fragment_holder, sheet).commitNow();
        ShadowLooper.idleMainLooper();
        Fragment dialog = topFragment();
        ListView actions = findView(dialog.getView(), ListView.class);
        int delete = -1;
        for (int i = 0; i < actions.getAdapter().getCount(); i++) {
            if (findText(actions.getAdapter().getView(i, null, actions), market.get().getString(com.atomcall.atom.R.string.delete_gif))) {
                delete = i;
            }
        }
        assertTrue(delete >= 0);
        actions.performItemClick(null, delete, delete);
        waitFor("the gif deleted", () -> ZangiEngine.getInstance().getStorageService().getGiphy("g1") == null);
        assertFalse(gif.exists());
    }

    private StickerServiceImpl stickers() {
        return ZangiEngine.getInstance().getStickerService();
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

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

    private Fragment topFragment() {
        java.util.List<Fragment> fragments = market.get().getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    private <T extends Fragment> T waitForPage(Class<T> page) {
        waitFor(page.getSimpleName(), () -> page.isInstance(topFragment()) && topFragment().getView() != null);
        return page.cast(topFragment());
    }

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

    private static boolean findText(View root, String text) {
        TextView view = findView(root, TextView.class);
        return view != null && text.contentEquals(view.getText());
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private String signIn(String number) throws Exception {
        form("v3/auth/getVerify/zz", "number", number);
        Pattern code = Pattern.compile(number + ": (\\d+)");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String line = codes.poll(100, TimeUnit.MILLISECONDS);
            Matcher m = code.matcher(line == null ? "" : line);
            if (m.find()) {
                return JsonParser.parseString(form("v3/auth/signInVN/zz", "username", number, "verifyCode", m.group(1)))
                        .getAsJsonObject().getAsJsonObject("body").get("accessToken").getAsString();
            }
        }
        throw new AssertionError("no code for " + number);
    }

    private String form(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            char[] buf = new char[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            return text.toString();
        }
    }
}
