/*
 * Builds its whole view in code: a single TextView showing the about-credit string, padded on all
 * four sides by the settings page margin.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * What credit is for: calls to phone numbers outside the app.
 */
public class AboutCreditFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getContext());
        // The dimension is converted to whole pixels, as setPadding expects.
        int padding = getResources().getDimensionPixelSize(R.dimen.settings_pages_left_margin);
        text.setPadding(padding, padding, padding, padding);
        text.setText(R.string.about_credit_text);
        return text;
    }
}
