/* Stand-in for the Play billing library's product details (com.android.billingclient.api, 3.x API). */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final String description;

    /**
     * Takes three strings, where the library's SkuDetails parses the store's JSON.
     */
    SkuDetails(String sku, String price, String description) {
        this.sku = sku;
        this.price = price;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }
}
