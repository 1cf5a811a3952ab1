/*
 * Holds one purchase, either parsed from Google Play's purchase JSON or built field by field from
 * another store's record. The JSON constructor fills the sku, order id, time and payload and keeps
 * the raw text, but leaves the store unset. The field constructors set the store and leave
 * originalJson null. setStore is the only mutator, so a purchase parsed from JSON needs setStore
 * before getStore returns a value.
 */
package com.dalletra.billing.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, from Google Play's purchase JSON or built from another store's record. Plain
 * fields, so a list of them survives Gson.
 */
public class Purchase {
    private String orderId;
    private String sku;
    private long purchaseTime;
    private String store;
    private String developerPayload;
    private String originalJson;

    /**
     * Parses Google Play's purchase JSON; the store stays null until setStore.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        JSONArray ids = o.optJSONArray("productIds");
        // A productIds array wins, and only its first id is kept. Without that array, productId is
        // required, and getString throws JSONException when it is absent.
        sku = ids != null ? ids.getString(0) : o.getString("productId");
        // Missing keys fall back to the opt defaults rather than failing: an empty string for the
        // order id and payload, and 0 for the time.
        orderId = o.optString("orderId");
        purchaseTime = o.optLong("purchaseTime");
        developerPayload = o.optString("developerPayload");
        originalJson = jsonPurchaseInfo;
    }

    public Purchase(String orderId, String sku, long purchaseTime, String store) {
        this(orderId, sku, purchaseTime, store, null);
    }

    public Purchase(String orderId, String sku, long purchaseTime, String store, String developerPayload) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.store = store;
        this.developerPayload = developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
