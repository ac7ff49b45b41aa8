/*
 * An immutable pair of product id and payload; being Serializable is what lets it travel inside an
 * intent extra.
 */
package com.fendedex.model;

import java.io.Serializable;

/**
 * The order a game hands to FendeDexPayActivity as the intent extra "payOrder".
 */
public class PayOrder implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String productId;
    private final String payload;

    public PayOrder(String productId, String payload) {
        this.productId = productId;
        this.payload = payload;
    }

    public String getProductId() {
        return productId;
    }

    public String getPayload() {
        return payload;
    }
}
