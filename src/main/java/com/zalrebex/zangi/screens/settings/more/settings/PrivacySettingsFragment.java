/*
 * Inflates the privacy layout and wires its blocked-contacts row to open BlockContactFragment
 * through the navigator, passing the null arguments and the false flag as they stand.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * Privacy settings: the blocked numbers.
 */
public class PrivacySettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_settings_fragment, container, false);
        view.findViewById(R.id.blocked_contacts_row).setOnClickListener(v ->
                getNavigator().showFragment(BlockContactFragment.class, null, null, false));
        return view;
    }
}
