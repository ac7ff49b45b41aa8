// Stand-in for the Google Play Store's in-app billing service (API version 3) and its buy screen:
// only what IabHelper calls. Purchases are kept in memory; the buy screen answers unpaid (user
// cancelled) unless a test's own call setPaid(true) was made.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The billing service (isBillingSupported, getBuyIntent, getPurchases, consumePurchase) and, for the
 * host, the buy screen's answer to a buy intent (answer).
 */
public final class PlayStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

    private static volatile boolean paid;
    private static KeyPair keys;
    /** Owned, not yet consumed purchases by purchase token. */
    private static final Map<String, Owned> owned = new LinkedHashMap<>();

    private record Owned(String packageName, String sku, String data, String signature) { }

    private PlayStore() {
    }

    /** Tests only: whether the buy screen's user pays. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is supported here; Google Play also accepts "subs" for subscriptions.
        return apiVersion >= 3 && packageName != null && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** RESPONSE_CODE and, when it is RESULT_OK, BUY_INTENT: the buy screen's Intent. */
    public static Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        int code = isBillingSupported(apiVersion, packageName, type);
        // Any non-empty SKU is accepted, whereas Google Play answers RESULT_ITEM_UNAVAILABLE for a
        // SKU that is not on sale.
        if (code == RESULT_OK && (sku == null || sku.isEmpty())) {
            code = RESULT_DEVELOPER_ERROR;
        }
        synchronized (owned) {
            for (Owned o : owned.values()) {
                if (code == RESULT_OK && o.packageName.equals(packageName) && o.sku.equals(sku)) {
                    code = RESULT_ITEM_ALREADY_OWNED;
                }
            }
        }
        bundle.putInt(RESPONSE_CODE, code);
        if (code == RESULT_OK) {
            // BUY_INTENT holds a plain Intent here, whereas Google Play puts a PendingIntent that
            // the app starts with startIntentSenderForResult.
            Intent intent = new Intent(ACTION_BUY).setPackage("com.android.vending");
            intent.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
            intent.putExtra("developerPayload", developerPayload);
            bundle.putParcelable(BUY_INTENT, intent);
        }
        return bundle;
    }

    /** RESPONSE_CODE and the owned purchases of the package (all at once: no continuation token). */
    public static Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        int code = isBillingSupported(apiVersion, packageName, type);
        bundle.putInt(RESPONSE_CODE, code);
        if (code == RESULT_OK) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                for (Owned o : owned.values()) {
                    if (o.packageName.equals(packageName)) {
                        data.add(o.data);
                        signatures.add(o.signature);
                    }
                }
            }
            // Only the data and signature lists are returned; Google Play also returns
            // INAPP_PURCHASE_ITEM_LIST with the SKUs and, when more remain,
            // INAPP_CONTINUATION_TOKEN.
            bundle.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
            bundle.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        }
        return bundle;
    }

    public static int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (owned) {
            Owned o = owned.get(purchaseToken);
            if (apiVersion < 3 || o == null || !o.packageName.equals(packageName)) {
                return RESULT_ITEM_NOT_OWNED;
            }
            owned.remove(purchaseToken);
            return RESULT_OK;
        }
    }

    /**
     * Host only: what the buy screen started with buyIntent hands back to onActivityResult (its
     * result code and data). Paid: RESULT_OK with the signed purchase JSON, and the item is owned.
     */
    public static Instrumentation.ActivityResult answer(Intent buyIntent) {
        Intent data = new Intent();
        if (!paid) {
            data.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        String packageName = buyIntent.getStringExtra("packageName");
        String sku = buyIntent.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        JsonObject json = new JsonObject();
        json.addProperty("orderId", "GPA." + Math.abs(token.hashCode()));
        json.addProperty("packageName", packageName);
        json.addProperty("productId", sku);
        json.addProperty("purchaseTime", System.currentTimeMillis());
        json.addProperty("purchaseState", 0);
        json.addProperty("developerPayload", buyIntent.getStringExtra("developerPayload"));
        json.addProperty("purchaseToken", token);
        String purchaseData = json.toString();
        String signature = sign(purchaseData);
        synchronized (owned) {
            owned.put(token, new Owned(packageName, sku, purchaseData, signature));
        }
        data.putExtra(RESPONSE_CODE, RESULT_OK);
        data.putExtra(INAPP_PURCHASE_DATA, purchaseData);
        data.putExtra(INAPP_DATA_SIGNATURE, signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** SHA1withRSA signature, Base64, with the store's own key. */
    private static synchronized String sign(String purchaseData) {
        try {
            // The key pair is made in this process on first use, so signatures verify only against
            // its public key, whereas Google Play signs with the key of the app's developer
            // account.
            if (keys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            }
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
