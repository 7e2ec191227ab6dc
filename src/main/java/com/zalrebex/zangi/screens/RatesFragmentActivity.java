/*
 * Builds the screen from a layout, then starts two server requests at once: loadRates fills the
 * rates list and the country rows, and loadAvailable sums the credit into available. A tap on a
 * row reads the country stored by the previous tap, stores the tapped one, and passes both, with
 * the current credit, to show. show swaps the list for the rate panel and sets canGoBack, and
 * onBackPressed swaps back while that flag is set. Nothing ties the two answers together, so a tap
 * uses whatever credit has arrived by then.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.atomcall.atom.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.interfaces.AsyncCallback;
import com.zalrebex.zangi.core.model.http.CountriesRateResponse;
import com.zalrebex.zangi.core.model.http.RatesListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.utils.CreditListInoItem;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Call rates: the countries with their price per minute, from the server. A tap shows the
 * country's rate with the credit available and the minutes it buys, beside the country looked up
 * before; back returns to the list.
 */
public class RatesFragmentActivity extends AppModeNotifierActivity implements RatesView {

    /**
     * Currency code sent with the price request and printed after every price and the credit.
     */
    private static final String CURRENCY = "USD";
    /**
     * Configuration keys of the last tapped country: each tap reads them and then overwrites them.
     */
    private static final String LAST_CODE = "RATES_LAST_COUNTRY_CODE";
    private static final String LAST_NAME = "RATES_LAST_COUNTRY_NAME";

    private ListView countryList;
    private View ratePanel;
    private TextView rateText;
    /**
     * True while the rate panel is shown instead of the list.
     */
    private boolean canGoBack;
    /**
     * Stays 0 until the credit answer arrives, so a tap before that shows 0 credit and 0 minutes.
     */
    private double available;
    /**
     * Rows are built from this list in the same order, so a row's position indexes its rate here.
     */
    private final List<RatesListItem> rates = new ArrayList<>();

    /**
     * A country whose rate was looked up.
     */
    public static class RateEntry {
        private final String countryCode;
        private final String countryName;

        public RateEntry(String countryCode, String countryName) {
            this.countryCode = countryCode;
            this.countryName = countryName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getCountryName() {
            return countryName;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.rates_title);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        countryList = findViewById(R.id.rates_country_list);
        ratePanel = findViewById(R.id.rate_panel);
        rateText = findViewById(R.id.rate_text);
        countryList.setOnItemClickListener((parent, view, position, id) -> {
            // The stored country has to be read before the tapped one is written over it, or show
            // would compare the tapped country with itself.
            RatesListItem rate = rates.get(position);
            String lastCode = getConfigurationService().getString(LAST_CODE, null);
            // No code is stored before the first tap, so there is no earlier country to mention
            // then.
            RateEntry last = lastCode == null ? null : new RateEntry(lastCode, getConfigurationService().getString(LAST_NAME, ""));
            getConfigurationService().putString(LAST_CODE, rate.getCountryCode(), true);
            getConfigurationService().putString(LAST_NAME, rate.getCountryName(), true);
            show(last, rate, available);
        });
        loadRates();
        loadAvailable();
    }

    private void loadRates() {
        HTTPServices.INSTANCE.requestCountriesPriceList(CURRENCY, new Callback<RequestResponse<CountriesRateResponse>>() {
            @Override
            public void onResponse(Call<RequestResponse<CountriesRateResponse>> call, Response<RequestResponse<CountriesRateResponse>> response) {
                RequestResponse<CountriesRateResponse> body = response.body();
                // An empty, unsuccessful or dataless answer leaves the rates and the rows as they
                // were.
                if (body == null || !body.getSuccess() || body.getData() == null) {
                    return;
                }
                // rates is replaced before the adapter is set, so tap positions match the new
                // rows, each reading name, two spaces, price and the currency.
                rates.clear();
                rates.addAll(body.getData().getRates());
                List<String> rows = new ArrayList<>();
                for (RatesListItem rate : rates) {
                    rows.add(rate.getCountryName() + "  " + rate.getPrice() + " " + CURRENCY);
                }
                runOnUiThread(() -> countryList.setAdapter(new ArrayAdapter<>(RatesFragmentActivity.this, android.R.layout.simple_list_item_1, rows)));
            }

            @Override
            public void onFailure(Call<RequestResponse<CountriesRateResponse>> call, Throwable t) {
            }
        });
    }

    /**
     * The credit available is what the credit history adds up to.
     */
    private void loadAvailable() {
        ZangiEngine.getInstance().getAccountService().requestCreditData(new AsyncCallback() {
            @Override
            public Object onResult(ServiceResult<?> result) {
                // Only a successful result whose body is a list is summed, and each element is
                // cast to CreditListInoItem; any other result leaves available unchanged.
                if (result != null && result.isOk() && result.getBody() instanceof List) {
                    double sum = 0;
                    for (Object item : (List<?>) result.getBody()) {
                        sum += ((CreditListInoItem) item).getAmount();
                    }
                    available = sum;
                }
                return null;
            }
        });
    }

    @Override
    public void setCanGoBack(boolean enabled) {
        canGoBack = enabled;
    }

    @Override
    public void show(RateEntry lastFavourite, RatesListItem currentRate, double available) {
        String text = getString(R.string.rate_per_minute, currentRate.getCountryName(), currentRate.getPrice(), CURRENCY);
        // Minutes are the credit divided by the price, truncated: 5.00 at 0.12 a minute is 41.66,
        // shown as 41. A price of 0 or below shows 0 instead of dividing.
        text += "\n" + getString(R.string.rate_available, available, CURRENCY,
                currentRate.getPrice() > 0 ? (long) (available / currentRate.getPrice()) : 0);
        // The earlier country is mentioned only when its code differs from the shown one.
        if (lastFavourite != null && !lastFavourite.getCountryCode().equals(currentRate.getCountryCode())) {
            text += "\n" + getString(R.string.rate_last_country, lastFavourite.getCountryName());
        }
        rateText.setText(text);
        countryList.setVisibility(View.GONE);
        ratePanel.setVisibility(View.VISIBLE);
        setCanGoBack(true);
    }

    @Override
    public ListView getCountryListView() {
        return countryList;
    }

    @Override
    public void onBackPressed() {
        // With the panel shown, back returns to the list; otherwise back works as usual and closes
        // the activity.
        if (canGoBack) {
            ratePanel.setVisibility(View.GONE);
            countryList.setVisibility(View.VISIBLE);
            setCanGoBack(false);
        } else {
            super.onBackPressed();
        }
    }
}
