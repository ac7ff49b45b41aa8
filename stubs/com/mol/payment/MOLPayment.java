// Stand-in for the MOL payment SDK (com.mol.payment): only what this SDK calls.
// pay answers the listener on the main Looper with the request's values, a paymentId and "result":
// "A10000" when paid, "A20001" for a request without credentials, reference or amount, and
// "A70001" (the customer did not pay) unless a test's own call setPaid(true) was made.
package com.mol.payment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/** One merchant's MOL payments: pay takes referenceId, amount (long), currencyCode and customerId. */
public class MOLPayment {
    public static final String RESULT_PAID = "A10000";
    public static final String RESULT_BAD_REQUEST = "A20001";
    public static final String RESULT_NOT_PAID = "A70001";

    private static volatile boolean testMode;
    private static volatile boolean paid;

    private final String secretKey;
    private final String applicationCode;

    public MOLPayment(Activity activity, String secretKey, String applicationCode) {
        this.secretKey = secretKey;
        this.applicationCode = applicationCode;
    }

    /** Test mode charges nothing; its payment ids start with "TEST-". */
    public static void setTestMode(boolean value) {
        testMode = value;
    }

    /** Tests only: whether the customer pays. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void pay(Activity activity, Bundle request, final PaymentListener listener) {
        final Bundle result = new Bundle();
        String referenceId = request.getString("referenceId");
        long amount = request.getLong("amount");
        result.putString("referenceId", referenceId);
        result.putString("amount", String.valueOf(amount));
        result.putString("currencyCode", request.getString("currencyCode"));
        result.putString("customerId", request.getString("customerId"));
        result.putString("paymentId", (testMode ? "TEST-" : "") + UUID.randomUUID());
        String code = RESULT_PAID;
        if (isEmpty(secretKey) || isEmpty(applicationCode) || isEmpty(referenceId) || amount <= 0) {
            code = RESULT_BAD_REQUEST;
        } else if (!paid) {
            code = RESULT_NOT_PAID;
        }
        result.putString("result", code);
        final int resultCode = RESULT_PAID.equals(code) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onBack(resultCode, result));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
