/*
 * Holds one purchase record in public string fields. It adds subscription start and end dates to
 * the purchase fields that the base class sets, with getters, setters and a multi-line dump for
 * logging.
 */
package com.dalletra.dailybread.firebase;

public class FirebasePurchase extends FirebaseBasePurchase {

	public String subscriptionStartDate;
  public String subscriptionEndDate;

	/**
	 * Both subscription dates stay null until a setter runs or the field is assigned directly.
	 */
	public FirebasePurchase() {
		super();
    subscriptionStartDate = null;
    subscriptionEndDate = null;
	}

	/**
	 * The five common purchase fields go to the base constructor; the two dates are stored as
	 * given, with no parsing or checking.
	 */
	public FirebasePurchase(String uid, String transactionId, String productId,
													String store, String purchaseDate,
                          String subStartDate, String subEndDate) {
		super(uid, transactionId, productId, store, purchaseDate);
		this.subscriptionStartDate = subStartDate;
		this.subscriptionEndDate = subEndDate;
	}

  public String getSubscriptionStartDate() {
    return subscriptionStartDate;
  }

	public void setSubscriptionStartDate(String subscriptionStartDate) {
		this.subscriptionStartDate = subscriptionStartDate;
	}

  public String getSubscriptionEndDate(){ return subscriptionEndDate; }

  public void setSubscriptionEndDate(String subscriptionEndDate) { this.subscriptionEndDate = subscriptionEndDate; }

	@Override
	public String  toString() {
		// Builds a header line, then one indented key:value line per field; a null field prints as
		// the word null.
		StringBuilder builder = new StringBuilder(500);
		builder.append("Firebase Product");
		builder.append("\n  uid:" + uid);
		builder.append("\n  transactionId:" + transactionId);
		builder.append("\n  productID:" + productId);
		builder.append("\n  store:" + store);
		builder.append("\n  purchaseDate:" + purchaseDate);
		builder.append("\n  subStartDate:" + subscriptionStartDate);
		builder.append("\n  subEndDate:" + subscriptionEndDate);
		return builder.toString();
	}
}
