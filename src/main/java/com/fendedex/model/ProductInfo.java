/*
 * Reads the price from a JSON object by hand in parse, so a missing price leaves the default 0.0.
 */
package com.fendedex.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * One product of the server's productMap: {"price": 0.99}.
 */
final class ProductInfo {

    @SerializedName("price")
    float price;

    static ProductInfo parse(JsonObject json) {
        ProductInfo info = new ProductInfo();
        // Checking for JSON null as well as absence keeps getAsFloat from throwing, so both {} and
        // {"price": null} give 0.0.
        if (json.has("price") && !json.get("price").isJsonNull()) {
            info.price = json.get("price").getAsFloat();
        }
        return info;
    }

    @Override
    public String toString() {
        return "ProductInfo [price=" + price + "]";
    }
}
