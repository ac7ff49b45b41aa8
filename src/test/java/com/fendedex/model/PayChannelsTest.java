/*
 * Drives each payment channel twice, unpaid then paid, through pay(), which sets pay_types to that
 * one channel, opens the screen with TestHost and clicks its button. Channels with an outside
 * screen answer the started intent with their SDK's reply, and assertOutcome then waits for either
 * the OK result or the error toast. The paid switches are static flags on the SDK classes, so
 * restore() clears them and puts pay_types back after every test.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.PlayStore;
import com.fendedex.sdk.r.R;
import com.fendedex.server.AccountServer;
import com.mol.payment.MOLPayment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * The Google Play, Amazon, MOL and MyCard channels of the payment screen, as a game drives them: the
 * unpaid purchase ends in the error toast, the paid one (stand-in paid, server order marked paid)
 * ends OK with the product.
 */
@RunWith(RobolectricTestRunner.class)
public class PayChannelsTest {
    private static final String PRODUCT = "com.fendedex.gem100";
    /**
     * Each channel test loops over these in order, so every channel's unpaid run happens before
     * its paid run.
     */
    private static final boolean[] UNPAID_THEN_PAID = {false, true};

    private AccountServer server;
    private String payTypes;

    @Before
    public void startServer() throws Exception {
        server = TestHost.server();
        // Saved per test so restore() can put it back, since pay() overwrites it.
        payTypes = AppUtils.getProperty("pay_types", "");
    }

    @After
    public void restore() {
        AppUtils.setProperty("pay_types", payTypes);
        // These paid flags are static, so without this reset they would carry into the next test.
        PlayStore.setPaid(false);
        PurchasingService.setPaid(false);
        MOLPayment.setPaid(false);
        MyCardSDK.setPaid(false);
    }

    @Test
    public void googlePlay() throws Exception {
        for (boolean paid : UNPAID_THEN_PAID) {
            PlayStore.setPaid(paid);
            FendeDexPayActivity activity = pay("Google Play", R.id.fendedex_pay_google, paid);
            Intent buy = TestHost.started(activity, 10001);
            // The Play purchase carries the server's newest order id as developerPayload, which
            // ties it to the order the click created.
            assertEquals(server.newestOrderId(), buy.getStringExtra("developerPayload"));
            TestHost.answer(activity, buy, PlayStore.answer(buy));
            assertOutcome(activity, paid);
        }
    }

    @Test
    public void googlePurchaseRefusedByTheServerStaysOwnedUntilConfirmed() throws Exception {
        // not googlePlay's product: its confirmed purchase stays owned until a later setup consumes it
        String product = "com.fendedex.gem500";
        PlayStore.setPaid(true);
        AppUtils.setProperty("pay_types", "Google Play");
        FendeDexPayActivity activity = TestHost.openPayScreen(product);
        // Clicked with false, so the server order stays unpaid even though PlayStore charges; the
        // server then refuses the purchase and the screen shows the error.
        TestHost.clickChannel(server, activity, R.id.fendedex_pay_google, false);
        String orderId = server.newestOrderId();
        Intent buy = TestHost.started(activity, 10001);
        Instrumentation.ActivityResult bought = PlayStore.answer(buy);
        // The purchase JSON is kept so it can be looked up later among the owned purchases.
        String purchase = bought.getResultData().getStringExtra(PlayStore.INAPP_PURCHASE_DATA);
        TestHost.answer(activity, buy, bought);
        assertOutcome(activity, false);
        assertTrue("owned", owned().contains(purchase));

        // Reopening reruns setup, which checks owned purchases with the server; while the order is
        // unpaid, the purchase stays owned.
        reopen(product);
        assertTrue("still owned while the server refuses", owned().contains(purchase));

        // Once the order is marked paid, the next setup confirms and consumes the purchase and
        // records its product under fendedex_last_purchase.
        server.markPaid(orderId);
        reopen(product);
        assertFalse("consumed once confirmed", owned().contains(purchase));
        assertEquals(product, AppUtils.getPref("fendedex_last_purchase", null));
    }

    /** Opens the payment screen again and waits for the confirmations and consumptions of its setup. */
    private static void reopen(String product) throws Exception {
        // Counts the tasks scheduled before opening, then waits until new ones have been added and
        // every task has completed; checking only completion could pass before setup has scheduled
        // anything.
        ThreadPoolExecutor executor = FendeDexPayActivity.executor;
        long scheduled = executor.getTaskCount();
        TestHost.openPayScreen(product);
        TestHost.waitUntil(() -> executor.getTaskCount() > scheduled
                && executor.getCompletedTaskCount() == executor.getTaskCount());
        // Idling the main looper runs any UI work those tasks posted before the caller inspects
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> owned() {
        // Lists the inapp purchases PlayStore holds for this app's package, read from
        // INAPP_PURCHASE_DATA_LIST.
        return PlayStore.getPurchases(3, RuntimeEnvironment.getApplication().getPackageName(), "inapp", null)
                .getStringArrayList(PlayStore.INAPP_PURCHASE_DATA_LIST);
    }

    @Test
    public void amazon() throws Exception {
        // The catalog must contain the product; amazonHidesItsButtonWithoutProducts shows that an
        // empty catalog hides the button.
        PurchasingService.setCatalog(Collections.singleton(PRODUCT));
        for (boolean paid : UNPAID_THEN_PAID) {
            PurchasingService.setPaid(paid);
            assertOutcome(pay("Amazon", R.id.fendedex_pay_amazon, paid), paid);
        }
    }

    @Test
    public void amazonHidesItsButtonWithoutProducts() throws Exception {
        PurchasingService.setCatalog(Collections.<String>emptySet());
        AppUtils.setProperty("pay_types", "Amazon");
        FendeDexPayActivity activity = TestHost.openPayScreen(PRODUCT);
        // Button visibility is only final once setup ends, so the spinner is waited out first.
        TestHost.waitUntil(() -> !activity.progressDialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.fendedex_pay_amazon).getVisibility());
    }

    @Test
    public void mol() throws Exception {
        for (boolean paid : UNPAID_THEN_PAID) {
            MOLPayment.setPaid(paid);
            assertOutcome(pay("MOL", R.id.fendedex_pay_mol, paid), paid);
        }
    }

    @Test
    public void myCard() throws Exception {
        for (boolean paid : UNPAID_THEN_PAID) {
            MyCardSDK.setPaid(paid);
            FendeDexPayActivity activity = pay("MyCard", R.id.fendedex_pay_mycard, paid);
            // MyCard shows a MessageDialog first; its positive button closes it and then starts
            // MyCard's screen with request code 9999.
            TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
            Dialog tips = ShadowDialog.getLatestDialog();
            tips.findViewById(R.id.message_positive).performClick();
            assertFalse("tips closed", tips.isShowing());
            Intent payIntent = TestHost.started(activity, 9999);
            TestHost.answer(activity, payIntent, MyCardSDK.answer(payIntent));
            assertOutcome(activity, paid);
        }
    }

    /** Opens the payment screen with only payType enabled and clicks the channel's button (TestHost). */
    private FendeDexPayActivity pay(String payType, int buttonId, boolean paid) throws Exception {
        AppUtils.setProperty("pay_types", payType);
        FendeDexPayActivity activity = TestHost.openPayScreen(PRODUCT);
        // paid also goes to clickChannel, which, for the paid run, leads to the server order being
        // marked paid.
        TestHost.clickChannel(server, activity, buttonId, paid);
        return activity;
    }

    /** Paid: finished OK with the product; unpaid (always the first run of a test): the error toast. */
    private static void assertOutcome(FendeDexPayActivity activity, boolean paid) throws Exception {
        if (paid) {
            TestHost.waitUntil(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(PRODUCT, shadowOf(activity).getResultIntent().getStringExtra("productId"));
        } else {
            String error = activity.getString(R.string.CODE_ORDER_ERROR);
            // Waits for this exact error text, so any other toast keeps waitUntil waiting.
            TestHost.waitUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            assertTrue("still open", !activity.isFinishing());
        }
    }
}
