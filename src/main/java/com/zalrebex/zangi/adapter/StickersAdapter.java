/*
 * Lays out a bucket's stickers in a list, one box per list row. Each row is a FrameLayout sized
 * from the grid cells its stickers occupy. Each sticker becomes an ImageView placed on that grid
 * by its margins. Images are loaded by a BaseImageLoader subclass that reads either a file from
 * disk or a bundled PNG from the assets. A tap reports the sticker's title to delegate, when one
 * is set.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.stikers.StickerItem;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The stickers of one bucket, a row per box. Each sticker sits on the box's grid as its cell was
 * copied into the StickerItem: title is the sticker (a file path, or the name of a bundled one in
 * the assets), price and version its column and row, pageCount and stickerId the columns and rows
 * it spans. A tap hands the sticker to delegate.
 */
public class StickersAdapter extends BaseAdapter {

    /**
     * Receives the tapped sticker's title, which is either a file path or the name of a bundled
     * sticker.
     */
    public interface StickerClickListener {
        void onStickerCilck(String stickerName);
    }

    /**
     * May stay null, in which case taps are ignored.
     */
    public StickerClickListener delegate;
    private final Context context;
    private final ArrayList<ArrayList<StickerItem>> rows;
    private final BaseImageLoader imageLoader;

    public StickersAdapter(final Context context, ArrayList<ArrayList<StickerItem>> rows, Activity activity, int bucketId) {
        this.context = context;
        this.rows = rows;
        // Created once per adapter. processBitmap receives the title that getView passes to
        // loadImage.
        imageLoader = new BaseImageLoader(context, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                String name = (String) data;
                // A title that names an existing file is decoded from disk. Anything else is
                // treated as a bundled name and opened as the stickers folder name, a slash, the
                // name and ".png" in the assets.
                if (new File(name).exists()) {
                    return BitmapFactory.decodeFile(name);
                }
                try (InputStream in = context.getAssets().open(MediaUtils.getStickersFolderName(context) + "/" + name + ".png")) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // An asset that is missing or cannot be read yields null instead of an
                    // exception.
                    return null;
                }
            }
        };
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public ArrayList<StickerItem> getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row = convertView instanceof FrameLayout ? (FrameLayout) convertView : new FrameLayout(context);
        // A recycled row may still hold another row's stickers, so all its children are removed
        // before the new ones are added.
        row.removeAllViews();
        ArrayList<StickerItem> items = rows.get(position);
        // The grid starts at one cell each way and grows to the furthest edge any sticker reaches:
        // its start column or row plus its span, with a span below 1 counted as 1. Example: a
        // sticker at price 0 spanning 2 and another at price 2 spanning 1 give 3 columns.
        int columns = 1;
        int lines = 1;
        for (StickerItem item : items) {
            columns = Math.max(columns, item.getPrice() + Math.max(1, item.getPageCount()));
            lines = Math.max(lines, item.getVersion() + Math.max(1, item.getStickerId()));
        }
        // The list's own width is used once it has been laid out. Before that, the screen width is
        // used instead.
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : ScreenUtils.getScreenSize(context)[0];
        // Cells are square. Example: a width of 1080 pixels over 3 columns gives 360-pixel cells,
        // and a row of 2 lines is then 720 pixels tall. Integer division drops any remainder,
        // which leaves a few pixels unused at the right.
        int cell = width / columns;
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cell * lines));
        int padding = ScreenUtils.dpToPx(4);
        for (final StickerItem item : items) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setPadding(padding, padding, padding, padding);
            // The image covers pageCount columns and stickerId rows, each at least 1. Its left and
            // top margins are its column (price) and row (version) times the cell size.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cell * Math.max(1, item.getPageCount()), cell * Math.max(1, item.getStickerId()));
            params.leftMargin = cell * item.getPrice();
            params.topMargin = cell * item.getVersion();
            row.addView(image, params);
            imageLoader.loadImage(item.getTitle(), image, 0);
            // Each ImageView gets its own listener bound to its item. delegate is read at tap
            // time, so setting it after the rows are drawn still takes effect.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onStickerCilck(item.getTitle());
                    }
                }
            });
        }
        return row;
    }
}
