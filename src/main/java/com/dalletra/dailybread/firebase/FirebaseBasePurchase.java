/*
 * Carries one purchase record in public string fields for the user, transaction, product, store
 * and date, set through the full constructor or one at a time.
 */
package com.dalletra.dailybread.firebase;

/**
 * One purchase record as stored in Firebase, all fields plain strings.
 */
public class FirebaseBasePurchase {

    /**
     * All fields stay null after the empty constructor until something assigns them.
     */
    public String uid;
    public String transactionId;
    public String productId;
    public String store;
    /**
     * The date is kept as text, so its format is whatever the caller writes; nothing here parses
     * it.
     */
    public String purchaseDate;

    /**
     * Firebase's object mapping needs a no-argument constructor to create the records it reads
     * back.
     */
    public FirebaseBasePurchase() {
    }

    public FirebaseBasePurchase(String uid, String transactionId, String productId,
                                String store, String purchaseDate) {
        this.uid = uid;
        this.transactionId = transactionId;
        this.productId = productId;
        this.store = store;
        this.purchaseDate = purchaseDate;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(String purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
}
