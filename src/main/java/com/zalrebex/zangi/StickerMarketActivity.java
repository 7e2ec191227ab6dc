package com.zalrebex.zangi;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.ContactInviteFragment;
import com.zalrebex.zangi.screens.stikers.StickerDetailFragment;
import com.zalrebex.zangi.screens.stikers.StickerShareFragment;

import java.util.Locale;

/**
 * The sticker market: lists the sticker packs (the bundled ones and the featured ones from the
 * server). A tap opens the pack: a downloaded pack on its stickers, a free or purchased one on its
 * download page; any other pack stays locked and opens on the page offering to share or invite to
 * get it free. A caller that opens the market on one pack stores the pack's bucket id under
 * AppConstants.stickersGroupIdKey; screen state 5 in the screen arguments opens the contacts to
 * invite.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {

    static final String SCREEN_STATE_KEY = "com.atomcall.atom.STICKERS_SCREEN_STATE";
    static final int INVITE_STATE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.fragment_holder);
        final ListView packList = new ListView(this);
        container.addView(packList);
        setContentView(container);

        final ArrayAdapter<StickerBucket> adapter = new ArrayAdapter<StickerBucket>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                StickerBucket bucket = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(bucket.getName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(bucket.isDownloaded() ? R.string.sticker_pack_downloaded : R.string.sticker_pack_not_downloaded);
                return row;
            }
        };
        adapter.addAll(getEngine().getStickerService().getStickerBuckets());
        packList.setAdapter(adapter);
        // The list stays under the pack page shown over it, hidden, and shows the packs' state
        // again when the page closes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean listShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
                packList.setVisibility(listShown ? View.VISIBLE : View.GONE);
                if (listShown) {
                    adapter.clear();
                    adapter.addAll(getEngine().getStickerService().getStickerBuckets());
                }
            }
        });
        packList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPack(adapter.getItem(position).getId());
            }
        });

        if (savedInstanceState == null) {
            Bundle args = getScreenService().getArguments();
            int state = args.getInt(SCREEN_STATE_KEY, 0);
            args.remove(SCREEN_STATE_KEY);
            int packId = getConfigurationService().getInt(AppConstants.stickersGroupIdKey, 0);
            if (state == INVITE_STATE) {
                show(new ContactInviteFragment());
            } else if (packId != 0) {
                openPack(packId);
            }
        }
    }

    /**
     * A downloaded pack opens on its stickers. Otherwise the server says whether the pack is free
     * or purchased: then it opens on its download page (a pack not known here is stored first, as
     * a featured one, for the download to fill), else it stays locked.
     */
    private void openPack(final int packId) {
        getConfigurationService().putInt(AppConstants.stickersGroupIdKey, packId);
        final StickerBucket bucket = getEngine().getStickerService().getBucket(packId);
        if (bucket != null && bucket.isDownloaded()) {
            show(StickerDetailFragment.newInstance(packId, bucket));
            return;
        }
        new AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {
            @Override
            protected ServiceResult<StickerListItem> doInBackground(Void... params) {
                String lang = getConfigurationService().getString(AppConstants.languageCodeAction, "default");
                if ("default".equals(lang)) {
                    lang = PhoneUtils.getLanguageCode(Locale.getDefault().getLanguage());
                }
                return ContactsApi.getInstance().getStickerInfo(String.valueOf(packId), lang, false, "android");
            }

            @Override
            protected void onPostExecute(ServiceResult<StickerListItem> result) {
                if (isFinishing()) {
                    return;
                }
                if (result == null || result.getBody() == null) {
                    BaseScreenFragment.showToastById(StickerMarketActivity.this, R.string.not_connected_system_error);
                    return;
                }
                StickerListItem info = result.getBody();
                if (Boolean.TRUE.equals(info.getFree()) || Boolean.TRUE.equals(info.getPurchased())) {
                    StickerBucket pack = bucket;
                    if (pack == null) {
                        pack = new StickerBucket();
                        pack.setId(packId);
                        pack.setName(info.getName());
                        pack.setVisible(true);
                        pack.setFeatured(true);
                        getEngine().getStickerService().addBucket(pack);
                    }
                    show(StickerDetailFragment.newInstance(packId, pack));
                } else {
                    show(new StickerShareFragment());
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getRequestExecutor());
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pack the market was opened on is shown once: the market opened later lists the packs.
        if (isFinishing()) {
            getConfigurationService().putInt(AppConstants.stickersGroupIdKey, 0);
        }
    }
}
