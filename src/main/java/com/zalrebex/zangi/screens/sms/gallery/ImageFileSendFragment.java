/*
 * Shows a grid of media thumbnails through an inner adapter that renders two cell kinds: photo
 * cells, whose image is loaded from the entry's path, and a fixed "add new" cell. The adapter
 * remembers one selected position and marks it with a mask overlay. When the selection moves, only
 * the old and new cells are redrawn by finding their visible child views in the grid. A full
 * data-set refresh is the fallback when that direct lookup fails.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.core.enums.MediaType;
import com.zalrebex.zangi.core.utils.MediaEntry;
import com.zalrebex.zangi.screens.sms.gallery.interfaces.GalleryScreenManager;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.utils.ImageLoader;

import java.util.ArrayList;

public class ImageFileSendFragment extends Fragment {

    /**
     * The adapter reads this grid to map an item position to its on-screen child view; if it is
     * null, the lookup in updateItem throws and is caught, which triggers a full refresh instead.
     */
    private GridView photoGrid;

    public class ThumbnailGridAdapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<MediaEntry> items;
        /**
         * Starts at 0, so the first item shows the selection mask until setSelectedItemPosition
         * picks another position.
         */
        int current_position;
        /**
         * Both values must stay below getViewTypeCount (2), because the list view uses them as
         * indexes into its pools of recycled cells.
         */
        private final int TYPE_ADD_NEW = 0;
        private final int TYPE_PHOTO = 1;

        /**
         * Placeholder entry for the "add new" cell; removeItem finds it in the list with contains.
         */
        private MediaEntry mAddNewPhoto = new MediaEntry() {
            @Override
            public MediaType getType() {
                return MediaType.ADD_NEW_ITEM;
            }
        };

        final String TAG = ThumbnailGridAdapter.class.getCanonicalName();
        ImageLoader mImageLoader;

        public ThumbnailGridAdapter(Context context) {
            mContext = context;
            mImageLoader = new ImageLoader(mContext);
        }

        /**
         * Every type other than PHOTO_ENTRY falls through to TYPE_ADD_NEW (0). For example, an
         * ADD_NEW_ITEM entry gives 0 and a photo gives 1, so recycled photo cells are never handed
         * to the add-new branch of getView.
         */
        @Override
        public int getItemViewType(int position) {
            int typeOffset = 0;
            MediaEntry item = getItem(position);
            int type = typeOffset;
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    type = typeOffset + TYPE_PHOTO;
                    break;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * items stays null until setItems assigns it, so the count is only valid after setItems
         * has run.
         */
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public MediaEntry getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void setItems(ArrayList<MediaEntry> items) {
            // A null argument becomes an empty list. A non-null list is kept by reference, not
            // copied.
            if (items == null) {
                this.items = new ArrayList<>();
            } else {
                this.items = items;
            }
            this.items.size();
            getScreenManager();
            throw null;
        }


        public void addItem(PhotoEntry item) {
            getScreenManager();
            throw null;
        }

        /**
         * Removal goes through the list's equals, and the placeholder is looked up the same way;
         * when it is still present, only a redraw is needed.
         */
        public void removeItem(PhotoEntry item) {
            items.remove(item);
            if (!items.contains(mAddNewPhoto)) {
                items.size();
                getScreenManager();
                throw null;
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaEntry item = getItem(position);

            // convertView can be reused without checking its layout, because getItemViewType gives
            // photo and add-new cells separate recycling pools.
            switch (item.getType()) {
                case PHOTO_ENTRY: {
                    PhotoItemHolder holder;
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.tumbnail_grid_item, parent, false);
                        holder = new PhotoItemHolder();
                        holder.image = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        holder.maskView = (ImageView) convertView.findViewById(R.id.tumb_image_view_masc);
                        convertView.setTag(holder);
                    } else {
                        holder = (PhotoItemHolder) convertView.getTag();
                    }
                    updateViewItem(item, holder, position);
                }
                break;
                case ADD_NEW_ITEM: {
                    BaseItemHolder holder;
                    // A recycled add-new cell is returned as is, since that cell has no per-item
                    // content to rebind.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(mContext).inflate(R.layout.add_new_photo_item, parent, false);
                        holder = new BaseItemHolder();
                        holder.image = (ImageView) convertView.findViewById(R.id.tumb_image_view);
                        convertView.setTag(holder);
                    }
                }
                break;
            }
            return convertView;
        }

        /**
         * Also called from updateItem for a single visible cell, so it must leave the holder fully
         * correct on its own: image source plus mask visibility.
         */
        private void updateViewItem(MediaEntry item, PhotoItemHolder holder, int position) {
            if (item == null) {
                return;
            }
            PhotoEntry photoEntry = (PhotoEntry) item;
            String path = photoEntry.path;
            // With a path, the loader is handed the same drawable that a null path shows directly.
            if (path != null) {
                mImageLoader.loadImage(photoEntry, holder.image, R.drawable.deletet_file);
            } else {
                holder.image.setImageResource(R.drawable.deletet_file);
            }
            // Only the cell at current_position shows the mask; every other cell hides it, so
            // reused views drop a stale mask.
            if (current_position == position) {
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
            }
        }

        /**
         * Redraws just the two affected cells. For example, moving from 2 to 5 sets
         * current_position to 5 first and then refreshes positions 2 and 5, so cell 2 loses its
         * mask and cell 5 gains it. Asking for the current position again does nothing.
         */
        public void setSelectedItemPosition(int position) {
            if (current_position != position) {
                int oldPosition = current_position;
                current_position = position;
                updateItem(oldPosition);
                updateItem(current_position);
            }
        }

        public void updateItem(int position) {
            // getItem is outside the try, so the position must lie within items.
            MediaEntry item = getItem(position);
            if (item == null) {
                return;
            }
            // Only photo cells can carry the mask, so other entry types need no refresh.
            switch (item.getType()) {
                case PHOTO_ENTRY: {
                    PhotoEntry photoEntry = (PhotoEntry) item;
                    String path = photoEntry.path;
                    if (path == null || !path.equals(path)) {
                        return;
                    }
                    try {
                        // Only the visible child for this position is refreshed directly
                        View view = photoGrid.getChildAt(position - photoGrid.getFirstVisiblePosition());
                        if (view != null) {
                            updateViewItem(photoEntry, (PhotoItemHolder) view.getTag(), position);
                        }
                    } catch (Exception e) {
                        notifyDataSetChanged();
                    }
                }
                break;
            }
        }

        /**
         * Holders are stored as the cell's tag so rebinding skips findViewById.
         */
        class BaseItemHolder {
            protected ImageView image;
        }

        class PhotoItemHolder extends BaseItemHolder {
            private ImageView maskView;
        }
    }

    public GalleryScreenManager getScreenManager() {
        throw null;
    }
}
