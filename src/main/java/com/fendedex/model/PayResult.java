/*
 * Gson fills the three package-visible fields by name from a JSON object, any field missing from
 * the JSON stays null, and toString prints all three.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * An order as the account server answers it.
 */
final class PayResult {
    String orderId;
    String productId;
    String payload;

    static PayResult fromJson(JsonObject json) {
        return new Gson().fromJson(json, PayResult.class);
    }

    @Override
    public String toString() {
        return "PayResult [orderId=" + orderId + ", productId=" + productId + ", payload=" + payload + "]";
    }
}
