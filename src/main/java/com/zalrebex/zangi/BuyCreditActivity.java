/*
 * Buys credit through the store: control runs from onCreate through setupBilling and the setup
 * callback to queryInventoryAsync and onInventory, which fill the list. A tap runs
 * launchPurchaseFlow and then validatePurchase, whose server call runs on the request executor and
 * whose result comes back on the UI thread. The list holds either the products adapter or a
 * one-row message adapter, and the progress view is shown at each step that waits and hidden when
 * that step ends.
 */
package com.zalrebex.zangi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.atomcall.atom.R;
import com.zalrebex.zangi.adapter.BuyCreditAdapter;
import com.zalrebex.zangi.adapter.BuyCreditTextAdapter;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.Purchase;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.ContactsApi;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the store's credit packages, one button each. A bought package counts only once the
 * server has validated the purchase; then it is consumed and the balance is asked for again. When
 * billing can't be set up, the store's message is shown as a button that tries again.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {

    private static final String TAG = BuyCreditActivity.class.getSimpleName();
    /**
     * The order here is the order of the list: onInventory walks these SKUs, so if the store
     * returns only _0 and _2, those two are shown in that order.
     */
    private static final List<String> SKUS = Arrays.asList("zangi.inapp.consumable_0", "zangi.inapp.consumable_1",
            "zangi.inapp.consumable_2", "zangi.inapp.consumable_3");

    /**
     * Stays null while billing is off.
     */
    private IabHelper iabHelper;
    private RecyclerView list;
    private View progress;
    /**
     * Cleared and refilled by each inventory result.
     */
    private final List<CreditProduct> products = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.buy_credit_title);
        toolbar.setNavigationOnClickListener(v -> finish());
        list = findViewById(R.id.buy_credit_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        progress = findViewById(R.id.progress_layout);
        setupBilling();
    }

    private void setupBilling() {
        // With billing off no helper is made, and the message button's retry shows the same
        // message again.
        if (!AppConstants.isIabEnabled) {
            showMessage(getString(R.string.iab_not_available));
            return;
        }
        progress.setVisibility(View.VISIBLE);
        // A retry replaces the helper, so the previous one is disposed before the new one starts
        // its setup.
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = new IabHelper(this, AppConstants.publicKey);
        // Setup answers asynchronously; the progress stays up until onInventory or showMessage
        // hides it.
        iabHelper.startSetup(result -> {
            if (result.isFailure()) {
                showMessage(result.getMessage());
                return;
            }
            try {
                iabHelper.queryInventoryAsync(true, SKUS, null, this::onInventory);
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another asynchronous operation was running, so the query is not started and only
                // the log records it.
                Logger.e(TAG, e.getMessage());
            }
        });
    }

    private void onInventory(IabResult result, Inventory inventory) {
        progress.setVisibility(View.GONE);
        if (result.isFailure()) {
            showMessage(result.getMessage());
            return;
        }
        products.clear();
        // Walking SKUS rather than the inventory keeps the list order fixed and skips SKUs the
        // store didn't return.
        for (String sku : SKUS) {
            CreditProduct product = inventory.getProduct(sku);
            if (product != null) {
                products.add(product);
            }
        }
        list.setAdapter(new BuyCreditAdapter(this, products));
    }

    private void showMessage(String message) {
        progress.setVisibility(View.GONE);
        // The message becomes the list's only row; its button leads to onButtonClick(String).
        list.setAdapter(new BuyCreditTextAdapter(this, Collections.singletonList(message)));
    }

    public void onButtonClick(CreditProduct product) {
        try {
            iabHelper.launchPurchaseFlow(product.getSku(), (result, purchase) -> {
                // A failed or empty purchase only shows a toast; nothing goes to the server.
                if (result.isFailure() || purchase == null) {
                    BaseScreenFragment.showToast(this, getString(R.string.iab_purchase_failed));
                    return;
                }
                validatePurchase(product, purchase);
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(TAG, e.getMessage());
        }
    }

    /**
     * The message button tries the setup again.
     */
    public void onButtonClick(String text) {
        setupBilling();
    }

    private void validatePurchase(CreditProduct product, Purchase purchase) {
        progress.setVisibility(View.VISIBLE);
        // The server call runs off the UI thread on the shared request executor.
        MainApplication.Companion.getRequestExecutor().execute(() -> {
            ServiceResult<Boolean> validated = null;
            try {
                validated = ContactsApi.getInstance().validatePurchase(getPackageName(), purchase.getSku(), purchase.getToken(),
                        String.valueOf(product.getPrice()), product.getCurrency());
            } catch (Exception e) {
                // Any exception leaves validated null, which counts as a refused purchase below.
                Logger.e(TAG, "validatePurchase " + e.getMessage());
            }
            final boolean ok = validated != null && validated.isOk();
            runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                if (!ok) {
                    BaseScreenFragment.showToast(this, getString(R.string.iab_purchase_failed));
                    return;
                }
                // The balance is asked for again by broadcast rather than read here.
                sendBroadcast(new Intent("com.atomcall.atom.GET_BALANCE_REQUEST"));
                try {
                    // Consuming only after the server accepted keeps a refused purchase
                    // unconsumed; the consume result is only logged.
                    iabHelper.consumeAsync(purchase, (p, r) -> Logger.i(TAG, "consumed: " + r));
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Logger.e(TAG, e.getMessage());
                }
            });
        });
    }

    @Override
    protected void onDestroy() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        super.onDestroy();
    }
}
