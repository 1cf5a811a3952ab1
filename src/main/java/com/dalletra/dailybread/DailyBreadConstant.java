/*
 * Holds app-wide constants: the last available year, month and quarter, the first content year,
 * and string keys used elsewhere.
 */
package com.dalletra.dailybread;

public class DailyBreadConstant {
    public static final int AVAILABLE_YEAR = 2023;
    public static final int AVAILABLE_MONTH = 12;
    public static final int AVAILABLE_QUARTER = 4;

    public static final int CONTENT_FIRST_YEAR = 2012;

    public static final String SOURCE_TAB = "source_tab";

    public static final String LOAD_HELP = "load_accountkit_help";
    public static final String LOAD_INFO = "load_info";

    public static final String IB4 = "InApp-Billing V4";

    /**
     * Preference key for the JSON copy of the book-front overlay map.
     */
    public static final String BOOKFRONT_OVERLAP_CACHE = "bookfront_overlay_cache";
    public static final String PURCHASE_LIST_CACHE = "purchase_list_cache";

    public static final boolean FIREBASE_DEBUG = false;
}
