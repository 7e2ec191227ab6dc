/*
 * Lists the selectable languages in a vertical RecyclerView and applies the one the user taps. The
 * adapter receives this fragment as its listener along with one list from buildLanguageList.
 * onLanguageSelected maps the tapped position into a newly built list, so both lists have to come
 * out in the same order.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.LanguageListAdapter;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.items.LanguageItem;
import com.zalrebex.zangi.screens.BaseScreenFragment;

public class ChooseLanguageFragment extends BaseScreenFragment implements LanguageListAdapter.LanguageSelectListener{

    @Override
    public void onLanguageSelected(int position) {
        // The position indexes a freshly built list, not the adapter's own copy.
        LanguageItem languageItem = buildLanguageList().get(position);
        // Saves the language code and raises the language-changed flag before changeLanguage is
        // called.
        getSettingsStore().putString(AppConstants.languageCodeAction,languageItem.getCode(),true);
        getSettingsStore().putBoolean(AppConstants.isLanguageChangeAction,true,true);
        changeLanguage(buildLanguageList().get(position).getCode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_choose_language, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recicler_view_language);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new LanguageListAdapter(this,buildLanguageList()));
        // The toolbar is looked up in the host activity, so the host layout must contain
        // R.id.toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.zangi_language);
        return view;
    }
}
