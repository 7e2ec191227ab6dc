/*
 * Shows background thumbnails in a grid. Each cell loads its image by URL, with a fallback
 * drawable, and marks the cell whose id equals the selected id. setItems sorts and replaces the
 * rows, setSelectedId moves the mark, and both refresh the whole grid. Taps report the cell
 * position to the listener given through setListener.
 */
package com.zalrebex.zangi.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.items.BackgroundThumb;
import com.zalrebex.zangi.screens.utils.UrlImageLoader;

import java.util.ArrayList;
import java.util.Collections;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {
   private final ArrayList<BackgroundThumb> items = new ArrayList();
   private final UrlImageLoader imageLoader;
   private OnItemClickListener listener;
   private String selectedId;

   public ImageGridAdapter() {
      this.imageLoader = new UrlImageLoader(MainApplication.Companion.getMainContext());
   }

   public void checkEmpty(String text) {
      TextUtils.isEmpty(text);
   }

   public int getItemCount() {
      return this.items.size();
   }

   public void onBindViewHolder(ImageViewHolder holder, int position) {
      BackgroundThumb item = this.items.get(position);
      imageLoader.loadImage(item.getImageUrl(), holder.image, R.drawable.deletet_file);
      // setSelectedId must have been called before any bind, since equals is called on selectedId.
      if (selectedId.equals(item.getId())) {
         holder.selectedImage.setVisibility(View.VISIBLE);
      } else {
         holder.selectedImage.setVisibility(View.GONE);
      }

   }

   public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_background_grid, parent, false);
      return new ImageViewHolder(v);
   }

   public void setListener(OnItemClickListener listener) {
      this.listener = listener;
   }

   public void setItems(ArrayList<BackgroundThumb> newItems) {
      this.items.clear();
      // The caller's list is sorted in place by BackgroundThumb's ordering before being copied
      // into items.
      Collections.sort(newItems, BackgroundThumb::compareTo);
      this.items.addAll(newItems);
      notifyDataSetChanged();
   }

   public void setSelectedId(String id) {
      this.selectedId = id;
      // A full refresh rebinds every cell, so the mark leaves the old cell and appears on the new
      // one.
      notifyDataSetChanged();
   }

   public class ImageViewHolder extends RecyclerView.ViewHolder {
      ImageView image;
      ImageView selectedImage;

      public ImageViewHolder(View v) {
         super(v);
         this.image = v.findViewById(R.id.item_image);
         this.selectedImage = v.findViewById(R.id.item_image_select);
         v.setOnClickListener(clickedView -> {
            // The position is NO_POSITION while the row is being removed or awaits layout, and
            // such taps are dropped. A listener must be set before the first tap.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
               listener.onItemClick(getAdapterPosition());
            }

         });
      }
   }

   public interface OnItemClickListener {
      void onItemClick(int position);
   }
}
