/*
 * RecyclerView adapter that shows sticker images, each as a bare ImageView centered in its cell,
 * and forwards taps to a listener by position. Bitmaps come from a BaseImageLoader whose
 * processBitmap first reads the sticker from the app assets and, if that fails, from the
 * downloaded sticker directory. Binding sets each cell's width from the first screen-size entry
 * and its height from the item's yCount, then asks the loader for the image by file name.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl;
import com.zalrebex.zangi.core.utils.MediaUtils;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class StickerPanel extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list for the adapter; setItems swaps it without notifying the adapter.
     */
    ArrayList<RecentStickersItem> items = new ArrayList<>();

    BaseImageLoader imageLoader;

    private int minColumnSize;
    private int maxColumnSize;
    private OnStickerClickListener listener;
    private Context context;
    private int[] screenSize;
    private int itemWidth;


    public StickerPanel(OnStickerClickListener onStickerClickListener, ArrayList<RecentStickersItem> items, Context context) {
        this.context = context;
        this.listener = onStickerClickListener;
        this.items = items;
        // processBitmap receives the file name that loadStickerImage passes to loadImage.
        imageLoader = new BaseImageLoader(context, true) {

            @Override
            protected Bitmap processBitmap(Object object) {
                // Bundled asset path: the stickers folder name, "/", the sticker name and ".png".
                String fileName = MediaUtils.getStickersFolderName(context) + "/" + object.toString() + ".png";
                Bitmap bitmap;
                try (InputStream in = MainApplication.Companion.getMainContext().getAssets().open(fileName)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // Not bundled in the assets, so read the downloaded sticker file instead
                    String path = object.toString().substring(0, 4) + "/";
                    // ".png" is appended only when the name lacks it, so both name forms resolve
                    // to one file.
                    if (object.toString().endsWith(".png")) {
                        bitmap = BitmapFactory.decodeFile(CoreServiceImpl.stickersDir + path + MediaUtils.getDensityName() + "/" + object.toString());
                    } else {
                        bitmap = BitmapFactory.decodeFile(CoreServiceImpl.stickersDir + path + MediaUtils.getDensityName() + "/" + object.toString() + ".png");
                    }
                    e.printStackTrace();
                }
                // decodeStream and decodeFile return null when nothing can be decoded, so the
                // result may be null.
                return bitmap;
            }
        };


        screenSize = ScreenUtils.getScreenSize(MainApplication.Companion.getMainContext());
    }

    public void setItems(ArrayList<RecentStickersItem> items) {
        this.items = items;
    }

    /**
     * With auto, divides the longer screen side by a third of the shorter one, for example 1920 /
     * (1080 / 3) = 1920 / 360 = 5 using integer division; otherwise 3. The minColumnSize and
     * maxColumnSize fields are also updated.
     */
    public int calculateColumns(boolean auto) {
        minColumnSize = screenSize[0] > screenSize[1] ? screenSize[1] : screenSize[0];
        maxColumnSize = screenSize[0] > screenSize[1] ? screenSize[0] : screenSize[1];

        if (auto) {
            return maxColumnSize / (minColumnSize / 3);
        } else {
            return 3;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        StickerViewHolder stickerHolder = (StickerViewHolder) holder;
        final RecentStickersItem item = items.get(position);
        stickerHolder.fileName = item.getFileName();
        // Cell width is a third of the first screen-size entry, for example 1080 / 3 = 360 pixels.
        itemWidth = screenSize[0] / 3;
        // Height grows with the item's row span: 40 dp for each yCount unit.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, ScreenUtils.dpToPx(40) * item.getyCount());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        stickerHolder.imageView.setLayoutParams(params);
        loadStickerImage(item, stickerHolder.imageView);
        // The listener gets the position captured at bind time.
        stickerHolder.imageView.setOnClickListener(view -> listener.onStickerClick(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // No XML layout: the ImageView is the whole item view.
        ImageView imageView = new ImageView(context);
        return new StickerViewHolder(imageView);
    }


    private void loadStickerImage(RecentStickersItem item, ImageView imageView) {
        imageLoader.loadImage(item.getFileName(), imageView, 0);
    }

    public interface OnStickerClickListener {
        void onStickerClick(int position);
    }


    /**
     * Holds the item's ImageView and the file name of the sticker bound to it.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        String fileName;

        public StickerViewHolder(View view) {
            super(view);
            imageView = (ImageView) view;
        }
    }
}
