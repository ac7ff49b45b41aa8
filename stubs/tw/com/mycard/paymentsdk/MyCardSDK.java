// Stand-in for the MyCard payment SDK (tw.com.mycard.paymentsdk): only what this SDK calls. Its pay
// screen answers onActivityResult with request code 9999; answer builds that result for the host:
// returnCode "1" and payResult "3" when paid, payResult "0" (not paid) unless a test's own call
// setPaid(true) was made, returnCode "0" for a pay screen started without an auth code.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.google.gson.JsonObject;

import tw.com.mycard.paymentsdk.baseLib.Config;

/** Starts MyCard's pay screen for an auth code that the merchant's server got from MyCard. */
public class MyCardSDK {
    public static final int REQUEST_CODE = 9999;
    public static final String ACTION_PAY = "tw.com.mycard.paymentsdk.PAY";

    private static volatile boolean paid;

    private final Activity activity;

    public MyCardSDK(Activity activity) {
        this.activity = activity;
    }

    /** Tests only: whether the customer pays. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public void StartPayActivityForResult(boolean debug, String authCode) {
        Intent intent = new Intent(ACTION_PAY).putExtra("authCode", authCode).putExtra("debug", debug);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Host only: what the pay screen started with payIntent hands back (RESULT_OK and Config.PaySDK_Result). */
    public static Instrumentation.ActivityResult answer(Intent payIntent) {
        String authCode = payIntent.getStringExtra("authCode");
        boolean hasCode = authCode != null && !authCode.isEmpty();
        JsonObject result = new JsonObject();
        result.addProperty("returnCode", hasCode ? "1" : "0");
        result.addProperty("payResult", hasCode && paid ? "3" : "0");
        result.addProperty("authCode", authCode);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK,
                new Intent().putExtra(Config.PaySDK_Result, result.toString()));
    }
}
