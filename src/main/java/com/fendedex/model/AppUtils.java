/*
 * Static hub of the SDK. Settings load once from the fendedex.properties resource and can be
 * overwritten in memory. The application context set by attachActivity backs preferences and
 * resources, so it must be attached before those are used. Server calls go through call, which
 * moves them off the main thread, and through answerData, which keeps only accepted answers.
 * Game-facing starts store a callback or ref in a static field and launch the payment or Facebook
 * screen; the outcome returns through onActivityResult or the getters.
 */
package com.fendedex.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.fendedex.sdk.r.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SDK's shared state: the app's settings (fendedex.properties), the server's app info, the user,
 * preferences, the lifecycle hooks of the SDK's activities, and the starts a game calls.
 */
public final class AppUtils {
    private static final Logger logger = LoggerFactory.getLogger(AppUtils.class);

    /** Preference key prefix of the orders whose paybox result was accepted. */
    static final String resultKeyPrefix = "fendedex_pay_result_";

    /** Request code of the payment screen that the paybox starts. */
    static final int PAY_REQUEST_CODE = 10003;

    /** The languages of the "lang" setting; 0 keeps the device's. */
    private static final Locale[] LANGUAGES = { null, Locale.ENGLISH, Locale.TRADITIONAL_CHINESE,
            Locale.SIMPLIFIED_CHINESE };

    /**
     * Loaded once at class initialization. An absent or unreadable resource is logged and leaves
     * the properties empty, so every getter falls back to its default.
     */
    private static final Properties settings = loadSettings();

    /**
     * Threads are created on demand and reused; the background server calls in these files share
     * this pool.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Holds the application context rather than the activity, so keeping it statically does not
     * hold an activity. It is null until attachActivity runs, and prefs, getUnid and the resource
     * helpers need it.
     */
    private static Context context;
    private static ServerAppInfo serverAppInfo;
    /**
     * Makes AdManager.initAdNetworks run once per process, while createAll runs on every activity
     * create.
     */
    private static boolean adNetworksStarted;
    /**
     * Held from startPay until onActivityResult takes and clears it; a later startPay replaces it.
     */
    private static PayCallback payCallback;
    /**
     * Each Facebook start overwrites the earlier request of its kind, so only the latest ref or
     * callback is kept for the share screen to read.
     */
    private static ShareContentRef shareContentRef;
    private static AppInviteRef appInviteRef;
    private static LikePageCallback likePageCallback;

    private AppUtils() {
    }

    private static Properties loadSettings() {
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(AppUtils.class.getResourceAsStream("/fendedex.properties"),
                StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return properties;
    }

    public static void attachActivity(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Applies the "lang" setting to the activity's resources.
     */
    public static void initLang(Activity activity) {
        int lang = getLang();
        // Only 1 to 3 change the locale. For example, lang=2 picks Locale.TRADITIONAL_CHINESE,
        // while 0 or an out-of-range value leaves the device's locale.
        if (lang > 0 && lang < LANGUAGES.length) {
            Configuration config = activity.getResources().getConfiguration();
            config.setLocale(LANGUAGES[lang]);
            activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
        }
    }

    public static boolean isLandscape() {
        return Boolean.parseBoolean(getProperty("landscape", "false"));
    }

    public static boolean isDebugable() {
        return Boolean.parseBoolean(getProperty("debug", "false"));
    }

    public static int getLang() {
        // A "lang" value that is not an integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(getProperty("lang", "0"));
    }

    public static String getAppId() {
        return getProperty("app_id", null);
    }

    public static String getAppKey() {
        return getProperty("app_key", null);
    }

    /** The key the server signs with: the app key. */
    static String getSecret() {
        return getAppKey();
    }

    public static String getProperty(String key, String defaultValue) {
        return settings.getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String value) {
        // Changes only the in-memory settings and leaves the bundled file untouched, so the value
        // lasts only for this process.
        settings.setProperty(key, value);
    }

    static String getPref(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    /** A null value removes the key. */
    static void putPref(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    private static SharedPreferences prefs() {
        // One private preferences file named "fendedex" holds every key written here.
        return context.getSharedPreferences("fendedex", Context.MODE_PRIVATE);
    }

    static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Runs a server call; on the main thread it runs on the executor and is waited for, as Android
     * allows no network there.
     */
    private static <T> T call(Callable<T> callable) {
        try {
            // Off the main thread the callable runs directly on the caller's thread. On the main
            // thread the caller still waits for the future. Any exception, including interruption
            // or a failure inside the callable, is logged and becomes null, so callers only need
            // to test for null.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return callable.call();
            }
            return executor.submit(callable).get();
        } catch (Exception e) {
            logger.warn("Exception", e);
            return null;
        }
    }

    static JsonObject answerData(JsonObject answer) {
        // Accepted means code 1000 plus a data member; e.g. {"code":1000,"data":{...}} yields the
        // inner object, while a null answer, another code or no data gives null.
        if (answer != null && answer.has("code") && answer.get("code").getAsInt() == 1000 && answer.has("data")) {
            return answer.getAsJsonObject("data");
        }
        logger.warn("server refused:{}", answer);
        return null;
    }

    /**
     * The server's app info, fetched once (the paybox gets it with its parameters).
     */
    static synchronized ServerAppInfo getServerAppInfo() {
        // A failed fetch leaves the field null, so the next call tries again; once set, the info
        // is kept for the process. The method lock makes concurrent callers wait for a single
        // fetch.
        if (serverAppInfo == null) {
            JsonObject data = answerData(call(new Callable<JsonObject>() {
                @Override
                public JsonObject call() {
                    return AccountApi.getAppInfo();
                }
            }));
            if (data != null) {
                serverAppInfo = ServerAppInfo.parse(data);
            }
        }
        return serverAppInfo;
    }

    static Map<String, ProductInfo> getProductMap() {
        ServerAppInfo appInfo = getServerAppInfo();
        return appInfo == null ? null : appInfo.productMap;
    }

    /**
     * The value of the server's appConfig entry, else the default.
     */
    static String getOnlineConfig(String key, String defaultValue) {
        ServerAppInfo appInfo = getServerAppInfo();
        AppConfigEntry entry = appInfo == null ? null : appInfo.appConfig.get(key);
        // An absent key, missing app info, or an entry whose value is null all return the default.
        return entry == null || entry.value == null ? defaultValue : entry.value;
    }

    /**
     * The user's id, from the server's anonymous login of this device, kept in preferences.
     */
    public static String getUnid() {
        String unid = getPref("unid", null);
        // A missing or empty id triggers an anonymous login keyed by the device's ANDROID_ID. On
        // success the id is stored. On failure nothing is stored, the old null or empty value is
        // returned, and the next call tries again.
        if (!TextCheck.hasText(unid)) {
            final String deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            JsonObject data = answerData(call(new Callable<JsonObject>() {
                @Override
                public JsonObject call() {
                    return AccountApi.anonymousLogin(deviceId);
                }
            }));
            if (data != null) {
                unid = data.get("unid").getAsString();
                putPref("unid", unid);
            }
        }
        return unid;
    }

    /**
     * A pay type is enabled when the "pay_types" setting names its pay_type_* string.
     */
    static boolean isPayTypeEnabled(int resId) {
        // The setting is split at commas together with any spaces around them; e.g. "a, b" enables
        // the pay types whose strings are a and b.
        return Arrays.asList(getProperty("pay_types", "").split("\\s*,\\s*")).contains(context.getString(resId));
    }

    static void setPayTypes(Activity activity, int[] resIds) {
        StringBuilder payTypes = new StringBuilder();
        for (int resId : resIds) {
            // Joins the strings with bare commas, the form isPayTypeEnabled splits back; the
            // result replaces the setting in memory only.
            payTypes.append(payTypes.length() > 0 ? "," : "").append(activity.getString(resId));
        }
        setProperty("pay_types", payTypes.toString());
    }

    /**
     * Hands the game its result, OK with the product, payload and signed data or cancelled, and
     * finishes the payment screen.
     */
    static void finishPay(Activity activity, boolean success, String productId, String payload,
            String signedData) {
        logger.info("finishPay success:{} product:{}", success, productId);
        // The extras are filled even for a cancelled result, so the caller always gets the product
        // id, with payload and signed data possibly null.
        Intent data = new Intent();
        data.putExtra("productId", productId);
        data.putExtra("payload", payload);
        data.putExtra("signedData", signedData);
        // finish runs right after setResult, so the result set here is the one the starting
        // activity receives.
        activity.setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        activity.finish();
    }

    /** Keeps a Google purchase until the server confirmed it. */
    static void savePurchase(String data, String signature) {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("data", data);
        purchase.addProperty("signature", signature);
        // The key is a hash of the purchase data, so saving the same purchase again overwrites one
        // entry, and removePurchase and isPurchaseSaved find it from the same data.
        putPref(purchaseKey(data), purchase.toString());
    }

    static void removePurchase(String data) {
        putPref(purchaseKey(data), null);
    }

    /** Whether a Google purchase is still kept: paid, not yet confirmed by the server. */
    static boolean isPurchaseSaved(String data) {
        return getPref(purchaseKey(data), null) != null;
    }

    private static String purchaseKey(String data) {
        return "fendedex_purchase_" + Decryptor.hash(data.getBytes(StandardCharsets.UTF_8));
    }

    /** Records the product of the last confirmed purchase. */
    static void notifyPurchased(String productId) {
        logger.info("purchased:{}", productId);
        putPref("fendedex_last_purchase", productId);
    }

    static void getMyCardAuthCode(final String orderId, final boolean debug, final ArgCallback<JsonObject> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The callback runs on an executor thread, not the UI thread, so callers must
                // switch threads before touching views.
                callback.callback(AccountApi.startMyCardOrder(orderId, debug));
            }
        });
    }

    static void confirmMyCardPay(final String json, final boolean debug, final ArgCallback<JsonObject> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // As with getMyCardAuthCode, the callback gets the server's raw answer on the
                // executor thread.
                callback.callback(AccountApi.finishMyCardOrder(json, debug));
            }
        });
    }

    /** The raw resource id of a bundled paybox apk, 0 when there is none. */
    static int getPayboxResource() {
        // getIdentifier looks the name up at run time, so a build without the resource still
        // compiles and gets 0.
        return context.getResources().getIdentifier("sign_paybox", "raw", context.getPackageName());
    }

    static boolean copyResource(int resId, String dir, String name) {
        try (InputStream in = context.getResources().openRawResource(resId);
                OutputStream out = new FileOutputStream(new File(dir, name))) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports the end of the stream. An existing file of
            // that name is overwritten, and any failure is logged and returns false.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            logger.warn("Exception", e);
            return false;
        }
    }

    /** Where the paybox apk is saved: a folder the package installer can read. */
    static String getSaveFilePath(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files folder is used in that case.
        return (dir != null ? dir : ctx.getFilesDir()).getAbsolutePath();
    }

    /** The JSON object that Encryptor sealed with the key and Base64Codec encoded. */
    private static JsonObject readSealed(String text, String key) throws Exception {
        // The Base64 text is decoded first, then decrypted with the key, then read as UTF-8 JSON;
        // a malformed Base64 string throws IllegalArgumentException to the caller.
        byte[] plain = Decryptor.decrypt(Base64Codec.decode(text), key);
        return new Gson().fromJson(new String(plain, StandardCharsets.UTF_8), JsonObject.class);
    }

    private static JsonObject readPayParams(String payParam) throws Exception {
        return readSealed(payParam, "YOUR_KEY");
    }

    private static String param(JsonObject params, int nameId) {
        return params.get(context.getString(nameId)).getAsString();
    }

    /**
     * Takes the game's app, user, language, debug flag and app info from the paybox parameters that
     * launchOtherPay built.
     */
    static void initPayParams(Activity activity, String payParam, boolean landscape) throws Exception {
        // The context is attached first because putPref below writes preferences through it.
        attachActivity(activity);
        JsonObject params = readPayParams(payParam);
        setProperty("app_id", param(params, R.string.otherpay_param_appid));
        setProperty("app_key", param(params, R.string.otherpay_param_appkey));
        putPref("unid", param(params, R.string.otherpay_param_unid));
        setProperty("lang", param(params, R.string.otherpay_param_lang));
        setProperty("debug", param(params, R.string.otherpay_param_debug));
        setProperty("landscape", String.valueOf(landscape));
        // Setting the app info directly lets getServerAppInfo return it without a server fetch.
        serverAppInfo = ServerAppInfo.parse(
                params.getAsJsonObject(activity.getString(R.string.otherpay_param_jsonAppInfo)));
    }

    /**
     * Starts the payment screen for the order of the paybox parameters; the callback gets its result.
     */
    static void startPay(Activity activity, String payParam, PayCallback callback) throws Exception {
        JsonObject params = readPayParams(payParam);
        // The callback is stored before the screen launches, because onActivityResult needs it
        // when the result comes back with PAY_REQUEST_CODE.
        payCallback = callback;
        Intent intent = new Intent(activity, FendeDexPayActivity.class);
        intent.putExtra("payOrder", new PayOrder(param(params, R.string.otherpay_param_product),
                param(params, R.string.otherpay_param_payload)));
        activity.startActivityForResult(intent, PAY_REQUEST_CODE);
    }

    public static void onCreate(Activity activity) {
        // The context is attached before the ad networks start, so the preference and resource
        // helpers work from the first activity on.
        attachActivity(activity);
        if (!adNetworksStarted) {
            adNetworksStarted = true;
            AdManager.initAdNetworks(activity);
        }
        AdManager.createAll(activity);
    }

    public static void onStart(Activity activity) {
        AdManager.startAll(activity);
    }

    public static void onResume(Activity activity) {
        AdManager.resumeAll(activity);
    }

    public static void onPause(Activity activity) {
        AdManager.pauseAll(activity);
    }

    public static void onStop(Activity activity) {
        logger.debug("onStop {}", activity);
    }

    public static void onDestroy(Activity activity) {
        logger.debug("onDestroy {}", activity);
    }

    /**
     * Forwards to the ad networks; a result of the payment screen that startPay started becomes the
     * paybox's own result ("pay_other_result", the signed data) and goes to its PayCallback.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Every result goes to the ad networks first, whatever its request code; only then is the
        // payment result picked out.
        AdManager.forwardActivityResult(requestCode, resultCode, data);
        if (requestCode != PAY_REQUEST_CODE || payCallback == null) {
            return;
        }
        // The callback is cleared before it is used, so a second result with the same code finds
        // none and returns early.
        PayCallback callback = payCallback;
        payCallback = null;
        String productId = data == null ? null : data.getStringExtra("productId");
        String orderId = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            String signedData = data.getStringExtra("signedData");
            try {
                // The signed data is sealed with the app info's pubKey. Only when it opens and
                // parses to an order id does the paybox set RESULT_OK with "pay_other_result".
                // Missing data, missing app info or a read failure leave orderId null.
                orderId = PayResult.fromJson(readSealed(signedData, getServerAppInfo().pubKey)).orderId;
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("pay_other_result", signedData));
            } catch (Exception e) {
                logger.warn("Exception", e);
            }
        }
        // Success is judged by the order id alone, so a RESULT_OK without readable signed data is
        // still reported as failed with "pay failed".
        callback.onPayResult(orderId != null, orderId, productId, orderId != null ? null : "pay failed");
    }

    /** Shares the content of the ref on Facebook; its callback gets the outcome. */
    public static void share(Activity activity, ShareContentRef ref) {
        shareContentRef = ref;
        startFacebook(activity, 1);
    }

    /** Invites friends to the ref's app link; its callback gets the outcome. */
    public static void appInvite(Activity activity, AppInviteRef ref) {
        appInviteRef = ref;
        startFacebook(activity, 2);
    }

    /** Likes the page of the "facebook_likepage_url" setting; the callback gets the outcome. */
    public static void likePage(Activity activity, LikePageCallback callback) {
        likePageCallback = callback;
        startFacebook(activity, 3);
    }

    private static void startFacebook(Activity activity, int op) {
        attachActivity(activity);
        // The op code goes through the settings rather than the intent: 1 is share, 2 is invite
        // and 3 is like page. The status is reset to "0" before ShareActivity starts.
        setProperty("facebook_op", String.valueOf(op));
        setProperty("facebook_status", "0");
        activity.startActivity(new Intent(activity, ShareActivity.class));
    }

    static ShareContentRef getShareContentRef() {
        return shareContentRef;
    }

    static AppInviteRef getAppInviteRef() {
        return appInviteRef;
    }

    static LikePageCallback getLikePageCallback() {
        return likePageCallback;
    }

    /** The app link with this user's referral. */
    static String makeRefLink(String appLinkUrl) {
        // appendQueryParameter encodes the id and keeps any existing query; e.g. a link ending in
        // "?a=1" gains "&ref=" followed by the unid. getUnid may first log in over the network.
        return Uri.parse(appLinkUrl).buildUpon().appendQueryParameter("ref", getUnid()).build().toString();
    }
}
