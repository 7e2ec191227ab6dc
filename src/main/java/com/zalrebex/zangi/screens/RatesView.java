/*
 * Contract for a rates screen: toggling back navigation, showing the last favourite entry, the
 * current rate and an available amount, and exposing the country list.
 */
package com.zalrebex.zangi.screens;

import android.widget.ListView;

import com.zalrebex.zangi.core.model.http.RatesListItem;

/**
 * RatesView interface
 */
public interface RatesView {

    void setCanGoBack(boolean enabled);

    void show(RatesFragmentActivity.RateEntry lastFavourite, RatesListItem currentRate, double available);

    ListView getCountryListView();
}
