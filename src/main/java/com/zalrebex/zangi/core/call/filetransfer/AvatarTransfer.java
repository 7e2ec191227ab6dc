package com.zalrebex.zangi.core.call.filetransfer;

import com.zalrebex.zangi.core.filetransfer.BaseTransfer;
import com.zalrebex.zangi.core.filetransfer.FileTransferItem;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves a group's pictures: its avatar (avatar.png) and full image (image.png) in the group's folder,
 * kept in the file store under the group's uid. An upload sends the ones that exist.
 */
public class AvatarTransfer extends BaseTransfer<Conversation, Long> {

    @Override
    public Long getMessageKey(Conversation conversation) {
        return conversation.getConversationFildId();
    }

    @Override
    public void fetchTransferInfo(Conversation conversation, boolean isDownload, Callback callback) {
        if (conversation.getZangiGroup() == null) {
            callback.onFailed();
            return;
        }
        String uid = conversation.getZangiGroup().getFiledUid();
        List<FileTransferItem> items = new ArrayList<>();
        for (String[] names : new String[][]{{"avatar", "avatar.png"}, {"image", "image.png"}}) {
            File file = new File(CoreServiceImpl.groupChatDir + uid, names[1]);
            if (isDownload || file.exists()) {
                FileTransferItem item = new FileTransferItem();
                item.setBucket("atomprofile");
                item.setRemotePath(uid + "/" + names[0]);
                item.setFile(file);
                items.add(item);
            }
        }
        callback.onFinished(items);
    }
}
