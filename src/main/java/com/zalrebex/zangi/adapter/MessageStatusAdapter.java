/*
 * Shows a message's per-recipient status as one list that mixes section headers with rows, each
 * row showing a recipient's name, avatar and status time. setItems stores the list, refreshes at
 * once and starts a background thread. That thread resolves each recipient to a contact or a
 * profile, caches the result in the services and asks the main thread to rebind. onBindViewHolder
 * reads names from the contacts manager or from the cached profile, so a row can change once the
 * background pass reaches its recipient. View type 1 marks status rows and 0 marks headers.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.messagestatus.MessageStatusViewHolder;
import com.zalrebex.zangi.screens.messagestatus.SectionViewHolder;
import com.zalrebex.zangi.screens.sms.GroupMsgStatusFragment.StatusHeader;
import com.zalrebex.zangi.screens.utils.AvatarInitialLoader;
import com.zalrebex.zangi.utils.ClockUtils;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Log tag for errors raised while resolving recipients.
     */
    private final String tag = MessageStatusAdapter.class.getCanonicalName();
    private List<Object> items = new ArrayList<>();
    private AvatarInitialLoader avatarLoader;

    public MessageStatusAdapter(Context context) {
        this.context = context;
        avatarLoader = new AvatarInitialLoader(context, R.drawable.ic_default_contact_avatar);
    }

    /**
     * Each call starts a new thread that walks the same list instance the adapter shows. Each
     * MessageStatusInfo is looked up first in the in-memory ContactsManager, then through the
     * contact service.
     */
    private void loadContacts(final List<Object> data) {
        new Thread(new Runnable() {
            public void run() {
                for (Object object : data) {
                    if (object instanceof MessageStatusInfo) {
                        try {
                            MessageStatusInfo messageStatusInfo = (MessageStatusInfo) object;
                            String userId = messageStatusInfo.getUserId();
                            ZangiContact contact = ContactsManager.INSTANCE.getContactByNumber(userId);
                            if (contact == null) {
                                contact = NotificationHelper.getInstance().getContactService().findContact(userId);
                            }
                            // The profile is fetched with the number formatted for the default
                            // country, but both caches are keyed by the raw user id, which is the
                            // key onBindViewHolder reads.
                            String formattedNumber = PhoneUtils.formatNumber(userId, PhoneUtils.getDefaultCountry(), true);
                            if (contact != null) {
                                NotificationHelper.getInstance().getContactService().cacheContact(userId, contact);
                            } else {
                                Profile profile = NotificationHelper.getInstance().getProfileService().getProfile(formattedNumber);
                                NotificationHelper.getInstance().getProfileService().cacheProfile(userId, profile);
                            }
                            // Adapter notifications must run on the main thread, so each resolved
                            // recipient posts a full refresh there; three recipients give three
                            // refreshes.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            // A failure for one recipient is logged, and the loop goes on with the
                            // next.
                            Logger.error(tag, e.getMessage());
                        }
                    }
                }
            }
        }).start();

    }

    private Object getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // -1 marks a missing item; any object that isn't a MessageStatusInfo counts as a header
        // and is cast to StatusHeader when bound.
        if (item == null) {
            return -1;
        }
        if (getItem(position) instanceof MessageStatusInfo) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
                SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
                StatusHeader statusHeader = (StatusHeader) getItem(position);
                if (statusHeader == null) {
                    return;
                }
                sectionViewHolder.title.setText(getStatusTitleRes(statusHeader.getType()));
                break;
            case 1:
                MessageStatusViewHolder msgStatusViewHolder = (MessageStatusViewHolder) holder;
                MessageStatusInfo msgStatusInfo = (MessageStatusInfo) getItem(position);
                if (msgStatusInfo == null) {
                    return;
                }
                String time = ClockUtils.formatTime(msgStatusInfo.getStatusTime(), context);
                String userId = msgStatusInfo.getUserId();
                // A contact known to the manager supplies both name and avatar. Otherwise the name
                // comes from the cached profile, with the user id passed as the default, and the
                // avatar is loaded by user id.
                ZangiContact contact = ContactsManager.INSTANCE.getContactByNumber(userId);
                String name = null;
                if (contact != null) {
                    name = contact.getName();
                    avatarLoader.loadAvatar(contact, msgStatusViewHolder.getAvatarView(), R.drawable.ic_default_contact_avatar);
                } else {
                    name = ProfileServiceImpl.getDisplayNameOrDefault(NotificationHelper.getInstance().getProfileService().getCachedProfile(userId), userId);
                    avatarLoader.load(userId, msgStatusViewHolder.getAvatarView(), R.drawable.ic_default_contact_avatar);
                }
                msgStatusViewHolder.setName(ScreenUtils.formatNumber(name));
                msgStatusViewHolder.setTimeText(time);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case 0:
                // Each view type has its own layout and holder; the casts in onBindViewHolder rely
                // on this pairing.
                view = LayoutInflater.from(context).inflate(R.layout.msg_status_info_section_list_tiem, parent, false);
                holder = new SectionViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.msg_status_info_list_item, parent, false);
                holder = new MessageStatusViewHolder(view);
                break;
            default:
                holder = null;
                break;
        }
        return holder;
    }

    public void setItems(List<Object> data) {
        // A null list becomes an empty one, so getItemCount and the background loop never see
        // null.
        this.items = data == null ? new ArrayList<>() : data;
        loadContacts(items);
        notifyDataSetChanged();
    }

    private int getStatusTitleRes(int type) {
        switch (type) {
            // Header type 3 maps to the delivered title and 4 to the seen title; any other type
            // returns 0.
            case 3:
                return R.string.msg_status_delivered_to;
            case 4:
                return R.string.msg_status_seen_by;
            default:
                return 0;
        }
    }
}
