package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.zalrebex.zangi.items.FontScaleItem;

import java.util.List;

/**
 * The font scale choices: each row shows its scale as a percentage, drawn at that scale, and the
 * applied one is checked.
 */
public class FontScaleSizeAdapter extends BaseAdapter {

    private static final float BASE_TEXT_SIZE_SP = 16f;
    private final List<FontScaleItem> items;
    private final Context context;

    public FontScaleSizeAdapter(List<FontScaleItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FontScaleItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        FontScaleItem item = items.get(position);
        view.setText(Math.round(item.getScale() * 100) + "%");
        // The row is measured in pixels so the system font scale does not apply twice.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BASE_TEXT_SIZE_SP * item.getScale(),
                context.getResources().getDisplayMetrics());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        view.setChecked(item.isSelected());
        return view;
    }
}
