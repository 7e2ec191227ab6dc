/*
 * Wraps the store's billing calls behind a setup step and a lock that allows one operation at a
 * time. startSetup must succeed first. Each of queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync then claims the lock in startAsync, and finish releases it on the main thread just
 * before the listener gets the result. The inventory query calls the store on its own thread;
 * purchase and consume call it on the caller's thread and only deliver through the main handler.
 */
package com.zalrebex.zangi.billing.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import billing.StoreBilling;

/**
 * In-app billing through the device's store: setup, the product and purchase inventory, a purchase
 * and its consumption. One asynchronous operation runs at a time; results reach the listeners on
 * the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final Context context;
    private final String publicKey;
    /**
     * Every listener except the setup one is called through this handler, so those results arrive
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
        // Setup succeeds only with a non-null key and billing supported for this package.
        // Otherwise the result carries code 3, and every later operation fails in startAsync with
        // IllegalStateException.
        setupDone = publicKey != null && StoreBilling.isBillingSupported(context.getPackageName());
        IabResult result = setupDone ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not available");
        // The setup listener is optional and is called at once on the caller's thread, not through
        // the handler.
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    public void dispose() {
        // Clearing setupDone makes later operations fail in startAsync, and disposed drops any
        // result still queued by finish.
        setupDone = false;
        disposed = true;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        startAsync();
        new Thread(() -> {
            Inventory inventory = new Inventory();
            List<String> skus = moreItemSkus != null ? moreItemSkus : new ArrayList<>();
            if (querySkuDetails) {
                // Product details are read only when asked for. Each row is read as sku, title,
                // price text and currency, so {"c10", "10 credits", "4.99", "USD"} becomes a
                // product priced 4.99.
                for (String[] p : StoreBilling.getProducts(skus)) {
                    inventory.addProduct(new CreditProduct(p[0], p[1], Double.parseDouble(p[2]), p[3]));
                }
            }
            // Purchases are always read. Each token serves as both the purchase's sku and its
            // token, so Inventory looks purchases up by token.
            for (String token : StoreBilling.getPurchases()) {
                inventory.addPurchase(new Purchase(token, token));
            }
            finish(() -> listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory));
        }, "IabHelper inventory").start();
    }

    /**
     * Asks the store to sell the product; the listener gets the purchase only when it was paid.
     */
    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        startAsync();
        // A response of 1 gives IabResult(1, "Purchase not paid (response 1)") and a null
        // purchase. Only 0 hands over a Purchase whose sku and token are both the sku asked for.
        int response = StoreBilling.purchase(sku);
        IabResult result = response == BILLING_RESPONSE_RESULT_OK ? new IabResult(response, "Success")
                : new IabResult(response, "Purchase not paid (response " + response + ")");
        finish(() -> listener.onIabPurchaseFinished(result, result.isSuccess() ? new Purchase(sku, sku) : null));
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) throws IabAsyncInProgressException {
        startAsync();
        int response = StoreBilling.consume(purchase.getToken());
        finish(() -> listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku())));
    }

    /**
     * Synchronized so that checking and claiming the flag is one step, and two callers can't both
     * pass. A missing setup is the unchecked IllegalStateException; a busy helper is the checked
     * exception.
     */
    private synchronized void startAsync() throws IabAsyncInProgressException {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up");
        }
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Another async operation is in progress");
        }
        asyncInProgress = true;
    }

    private void finish(Runnable deliver) {
        // The flag is cleared before the listener runs, so a callback can start the next
        // operation. It is also cleared after dispose, when the result itself is dropped.
        mainHandler.post(() -> {
            synchronized (this) {
                asyncInProgress = false;
            }
            if (!disposed) {
                deliver.run();
            }
        });
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
