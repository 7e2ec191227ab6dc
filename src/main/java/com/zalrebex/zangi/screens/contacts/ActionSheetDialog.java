/*
 * Builds its content in code rather than from a layout. onCreateView reads the title, adapter,
 * listener and cancel flag only at that moment, so the setters must be called before the sheet is
 * shown. The dim argument is applied in onCreateDialog, to the window of the dialog the base
 * bottom sheet creates.
 */
package com.zalrebex.zangi.screens.contacts;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.listeners.BottomSheetItemClickListener;
import com.zalrebex.zangi.utils.ScreenUtils;

/**
 * A bottom sheet with a title, the rows of an adapter and a cancel row. A tap on a row closes the
 * sheet and reports the row's index. With the argument "DimAmountMinValue" the screen behind is
 * hardly dimmed.
 */
public class ActionSheetDialog extends BottomSheetDialogFragment {

    private ListAdapter adapter;
    private BottomSheetItemClickListener itemClickListener;
    private String title;
    /**
     * Defaults to true, so the cancel row is shown unless setCancelVisible(false) is called before
     * the view is built.
     */
    private boolean cancelVisible = true;

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setItemClickListener(BottomSheetItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCancelVisible(boolean cancelVisible) {
        this.cancelVisible = cancelVisible;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Each check guards one case. Without arguments, without the flag or with it false, or
        // with a dialog that has no window, the default dim is kept.
        if (getArguments() != null && getArguments().getBoolean("DimAmountMinValue", false) && dialog.getWindow() != null) {
            dialog.getWindow().setDimAmount(0.1f);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.color.background_color);
        // One 16 dp value is converted to pixels once and used on all four sides of both the title
        // row and the cancel row.
        int padding = ScreenUtils.dpToPx(16);
        // A null or empty title adds no title row, so the list becomes the first child.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(getContext());
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setGravity(Gravity.CENTER);
            titleView.setText(title);
            root.addView(titleView);
        }
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // The sheet is dismissed before the listener runs, and the listener gets the adapter
            // position (0 for the first row). With no listener set, a tap only closes the sheet.
            dismiss();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
        root.addView(list);
        if (cancelVisible) {
            TextView cancel = new TextView(getContext());
            cancel.setPadding(padding, padding, padding, padding);
            cancel.setGravity(Gravity.CENTER);
            cancel.setText(R.string.cancel);
            // Cancel only dismisses the sheet and tells no listener.
            cancel.setOnClickListener(v -> dismiss());
            root.addView(cancel);
        }
        return root;
    }
}
