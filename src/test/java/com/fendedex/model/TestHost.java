/*
 * Gives the tests their host: the AccountServer that orders go to, a game-side way to open the
 * payment screen, and loops that wait for work the SDK does off the main thread. Each test's setUp
 * calls server first, before any screen opens. waitUntil idles the main looper while it polls,
 * whereas clickForOrder does not. started and the two answer overloads pass intents and results
 * between activities the way Android would.
 */
package com.fendedex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.fendedex.server.AccountServer;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * What tests play of the host: the account-server stand-in on this machine, the game that opens the
 * payment screen, and waiting for the SDK's background work.
 */
final class TestHost {
    private TestHost() {
    }

    /**
     * Starts the stand-in and points the code's accounts.example:8080 at it by the JVM's proxy settings;
     * gives the device the id that a real one has.
     */
    static AccountServer server() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-0226");
        AccountServer server = AccountServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs the main looper until the condition holds, at most ten seconds. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Each round runs the main-looper tasks that are due, then sleeps 20 ms so background
        // threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Clicks a channel's button once it shows and waits for the server's new order (clickForOrder). */
    static void clickChannel(AccountServer server, Activity activity, int buttonId, boolean paid)
            throws InterruptedException {
        View button = activity.findViewById(buttonId);
        // The button is looked up once; waiting on its visibility covers screens whose channels
        // appear only after loading.
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        clickForOrder(server, button::performClick, paid);
    }

    /**
     * Runs the click and waits for the server's new order, without running the main looper, so that
     * a paid run can mark that order paid before the channel confirms it.
     */
    static void clickForOrder(AccountServer server, Runnable click, boolean paid) throws InterruptedException {
        // Any new id ends the wait, not a particular one; Objects.equals lets a server with no
        // orders yet (null) count as the old value.
        String before = server.newestOrderId();
        click.run();
        long end = System.currentTimeMillis() + 10000;
        while (Objects.equals(before, server.newestOrderId())) {
            assertTrue("no order", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        if (paid) {
            // The order is marked paid while the main looper is still held, so when a later
            // waitUntil lets the screen go on, the server already reports it paid.
            server.markPaid(server.newestOrderId());
        }
    }

    /** The intent of the screen that the activity started for the request code. */
    static Intent started(Activity activity, int requestCode) throws InterruptedException {
        // Peeking leaves the start queued, so getNextStartedActivityForResult then takes exactly
        // that start; a different request code fails the test.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Hands the activity the result of the screen it started. */
    static void answer(Activity activity, Intent request, Instrumentation.ActivityResult result) {
        shadowOf(activity).receiveResult(request, result.getResultCode(), result.getResultData());
    }

    /** Hands the activity the result that another activity finished with. */
    static void answer(Activity activity, Intent request, Activity finished) {
        // Copies the finished activity's result code and intent, so a chain such as payment screen
        // to paybox to game can be relayed one level at a time.
        shadowOf(activity).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Registers the game's launcher activity, which an App Link launch starts. */
    static ComponentName installLauncher() {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "com.fendedex.demo.GameActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering the component with a MAIN/LAUNCHER filter in the shadow package manager is
        // what lets ShareActivity find a launcher to start.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        return launcher;
    }

    /** The payment screen as a game opens it, for the order of the product, or with no order. */
    static FendeDexPayActivity openPayScreen(String productId) {
        return payScreen(productId).get();
    }

    /** The controller of the payment screen that openPayScreen opens. */
    static ActivityController<FendeDexPayActivity> payScreen(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FendeDexPayActivity.class);
        // Without a product id the intent carries no payOrder at all, which is the no-order case;
        // "payload-1" is what a successful pay returns as its payload.
        if (productId != null) {
            intent.putExtra("payOrder", new PayOrder(productId, "payload-1"));
        }
        // setup takes the activity through create, start and resume, so callers receive a screen
        // that is already running.
        return Robolectric.buildActivity(FendeDexPayActivity.class, intent).setup();
    }
}
