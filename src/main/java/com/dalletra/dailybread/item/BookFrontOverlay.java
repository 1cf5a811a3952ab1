/*
 * Holds one year's per-quarter counts as public fields set by the constructor; nothing here checks
 * the 0 to 3 range.
 */
package com.dalletra.dailybread.item;

/**
 * For one year, the number of purchased months (0 to 3) in each quarter q1 to q4.
 */
public class BookFrontOverlay {
    public int year;
    public int q1;
    public int q2;
    public int q3;
    public int q4;

    public BookFrontOverlay(int year, int q1, int q2, int q3, int q4) {
        this.year = year;
        this.q1 = q1;
        this.q2 = q2;
        this.q3 = q3;
        this.q4 = q4;
    }
}
