/*
 * Holds the state of one subscription product: its ID, period, price text, purchase flag, and
 * begin and end year and month. reset and copy move that state between instances.
 */
package com.dalletra.dailybread.item;

public class SubscriptionItem {
	public String pid; // product ID
	public int year;
	public int month;  // start month of this product
	public int totalMonth;
	public boolean isPurchased;
	public String price;
	public String periodText;
  public String payload;

  public int beginYear;
  public int beginMonth; // subscription start month
  public int endYear;
  public int endMonth; // subscription end month

	public SubscriptionItem() {
		reset();
	}

	/**
	 * Year and month are left untouched here. A reused item therefore keeps its period while
	 * returning to unpurchased, with -1 marking each begin and end field unset and 12 months as
	 * the length.
	 */
	public void reset() {
		pid = null;
		price = "-";
		periodText = "-";
		isPurchased = false;
    payload = null;
    beginYear = -1; // default value
    beginMonth = -1; // default value
    endYear = -1; // default value
    endMonth = -1; // default value
    totalMonth = 12; // default value
	}

	/**
	 * Copies all twelve fields from the source, which must not be null; string fields share the
	 * source's references.
	 */
	public void copy(SubscriptionItem sourceItem) {
		this.pid = sourceItem.pid;
		this.year = sourceItem.year;
		this.month = sourceItem.month;

		this.isPurchased = sourceItem.isPurchased;
		this.periodText = sourceItem.periodText;
		this.price = sourceItem.price;
    this.beginYear = sourceItem.beginYear;
    this.beginMonth = sourceItem.beginMonth;
    this.endYear = sourceItem.endYear;
    this.endMonth = sourceItem.endMonth;
    this.payload = sourceItem.payload;
    this.totalMonth = sourceItem.totalMonth;
	}

	@Override
	public String toString() {
		// Logs only the ID, purchase flag, period text and payload, not the price or the dates.
		StringBuffer buffer = new StringBuffer(200);
		buffer.append(pid).append(" ").append("isPurchased="+isPurchased).append(" ");
		buffer.append("periodText=").append(periodText).append(" ");
		buffer.append("payload=").append(payload);
		return buffer.toString();
	}
}
