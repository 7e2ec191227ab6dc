/*
 * Backs a dialog list with a contact's numbers. The constructors pick which list to show once, and
 * getView reads each row from that same list using the platform's two-line row layout. The list is
 * kept by reference and exposed as zangiNumbers, so a caller that changes it must refresh the
 * adapter for the dialog to follow.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers of a contact to choose one from in a dialog: each row shows the label and the
 * number, or the email of an email account. Row i is zangiNumbers.get(i).
 */
public class AledtDialogAdapter extends BaseAdapter {

    /**
     * ALL takes every number from getNumbers. ZANGI_CONTACTS narrows the list to
     * getOnlyZangiNumbersList.
     */
    public enum NumberDisplayMode {
        ALL,
        ZANGI_CONTACTS
    }

    public final List<ZangiNumber> zangiNumbers;
    private final Context context;

    public AledtDialogAdapter(Context context, ZangiContact contact, NumberDisplayMode mode) {
        // A null contact passes null on to the other constructor, which turns it into an empty
        // list. The dialog then opens with no rows instead of failing.
        this(context, contact == null ? null
                : mode == NumberDisplayMode.ZANGI_CONTACTS ? contact.getOnlyZangiNumbersList() : contact.getNumbers());
    }

    public AledtDialogAdapter(Context context, List<ZangiNumber> numbers) {
        this.context = context;
        this.zangiNumbers = numbers != null ? numbers : new ArrayList<ZangiNumber>();
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Both text views are overwritten below on every call,
        // so no text from an earlier row remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ZangiNumber number = zangiNumbers.get(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(ScreenUtils.getLabelText(number.getLabel(), context));
        // An email account's row shows its address, and any other row shows the number formatted
        // by ScreenUtils.formatNumber. TextUtils.isEmpty treats a null email and an empty one the
        // same way.
        String value = TextUtils.isEmpty(number.getEmail()) ? ScreenUtils.formatNumber(number.getNumber()) : number.getEmail();
        ((TextView) view.findViewById(android.R.id.text2)).setText(value);
        return view;
    }
}
