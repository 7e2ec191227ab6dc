/*
 * Settings screen that reuses the base settings fragment's view and only sets the action bar
 * title.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsBaseFragment;

public class SmsSettingsFragment extends SettingsBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The cast assumes an AppCompatActivity host; the support bar can still be null, and then
        // the title is left alone.
        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (bar!=null) {
            bar.setTitle(R.string.action_settings);
        }
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
