package com.zalrebex.zangi;

import android.app.Activity;
import android.os.Bundle;

/**
 * The sticker market, opened on one pack: the caller stores the pack's bucket id under
 * AppConstants.stickersGroupIdKey, and the market shows that pack's screen of the stickers area,
 * where it is downloaded.
 */
public class StickerMarketActivity extends Activity {

    static final String PACK_SCREEN = "com.zalrebex.zangi.screens.stikers.StickerDetailFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationHelper.getInstance().getAudioPlayer().restoreScreen(PACK_SCREEN);
        finish();
    }
}
