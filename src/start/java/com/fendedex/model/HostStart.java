/*
 * Runs a single Robolectric test, run, which walks a game through the payment screen, each channel
 * unpaid, the paybox hand-off, the Facebook flows and the ads, printing one line per outcome. run
 * creates the shared server and game activity first, and the steps share state that earlier ones
 * leave behind: the pay_types property, installed packages, ShadowToast and the game's queue of
 * started intents. open and ended hide the waiting: open returns once the spinner is gone, and
 * ended returns once the screen finishes or shows a toast.
 */
package com.fendedex.model;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.PlayStore;
import com.facebook.AccessToken;
import com.facebook.LoginScreen;
import com.facebook.share.DialogScreen;
import com.facebook.share.model.ShareLinkContent;
import com.fendedex.sdk.r.R;
import com.fendedex.server.AccountServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.mycard.paymentsdk.MyCardSDK;

/**
 * The start: in Robolectric it plays Android, a game and the screens of outside SDKs (Play Store,
 * MyCard, the paybox app, Facebook) around the SDK's activities, against the account-server stand-in
 * on this machine, and prints what each screen showed and how it ended. The billing stand-ins answer
 * unpaid here; only tests set a payment paid. Run: mvn test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostStart {
    private static final String PRODUCT = "com.fendedex.gem100";
    /**
     * Read once when the class loads, so it keeps the configured pay types even though every
     * open() overwrites the property; otherPay restores the property from this value.
     */
    private static final String ALL_PAY_TYPES = AppUtils.getProperty("pay_types", "");

    private AccountServer server;
    private Activity game;

    private static void say(String format, Object... args) {
        System.out.println("[start] " + String.format(format, args));
    }

    @Test
    public void run() throws Exception {
        // TestHost.server() provides the AccountServer that the SDK's HTTP calls reach; its port
        // is used only in the printed line.
        server = TestHost.server();
        say("account server stand-in on 127.0.0.1:%d, reached as accounts.example:8080 through the JVM's proxy settings",
                server.getPort());
        // A bare Activity plays the game, and every screen below is started from it, so its
        // shadow's queue of started intents is how each step finds what the SDK launched.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Amazon's PurchasingService gets the whole product map as its catalog; PayChannelsTest
        // shows that an empty catalog hides the Amazon button.
        PurchasingService.setCatalog(AppUtils.getProductMap().keySet());
        paymentScreen();
        channels();
        otherPay();
        facebook();
        ads();
    }

    /** The game opens the payment screen for a result; Android starts it with the game's intent. */
    private Intent openFromGame(String payTypes) {
        // Set before the start because the payment screen reads it during setup to decide which
        // channel buttons to offer.
        AppUtils.setProperty("pay_types", payTypes);
        game.startActivityForResult(new Intent(game, FendeDexPayActivity.class)
                .putExtra("payOrder", new PayOrder(PRODUCT, "level-3")), 1);
        // Robolectric only records the start, so the caller builds the screen itself from this
        // intent.
        return shadowOf(game).getNextStartedActivityForResult().intent;
    }

    private FendeDexPayActivity open(String payTypes) throws Exception {
        FendeDexPayActivity screen = Robolectric.buildActivity(FendeDexPayActivity.class, openFromGame(payTypes))
                .setup().get();
        // The screen finishes its setup asynchronously; waiting until progressDialog hides ensures
        // the channels and server answers are in before anything is read or clicked.
        TestHost.waitUntil(() -> !screen.progressDialog.isShowing());
        // Clearing toasts here lets ended() treat any later toast as this screen's own outcome.
        ShadowToast.reset();
        return screen;
    }

    /**
     * Returns the price text and contact id text, followed by each visible channel button with its
     * content description and its left and top position inside the FlowLayout.
     */
    private static String shown(Activity screen) {
        StringBuilder buttons = new StringBuilder();
        FlowLayout flow = (FlowLayout) screen.findViewById(R.id.pay_flowLayout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            View button = flow.getChildAt(i);
            // Hidden channels stay in the layout as children, so only the visible ones are listed.
            if (button.getVisibility() == View.VISIBLE) {
                buttons.append(String.format(" [%s at %d,%d]", button.getContentDescription(), button.getLeft(),
                        button.getTop()));
            }
        }
        return ((TextView) screen.findViewById(R.id.fendedex_payment_price)).getText() + " | "
                + ((TextView) screen.findViewById(R.id.fendedex_contact_id)).getText() + " | buttons:" + buttons;
    }

    private static String ended(Activity screen) throws Exception {
        // A screen either finishes with a result or stays open and shows a toast, and waitUntil
        // returns on whichever happens first.
        TestHost.waitUntil(() -> screen.isFinishing() || ShadowToast.getLatestToast() != null);
        if (!screen.isFinishing()) {
            return "still open, toast \"" + ShadowToast.getTextOfLatestToast() + "\"";
        }
        Intent result = shadowOf(screen).getResultIntent();
        return (shadowOf(screen).getResultCode() == Activity.RESULT_OK ? "OK" : "CANCELLED") + " product="
                + result.getStringExtra("productId") + " payload=" + result.getStringExtra("payload")
                + " signedData=" + (result.getStringExtra("signedData") != null);
    }

    private void paymentScreen() throws Exception {
        FendeDexPayActivity screen = open(ALL_PAY_TYPES);
        say("payment screen: %s", shown(screen));
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so under Maven the file lands in the
        // project's target folder.
        File png = new File("target/payment-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("payment screen drawn to %s", png.getAbsolutePath());


        // A new screen is opened because the first one is still open, and this check needs one
        // that only the Back click ends.
        screen = open(ALL_PAY_TYPES);
        screen.findViewById(R.id.payment_back).performClick();
        say("Back: %s", ended(screen));
        // This product id is expected to be missing from the product map; the screen is built
        // without open(), so ended() starts waiting from the very start of its setup.
        game.startActivityForResult(new Intent(game, FendeDexPayActivity.class)
                .putExtra("payOrder", new PayOrder("com.fendedex.unknown", "x")), 1);
        say("unknown product: %s", ended(Robolectric.buildActivity(FendeDexPayActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup().get()));
    }

    /** Each channel as a user who does not pay: the billing stand-ins answer unpaid. */
    private void channels() throws Exception {
        // Every channel here passes false as clickChannel's last argument, the same value
        // PayChannelsTest uses for its unpaid run.
        FendeDexPayActivity screen = open("Google Play");
        TestHost.clickChannel(server, screen, R.id.fendedex_pay_google, false);
        // The Google Play purchase intent the screen started with request code 10001 is answered
        // with PlayStore's reply, which stays unpaid because nothing here sets it paid.
        Intent buy = TestHost.started(screen, 10001);
        TestHost.answer(screen, buy, PlayStore.answer(buy));
        say("Google Play, unpaid: %s", ended(screen));

        screen = open("Amazon");
        TestHost.clickChannel(server, screen, R.id.fendedex_pay_amazon, false);
        // Amazon and MOL need no outside-screen step: their outcome follows from the click alone.
        say("Amazon, unpaid: %s", ended(screen));

        screen = open("MOL");
        TestHost.clickChannel(server, screen, R.id.fendedex_pay_mol, false);
        say("MOL, unpaid: %s", ended(screen));

        // MyCard needs two steps before its outcome: a MessageDialog that must be accepted, then
        // MyCard's own screen with request code 9999.
        screen = open("MyCard");
        TestHost.clickChannel(server, screen, R.id.fendedex_pay_mycard, false);
        TestHost.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog);
        Dialog tips = ShadowDialog.getLatestDialog();
        say("MyCard asks: \"%s\", the user presses OK", ((TextView) tips.findViewById(R.id.message_text)).getText());
        tips.findViewById(R.id.message_positive).performClick();
        Intent payScreen = TestHost.started(screen, 9999);
        TestHost.answer(screen, payScreen, MyCardSDK.answer(payScreen));
        say("MyCard, unpaid: %s", ended(screen));
    }

    private void otherPay() throws Exception {
        // A package with the paybox's package name is installed before open(), so the screen sees
        // the paybox during setup and the Other pay button can be clicked.
        PackageInfo payboxApp = new PackageInfo();
        payboxApp.packageName = game.getString(R.string.otherpay_pkname);
        shadowOf(game.getPackageManager()).installPackage(payboxApp);
        FendeDexPayActivity screen = open("Other pay");
        say("game's screen with the paybox installed: %s", shown(screen));
        screen.findViewById(R.id.fendedex_pay_other).performClick();
        Intent toPaybox = TestHost.started(screen, 10002);
        say("Other pay launches %s; Android routes it to the paybox's PayboxActivity", toPaybox.getDataString());
        // Robolectric does not resolve the data URI to an app, so the intent is copied and aimed
        // at PayboxActivity explicitly.
        PayboxActivity paybox = Robolectric.buildActivity(PayboxActivity.class, new Intent(toPaybox)
                .setComponent(new ComponentName(game, PayboxActivity.class))).setup().get();
        // PayboxActivity in turn starts its own payment screen with AppUtils.PAY_REQUEST_CODE, and
        // that screen is built here directly from the intent.
        Intent toPay = TestHost.started(paybox, AppUtils.PAY_REQUEST_CODE);
        FendeDexPayActivity payboxScreen = Robolectric.buildActivity(FendeDexPayActivity.class, toPay).setup().get();
        // Captured in the lambda, so it is declared once and never reassigned.
        TestHost.waitUntil(() -> !payboxScreen.progressDialog.isShowing());
        say("paybox's payment screen: %s", shown(payboxScreen));
        TestHost.clickChannel(server, payboxScreen, R.id.fendedex_pay_mol, false);
        say("paybox's MOL, unpaid: %s", ended(payboxScreen));
        // After the unpaid MOL attempt the screen is still open with a toast, so Back is what
        // finishes it and produces the result for the paybox.
        payboxScreen.findViewById(R.id.payment_back).performClick();
        say("the user leaves the paybox's payment screen: %s", ended(payboxScreen));
        // The payment screen's result is handed back to PayboxActivity for the request it made.
        TestHost.answer(paybox, toPay, payboxScreen);
        say("PayboxActivity: toast \"%s\", finished=%s", ShadowToast.getTextOfLatestToast(), paybox.isFinishing());
        // Restored before the paybox's result reaches the game's screen, so that screen, and the
        // steps after otherPay, run with the full set of pay types again.
        AppUtils.setProperty("pay_types", ALL_PAY_TYPES);
        TestHost.answer(screen, toPaybox, paybox);
        say("game's screen after the paybox: %s", ended(screen));

        // Toasts are cleared so that the one printed next can only come from the PayboxActivity
        // started with an empty param.
        ShadowToast.reset();
        paybox = Robolectric.buildActivity(PayboxActivity.class, new Intent(game, PayboxActivity.class)
                .putExtra(game.getString(R.string.otherpay_param), "")).setup().get();
        say("PayboxActivity with a blank param: toast \"%s\", finished=%s", ShadowToast.getTextOfLatestToast(),
                paybox.isFinishing());
    }

    /** Starts ShareActivity from the game's intent and plays the Facebook screens it opens. */
    private void facebookOp(String name, boolean login) {
        // The game's share, invite or like call recorded a plain startActivity for ShareActivity,
        // and that intent is used to build it here.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        ShadowActivity.IntentForResult next;
        // Drains every intent ShareActivity started for a result and answers each one; an answer
        // can start the next Facebook screen, which the loop then picks up, until the queue is
        // empty.
        while ((next = shadowOf(share).getNextStartedActivityForResult()) != null) {
            Intent opened = next.intent;
            if (next.requestCode < 0) {
                continue; // the game's own startActivity
            }
            boolean isLogin = LoginScreen.ACTION.equals(opened.getAction());
            // Only a login screen is ever refused, and only when login is false; share, invite and
            // like dialogs are always completed.
            boolean accept = !isLogin || login;
            say("%s: the user %s %s %s", name, accept ? "completes" : "cancels", opened.getAction(),
                    opened.hasExtra(DialogScreen.EXTRA_LINK) ? opened.getStringExtra(DialogScreen.EXTRA_LINK) : "");
            // receiveResult sends RESULT_OK or RESULT_CANCELED with the matching answer extras
            // into ShareActivity, just as a returning Facebook screen would.
            shadowOf(share).receiveResult(opened, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    isLogin ? LoginScreen.answer(accept) : DialogScreen.answer(accept));
        }
        say("%s: ShareActivity finished=%s", name, share.isFinishing());
    }

    private void facebook() {
        // Clearing the access token makes the share begin with a login screen, which facebookOp
        // then answers.
        AccessToken.setCurrentAccessToken(null);
        ShareContentRef content = new ShareContentRef(new ShareLinkContent(Uri.parse("https://example.com/level-3")),
                success -> say("game's share callback: %s", success));
        AppUtils.share(game, content);
        facebookOp("share", true);
        AppUtils.appInvite(game, new AppInviteRef("https://example.com/app", "https://example.com/icon.png",
                success -> say("game's invite callback: %s", success)));
        facebookOp("invite", true);
        AppUtils.likePage(game, (success, url) -> say("game's like callback: %s %s", success, url));
        facebookOp("like page", true);
        // Cleared again because the earlier logins left a token; without this, the last share
        // would skip login and the cancelled login could not be played.
        AccessToken.setCurrentAccessToken(null);
        AppUtils.share(game, content);
        facebookOp("share, login cancelled", false);

        // The class name printed below is of the activity ShareActivity starts after handling the
        // link, so a launcher is installed first.
        TestHost.installLauncher();
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "https://example.com/app?ref=friend-1");
        // An ACTION_VIEW intent carrying al_applink_data with a target_url; the
        // fendedex_applinks_cb preference printed next shows what ShareActivity stored from it.
        ShareActivity linked = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink)).setup().get();
        say("App Link: fendedex_applinks_cb=%s, started %s",
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                        .getString("fendedex_applinks_cb", null),
                shadowOf(linked).getNextStartedActivity().getComponent().getClassName());
    }

    private void ads() {
        // The game's onCreate, onStart and onResume go through AppUtils in the order Android calls
        // them, which builds the ad networks and lets them load.
        AppUtils.onCreate(game);
        AppUtils.onStart(game);
        AppUtils.onResume(game);
        StringBuilder ready = new StringBuilder();
        for (String name : new String[] { "ADMOB", "CHARTBOOST", "FYBER", "TAPJOY", "VUNGLE" }) {
            ready.append(' ').append(name).append('=').append(AdManager.isAdReady(name));
        }
        say("ads ready:%s", ready);
        int before = AppConfig.getInstance().getReward();
        // Arguments are evaluated left to right, so the reward is read again after the TAPJOY ad
        // ran, and the lowercase call comes last; AdManagerTest expects that lowercase name to be
        // refused.
        say("startAdByType(\"TAPJOY\")=%s, reward %d -> %d; startAdByType(\"tapjoy\")=%s",
                AdManager.startAdByType("TAPJOY"), before, AppConfig.getInstance().getReward(),
                AdManager.startAdByType("tapjoy"));
        // Likewise, Chartboost's readiness is read after startRandomAd, which AdManagerTest shows
        // takes Chartboost's video first and uses it up.
        say("startRandomAd()=%s, Chartboost's video ready after it: %s; more apps shown: %s",
                AdManager.startRandomAd(), AdManager.isAdReady("CHARTBOOST"), AdManager.showChartboostMoreApps());
    }
}
