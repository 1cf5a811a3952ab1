// Stand-in for Play Billing's SkuDetails: title and price made from the SKU <prefix>.<year>.<m|q|y>.<number>.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    SkuDetails(String sku) {
        this.sku = sku;
        String[] parts = sku.split("\\.");
        switch (parts[2]) {
            case "m":
                title = parts[1] + "年" + parts[3] + "月";
                // Each period kind has one fixed price here, where Play gives each product the
                // price set for it.
                price = "US$0.99";
                break;
            case "q":
                title = parts[1] + "年第" + parts[3] + "季";
                price = "US$2.99";
                break;
            default:
                title = parts[1] + "年全年";
                price = "US$9.99";
        }
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
