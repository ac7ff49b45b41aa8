/*
 * Receives Amazon in-app purchasing callbacks for the payment screen. The user data response
 * caches the Amazon user id. The product data response reports availability through the callback
 * and closes the progress dialog. The purchase response looks up the order recorded for its
 * request id, then confirms the receipt with the account server on a background thread. Back on
 * the UI thread it either shows an error or finishes the payment with the server's result and
 * signed data.
 */
package com.fendedex.model;

import android.app.ProgressDialog;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amazon's answers for the payment screen: tells the callback whether the app's products are on sale
 * (and closes the loading dialog), and confirms a successful purchase with the account server.
 */
final class AmazonPurchaseListener implements PurchasingListener {
    private static final Logger logger = LoggerFactory.getLogger(AmazonPurchaseListener.class);

    private final FendeDexPayActivity activity;
    private final ProgressDialog progressDialog;
    private final ArgCallback<Boolean> callback;
    /**
     * Set only by a successful user data response and null until then; it fills the receipt's user
     * id when a purchase response carries no user data.
     */
    private String userId;

    AmazonPurchaseListener(FendeDexPayActivity activity, ProgressDialog progressDialog,
            ArgCallback<Boolean> callback) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.callback = callback;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        logger.info("onUserDataResponse: {} {}", response.getRequestId(), response.getRequestStatus());
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            userId = response.getUserData().getUserId();
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        logger.info("onProductDataResponse: {} {} unavailable:{}", response.getRequestId(),
                response.getRequestStatus(), response.getUnavailableSkus());
        // True when at least one product Amazon returned has a sku in the server's product map;
        // e.g. server skus {a, b} and Amazon products {b, c} give true. A failed request or
        // missing app info gives false.
        boolean available = false;
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL
                && AppUtils.getProductMap() != null) {
            for (Product product : response.getProductData().values()) {
                available |= AppUtils.getProductMap().containsKey(product.getSku());
            }
        }
        // The callback runs on every response, failures included, and before the dialog is
        // cancelled.
        callback.callback(available);
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        logger.info("onPurchaseUpdatesResponse: {} {} receipts:{}", response.getRequestId(),
                response.getRequestStatus(), response.getReceipts());
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The request id ties this response to the order the activity recorded under that id; an
        // unknown id yields null.
        final String orderId = activity.requestOrders.get(response.getRequestId().toString());
        logger.info("onPurchaseResponse: {} {} order:{}", response.getRequestId(), response.getRequestStatus(),
                orderId);
        // A status other than successful, or a response with no recorded order, ends in the
        // activity's error display without contacting the server.
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL || orderId == null) {
            activity.showError();
            return;
        }
        final JsonObject receipt = new JsonObject();
        receipt.addProperty("receiptId", response.getReceipt().getReceiptId());
        receipt.addProperty("userId", response.getUserData() != null ? response.getUserData().getUserId() : userId);
        receipt.addProperty("orderId", orderId);
        // The network confirmation runs on AppUtils' shared executor, off the thread that
        // delivered this callback; only the result handling goes back to the UI thread.
        AppUtils.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                JsonObject cfmResult = null;
                // try the confirmation up to three times
                for (int trycount = 0; trycount < 3 && cfmResult == null; ++trycount) {
                    cfmResult = AccountApi.finishAmazonOrder(receipt.toString());
                }
                PayResult confirmed = null;
                String signedData = null;
                try {
                    // Only code 1000 counts as confirmed. A missing or malformed answer, or data
                    // that fails to parse, leaves confirmed null and so leads to showError;
                    // signedData is optional and may stay null.
                    if (cfmResult != null && cfmResult.has("code") && cfmResult.get("code").getAsInt() == 1000) {
                        confirmed = PayResult.fromJson(cfmResult.getAsJsonObject("data"));
                        if (cfmResult.has("signedData")) {
                            signedData = cfmResult.get("signedData").getAsString();
                        }
                    }
                } catch (RuntimeException e) {
                    logger.warn("Exception", e);
                }
                final PayResult finalCfmResult = confirmed;
                final String finalSignedData = signedData;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finalCfmResult == null) {
                            activity.showError();
                        } else {
                            AppUtils.finishPay(activity, true, finalCfmResult.productId, finalCfmResult.payload,
                                    finalSignedData);
                        }
                    }
                });
            }
        });
    }
}
