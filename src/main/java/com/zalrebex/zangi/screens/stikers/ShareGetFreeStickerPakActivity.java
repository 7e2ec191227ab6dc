package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.utils.AppConstants;

/**
 * Shares a sticker pack (its id comes as AppConstants.sharingStickerIdAction) through the
 * device's share sheet, the way to get the pack free, then closes.
 */
public class ShareGetFreeStickerPakActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packId = getIntent().getStringExtra(AppConstants.sharingStickerIdAction);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.sticker_invite_message_text) + " "
                + getString(R.string.application_link) + "/stickers/" + packId);
        startActivity(Intent.createChooser(share, getString(R.string.share_to_get_free_stickers)));
        finish();
    }
}
