package com.zalrebex.zangi.screens.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.CountryListAdapter
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The country list, shown in the fragment host activity. A picked country becomes the active
 * one (ACTIVE_COUNTRY_ISO) and is handed back to the caller in the activity's result under
 * "com.atomcall.atom.active_country_new".
 */
class CountryPickerActivity : BaseScreenFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val countries = MainApplication.commonStorageService?.allCountries ?: ArrayList()
        val adapter = CountryListAdapter(countries)
        adapter.setListener { position ->
            val country = adapter.getItem(position)
            getSettingsStore().putString("ACTIVE_COUNTRY_ISO", country.iso, true)
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("com.atomcall.atom.active_country_new", country))
            activity?.finish()
        }
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        return list
    }
}
