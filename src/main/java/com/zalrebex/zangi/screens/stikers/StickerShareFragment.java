/*
 * Screen that offers two ways to earn stickers, a share option and an invite option, and shows the
 * avatar of the sticker bucket whose id is stored in settings. Each option is shown only while its
 * settings flag equals 1, and the flags are read when the view is created and again in onResume.
 * The share option opens ShareGetFreeStickerPakActivity with the bucket id as a string extra. The
 * invite option stores state 5 in the activity args and opens StickerMarketActivity. The avatar is
 * decoded from a local file when one exists; otherwise a download is requested.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.io.File;

public class StickerShareFragment extends BaseScreenFragment {

    private static String TAG = StickerShareFragment.class.getCanonicalName();
    private RelativeLayout shareFacebookLayout;
    private RelativeLayout inviteLayout;
    private ImageView avatarImage;
    private int bucketId;

    /**
     * Registers the screen name and tag with the base fragment when it is constructed.
     */
    public StickerShareFragment() {
        this.setCurrentScreen(ScreenName.STICKER_SHARE);
        this.setScreenTag(TAG);
    }

    private void loadBucketAvatar() {
        Bitmap myBitmap = null;
        // A bucket the sticker service already knows reads its avatar from the "other" avatar
        // path; other buckets use the regular avatar path.
        if (NotificationHelper.getInstance().getStickerService().getBucket(bucketId) != null) {
            File imgFile = new File(getStickerService().getOtherAvatarPath("" + bucketId));
            if (imgFile.exists()) {
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                avatarImage.setImageBitmap(myBitmap);
            }
        } else {
            File imgFile = new File(getStickerService().getAvatarPath("" + bucketId));
            if (imgFile.exists()) {
                myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                avatarImage.setImageBitmap(myBitmap);
            } else {
                // The avatar is requested into a folder named by the bucket id plus the density
                // folder, for example bucket 12 gives "12" followed by the density folder. This
                // call does not set the image, so the avatar stays empty until the screen loads it
                // again.
                getStickerService().downloadStickerFile(bucketId + MediaUtils.getDensityFolder(getActivity()), "avatar.png", "", null, false);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_and_invite_to_get_free_stickers, container, false);
        shareFacebookLayout = (RelativeLayout) view.findViewById(R.id.share_facefook_sticker);
        inviteLayout = (RelativeLayout) view.findViewById(R.id.send_invite_get_free);
        avatarImage = (ImageView) view.findViewById(R.id.bucket_avatar_image_view);
        // The flag is set elsewhere in settings; any value other than 1, including the default 0,
        // hides the share option.
        if(getSettingsStore().getInt(AppConstants.stickerShareAvailableAction, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if(getSettingsStore().getInt(AppConstants.stickerInviteAvailableAction, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
        shareFacebookLayout.setOnClickListener(shareClickListener);
        inviteLayout.setOnClickListener(marketClickListener);
        // bucketId must be read before loadBucketAvatar runs. The click listeners read the field
        // at tap time, so they also use this value.
        bucketId = getSettingsStore().getInt(AppConstants.stickersGroupIdKey, 0);
        loadBucketAvatar();

        return view;
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), ShareGetFreeStickerPakActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id is sent as a String, not an int.
            intent.putExtra(AppConstants.sharingStickerIdAction, String.valueOf(bucketId));
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener marketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getActivity(), StickerMarketActivity.class);
            // The state goes into the current activity's args, not into the intent extras.
            getActivityArgs().putInt("com.atomcall.atom.STICKERS_SCREEN_STATE", 5);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads both flags on resume, so a flag changed while the screen was in the background
        // takes effect when the user returns.
        if(getSettingsStore().getInt(AppConstants.stickerShareAvailableAction, 0) == 1) {
            shareFacebookLayout.setVisibility(View.VISIBLE);
        } else {
            shareFacebookLayout.setVisibility(View.GONE);
        }
        if(getSettingsStore().getInt(AppConstants.stickerInviteAvailableAction, 0) == 1) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }
}
