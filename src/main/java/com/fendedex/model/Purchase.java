/*
 * Parses a purchase JSON string once at construction and keeps the raw string, its signature, the
 * item type, and the productId and purchaseToken values as final fields. After that nothing
 * re-reads the JSON.
 */
package com.fendedex.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A Google Play purchase: the purchase JSON as the Play Store signed it ({@code data}), its
 * {@code signature}, and the fields of the JSON that the helper uses.
 */
public final class Purchase {
    public final String itemType;
    public final String data;
    public final String signature;
    public final String sku;
    public final String token;

    /** Throws a RuntimeException (Gson's) when data is not a JSON object. */
    Purchase(String itemType, String data, String signature) {
        // Parsing comes before any assignment, so malformed data fails before a half-built object
        // exists.
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        this.itemType = itemType;
        this.data = data;
        this.signature = signature;
        this.sku = text(json, "productId");
        this.token = text(json, "purchaseToken");
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // A missing key and a JSON null both give null, so sku or token may be null; a nested
        // object or array here would make getAsString throw.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "): " + data;
    }
}
