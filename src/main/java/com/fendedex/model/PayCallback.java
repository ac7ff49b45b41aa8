/*
 * A single callback method that carries success, the order id, the product id and a message.
 */
package com.fendedex.model;

/**
 * The result of a payment that the paybox started, with the confirmed order id on success.
 */
public interface PayCallback {
    void onPayResult(boolean success, String orderId, String productId, String message);
}
