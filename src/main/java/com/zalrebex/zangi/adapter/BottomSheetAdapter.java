/*
 * Supplies action-sheet rows that are built in code rather than inflated. Each row is a single
 * TextView, with the item's icon drawn at its start and the title as its text. SheetItem resolves
 * the title only when the row is drawn, so a later setTitleRes or setTitle appears the next time
 * the row is drawn.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.List;

/**
 * The rows of an action sheet: an icon and a title each.
 */
public class BottomSheetAdapter extends BaseAdapter {

    /**
     * A row: an icon (0 for none) and its title, a string resource or, when that is 0, a text.
     */
    public static class SheetItem {
        /**
         * A drawable resource id. 0 draws no icon, because setCompoundDrawablesWithIntrinsicBounds
         * treats 0 as no drawable.
         */
        private final int iconRes;
        private int titleRes;
        /**
         * Defaults to empty, so an item built from a resource id still has non-null text if
         * titleRes is later set to 0.
         */
        private String title = "";

        public SheetItem(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }

        public SheetItem(int iconRes, String title) {
            this.iconRes = iconRes;
            this.title = title;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setTitleRes(int titleRes) {
            this.titleRes = titleRes;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * A non-zero titleRes takes priority over title, so setTitle has no visible effect while a
         * resource id is set.
         */
        public String getTitle(Context context) {
            return titleRes != 0 ? context.getString(titleRes) : title;
        }
    }

    private final Context context;
    private final List<SheetItem> items;

    public BottomSheetAdapter(Context context, List<SheetItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SheetItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view that is not a TextView is dropped and a new one is made. All the styling
        // below is applied again on every call, so a reused view keeps no old icon or padding.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        SheetItem item = items.get(position);
        // 16dp converted to pixels is used as the padding on all four sides and as the gap between
        // the icon and the text.
        int padding = ScreenUtils.dpToPx(16);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setCompoundDrawablePadding(padding);
        view.setTextSize(16);
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
        String title = item.getTitle(context);
        // Turns a null title, which the String constructor can receive, into empty text.
        view.setText(TextUtils.isEmpty(title) ? "" : title);
        return view;
    }
}
