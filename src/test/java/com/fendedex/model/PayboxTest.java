/*
 * Drives the paybox round trip under Robolectric. The game's payment screen, with "Other pay" as
 * its only pay type, starts a VIEW intent for the paybox. The test routes that intent to
 * PayboxActivity by hand. PayboxActivity then opens its own payment screen, and that screen's
 * result is relayed back up two levels through TestHost.answer. setUp registers a package with the
 * paybox's name so the other-pay button can appear, and orders are created and marked paid on the
 * AccountServer that TestHost.server starts.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.fendedex.sdk.r.R;
import com.fendedex.server.AccountServer;
import com.mol.payment.MOLPayment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Other pay: the game's screen hands the order to the paybox app, whose PayboxActivity pays it on its
 * own payment screen and hands the signed result back.
 */
@RunWith(RobolectricTestRunner.class)
public class PayboxTest {
    /**
     * Server for the current test; newestOrderId names the order that the paybox's toast must
     * confirm.
     */
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        AppUtils.setProperty("pay_types", "Other pay");
        // Installing a package under the paybox's name is what makes the game's screen treat the
        // paybox as present; the last test deletes it to reach the other branch.
        PackageInfo paybox = new PackageInfo();
        paybox.packageName = "com.fendedex.paybox";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(paybox);
    }

    @After
    public void tearDown() {
        // The paid flag is static state set through MOLPayment.setPaid, so it is cleared after
        // each test or it would leak into the next one.
        MOLPayment.setPaid(false);
    }

    /**
     * The other-pay button shows only once the screen has loaded its channels, hence the wait; the
     * returned intent is the one the screen started with request code 10002.
     */
    private static Intent launchPaybox(FendeDexPayActivity game) throws Exception {
        TestHost.waitUntil(() -> game.findViewById(R.id.fendedex_pay_other).getVisibility() == View.VISIBLE);
        game.findViewById(R.id.fendedex_pay_other).performClick();
        return TestHost.started(game, 10002);
    }

    /** Android routes the VIEW intent of the paybox's scheme and package to its PayboxActivity. */
    private static PayboxActivity openPaybox(Intent intent) {
        // Copies the intent so its data and extras stay exactly as the game sent them, and names
        // PayboxActivity explicitly because buildActivity starts the class it is given rather than
        // resolving the intent.
        Intent routed = new Intent(intent).setComponent(
                new ComponentName(RuntimeEnvironment.getApplication(), PayboxActivity.class));
        return Robolectric.buildActivity(PayboxActivity.class, routed).setup().get();
    }

    @Test
    public void gamePaysThroughThePayboxWithMolAndIsPaidOnce() throws Exception {
        FendeDexPayActivity game = TestHost.openPayScreen("com.fendedex.gem500");
        Intent toPaybox = launchPaybox(game);
        // The game's VIEW intent uses the paybox scheme with the paybox's package as host, which
        // openPaybox mimics when it routes the intent.
        assertEquals("fendedexpay://com.fendedex.paybox", toPaybox.getDataString());

        PayboxActivity paybox = openPaybox(toPaybox);
        // PayboxActivity forwards the order by starting the SDK's payment screen with
        // AppUtils.PAY_REQUEST_CODE, and the inner screen is built from exactly that intent.
        Intent toPay = TestHost.started(paybox, AppUtils.PAY_REQUEST_CODE);
        FendeDexPayActivity screen = Robolectric.buildActivity(FendeDexPayActivity.class, toPay).setup().get();
        assertEquals("the paybox offers MOL and MyCard only", View.GONE,
                screen.findViewById(R.id.fendedex_pay_other).getVisibility());
        // The paid flag makes the MOL channel report success; clickChannel with true also marks
        // the new server order paid, so both sides agree.
        MOLPayment.setPaid(true);
        TestHost.clickChannel(server, screen, R.id.fendedex_pay_mol, true);
        // Confirmation finishes off the main thread, so the test polls until the inner screen
        // closes itself.
        TestHost.waitUntil(screen::isFinishing);

        // The inner screen's result reaches the paybox, which toasts the server's newest order id
        // and finishes; the paybox's result then reaches the game, which must finish OK with its
        // original product id.
        TestHost.answer(paybox, toPay, screen);
        assertEquals("Payment done: order " + server.newestOrderId(), ShadowToast.getTextOfLatestToast());
        assertTrue(paybox.isFinishing());
        TestHost.answer(game, toPaybox, paybox);
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        assertEquals("com.fendedex.gem500", shadowOf(game).getResultIntent().getStringExtra("productId"));

        AppUtils.setProperty("pay_types", "Other pay");
        FendeDexPayActivity again = TestHost.openPayScreen("com.fendedex.gem500");
        // The second game is handed the same finished paybox result again, carrying an order
        // already accepted once, so it must end cancelled instead of granting the product twice.
        TestHost.answer(again, launchPaybox(again), paybox);
        assertEquals("an order is accepted once", Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void blankParamOrMissingResultEndInFailure() throws Exception {
        // A blank pay_param with no data URI is refused: the paybox toasts "not support" and
        // finishes.
        PayboxActivity paybox = openPaybox(new Intent().putExtra("pay_param", " "));
        assertEquals("not support", ShadowToast.getTextOfLatestToast());
        assertTrue(paybox.isFinishing());

        FendeDexPayActivity game = TestHost.openPayScreen("com.fendedex.gem100");
        // An OK result whose intent has no extras must still count as a failed order and show the
        // order error toast.
        shadowOf(game).receiveResult(launchPaybox(game), Activity.RESULT_OK, new Intent());
        assertEquals("The order failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePayboxTheSavedApkShowsTheInstallInfo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.fendedex.paybox");
        // With the paybox uninstalled but a file named sign_paybox in the SDK's save path, the
        // screen hides the other-pay button and shows payment_info instead.
        new File(AppUtils.getSaveFilePath(RuntimeEnvironment.getApplication()), "sign_paybox").createNewFile();
        FendeDexPayActivity game = TestHost.openPayScreen("com.fendedex.gem100");
        assertEquals(View.GONE, game.findViewById(R.id.fendedex_pay_other).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.payment_info).getVisibility());
    }
}
