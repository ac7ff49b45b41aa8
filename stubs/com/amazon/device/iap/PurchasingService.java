// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap): only what this SDK calls.
// Each request is answered to the registered listener, posted on the main Looper as the real SDK does.
// The Appstore catalog is what the host registers with setCatalog (empty until then: no product on
// sale); a purchase FAILS (unpaid) unless a test's own call setPaid(true) was made.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Amazon's purchasing entry point: every call returns a RequestId and answers the listener later. */
public final class PurchasingService {
    /** The stand-in never charges anyone: it always runs as the sandbox. */
    public static final boolean IS_SANDBOX_MODE = true;

    private static final UserData USER = new UserData("amzn1.account." + UUID.randomUUID());
    private static final Set<String> catalog = Collections.synchronizedSet(new HashSet<String>());
    private static final List<Receipt> receipts = new ArrayList<Receipt>();
    private static int reportedReceipts;
    private static volatile boolean paid;
    private static volatile PurchasingListener listener;

    private PurchasingService() {
    }

    /** Host only: the SKUs that the Appstore sells for the app (replaces the earlier catalog). */
    public static void setCatalog(Set<String> skus) {
        synchronized (catalog) {
            catalog.clear();
            catalog.addAll(skus);
        }
    }

    /** Tests only: whether the customer pays for a purchase. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The listener that gets every later answer (replaces the earlier one). */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The Context is ignored in this stub and only the listener is kept, whereas Amazon's SDK
        // uses the Context to reach the Appstore.
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        answer(l -> l.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, USER)));
        return id;
    }

    /** Receipts of the customer: all of them when reset, else those not reported yet. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> list;
        synchronized (receipts) {
            // All unreported receipts go out in one response, whereas Amazon pages large results
            // and the caller asks again while hasMore is true.
            list = new ArrayList<Receipt>(receipts.subList(reset ? 0 : reportedReceipts, receipts.size()));
            reportedReceipts = receipts.size();
        }
        answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, list)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> products = new LinkedHashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            if (catalog.contains(sku)) {
                products.put(sku, new Product(sku));
            } else {
                unavailable.add(sku);
            }
        }
        answer(l -> l.onProductDataResponse(new ProductDataResponse(id,
                ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        // Buying a SKU again here always succeeds with one more receipt, whereas Amazon answers
        // ALREADY_PURCHASED for an entitlement the customer already owns.
        if (!catalog.contains(sku)) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (!paid) {
            status = PurchaseResponse.RequestStatus.FAILED;
        } else {
            receipt = new Receipt(UUID.randomUUID().toString(), sku);
            synchronized (receipts) {
                receipts.add(receipt);
            }
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        }
        final Receipt finalReceipt = receipt;
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(id, status, finalReceipt, USER)));
        return id;
    }

    private static void answer(final Consumer<PurchasingListener> call) {
        final PurchasingListener target = listener;
        if (target == null) {
            throw new IllegalStateException("PurchasingService.registerListener was not called");
        }
        new Handler(Looper.getMainLooper()).post(() -> call.accept(target));
    }
}
