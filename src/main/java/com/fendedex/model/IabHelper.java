/*
 * Talks to the Play Store through PlayStore calls and reports every outcome as an IabResult.
 * startSetup must succeed first, because launchPurchaseFlow refuses to work until setupDone is
 * true. The buy flow then waits for the activity to pass its result to handleActivityResult.
 * Setup, inventory and consume work is posted to the main looper, so those listeners always answer
 * later on the main thread, even when the call came from another thread. The nested listener
 * classes hold the payment activity and chain setup into the inventory query, and the inventory
 * query into consumption.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.PlayStore;
import com.fendedex.sdk.r.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google Play in-app billing (API version 3) for the payment screen: setup, the buy flow (its screen
 * answers onActivityResult with request code 10001), the owned-purchase query and consumption. The
 * listeners are answered on the main thread.
 */
class IabHelper {
    private static final Logger logger = LoggerFactory.getLogger(IabHelper.class);

    /**
     * Passed as the API version to every PlayStore call.
     */
    static final int API_VERSION = 3;
    /**
     * Request code for the buy screen; handleActivityResult answers only results that carry it.
     */
    static final int RC_REQUEST = 10001;

    /**
     * Codes created by this helper itself, all negative; IabResult counts only 0 as success, so
     * each of these is a failure.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_NOT_SET_UP = -1008;

    private final String packageName;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only controls logDebug; warnings and info messages are logged regardless.
     */
    private boolean debug;
    /**
     * Written only by the posted setup task, on the main thread.
     */
    private boolean setupDone;
    /**
     * Set only once a buy screen has started, and cleared when its result is handled.
     */
    private PurchaseFinishedListener purchaseListener;
    /**
     * Item type of the running flow, passed to the Purchase built from its result.
     */
    private String purchaseItemType;

    IabHelper(Context context) {
        packageName = context.getApplicationContext().getPackageName();
    }

    void setDebug(boolean debug) {
        this.debug = debug;
    }

    private void logDebug(String message, Object arg) {
        if (debug) {
            logger.debug(message, arg);
        }
    }

    /** Checks that the Play Store bills in-app items for this package, then tells the listener. */
    void startSetup(final QueryInventoryListener listener) {
        // Posted so that the listener is called on the main thread, after startSetup has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = PlayStore.isBillingSupported(API_VERSION, packageName, "inapp");
                // Any response other than OK turns billing off, even after an earlier success.
                setupDone = response == PlayStore.RESULT_OK;
                logDebug("Billing setup response: {}", response);
                listener.onSetupFinished(new IabResult(response,
                        setupDone ? "Setup successful." : "Billing v3 not supported"));
            }
        });
    }

    /** Starts the Play Store's buy screen for sku with extraData as the developer payload. */
    void launchPurchaseFlow(Activity act, String sku, String itemType, PurchaseFinishedListener listener,
            String extraData) {
        if (!setupDone) {
            // Answered at once on the caller's thread, with no purchase.
            listener.onPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up"), null);
            return;
        }
        Bundle bundle = PlayStore.getBuyIntent(API_VERSION, packageName, sku, itemType, extraData);
        // A bundle without a response code counts as a bad response.
        int response = bundle.getInt(PlayStore.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
        if (response != PlayStore.RESULT_OK) {
            logger.warn("Unable to buy item {}, response {}", sku, response);
            listener.onPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        Intent buyIntent = bundle.getParcelable(PlayStore.BUY_INTENT);
        // Stored only after a good buy intent, so a failed launch leaves any earlier flow's
        // listener in place.
        purchaseListener = listener;
        purchaseItemType = itemType;
        logDebug("Launching buy intent for {}", sku);
        act.startActivityForResult(buyIntent, RC_REQUEST);
    }

    /**
     * Turns the buy screen's result into an IabResult and a Purchase for the purchase listener.
     * Returns false when the result is not the buy screen's (another request code, or no flow).
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving when no flow is running, are left to the
        // caller.
        if (requestCode != RC_REQUEST || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        // Cleared before answering, so each flow's listener is answered at most once.
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response extra is read as OK, and the resultCode alone then decides the
        // outcome.
        int response = data.getIntExtra(PlayStore.RESPONSE_CODE, PlayStore.RESULT_OK);
        logDebug("Purchase result code: {}", response);
        if (resultCode == Activity.RESULT_OK && response == PlayStore.RESULT_OK) {
            String purchaseData = data.getStringExtra(PlayStore.INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(PlayStore.INAPP_DATA_SIGNATURE);
            Purchase purchase = null;
            try {
                // If the data or signature is missing, or the Purchase constructor throws, the
                // flow ends as "Bad purchase data" instead of throwing.
                purchase = purchaseData == null || signature == null ? null
                        : new Purchase(purchaseItemType, purchaseData, signature);
            } catch (RuntimeException e) {
                logger.warn("Bad purchase data: {}", purchaseData, e);
            }
            if (purchase == null) {
                listener.onPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data"), null);
            } else {
                listener.onPurchaseFinished(new IabResult(PlayStore.RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen returned OK but the store reported a failure code, which is passed on
            // unchanged.
            listener.onPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Hands the owned in-app purchases to the listener. */
    void queryInventoryAsync(final InventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Purchase> purchases = new ArrayList<Purchase>();
                // Asks for owned in-app items only.
                Bundle owned = PlayStore.getPurchases(API_VERSION, packageName, "inapp", null);
                int response = owned.getInt(PlayStore.RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
                List<String> data = owned.getStringArrayList(PlayStore.INAPP_PURCHASE_DATA_LIST);
                List<String> signatures = owned.getStringArrayList(PlayStore.INAPP_DATA_SIGNATURE_LIST);
                if (response == PlayStore.RESULT_OK && data != null && signatures != null) {
                    // Stops at the shorter list, so lists of unequal length cannot cause an index
                    // error. An entry that fails to parse is skipped, and the rest are still
                    // returned.
                    for (int i = 0; i < data.size() && i < signatures.size(); ++i) {
                        try {
                            purchases.add(new Purchase("inapp", data.get(i), signatures.get(i)));
                        } catch (RuntimeException e) {
                            logger.warn("Bad owned purchase: {}", data.get(i), e);
                        }
                    }
                } else if (response == PlayStore.RESULT_OK) {
                    // An OK response without both lists is reported as a failure; the listener
                    // always gets a list, which is empty on failure.
                    response = IABHELPER_BAD_RESPONSE;
                }
                listener.onQueryInventoryFinished(new IabResult(response,
                        response == PlayStore.RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory"),
                        purchases);
            }
        });
    }

    /** Consumes an owned purchase so that its item can be bought again. */
    void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = IABHELPER_MISSING_TOKEN;
                // Without a token, the store is not called and the result is the missing-token
                // code.
                if (purchase.token != null && !purchase.token.isEmpty()) {
                    response = PlayStore.consumePurchase(API_VERSION, packageName, purchase.token);
                }
                listener.onConsumeFinished(purchase, new IabResult(response,
                        (response == PlayStore.RESULT_OK ? "Consumed " : "Error consuming ") + purchase.sku));
            }
        });
    }

    /** Answers launchPurchaseFlow. */
    interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Setup finished: on success shows the Google button, closes the loading dialog and queries the
     * owned purchases through the activity's inventoryListener; on failure the button stays hidden.
     */
    static class QueryInventoryListener {
        private final FendeDexPayActivity activity;

        QueryInventoryListener(FendeDexPayActivity activity) {
            this.activity = activity;
        }

        void onSetupFinished(IabResult result) {
            logger.debug("Setup finished: {}", result);
            // The loading dialog is cancelled whether setup succeeded or not.
            if (activity.progressDialog != null) {
                activity.progressDialog.cancel();
            }
            // A null iabHelper on the activity stops the chain here, as it does in the other
            // listeners.
            if (result.isFailure() || activity.iabHelper == null) {
                logger.warn("Google Play billing unavailable: {}", result);
                return;
            }
            View button = activity.findViewById(R.id.fendedex_pay_google);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(activity);
            // A successful setup leads straight into the owned-purchase query.
            activity.iabHelper.queryInventoryAsync(activity.inventoryListener);
        }
    }

    /**
     * Owned purchases left from earlier runs: consumes each through the activity's consumeListener. One
     * still saved (paid, not confirmed) is first confirmed with the server, off the main thread; only
     * when the server confirms it is it removed, recorded and consumed, else it stays for the next setup.
     */
    static class InventoryListener {
        private final FendeDexPayActivity activity;

        InventoryListener(FendeDexPayActivity activity) {
            this.activity = activity;
        }

        void onQueryInventoryFinished(IabResult result, List<Purchase> purchases) {
            logger.debug("Query inventory finished: {}", result);
            if (result.isFailure() || activity.iabHelper == null) {
                return;
            }
            for (final Purchase purchase : purchases) {
                // An owned purchase that is not saved locally is consumed without asking the
                // server.
                if (!AppUtils.isPurchaseSaved(purchase.data)) {
                    activity.iabHelper.consumeAsync(purchase, activity.consumeListener);
                    continue;
                }
                // The server call runs on the activity's executor, off the main thread.
                FendeDexPayActivity.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject confirmed = AppUtils.answerData(
                                AccountApi.finishGoogleOrder(purchase.data, purchase.signature, null));
                        // Without a confirmation, the purchase stays saved and unconsumed until
                        // the next inventory query.
                        if (confirmed == null) {
                            return;
                        }
                        // The purchase is removed and reported before consumption starts.
                        // consumeAsync posts to the main looper, so the consume listener still
                        // answers on the main thread.
                        AppUtils.removePurchase(purchase.data);
                        AppUtils.notifyPurchased(PayResult.fromJson(confirmed).productId);
                        activity.iabHelper.consumeAsync(purchase, activity.consumeListener);
                    }
                });
            }
        }
    }

    /** Logs a consumption; a consumed purchase is no longer kept as pending. */
    static class ConsumeFinishedListener {
        private final FendeDexPayActivity activity;

        ConsumeFinishedListener(FendeDexPayActivity activity) {
            this.activity = activity;
        }

        void onConsumeFinished(Purchase purchase, IabResult result) {
            logger.info("Consumption finished for {} in {}: {}", purchase.sku, activity, result);
            if (result.isSuccess()) {
                // Only a successful consume removes the saved record; a failed one leaves it in
                // place.
                AppUtils.removePurchase(purchase.data);
            }
        }
    }
}
