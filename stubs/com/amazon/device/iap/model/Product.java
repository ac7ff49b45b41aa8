// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap): only what this SDK calls.
package com.amazon.device.iap.model;

/** A product that the Appstore sells for the app. */
public final class Product {
    /**
     * Holds only the SKU; Amazon's Product also gives price, title and description.
     */
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
