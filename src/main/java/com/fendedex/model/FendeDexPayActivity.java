/*
 * Shows a translucent, dialog-sized payment chooser for the PayOrder passed in the launching
 * intent, with one button for each payment channel that is both enabled and available: debug,
 * Google billing through IabHelper, Amazon PurchasingService, MOL, MyCard and a separate paybox
 * app. A click goes from onClick to startPayment, which asks AccountApi for a server order on a
 * background executor and then, on the UI thread, hands the order id to the chosen channel. Each
 * channel's result comes back through onActivityResult, a listener or a callback, is confirmed
 * with the server, and ends in AppUtils.finishPay or showError. progressDialog is shared by all of
 * these paths, and currentOrderId and requestOrders carry order ids from the start of a purchase
 * to its confirmation.
 */
package com.fendedex.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mol.payment.MOLPayment;
import com.mol.payment.PaymentListener;

import java.io.File;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;
import tw.com.mycard.sdk.libs.PSDKApplication;

/**
 * Implements OnClickListener itself, so the back, info, debug and payment buttons all route
 * through one onClick.
 */
public class FendeDexPayActivity extends Activity implements View.OnClickListener {

    final static Logger logger = LoggerFactory.getLogger(FendeDexPayActivity.class);

    /**
     * Static fixed pool of ten threads with an unbounded queue, shared by every instance of this
     * activity; the debug and Google confirmation calls run on it, while order creation and MOL
     * confirmation use AppUtils.getExecutor() instead.
     */
    final static ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 10, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Loading dialog shown while an order is in flight. It is created in onCreate only on the
     * matching-orientation path, and the success and error paths cancel it.
     */
    ProgressDialog progressDialog;

    /**
     * Product id and payload read from the "payOrder" intent extra. onCreate ends the pay early
     * when it is missing or its product is unknown, so later code dereferences it without checks.
     */
    PayOrder payOrder;

    /**
     * Set only when the Google pay type is enabled; the null checks in onActivityResult and
     * purchaseListener depend on that.
     */
    IabHelper iabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.attachActivity(this);

        // The theme is set before any layout is inflated, so the translucent, title-less style
        // applies to the dialog view built below.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        // The UI is built only when the activity already runs in the orientation AppUtils asks
        // for. Otherwise this call only requests that orientation at the end and sets nothing else
        // up.
        int requestOrientation = 0;

        if (AppUtils.isLandscape()) {
            requestOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            requestOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        logger.info("FendeDexActivity orientation:{} test for {}", requestOrientation, getRequestedOrientation());
        Configuration config = getResources().getConfiguration();
        // Stays -1 when the configuration reports neither landscape nor portrait, which never
        // equals either requested constant.
        int configOrientation = -1;
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            configOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            configOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        logger.info("FendeDexActivity config.orientation:{} {}", requestOrientation, configOrientation);
        // Either check is enough. For example, if AppUtils wants landscape and the device is
        // already landscape but nothing has been requested yet, getRequestedOrientation returns
        // SCREEN_ORIENTATION_UNSPECIFIED (-1), but configOrientation matches, so the UI is built.
        if (requestOrientation == getRequestedOrientation() || requestOrientation == configOrientation) {
            AppUtils.initLang(this);
            AppUtils.onCreate(this);

            Intent intent = getIntent();
            payOrder = (PayOrder) intent.getSerializableExtra("payOrder");

            // The product must be in the product map because the price lookup below reads the
            // server productMap entry for the same id. A failure ends the pay with "initFail"
            // before any view is set.
            if (!(payOrder != null && payOrder.getProductId() != null && AppUtils.getProductMap() != null
                    && AppUtils.getProductMap().containsKey(payOrder.getProductId()))) {
                AppUtils.finishPay(this, false, "initFail", null, null);
                return;
            }

            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            logger.debug("layoutParams.width:{} height:{}", layoutParams.width, layoutParams.height);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            logger.info("displaymetrics width:{} heigth:{}", metrics.widthPixels, metrics.heightPixels);

            // 3:2 window in landscape, 2:3 in portrait, at most 90% of the screen
            int wRatio = 1;
            int hRatio = 1;
            if (AppUtils.isLandscape()) {
                wRatio = 3;
                hRatio = 2;
            } else {
                wRatio = 2;
                hRatio = 3;
            }
            // width and height are the sizes of one ratio unit, and the smaller one is used so
            // both sides fit. Example: landscape on 1920x1080 gives width 1920*90/3/100 = 576 and
            // height 1080*90/2/100 = 486. Because 576 >= 486 the height unit wins, so the window
            // is 1458x972, a 3:2 shape within 90% of each side. Integer division can shave off a
            // few pixels.
            int width = metrics.widthPixels * 90 / wRatio / 100;
            int height = metrics.heightPixels * 90 / hRatio / 100;

            if (width < height) {
                layoutParams.width = width * wRatio;
                layoutParams.height = width * hRatio;
            } else {
                layoutParams.width = height * wRatio;
                layoutParams.height = height * hRatio;
            }

            View dialogView = LayoutInflater.from(this).inflate(R.layout.fendedex_payment, null);
            // The WindowManager.LayoutParams object read from the window carries the computed size
            // into setContentView, since the view is inflated without a parent.
            setContentView(dialogView, layoutParams);

            FlowLayout flowLayout = (FlowLayout) this.findViewById(R.id.pay_flowLayout);
            if (AppUtils.isLandscape()) {
                flowLayout.setCellsize(2);
            } else {
                flowLayout.setCellsize(1);
            }

            TextView txt = (TextView) this.findViewById(R.id.fendedex_contact_id);
            // The contact text comes from AppUtils.getOnlineConfig, which gets the server
            // payConfig entry under the same key as its second argument. A null or blank result
            // hides the view; otherwise the value fills the {0} placeholder of the layout text
            // through MessageFormat.
            String value = AppUtils.getOnlineConfig(ServerAppInfo.KEY_FENDEDEX_CONTACT,
                    AppUtils.getServerAppInfo().payConfig.get(ServerAppInfo.KEY_FENDEDEX_CONTACT));
            if (value == null || value.trim().length() == 0) {
                txt.setVisibility(View.GONE);
            } else {
                txt.setText(MessageFormat.format(txt.getText().toString(), value));
            }

            this.findViewById(R.id.payment_back).setOnClickListener(this);

            // The info button gets its listener now but starts hidden; setupOtherPay shows it only
            // when the paybox app is missing, pluginFlag is set and the extracted file exists.
            this.findViewById(R.id.payment_info).setOnClickListener(this);
            this.findViewById(R.id.payment_info).setVisibility(View.GONE);

            TextView textView = (TextView) findViewById(R.id.fendedex_payment_price);
            // The price shown is the productMap entry for the order's product, formatted into the
            // {0} placeholder of the price text.
            textView.setText(MessageFormat.format(textView.getText().toString(),
                    AppUtils.getServerAppInfo().productMap.get(payOrder.getProductId()).price));

            // All payment buttons start hidden, and each becomes visible again only through the
            // checks below or the listeners they register.
            FlowLayout payflowLayout = (FlowLayout) this.findViewById(R.id.pay_flowLayout);
            int cnt = payflowLayout.getChildCount();
            for (int i = 0; i < cnt; ++i) {
                payflowLayout.getChildAt(i).setVisibility(View.GONE);
            }

            // Any dialog left from an earlier onCreate on this instance is dismissed before it is
            // replaced.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Not cancelable, so the user cannot dismiss it while the channels are set up. In the
            // non-Google branch at the end it is dismissed right away.
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.loading_status));
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (AppUtils.isDebugable()) {
                ImageButton buttonDebugBtn = (ImageButton) findViewById(R.id.fendedex_pay_debug);
                buttonDebugBtn.setVisibility(View.VISIBLE);
                buttonDebugBtn.setOnClickListener(this);
            }
            // MOL needs both the pay type switch and isMolAvailable, which also requires the
            // server payConfig flag.
            if (AppUtils.isPayTypeEnabled(R.string.pay_type_mol) && isMolAvailable()) {
                ImageButton molBtn = (ImageButton) findViewById(R.id.fendedex_pay_mol);
                molBtn.setVisibility(View.VISIBLE);
                molBtn.setOnClickListener(this);
            }
            if (AppUtils.isPayTypeEnabled(R.string.pay_type_mycard) && isMyCardAvailable()) {
                ImageButton mycardBtn = (ImageButton) findViewById(R.id.fendedex_pay_mycard);
                mycardBtn.setVisibility(View.VISIBLE);
                mycardBtn.setOnClickListener(this);
            }

            // initAmazon passes progressDialog to its listener, so it must run after the dialog is
            // created above.
            if (AppUtils.isPayTypeEnabled(R.string.pay_type_amazon)) {
                initAmazon();
            }

            if (AppUtils.isPayTypeEnabled(R.string.pay_type_otherpay)) {
                setupOtherPay();
            }

            if (AppUtils.isPayTypeEnabled(R.string.pay_type_google)) {
                // Google billing setup is handed to IabHelper with a QueryInventoryListener bound
                // to this activity; in this branch the loading dialog is left showing.
                iabHelper = new IabHelper(this);
                iabHelper.setDebug(AppUtils.isDebugable());

                logger.debug("Starting setup.");
                iabHelper.startSetup(new IabHelper.QueryInventoryListener(this));
            } else {
                // Without Google billing, amazonCallback hides the Amazon button for now and the
                // loading dialog is closed at once.
                amazonCallback.callback(false);
                progressDialog.dismiss();
            }
        } else {
            // Only the wanted orientation is requested; payOrder and progressDialog stay null in
            // this instance.
            setRequestedOrientation(requestOrientation);
        }
    }

    /**
     * Registers an AmazonPurchaseListener on the application context and gives it this activity,
     * the shared progressDialog and a callback. The callback shows the Amazon button on TRUE and
     * hides it on FALSE or null, and its click listener is the activity, so a click reaches
     * startPayment as pay type 8. An exception from the view lookup or cast is only logged.
     */
    public void initAmazon() {

        final FendeDexPayActivity activity = this;
        logger.info("onCreate: registering PurchasingListener");
        PurchasingService.registerListener(this.getApplicationContext(), new AmazonPurchaseListener(this,
                progressDialog, new ArgCallback<Boolean>(){
                    @Override
                    public void callback(Boolean args) {
                        try {
                            ImageButton amazonBtn = (ImageButton)activity.findViewById(R.id.fendedex_pay_amazon);
                            amazonBtn.setOnClickListener(activity);
                            if (Boolean.TRUE.equals(args)) {
                                amazonBtn.setVisibility(View.VISIBLE);
                            } else {
                                amazonBtn.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            logger.warn("Exception", ex);
                        }
                    }}));
        logger.info("IS_SANDBOX_MODE:{}", PurchasingService.IS_SANDBOX_MODE);
    }

    /**
     * Hides both the paybox and info buttons, then shows at most one of them: the paybox button
     * when the package named by otherpay_pkname is installed, otherwise the info button when the
     * server pluginFlag is set and the extracted file exists. Runs from onCreate and from every
     * onResume, so the buttons follow installs made while the activity was paused.
     */
    private void setupOtherPay() {
        View otherpayBtn = findViewById(R.id.fendedex_pay_other);
        View infoBtn = findViewById(R.id.payment_info);

        if (otherpayBtn != null) {
            otherpayBtn.setVisibility(View.GONE);
        }
        if (infoBtn != null) {
            infoBtn.setVisibility(View.GONE);
        }
        if (otherpayBtn != null && infoBtn != null) {
            // extract the bundled paybox apk again after an app update
            if (AppUtils.getPayboxResource() > 0) {
                try {
                    PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                            getApplicationContext().getPackageName(), 0);
                    // The stored version defaults to "0", so the first run copies whenever
                    // versionCode is positive. Example: stored "12" and installed 13 copies the
                    // resource to "sign_paybox" under the save path and stores "13". If the copy
                    // fails, the pref is left unchanged and the copy is tried again on the next
                    // call.
                    int version = Integer.valueOf(AppUtils.getPref("FENDEDEX_APP_VERSION", "0"));
                    if (packageInfo.versionCode > version) {
                        if (AppUtils.copyResource(AppUtils.getPayboxResource(),
                                AppUtils.getSaveFilePath(getApplicationContext()), "sign_paybox")) {
                            AppUtils.putPref("FENDEDEX_APP_VERSION", String.valueOf(packageInfo.versionCode));
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    logger.warn("Exception", e);
                }
            }

            PackageInfo otherPayInfo = getOtherPayInfo();
            if (otherPayInfo != null) {
                otherpayBtn = (ImageButton) findViewById(R.id.fendedex_pay_other);
                otherpayBtn.setVisibility(View.VISIBLE);
                otherpayBtn.setOnClickListener(this);
            } else if (AppUtils.getServerAppInfo().pluginFlag) {
                try {
                    String saveFilePath = AppUtils.getSaveFilePath(getApplicationContext());
                    File localFile = new File(saveFilePath, "sign_paybox");
                    if (localFile.exists()) {
                        infoBtn = findViewById(R.id.payment_info);
                        infoBtn.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                    logger.warn("Exception", e);
                }
            }
        }
    }

    /**
     * Returns true only when the Application object can be cast to PSDKApplication. A failed cast
     * throws ClassCastException, which is caught and logged, so the result is false.
     */
    private boolean isMyCardAvailable() {
        boolean ret = false;
        try {
            PSDKApplication application = (PSDKApplication) getApplication();
            logger.info("application:{}", application);
            ret = true;
        } catch (Exception e) {
            logger.warn("Exception", e);
        }

        return ret;
    }

    /**
     * Sets MOL test mode from the debug flag as a side effect, then returns true only when
     * payConfig holds "true" under KEY_MOL_ENABLED, ignoring case. Only Errors such as
     * NoClassDefFoundError are caught here and become false; a RuntimeException goes on to
     * onCreate.
     */
    private static boolean isMolAvailable() {
        boolean ret = false;
        try {
            MOLPayment.setTestMode(AppUtils.isDebugable());

            logger.info("payConfig:{}", AppUtils.getServerAppInfo().payConfig.keySet());

            ret = "true".equalsIgnoreCase(AppUtils.getServerAppInfo().payConfig.get(ServerAppInfo.KEY_MOL_ENABLED));
        } catch (Error e) {
            logger.warn("Exception", e);
        }
        return ret;
    }

    /**
     * Dismisses the loading dialog first, so it does not stay attached to the window of a
     * finishing activity.
     */
    @Override
    public void finish() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.finish();
    }

    /**
     * Handles three request codes: 10002 for the paybox app started by launchOtherPay, 9999 for
     * the MyCard result, and IabHelper.RC_REQUEST, which is passed on to iabHelper. Every other
     * code goes to super, including the install intents started with code 1.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == 10002) {
            if (data != null && resultCode == RESULT_OK) {

                // The paybox reply is a Base64 string that is decoded, decrypted with the server
                // pubKey and parsed as JSON into a PayResult. A missing or empty extra, a cancel
                // or a null intent only shows the error toast and leaves the activity open.
                String result = data.getStringExtra("pay_other_result");
                if (!TextCheck.hasText(result)) {
                    showError();
                } else {
                    try {
                        logger.info("pay result:{}", result);
                        byte[] sealed = Base64Codec.decode(result);
                        byte[] plain = Decryptor.decrypt(sealed, AppUtils.getServerAppInfo().pubKey);
                        logger.info("result:{}", new String(plain));
                        JsonObject jsonObject = new Gson().fromJson(new String(plain), JsonObject.class);
                        PayResult orderData = PayResult.fromJson(jsonObject);

                        // an order is only accepted once
                        String resultKey = AppUtils.resultKeyPrefix + orderData.orderId;
                        // The prefs key is AppUtils.resultKeyPrefix plus the order id. Example: if
                        // order "A1" was stored before, a second result for "A1" ends with
                        // finishPay(false) using payOrder's product and payload rather than the
                        // result's.
                        String oldResult = AppUtils.getPref(resultKey, null);
                        if (!TextCheck.hasText(oldResult)) {
                            progressDialog.cancel();
                            AppUtils.putPref(resultKey, orderData.orderId);
                            // A first-time success reports the product and payload from the
                            // decrypted result, not from payOrder, and passes no signed data.
                            AppUtils.finishPay(this, true, orderData.productId, orderData.payload, null);
                        } else {
                            AppUtils.finishPay(this, false, payOrder.getProductId(), payOrder.getPayload(), null);
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                        // Any decode, decrypt or parse failure ends the pay as failed with the
                        // values of the original payOrder.
                        AppUtils.finishPay(this, false, payOrder.getProductId(), payOrder.getPayload(), null);
                    }
                }
            } else {
                showError();
            }
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            if (requestCode == 9999) {
                logger.info("mycardsdk onActivityResult:{}", resultCode);
                if (resultCode == RESULT_OK) {
                    try {
                        // On RESULT_OK the intent is read without a null check; the SDK's result
                        // string is parsed as JSON.
                        String myCardResult = data.getStringExtra(Config.PaySDK_Result);
                        logger.info("mycard result:{}", myCardResult);
                        JsonObject payUI = new Gson().fromJson(myCardResult, JsonObject.class);

                        // Only returnCode "1" together with payResult "3" goes on to server
                        // confirmation through AppUtils.confirmMyCardPay; any other combination
                        // shows the error toast.
                        if (payUI.get("returnCode").getAsString().equals("1")
                                && payUI.get("payResult").getAsString().equals("3")) {
                            AppUtils.confirmMyCardPay(payUI.toString(), AppUtils.isDebugable(),
                                    new ArgCallback<JsonObject>() {

                                @Override
                                public void callback(JsonObject cfmResult) {

                                    final PayResult finalCfmResult;
                                    final String finalSignedData;
                                    int code = -1;
                                    PayResult confirmed = null;
                                    String signedData = null;
                                    if (cfmResult != null) {
                                        try {
                                            if (cfmResult.has("code")) {
                                                code = cfmResult.get("code").getAsInt();
                                            }
                                            if (code == 1000) {
                                                JsonObject jsonObject = cfmResult.get("data").getAsJsonObject();
                                                confirmed = PayResult.fromJson(jsonObject);
                                                if (cfmResult.has("signedData")) {
                                                    signedData = cfmResult.get("signedData").getAsString();
                                                }
                                            }
                                        } catch (Exception e) {
                                            logger.warn("Exception", e);
                                        }
                                    }
                                    finalCfmResult = confirmed;
                                    finalSignedData = signedData;

                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            progressDialog.cancel();
                                            if (finalCfmResult == null) {
                                                showError();
                                            } else {
                                                AppUtils.finishPay(FendeDexPayActivity.this, true,
                                                        finalCfmResult.productId, finalCfmResult.payload,
                                                        finalSignedData);
                                            }
                                        }
                                    });
                                }
                            });

                        } else {
                            showError();
                        }
                    } catch (Error e) {
                        logger.warn("Exception", e);
                    }
                } else {
                    showError();
                }
            } else if (requestCode == IabHelper.RC_REQUEST) {
                // With Google billing disabled there is no helper, and the result is dropped
                // without calling super.
                if (iabHelper == null) {
                    return;
                }
                // IabHelper returns false for results it does not recognise, and those go on to
                // the default handling.
                if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    logger.debug("onActivityResult handled by IABUtil.");
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Returns null when the package is not installed, after logging the NameNotFoundException.
     * Callers treat null as "not installed".
     */
    private PackageInfo findPackageInfo(String pkgName) {
        PackageManager manager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = manager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("Exception", e);
        }
        return packageInfo;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.onPause(this);
    }

    @Override
    protected void onResume() {
        // The orientation is requested again before super.onResume so that the activity keeps the
        // orientation AppUtils wants after coming back.
        if (AppUtils.isLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onResume();

        AppUtils.onResume(this);

        // Each block has its own try, so a failure while refreshing the paybox buttons does not
        // skip the Amazon queries.
        try {
            if (AppUtils.isPayTypeEnabled(R.string.pay_type_otherpay)) {
                setupOtherPay();
            }
        } catch (Exception e) {
            logger.warn("Exception", e);
        }

        try {
            if (AppUtils.isPayTypeEnabled(R.string.pay_type_amazon)) {
                // Asks Amazon for user data, for purchase updates without a reset, and for product
                // data on every SKU in the product map. The responses go to the listener
                // registered in initAmazon; here only their RequestIds are logged.
                RequestId requestId = PurchasingService.getUserData();
                logger.info("onResume: call getUserData:{}", requestId);
                requestId = PurchasingService.getPurchaseUpdates(false);
                logger.info("onResume: getPurchaseUpdates:{}", requestId);
                final Set<String> productSkus = AppUtils.getProductMap().keySet();
                requestId = PurchasingService.getProductData(productSkus);
                logger.info("onResume getProductData:{}",requestId);
            }
        } catch (Exception ex) {
            logger.warn("Exception", ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.onDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUtils.onStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.onStop(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.payment_back) {
            AppUtils.finishPay(this, false, null, null, null);
        } else if (view.getId() == R.id.payment_info) {
            final MessageDialog dialog = new MessageDialog(FendeDexPayActivity.this);
            dialog.setTitle(R.string.fendedex_info);
            // The info text lists the MOL and MyCard pay type names, joined by a comma, in its {0}
            // placeholder.
            String other = getString(R.string.pay_type_mol) + "," + getString(R.string.pay_type_mycard);
            dialog.setMessageText(MessageFormat.format(getString(R.string.fendedex_info_des), other));
            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            dialog.setPositiveButton(R.string.otherpay_install, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the extracted file with ACTION_VIEW and the apk MIME type under
                    // request code 1. The return skips the unknown_fail toast, which is shown when
                    // the file is missing or starting the activity throws.
                    String saveFilePath = AppUtils.getSaveFilePath(FendeDexPayActivity.this);
                    File localFile = new File(saveFilePath, "sign_paybox");
                    if (localFile.exists()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
                            startActivityForResult(intent, 1);
                            return;
                        } catch (Throwable e) {
                            logger.warn("Exception", e);
                        }
                    }
                    Toast.makeText(FendeDexPayActivity.this, R.string.unknown_fail, Toast.LENGTH_LONG).show();
                }
            });
            dialog.show();
        } else if (view.getId() == R.id.fendedex_pay_debug) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder
                    .setTitle(R.string.debug_title)
                    .setMessage(R.string.debug_charge_status)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Yes starts a debug order (pay type 0); No only shows the error toast,
                        // and the activity stays open.
                        public void onClick(DialogInterface dialog, int id) {
                            startPayment(R.id.fendedex_pay_debug);
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showError();
                        }
                    });
            alertDialogBuilder.create().show();
        } else if (view.getId() == R.id.fendedex_pay_other) {
            // If the paybox package is missing, a toast says so. If the extracted file is newer,
            // the user is offered an update first; otherwise the installed app is launched
            // directly.
            final PackageInfo otherPayInfo = getOtherPayInfo();
            if (otherPayInfo == null) {
                Toast.makeText(this, R.string.otherpay_not_install, Toast.LENGTH_LONG).show();
            } else {
                String saveFilePath = AppUtils.getSaveFilePath(this.getApplicationContext());
                File localFile = new File(saveFilePath, "sign_paybox");
                if (localFile.exists()) {
                    try {
                        PackageManager manager = this.getApplicationContext().getPackageManager();
                        PackageInfo packageInfo = manager.getPackageArchiveInfo(localFile.toString(), 0);
                        int currentversionCode = packageInfo.versionCode;
                        // the saved paybox apk is newer than the installed one
                        if (currentversionCode > otherPayInfo.versionCode) {
                            final MessageDialog dialog = new MessageDialog(FendeDexPayActivity.this);
                            dialog.setMessageRes(R.string.paybox_install_msg);
                            // OK installs the newer file the same way as the info dialog; Cancel
                            // launches the installed version anyway.
                            dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String saveFilePath = AppUtils.getSaveFilePath(FendeDexPayActivity.this);
                                    File localFile = new File(saveFilePath, "sign_paybox");
                                    if (localFile.exists()) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.setDataAndType(Uri.fromFile(localFile),
                                                    "application/vnd.android.package-archive");
                                            startActivityForResult(intent, 1);
                                            return;
                                        } catch (Throwable e) {
                                            logger.warn("Exception", e);
                                        }
                                    }
                                    Toast.makeText(FendeDexPayActivity.this, R.string.unknown_fail,
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                            dialog.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    launchOtherPay();
                                }
                            });
                            dialog.show();
                            // Returns so that launchOtherPay below does not also run while the
                            // dialog is showing.
                            return;
                        }
                    } catch (Exception e) {
                        logger.warn("Exception", e);
                    }
                }
                launchOtherPay();
            }
        } else {
            startPayment(view.getId());
        }
    }

    private PackageInfo getOtherPayInfo() {
        // The package name comes from the otherpay_pkname string resource; null means that package
        // is not installed.
        return findPackageInfo(getString(R.string.otherpay_pkname));
    }

    /**
     * Builds a JSON object with app id, key, unid, product, payload, language, debug flag and the
     * server jsonAppInfo, using key names from string resources. It then encrypts and
     * Base64-encodes the object and sends it as one extra with the landscape flag. The intent is
     * limited to the paybox package by setPackage and a "<otherpay_scheme>://<package>" URI. The
     * reply arrives in onActivityResult under 10002; failures are only logged, so the click then
     * shows nothing.
     */
    final void launchOtherPay() {
        try {
            JsonObject params = new JsonObject();
            params.addProperty(getString(R.string.otherpay_param_appid), AppUtils.getAppId());
            params.addProperty(getString(R.string.otherpay_param_appkey), AppUtils.getAppKey());
            params.addProperty(getString(R.string.otherpay_param_unid), AppUtils.getUnid());
            params.addProperty(getString(R.string.otherpay_param_product), payOrder.getProductId());
            params.addProperty(getString(R.string.otherpay_param_payload), payOrder.getPayload());
            params.addProperty(getString(R.string.otherpay_param_lang), AppUtils.getLang());
            params.addProperty(getString(R.string.otherpay_param_debug), AppUtils.isDebugable());
            params.add(getString(R.string.otherpay_param_jsonAppInfo), AppUtils.getServerAppInfo().jsonAppInfo);

            String param = Base64Codec.encode(Encryptor.encrypt(params.toString().getBytes(), "YOUR_KEY"));
            String pkName = getString(R.string.otherpay_pkname);

            Intent intent = new Intent();
            intent.putExtra(getString(R.string.otherpay_param), param);
            intent.putExtra(getString(R.string.otherpay_param_landscape), AppUtils.isLandscape());
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(pkName);
            intent.setData(Uri.parse(getString(R.string.otherpay_scheme) + "://" + pkName));
            startActivityForResult(intent, 10002);
            logger.info("start otherpay!");
        } catch (Exception e) {
            logger.warn("Exception", e);
        }
    }

    /**
     * Filled in startPayment's Amazon branch, pairing RequestId.toString() with the server order
     * id returned by AccountApi.startOrder.
     */
    protected Map<String, String> requestOrders = new TreeMap<String, String>();

    /**
     * Same visibility rule as the callback in initAmazon: the Amazon button is visible only for
     * TRUE. onCreate calls it with false when Google billing is disabled.
     */
    ArgCallback<Boolean> amazonCallback = new ArgCallback<Boolean>() {

        @Override
        public void callback(Boolean args) {
            try {
                ImageButton amazonBtn = (ImageButton) findViewById(R.id.fendedex_pay_amazon);
                amazonBtn.setOnClickListener(FendeDexPayActivity.this);
                if (Boolean.TRUE.equals(args)) {
                    amazonBtn.setVisibility(View.VISIBLE);
                } else {
                    amazonBtn.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }

    };

    IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener(this);

    /**
     * Called by IabHelper after launchPurchaseFlow. A failure shows the toast. On success the
     * purchase data and signature are saved with AppUtils.savePurchase before confirmation and
     * removed only after code 1000, so a purchase whose confirmation fails stays saved.
     * Confirmation runs on the static executor and reads currentOrderId when it runs.
     */
    IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public final void onPurchaseFinished(final IabResult result, final Purchase purchase) {
            logger.debug("Purchase finished: " + result + ", purchase: " + purchase);
            // After onCreate skipped Google setup there is no helper, and the result is ignored.
            if (iabHelper == null) {
                return;
            }
            if (result.isFailure()) {
                logger.debug("Error purchasing: " + result);
                showError();
            } else {
                logger.info("data:{} sign:{}", purchase.data, purchase.signature);
                AppUtils.savePurchase(purchase.data, purchase.signature);

                executor.execute(new Runnable() {

                    @Override
                    public void run() {
                        PayResult confirmed = null;
                        String signedData = null;
                        JsonObject cfmResult = null;
                        // try the confirmation up to three times
                        int trycount = 3;
                        // trycount-- > 0 runs with 3, 2 and 1, so at most three calls are made,
                        // stopping at the first non-null response. A response with an error code
                        // is not retried: a first reply without code 1000 ends after one call with
                        // showError.
                        while (trycount-- > 0) {
                            cfmResult = AccountApi.finishGoogleOrder(purchase.data, purchase.signature,
                                    currentOrderId);

                            if (cfmResult == null) {
                                continue;
                            }
                            break;
                        }

                        int code = -1;
                        if (cfmResult != null) {
                            if (cfmResult.has("code")) {
                                code = cfmResult.get("code").getAsInt();
                            }
                            if (code == 1000) {
                                AppUtils.removePurchase(purchase.data);
                                JsonObject jsonObject = cfmResult.get("data").getAsJsonObject();
                                confirmed = PayResult.fromJson(jsonObject);
                                // AppUtils is notified of the product from the server's data,
                                // which is also what finishPay reports, along with the optional
                                // signedData.
                                AppUtils.notifyPurchased(confirmed.productId);
                                if (cfmResult.has("signedData")) {
                                    signedData = cfmResult.get("signedData").getAsString();
                                }
                            }
                        }
                        final PayResult finalCfmResult = confirmed;
                        final String finalSignedData = signedData;

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (finalCfmResult == null) {
                                    showError();
                                } else {
                                    AppUtils.finishPay(FendeDexPayActivity.this, true, finalCfmResult.productId,
                                            finalCfmResult.payload, finalSignedData);
                                }
                            }
                        });
                    }
                });
                logger.debug("Purchase successful.");
            }
        }
    };

    IabHelper.ConsumeFinishedListener consumeListener = new IabHelper.ConsumeFinishedListener(this);

    /**
     * Set in startPayment's Google branch right after launchPurchaseFlow returns, and read by
     * purchaseListener's worker. As a single field, it holds only the latest Google order.
     */
    String currentOrderId = null;

    /**
     * Maps the clicked view to the pay type code sent to AccountApi.startOrder: debug 0, Google 1,
     * MOL 3, MyCard 4 and Amazon 8; any other id ends in showError. The loading dialog is shown
     * first, and the server order is created on AppUtils.getExecutor(). The chosen channel is then
     * started on the UI thread with the order id from the response.
     */
    private void startPayment(int viewId) {
        progressDialog.show();

        final int payType;
        if (viewId == R.id.fendedex_pay_debug) {
            payType = 0;
        } else if (viewId == R.id.fendedex_pay_google) {
            payType = 1;
        } else if (viewId == R.id.fendedex_pay_mol) {
            payType = 3;
        } else if (viewId == R.id.fendedex_pay_mycard) {
            payType = 4;
        } else if (viewId == R.id.fendedex_pay_amazon) {
            payType = 8;
        } else {
            progressDialog.cancel();
            payType = -1;
        }

        if (payType == -1) {
            progressDialog.cancel();
            showError();
        } else {
            AppUtils.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    JsonObject payorder = AccountApi.startOrder(AppUtils.getUnid(), payOrder.getProductId(), payType,
                            payOrder.getPayload());
                    logger.info("payorder:{}", payorder);
                    // A null response, a missing "code" or any code other than 1000 cancels the
                    // dialog and shows the error toast, so no channel starts without a server
                    // order.
                    if (payorder == null || !payorder.has("code") || payorder.get("code").getAsInt() != 1000) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                                showError();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JsonObject jsonObject = payorder.get("data").getAsJsonObject();
                                    PayResult orderData = PayResult.fromJson(jsonObject);
                                    logger.info("start paytype:{}", payType);
                                    switch (payType) {
                                    case 0:
                                        // The debug order is confirmed at once through
                                        // finishDebugOrder, with a single attempt and no retry.
                                        // Code 1000 ends the pay as a success with the server's
                                        // product, payload and optional signedData.
                                        executor.execute(new Runnable() {

                                            @Override
                                            public void run() {
                                                PayResult confirmed = null;
                                                String signedData = null;

                                                JsonObject cfmResult = AccountApi
                                                        .finishDebugOrder(orderData.orderId);
                                                if (cfmResult != null && cfmResult.has("code")
                                                        && cfmResult.get("code").getAsInt() == 1000) {
                                                    JsonObject cfmData = cfmResult.get("data")
                                                                                  .getAsJsonObject();
                                                    confirmed = PayResult.fromJson(cfmData);
                                                    if (cfmResult.has("signedData")) {
                                                        signedData = cfmResult.get("signedData").getAsString();
                                                    }
                                                }
                                                final PayResult finalCfmResult = confirmed;
                                                final String finalSignedData = signedData;

                                                runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        if (finalCfmResult == null) {
                                                            showError();
                                                        } else {
                                                            AppUtils.finishPay(FendeDexPayActivity.this, true,
                                                                    finalCfmResult.productId, finalCfmResult.payload,
                                                                    finalSignedData);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                        break;
                                    case 8:

                                        // The Amazon purchase uses the product id returned by the
                                        // server. Its outcome reaches the listener registered in
                                        // initAmazon, and requestOrders records which server order
                                        // this RequestId belongs to.
                                        RequestId requestId = PurchasingService.purchase(orderData.productId);
                                        requestOrders.put(requestId.toString(), orderData.orderId);
                                        logger.info("onBuyOrangeClick: requestId ({})", requestId);

                                        break;
                                    case 1:
                                        logger.info("orderData:{}", orderData);
                                        // The product comes from payOrder, with the server order
                                        // id as the last argument. currentOrderId is set after the
                                        // call and before purchaseListener can confirm with it.
                                        iabHelper.launchPurchaseFlow(FendeDexPayActivity.this, payOrder.getProductId(),
                                                "inapp", purchaseListener, orderData.orderId);
                                        currentOrderId = orderData.orderId;
                                        break;
                                    case 4:
                                        // Asks for a MyCard auth code for the server order. Code
                                        // 1000 with ReturnCode "1" shows a dialog with the amount
                                        // in the fendedex_mycard_tips text, and OK starts the
                                        // MyCard pay activity with AuthCode; onActivityResult
                                        // handles its result in the MyCard branch. Cancel closes
                                        // both dialogs, and any other reply shows the error toast
                                        // on the UI thread.
                                        AppUtils.getMyCardAuthCode(orderData.orderId, AppUtils.isDebugable(),
                                                new ArgCallback<JsonObject>() {
                                                    @Override
                                                    public void callback(JsonObject ret) {
                                                        if (ret == null || ret.get("code").getAsInt() != 1000) {
                                                            runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    showError();
                                                                }
                                                            });
                                                            return;
                                                        }
                                                        final JsonObject data = ret.getAsJsonObject("data");

                                                        logger.info("mycard ret:{}", data);

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if ("1".equals(data.get("ReturnCode")
                                                                                   .getAsString())) {
                                                                    final MessageDialog dialog = new MessageDialog(
                                                                            FendeDexPayActivity.this);
                                                                    dialog.setTitle(R.string.login_alt_title);
                                                                    dialog.setMessageText(MessageFormat.format(
                                                                            getString(R.string.fendedex_mycard_tips),
                                                                            data.get("Amount")
                                                                    ));
                                                                    dialog.setNegativeButton(android.R.string.cancel,
                                                                            new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    dialog.cancel();
                                                                                    progressDialog.cancel();
                                                                                }
                                                                            });
                                                                    dialog.setPositiveButton(android.R.string.ok,
                                                                            new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    String value = data.get(
                                                                                            "AuthCode").getAsString();
                                                                                    logger.info("AuthCode:{}",
                                                                                            value);
                                                                                    MyCardSDK myCardSDK = new MyCardSDK(
                                                                                            FendeDexPayActivity.this);
                                                                                    myCardSDK.StartPayActivityForResult(
                                                                                            AppUtils.isDebugable(),
                                                                                            value);
                                                                                }
                                                                            }
                                                                    );
                                                                    dialog.show();
                                                                } else {
                                                                    showError();
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                        break;
                                    case 3:
                                        ServerAppInfo appInfo = AppUtils.getServerAppInfo();
                                        ProductInfo productInfo = appInfo.productMap.get(payOrder.getProductId());
                                        final String secretKey = appInfo.payConfig.get(
                                                ServerAppInfo.KEY_MOL_SECRET_KEY);
                                        final String applicationCode = appInfo.payConfig.get(
                                                ServerAppInfo.KEY_MOL_APPLICATION_CODE);
                                        final MOLPayment molPayment = new MOLPayment(FendeDexPayActivity.this,
                                                secretKey, applicationCode);
                                        // price times the configured currency multiplier
                                        float amount = productInfo.price;
                                        int currencyMulti = Integer.valueOf(
                                                appInfo.payConfig.get(ServerAppInfo.KEY_MOL_CURRENCY_MULTI));
                                        amount = amount * currencyMulti;
                                        long realAmount = new BigDecimal(amount).longValue();

                                        Bundle parameters = new Bundle();
                                        // The server order id is sent as referenceId and the unid
                                        // as customerId; PaymentCallback receives MOL's answer.
                                        parameters.putString("referenceId", orderData.orderId);
                                        parameters.putLong("amount", realAmount);
                                        parameters.putString("currencyCode", appInfo.payConfig.get(
                                                ServerAppInfo.KEY_MOL_CURRENCY_CODE));
                                        parameters.putString("customerId", AppUtils.getUnid());
                                        molPayment.pay(FendeDexPayActivity.this, parameters, new PaymentCallback());
                                        break;
                                    default:
                                        break;
                                    }
                                } catch (Throwable e) {
                                    logger.warn("Exception", e);
                                    showError();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Handles MOL's answer. Only result "A10000", ignoring case, goes on to server confirmation;
     * any other value, including null, shows the error toast on the UI thread.
     */
    final class PaymentCallback implements PaymentListener {
        FendeDexPayActivity activity = FendeDexPayActivity.this;

        @Override
        public void onBack(int resultCode, Bundle data) {
            String resultString = data.getString("result");
            if ("A10000".equalsIgnoreCase(resultString)) {

                // Copies every non-empty String value from the result bundle into a TreeMap, so
                // the JSON keys come out in sorted order. Bundle.getString returns null for
                // non-String values, and those are skipped along with empty ones.
                Map<String, String> paramMap = new TreeMap<String, String>();
                for (String key : data.keySet()) {
                    String value = data.getString(key);
                    if (!TextCheck.hasText(value)) {
                        continue;
                    }
                    paramMap.put(key, value);
                }
                // The debug flag is added after the copy, so it replaces any "debug" entry from
                // the bundle.
                paramMap.put("debug", String.valueOf(AppUtils.isDebugable()));

                AppUtils.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {

                        PayResult confirmed = null;
                        String signedData = null;
                        try {
                            JsonObject cfmResult = null;

                            String json = new Gson().toJson(paramMap);

                            byte[] sealed = Encryptor.encrypt(json.getBytes(), "YOUR_KEY");

                            // try the confirmation up to three times
                            int trycount = 3;
                            // As in the Google flow, at most three calls are made, stopping at the
                            // first non-null response; only code 1000 produces a confirmed result.
                            while (trycount-- > 0) {
                                cfmResult = AccountApi.finishMolOrder(Base64Codec.encode(sealed));
                                if (cfmResult == null) {
                                    continue;
                                }
                                break;
                            }

                            int code = -1;
                            if (cfmResult != null) {
                                if (cfmResult.has("code")) {
                                    code = cfmResult.get("code").getAsInt();
                                }
                                if (code == 1000) {
                                    JsonObject jsonObject = cfmResult.get("data").getAsJsonObject();
                                    confirmed = PayResult.fromJson(jsonObject);
                                    if (cfmResult.has("signedData")) {
                                        signedData = cfmResult.get("signedData").getAsString();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Encryption, network or parsing failures leave confirmed null, which
                            // ends in showError on the UI thread.
                            logger.warn("Exception", e);
                        }
                        final PayResult finalCfmResult = confirmed;
                        final String finalSignedData = signedData;
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.cancel();
                                if (finalCfmResult != null) {
                                    AppUtils.finishPay(activity, true, finalCfmResult.productId,
                                            finalCfmResult.payload, finalSignedData);
                                } else {
                                    showError();
                                }
                            }
                        });
                    }
                });
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showError();
                    }
                });
            }
        }
    }

    /**
     * Cancels the loading dialog only when it is showing and shows the CODE_ORDER_ERROR toast. The
     * activity stays open so another channel can be chosen.
     */
    protected final void showError() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        Toast.makeText(this, getString(R.string.CODE_ORDER_ERROR), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key is consumed: the dialog is cancelled and the pay ends as failed with
        // payOrder's product and payload, and returning true keeps the default back handling from
        // running. Other keys go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            progressDialog.cancel();
            AppUtils.finishPay(this, false, payOrder.getProductId(), payOrder.getPayload(), null);
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
