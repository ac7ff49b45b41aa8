/*
 * Turns the server's app-info JSON into an object. parse reads each scalar only when its key is
 * present, leaving null, 0 or false otherwise. It fills three TreeMaps from nested objects,
 * handing product and config entries to ProductInfo.parse and AppConfigEntry.parse. The maps are
 * always created, so a missing key gives an empty map, never null. The argument itself is kept in
 * jsonAppInfo.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

final class ServerAppInfo {

    protected static String KEY_MOL_ENABLED = "mol_enabled";
    protected static String KEY_MOL_APPLICATION_CODE = "mol_application_code";
    protected static String KEY_MOL_SECRET_KEY = "mol_secret_key";
    protected static String KEY_MOL_CURRENCY_CODE = "mol_currency_code";
    protected static String KEY_MOL_CURRENCY_MULTI = "mol_currency_multi";
    protected static String KEY_FENDEDEX_CONTACT = "fendedex_contact";

    @SerializedName("app_id")
    private String appId;

    @SerializedName("res_data")
    protected String resData;

    @SerializedName("res_size")
    protected long resSize;

    @SerializedName("google_key")
    protected String googleKey;

    @SerializedName("vungle_free_currency")
    protected int vungleFreeCurrency;

    @SerializedName("pub_key")
    protected String pubKey;

    @SerializedName("productMap")
    protected Map<String, ProductInfo> productMap;

    @SerializedName("payConfig")
    protected Map<String, String> payConfig;

    @SerializedName("appConfig")
    protected Map<String, AppConfigEntry> appConfig;

    @SerializedName("jsonAppInfo")
    protected JsonObject jsonAppInfo;

    @SerializedName("plugin_flag")
    protected boolean pluginFlag;

    /**
     * Bad shapes throw instead of being skipped: a present key that holds JSON null, or a value of
     * the wrong kind, makes getAsString, getAsLong and the like throw out of parse.
     */
    public static ServerAppInfo parse(JsonObject jsonObject) {
        Gson gson = new Gson();
        JsonObject json = gson.fromJson(jsonObject, JsonObject.class);
        ServerAppInfo appInfo = new ServerAppInfo();

        if (json.has("app_id")) {
            appInfo.appId = json.get("app_id").getAsString();
        }

        if (json.has("res_data")) {
            appInfo.resData = json.get("res_data").getAsString();
        }

        if (json.has("res_size")) {
            appInfo.resSize = json.get("res_size").getAsLong();
        }

        if (json.has("google_key")) {
            appInfo.googleKey = json.get("google_key").getAsString();
        }

        if (json.has("vungle_free_currency")) {
            appInfo.vungleFreeCurrency = json.get("vungle_free_currency").getAsInt();
        }

        if (json.has("pub_key")) {
            appInfo.pubKey = json.get("pub_key").getAsString();
        }

        if (json.has("plugin_flag")) {
            appInfo.pluginFlag = json.get("plugin_flag").getAsBoolean();
        }

        appInfo.productMap = new TreeMap<String, ProductInfo>();

        // Presence is tested on json, but the entries are read from the jsonObject argument. Each
        // value must be a JSON object, or getAsJsonObject throws.
        if (json.has("productMap")) {
            Set<Entry<String, JsonElement>> entries = jsonObject.get("productMap")
                    .getAsJsonObject().entrySet();

            for (Entry<String, JsonElement> entry : entries) {
                appInfo.productMap.put(entry.getKey(),
                        ProductInfo.parse(entry.getValue().getAsJsonObject()));
            }
        }

        appInfo.payConfig = new TreeMap<String, String>();

        if (json.has("payConfig")) {
            Set<Entry<String, JsonElement>> entries = jsonObject.get("payConfig")
                    .getAsJsonObject().entrySet();

            for (Entry<String, JsonElement> entry : entries) {
                // payConfig values must be JSON primitives; numbers and booleans are stored as
                // their text.
                appInfo.payConfig.put(entry.getKey(), entry.getValue().getAsString());
            }
        }

        appInfo.appConfig = new TreeMap<String, AppConfigEntry>();
        if (json.has("appConfig")) {
            Set<Entry<String, JsonElement>> entries = jsonObject.get("appConfig")
                    .getAsJsonObject().entrySet();

            for (Entry<String, JsonElement> entry : entries) {
                appInfo.appConfig.put(entry.getKey(),
                        AppConfigEntry.parse(entry.getValue().getAsJsonObject()));
            }
        }

        // Stores the argument as passed, not json.
        appInfo.jsonAppInfo = jsonObject;

        return appInfo;
    }

    @Override
    public String toString() {
        // Only appId and productMap are shown; every other field is left out.
        return "ServerAppinfo [app_id=" + appId + ", productMap=" + productMap
                + "]";
    }
}
