/*
 * Shows the recent stickers in a three-column grid kept in step with the sticker service. Creating
 * the view reads the list, builds a StickerPanel on it and subscribes to the new-recent-sticker
 * event. That event reloads the list and redraws the panel. The subscription ends with the view.
 * The panel reports taps as positions, which are looked up in the same list the panel shows.
 */
package com.zalrebex.zangi.screens.stikers;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * The recently sent stickers, most recent first, three a row. A tap hands the sticker's name to
 * stickerSelectListener; the grid follows each sticker added to the recent ones.
 */
public class RecentStickersFragment extends BaseScreenFragment implements StickerPanel.OnStickerClickListener {

    public interface StickerSelectListener {
        void onStickerCilck(String text);
    }

    /**
     * While this is null, taps are ignored.
     */
    public StickerSelectListener stickerSelectListener;
    /**
     * The same list the panel shows. The event handler replaces both together, so a tap position
     * indexes what is on screen.
     */
    private ArrayList<RecentStickersItem> recentStickers = new ArrayList<>();
    private StickerPanel stickerPanel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recentStickers = getStickerService().getRecentStickers();
        stickerPanel = new StickerPanel(this, recentStickers, getContext());
        recyclerView.setAdapter(stickerPanel);
        // Registered with this fragment as the observer key. onDestroyView removes it, so a
        // recreated view subscribes afresh. The callback is a Kotlin function type, hence the
        // Unit.INSTANCE return.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.EventType.ADD_NEW_RECENT_STICKER, eventObject -> {
            recentStickers = getStickerService().getRecentStickers();
            stickerPanel.setItems(recentStickers);
            stickerPanel.notifyDataSetChanged();
            return Unit.INSTANCE;
        });
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationCenter.INSTANCE.removeObserver(this);
    }

    @Override
    public void onStickerClick(int position) {
        // Ignores a position past the end of the list. For example, position 5 is dropped when the
        // list holds 5 items.
        if (position >= recentStickers.size() || stickerSelectListener == null) {
            return;
        }
        // Looks up the file info by the stored file name. A null result means the tap sends
        // nothing.
        StickerServiceImpl.StickerFileInfo info = getStickerService().getStickerFileInfo(recentStickers.get(position).getFileName());
        if (info != null) {
            stickerSelectListener.onStickerCilck(info.getFileName(false));
        }
    }
}
