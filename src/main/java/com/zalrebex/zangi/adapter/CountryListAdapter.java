/*
 * Shows country records in a RecyclerView, each row with a flag, the dialing code in parentheses,
 * a possibly shortened name and a check mark on the country whose ISO code matches the stored
 * active one. The active ISO is read from settings once, in the constructor, so a later change to
 * that setting shows only in a new adapter. Flags load asynchronously through an image loader that
 * turns the ISO string into a bitmap. A tap passes the row position to the registered listener,
 * and the owner can map it back to a record with getItem.
 */
package com.zalrebex.zangi.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.call.SettingsStore;
import com.zalrebex.zangi.core.model.data.CountryRecord;
import com.zalrebex.zangi.screens.utils.BaseImageLoader;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter.CountryViewHolder> {

    /**
     * Set through setListener; the click handler in onBindViewHolder calls it directly, so it must
     * be set before any row is tapped.
     */
    CountryClickListener listener = null;
    private List<CountryRecord> countries = new ArrayList<>();
    /**
     * Defaults to the empty string when nothing is stored, so no row shows a check mark until an
     * ISO is saved under that key.
     */
    private String activeCountryIso = null;
    private BaseImageLoader imageLoader;

    public CountryListAdapter(List<CountryRecord> countries) {
        this.countries = countries;
        activeCountryIso = getSettings().getString("ACTIVE_COUNTRY_ISO", "");
        // Only String keys produce a bitmap, and the adapter passes the ISO code as the key; any
        // other data yields null.
        imageLoader = new BaseImageLoader(MainApplication.Companion.getAppContext(), false) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return data instanceof String
                        ? ScreenUtils.loadBitmap((String) data) : null;
            }
        };
    }

    public void setListener(CountryClickListener listener) {
        this.listener = listener;
    }

    protected SettingsStore getSettings() {
        return NotificationHelper.getInstance().getConfigurationService();
    }

    public CountryRecord getItem(int position) {
        return countries.get(position);
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    @Override
    public long getItemId(int position) {
        CountryRecord item = getItem(position);
        return item.getId();
    }

    /**
     * Swaps the list reference without notifying, so the caller must call notifyDataSetChanged for
     * the rows to refresh.
     */
    public void setCountries(List<CountryRecord> countries) {
        this.countries = countries;
    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View countryItem = inflater.inflate(R.layout.country_item, parent, false);
        CountryViewHolder viewHolder = new CountryViewHolder(countryItem);
        countryItem.setTag(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, final int position) {
        CountryRecord countryRecord = getItem(position);
        // Rows whose record has no ISO code skip the flag load entirely.
        if (imageLoader != null && countryRecord.getIso() != null) {
            imageLoader.loadImage(countryRecord.getIso(), holder.flagImage, 0);
        }
        if (activeCountryIso.equals(countryRecord.getIso())) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        if (holder.zipCode != null) {
            StringBuilder countryCode = new StringBuilder();
            // The numeric code goes through ScreenUtils.formatNumber before being wrapped in
            // parentheses.
            countryCode.append("(").append(ScreenUtils.formatNumber(String.valueOf(countryRecord.getCode()))).append(")");
            holder.zipCode.setText(countryCode);
        }
        if (holder.name != null) {
            String country = countryRecord.getName();
            // Names longer than 20 characters keep their first 20 plus "...", so a 25-character
            // name is shown as 23 characters.
            if (country.length() > 20) {
                country = country.substring(0, 20) + "...";
            }
            holder.name.setText(country);
        }

        // The listener receives the position captured when this row was bound, not one looked up
        // at tap time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCountryClick(position);
            }
        });

    }

    public interface CountryClickListener {
        public void onCountryClick(int position);
    }

    public class CountryViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView zipCode;
        public ImageView flagImage;
        public ImageView checkBox;

        public CountryViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.itemCountry);
            zipCode = (TextView) itemView.findViewById(R.id.itemZipCode);
            flagImage = (ImageView) itemView.findViewById(R.id.flag_image_view);
            checkBox = (ImageView) itemView.findViewById(R.id.chakc_box);
        }
    }
}
