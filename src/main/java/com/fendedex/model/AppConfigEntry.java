/*
 * Holds one value of the server's appConfig map. parse fills it by hand from a JsonObject, while
 * the SerializedName name lets Gson map it too.
 */
package com.fendedex.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the server's appConfig map: {"value": "..."}.
 */
final class AppConfigEntry {

    @SerializedName("value")
    String value;

    static AppConfigEntry parse(JsonObject json) {
        AppConfigEntry entry = new AppConfigEntry();
        // A missing or JSON null value leaves value null, which getOnlineConfig treats as absent.
        if (json.has("value") && !json.get("value").isJsonNull()) {
            entry.value = json.get("value").getAsString();
        }
        return entry;
    }

    @Override
    public String toString() {
        return "AppConfigEntry [value=" + value + "]";
    }
}
