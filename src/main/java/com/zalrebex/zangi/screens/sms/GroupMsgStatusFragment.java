/*
 * Lists the status entries of one group message in two sections. A background task queries storage
 * with two status codes, puts a StatusHeader before each non-empty result, and gives the mixed
 * list to MessageStatusAdapter on the main thread. onCreateView reads the message id from the host
 * activity's intent and loads once. It also registers a receiver that reloads whenever a
 * status-change broadcast names the same id. onDestroyView unregisters that receiver.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.adapter.MessageStatusAdapter;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupMsgStatusFragment extends Fragment {

    private MessageStatusAdapter adapter;

    private String msgId;

    private BroadcastReceiver statusReceiver = null;

    /**
     * Section marker placed in the adapter list before a group of entries; type holds the status
     * code that group was queried with, 3 or 4.
     */
    public class StatusHeader {
        int type;

        StatusHeader(int t) {
            this.type = t;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Storage is queried on the shared executor, off the main thread, and the adapter is touched
     * only from the main looper; each call replaces the whole item list.
     */
    private void loadStatuses(final String msgId) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<MessageStatusInfo> list = NotificationHelper.getInstance().getStorageService().getStatusInfos(msgId, 3);

                List<MessageStatusInfo> readed = NotificationHelper.getInstance().getStorageService().getStatusInfos(msgId, 4);

                final List<Object> res = new ArrayList<Object>();

                // The group fetched with code 4 comes first; a null or empty result adds neither a
                // header nor rows, so a message with no entries shows an empty list.
                if (readed != null && !readed.isEmpty()) {
                    res.add(new StatusHeader(4));
                    res.addAll(readed);
                }

                if (list != null && !list.isEmpty()) {
                    res.add(new StatusHeader(3));
                    res.addAll(list);
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(res);
                    }
                });


            }
        };
        MainApplication.Companion.getExecutor().execute(r);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        adapter = new MessageStatusAdapter(getContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        msgId = getActivity().getIntent().getExtras().getString("com.atomcall.atom.msg_id");

        loadStatuses(msgId);

        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.atomcall.atom.msg_id");
                // Broadcasts for other messages are ignored; a missing id extra gives null, which
                // equals() rejects.
                if (msgId.equals(id)) {
                    loadStatuses(id);
                }
            }
        };
        getActivity().registerReceiver(statusReceiver, new IntentFilter("com.atomcall.atom.GROUP_MSG_STATUS_CHANGE"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(statusReceiver);
    }
}
