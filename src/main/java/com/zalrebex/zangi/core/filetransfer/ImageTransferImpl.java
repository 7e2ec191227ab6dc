package com.zalrebex.zangi.core.filetransfer;

import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves a user's profile pictures, kept in the "atomprofile" bucket: the small one (avatar.png)
 * and the original (image.png), each when the profile names its remote path. Downloads land in
 * the number's folder under profilePictureDir; uploads send the files the profile points at.
 */
public class ImageTransferImpl extends BaseTransfer<Profile, String> {

    @Override
    public String getMessageKey(Profile profile) {
        return profile.getSmallImageAwsRemotePath() != null ? profile.getSmallImageAwsRemotePath() : profile.getOriginalImageAwsRemotePath();
    }

    @Override
    public void fetchTransferInfo(Profile profile, boolean isDownload, Callback callback) {
        List<FileTransferItem> items = new ArrayList<>();
        String folder = CoreServiceImpl.profilePictureDir + profile.getKey();
        if (profile.getSmallImageAwsRemotePath() != null) {
            items.add(item(profile.getSmallImageAwsRemotePath(), isDownload ? new File(folder, "avatar.png") : new File(profile.getSmallFilePathInStorage())));
        }
        if (profile.getOriginalImageAwsRemotePath() != null) {
            items.add(item(profile.getOriginalImageAwsRemotePath(), isDownload ? new File(folder, "image.png") : new File(profile.getOriginalFilePathInStorage())));
        }
        if (items.isEmpty()) {
            callback.onFailed();
        } else {
            callback.onFinished(items);
        }
    }

    private static FileTransferItem item(String remotePath, File file) {
        FileTransferItem item = new FileTransferItem();
        item.setBucket("atomprofile");
        item.setRemotePath(remotePath);
        item.setFile(file);
        return item;
    }
}
