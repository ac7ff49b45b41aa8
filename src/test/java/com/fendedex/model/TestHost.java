package com.fendedex.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.fendedex.server.AccountServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The payment screen as a game opens it, for the order of the product, or with no order. */
    static FendeDexPayActivity openPayScreen(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FendeDexPayActivity.class);
        if (productId != null) {
            intent.putExtra("payOrder", new PayOrder(productId, "payload-1"));
        }
        return Robolectric.buildActivity(FendeDexPayActivity.class, intent).setup().get();
    }
}
