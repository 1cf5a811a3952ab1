/*
 * Plain data holder recording a product ID with a year, month and purchase date.
 */
package com.dalletra.dailybread.item;

import java.util.Date;

public class PurchaseMonthItem {
	public String pid;
	public int year;
	public int month;
	public Date purchaseDate;
}
