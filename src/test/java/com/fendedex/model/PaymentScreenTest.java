/*
 * Exercises FendeDexPayActivity opened the way a game opens it. It covers the debug channel end to
 * end against the AccountServer, the cancel paths, the order errors, orientation handling and the
 * FlowLayout that lines up the channel buttons. setUp saves the global debug and landscape
 * properties and restore writes them back. Each test also sets pay_types, app_key and debug before
 * opening a screen. Clicks that create orders go through TestHost.clickForOrder, so a test can
 * mark an order paid on the server before the screen handles the reply.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fendedex.sdk.r.R;
import com.fendedex.server.AccountServer;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {
    private AccountServer server;
    /**
     * Values of debug and landscape from before the test; AppUtils properties outlive a single
     * test, so restore puts these back.
     */
    private String debug;
    private String landscape;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        debug = AppUtils.getProperty("debug", "false");
        landscape = AppUtils.getProperty("landscape", "false");
        AppUtils.setProperty("pay_types", "");
        AppUtils.setProperty("landscape", "false");
        AppUtils.setProperty("app_key", "fdx-demo-key-160226");
        // With debug set to true the fendedex_pay_debug button is available. This app_key is one
        // the server accepts, and the refused case later swaps it for another key.
        AppUtils.setProperty("debug", "true");
    }

    @After
    public void restore() {
        AppUtils.setProperty("debug", debug);
        AppUtils.setProperty("landscape", landscape);
    }

    /**
     * Opens the debug confirmation dialog, presses the given button and then idles the main
     * looper. The dialog posts its click as a message, so idling lets that click and whatever it
     * schedules run before the caller checks.
     */
    private static void confirmDebugPay(FendeDexPayActivity activity, int button) {
        activity.findViewById(R.id.fendedex_pay_debug).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void debugPayEndsOkWithProductPayloadAndSignedData() throws Exception {
        FendeDexPayActivity activity = TestHost.openPayScreen("com.fendedex.gem100");
        assertEquals("Price: US$ 0.99", ((TextView) activity.findViewById(R.id.fendedex_payment_price)).getText());
        assertEquals("Contact: support@fendedex.example",
                ((TextView) activity.findViewById(R.id.fendedex_contact_id)).getText());
        assertFalse("loading closes once the channels are known", activity.progressDialog.isShowing());

        activity.findViewById(R.id.fendedex_pay_debug).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the click's own message runs inside clickForOrder and the rest of the main looper
        // waits. The server order therefore exists and is marked paid before waitUntil lets the
        // screen handle the server's answer.
        TestHost.clickForOrder(server, () -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog hands its click on by a message
        }, true);
        TestHost.waitUntil(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.fendedex.gem100", result.getStringExtra("productId"));
        assertEquals("payload-1", result.getStringExtra("payload"));
        // signedData is Base64 of the order JSON, encrypted so that the server app's pubKey
        // decrypts it; parsing the decrypted bytes must give back the product id.
        byte[] order = Decryptor.decrypt(Base64Codec.decode(result.getStringExtra("signedData")),
                AppUtils.getServerAppInfo().pubKey);
        assertEquals("com.fendedex.gem100", JsonParser.parseString(new String(order, StandardCharsets.UTF_8))
                .getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void unknownProductOrNoOrderEndsCancelled() {
        // An unknown product id and an intent without a payOrder extra both make the screen finish
        // at once, cancelled, with "initFail" as the productId extra.
        for (String productId : new String[] { "com.fendedex.unknown", null }) {
            FendeDexPayActivity activity = TestHost.openPayScreen(productId);
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals("initFail", shadowOf(activity).getResultIntent().getStringExtra("productId"));
        }
    }

    @Test
    public void backButtonAndBackKeyEndCancelled() {
        FendeDexPayActivity activity = TestHost.openPayScreen("com.fendedex.gem100");
        activity.findViewById(R.id.payment_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = TestHost.openPayScreen("com.fendedex.gem500");
        // onKeyDown must report the back key as handled, finish cancelled and still return the
        // product id of the open order.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("com.fendedex.gem500", shadowOf(activity).getResultIntent().getStringExtra("productId"));
    }

    @Test
    public void declinedUnpaidOrRefusedDebugPayShowsTheOrderError() throws Exception {
        // Three failure paths share one check: declining the dialog, confirming an order the
        // server was never told is paid, and confirming with an app_key the server refuses. Each
        // must toast the order error, keep the screen open and close the loading dialog.
        FendeDexPayActivity activity = TestHost.openPayScreen("com.fendedex.gem100");
        confirmDebugPay(activity, DialogInterface.BUTTON_NEGATIVE);
        assertOrderError(activity);

        confirmDebugPay(activity, DialogInterface.BUTTON_POSITIVE);
        assertOrderError(activity);

        AppUtils.setProperty("app_key", "not-the-app-key");
        confirmDebugPay(activity, DialogInterface.BUTTON_POSITIVE);
        assertOrderError(activity);
    }

    private static void assertOrderError(FendeDexPayActivity activity) throws InterruptedException {
        // The toast follows a server round trip off the main thread, so the check polls; the reset
        // at the end lets the next case wait for a fresh toast.
        TestHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The order failed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(activity.progressDialog.isShowing());
        ShadowToast.reset();
    }

    @Test
    public void landscapeGameOnAnUprightDeviceShowsTheScreenOnceTurned() {
        AppUtils.setProperty("landscape", "true");
        ActivityController<FendeDexPayActivity> controller = TestHost.payScreen("com.fendedex.gem100");
        // When landscape is required and the device is still upright, the screen has no content
        // yet, so the price view is missing.
        assertNull(controller.get().findViewById(R.id.fendedex_payment_price));

        RuntimeEnvironment.setQualifiers("+land");
        // Switching the qualifiers to land and applying the configuration change inflates the
        // content, with the price and the debug button shown.
        controller.configurationChange();
        assertEquals("Price: US$ 0.99",
                ((TextView) controller.get().findViewById(R.id.fendedex_payment_price)).getText());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fendedex_pay_debug).getVisibility());
    }

    /**
     * Checks a grid with perLine columns: button i belongs to the line whose first button has
     * index i - i % perLine, and it sits i % perLine cells right of that button, a cell being the
     * button width plus both margins. With perLine 2, MyCard (i = 1) is one cell right of MOL and
     * debug (i = 2) starts a second line.
     */
    private static void assertLines(FendeDexPayActivity activity, int perLine) {
        int[] ids = { R.id.fendedex_pay_mol, R.id.fendedex_pay_mycard, R.id.fendedex_pay_debug };
        for (int i = 0; i < ids.length; i++) {
            View button = activity.findViewById(ids[i]);
            View first = activity.findViewById(ids[i - i % perLine]);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals("same line", first.getTop(), button.getTop());
            FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) button.getLayoutParams();
            assertEquals("in its cell", (i % perLine) * (button.getWidth() + lp.leftMargin + lp.rightMargin),
                    button.getLeft() - first.getLeft());
        }
        // Holds for both layouts because debug has index 2: with one button per line it is on line
        // three, and with two per line it is on line two.
        assertTrue("next line", activity.findViewById(ids[2]).getTop() > activity.findViewById(ids[0]).getTop());
    }

    @Test
    public void aViewWhoseSpacingWouldPassTheEndStartsANewLine() {
        FlowLayout layout = new FlowLayout(RuntimeEnvironment.getApplication());
        View spaced = new View(layout.getContext());
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(60, 10);
        lp.leftMargin = 8;
        layout.addView(new View(layout.getContext()), new FlowLayout.LayoutParams(40, 10));
        layout.addView(spaced, lp);
        // Width 100: the first view spans 0 to 40, and the second would need its 8 margin plus 60
        // from x 40, ending at 108, past 100. It therefore wraps to top 10, the first line's
        // height, with left equal to its margin, 8.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        assertEquals(8, spaced.getLeft());
        assertEquals(10, spaced.getTop());
    }

    @Test
    public void portraitPutsOneButtonOnALine() {
        // MOL and MyCard plus debug=true give three visible buttons, and an upright screen puts
        // each on its own line.
        AppUtils.setProperty("pay_types", "MOL,MyCard");
        assertLines(TestHost.openPayScreen("com.fendedex.gem100"), 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePutsTwoButtonsOnALine() {
        // The land qualifier already matches landscape=true, so the screen shows at once and fits
        // two buttons per line.
        AppUtils.setProperty("pay_types", "MOL,MyCard");
        AppUtils.setProperty("landscape", "true");
        assertLines(TestHost.openPayScreen("com.fendedex.gem100"), 2);
    }
}
