/*
 * Checks ProductManager's purchase rules directly, and the two screens that render purchase data.
 * Before each test the application is initialized and queryPurchasesFinished gets an empty list,
 * so the user database holds only the granted months. Tests then feed Purchase objects to
 * updateDatabaseByPurchase and read months back through isPurchase. The offer test fixes Joda's
 * clock, and the @After method puts the system clock back. The conversion test round-trips records
 * between Google purchases and FirebasePurchase. The screen tests build their activities from a
 * cached list in preferences or from an intent extra.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.billing.util.Purchase;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.firebase.FirebasePurchase;
import com.dalletra.dailybread.item.SubscriptionItem;
import com.dalletra.dailybread.tabs.AccountKitLoginActivity;
import com.dalletra.dailybread.tabs.PurchaseDetailActivity;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.TranslationManager;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** The store's rules: months granted per SKU, the yearly offer, Firebase records, Play JSON, product texts, detail rows. */
@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest
{
    /**
     * Expected Firebase dates are formatted with the manager's own pattern rather than written out
     * as fixed strings.
     */
    private static final String F = ProductManager.FIREBASE_DATE_FORMAT;
    private ProductManager prodMan;
    private DailyBreadUserDatabase months;

    /** The state after a restore with no Play purchases: only the Android 12 grant (Nov and Dec 2021). */
    @Before
    public void restoredWithoutPurchases()
    {
        DailyBreadApplication.getInstance().initialize();
        prodMan = DailyBreadApplication.getInstance().getProdMan();
        prodMan.queryPurchasesFinished(null, Collections.emptyList());
        months = DailyBreadApplication.getUserData();
    }

    @After
    public void realClock()
    {
        // Undoes setCurrentMillisFixed, so a fixed date cannot leak into later tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void monthQuarterAndYearSkusGrantTheirMonths()
    {
        // Month and quarter SKUs return null; only yearly SKUs return a SubscriptionItem.
        assertNull(prodMan.updateDatabaseByPurchase(purchase("dailybread.2019.m.5", new DateTime(2019, 5, 3, 9, 0))));
        assertOwned(2019, 5, 5);
        assertFalse(months.isPurchase(2019, 4) || months.isPurchase(2019, 6));
        assertNull(prodMan.updateDatabaseByPurchase(purchase("dailybread.2018.q.2", new DateTime(2018, 4, 3, 9, 0))));
        assertOwned(2018, 4, 6);
        assertFalse(months.isPurchase(2018, 3) || months.isPurchase(2018, 7));
        // The .y.4 SKU starts in month 4 of its year, April 2020, and covers 13 months to April
        // 2021. The returned item carries the pid and a period text for that span.
        SubscriptionItem year = prodMan.updateDatabaseByPurchase(purchase("dailybread.2020.y.4", new DateTime(2020, 4, 3, 9, 0)));
        assertOwned(2020, 4, 12);
        assertOwned(2021, 1, 4);  // 13 months
        assertFalse(months.isPurchase(2020, 3) || months.isPurchase(2021, 5));
        assertEquals("dailybread.2020.y.4", year.pid);
        assertEquals("2020年4月1日 至 2021年4月30日", year.periodText);
        // A SKU with no month number and a SKU outside the dailybread prefix both return null and
        // grant nothing.
        assertNull(prodMan.updateDatabaseByPurchase(purchase("dailybread.2017.m", new DateTime(2017, 5, 3, 9, 0))));
        assertNull(prodMan.updateDatabaseByPurchase(purchase("other.2017.m.5", new DateTime(2017, 5, 3, 9, 0))));
        assertFalse(months.isPurchase(2017, 5));
    }

    /** The legacy yearly SKU: from the month bought (or after the last owned month), 13 months, or 12 if bought on a 1st or last day. */
    @Test
    public void legacyYearlySkuStartsFromPurchaseOrLastOwnedMonth()
    {
        String legacy = ProductManager.DEFAULT_YEARLY_PROD;
        // Bought 15 March 2023, mid-month: starts that month and runs 13 months, March 2023 to
        // March 2024.
        SubscriptionItem midMonth = prodMan.updateDatabaseByPurchase(purchase(legacy, new DateTime(2023, 3, 15, 12, 0)));
        assertOwned(2023, 3, 12);
        assertOwned(2024, 1, 3);
        assertFalse(months.isPurchase(2023, 2) || months.isPurchase(2024, 4) || months.isPurchase(2024, 5));
        assertEquals("2023年3月1日 至 2024年3月31日", midMonth.periodText);
        // Bought on the 1st: 12 months, June 2024 to May 2025.
        SubscriptionItem firstDay = prodMan.updateDatabaseByPurchase(purchase(legacy, new DateTime(2024, 6, 1, 12, 0)));
        assertOwned(2024, 6, 12);
        assertOwned(2025, 1, 5);
        assertEquals("2024年6月1日 至 2025年5月31日", firstDay.periodText);
        // Bought on 10 February 2025, when months up to May 2025 are already owned: starts the
        // month after, June 2025, and runs 12 months to May 2026.
        SubscriptionItem early = prodMan.updateDatabaseByPurchase(purchase(legacy, new DateTime(2025, 2, 10, 12, 0)));
        assertEquals("2025年6月1日 至 2026年5月31日", early.periodText);
        assertOwned(2025, 6, 12);
        assertOwned(2026, 1, 5);
        assertFalse(months.isPurchase(2026, 6));
    }

    @Test
    public void yearlyOfferStartsThisMonthOrAfterTheLastOwnedMonth()
    {
        // Bought mid-month, the offer runs 13 months to December 2027. Bought on the 1st or the
        // 31st, it runs 12 months to November 2027. The pid names the start month in every case.
        String[][] cases = {  // today, offer pid, first day, last day
                {"2026-12-15", "dailybread.2026.y.12", "2026-12-01", "2027-12-31"},
                {"2026-12-01", "dailybread.2026.y.12", "2026-12-01", "2027-11-30"},
                {"2026-12-31", "dailybread.2026.y.12", "2026-12-01", "2027-11-30"}};
        for (String[] c : cases) {
            // Fixes Joda's clock at 10:00 on the case's date.
            DateTimeUtils.setCurrentMillisFixed(DateTime.parse(c[0]).plusHours(10).getMillis());
            assertOffer(prodMan.determinePurchasableYearlyProduct(), c[1], c[2], c[3]);
        }
        // The .y.3 SKU for 2027 covers March 2027 to March 2028. The next offer therefore starts
        // April 2028, runs 12 months to March 2029, and its pid names that start.
        prodMan.updateDatabaseByPurchase(purchase("dailybread.2027.y.3", new DateTime(2026, 12, 10, 9, 0)));
        assertOffer(prodMan.determinePurchasableYearlyProduct(), "dailybread.2028.y.4", "2028-04-01", "2029-03-31");
    }

    @Test
    public void googlePurchasesBecomeFirebaseRecordsAndBack()
    {
        long bought = new DateTime(2019, 3, 10, 12, 0).getMillis();
        String when = new java.text.SimpleDateFormat(F).format(new java.util.Date(bought));
        String ios = "org.hksu.ChineseDailyBread.";
        // Each pair is a Google SKU and its long product id suffix. Months are zero-padded (5
        // becomes 05), quarters become Q<n>, and every yearly SKU maps to one non-renewable
        // subscription name.
        String[][] skus = {{"dailybread.2019.m.5", "2019_05"}, {"dailybread.2019.m.11", "2019_11"}, {"dailybread.2018.q.2", "2018_Q2"},
                {"dailybread.2024.y.3", "OneYearNonRenewableSubscription"}};
        for (String[] s : skus) {
            FirebasePurchase r = ProductManager.convertToFirebasePurchase(new Purchase("GPA.9", s[0], bought, "Google"), "uid-1");
            assertEquals(ios + s[1] + " GPA.9 uid-1 Google " + when, r.productId + " " + r.transactionId + " " + r.uid + " " + r.store + " " + r.purchaseDate);
            assertNull(ProductManager.convertToGooglePurchase(r, "uid-1", true));  // Google's own records are skipped
            // Converting back with the skip flag off restores the original SKU, order id and
            // purchase time.
            Purchase back = ProductManager.convertToGooglePurchase(r, "uid-1", false);
            assertEquals(s[0] + " GPA.9 " + bought, back.getSku() + " " + back.getOrderId() + " " + back.getPurchaseTime());
        }
        // An empty order id is stored as NoOrderID. With no payload, the yearly dates are computed
        // as 1 March 2024 to 28 February 2025.
        FirebasePurchase year = ProductManager.convertToFirebasePurchase(new Purchase("", "dailybread.2024.y.3", bought, "Google"), "u");
        assertEquals("NoOrderID", year.transactionId);
        assertEquals(new DateTime(2024, 3, 1, 0, 0).toString(F) + "~" + new DateTime(2025, 2, 28, 0, 0).toString(F),
                year.subscriptionStartDate + "~" + year.subscriptionEndDate);
        // A payload in start~end form is split into the two subscription dates exactly as given.
        FirebasePurchase paid = ProductManager.convertToFirebasePurchase(new Purchase("GPA.8", "dailybread.2024.y.3", bought, "Google", "S~E"), "u");
        assertEquals("S~E", paid.subscriptionStartDate + "~" + paid.subscriptionEndDate);
        // A SKU outside the dailybread prefix gives no record.
        assertNull(ProductManager.convertToFirebasePurchase(new Purchase("GPA.7", "other.2019.m.5", bought, "Google"), "u"));

        String start = new DateTime(2017, 8, 1, 0, 0).toString(F), end = new DateTime(2018, 7, 31, 0, 0).toString(F);
        String yearly = ios + "OneYearNonRenewableSubscription";
        // A yearly record from another store with dates maps back to the yearly SKU for its start
        // month, .2017.y.8. It keeps its store, and start~end becomes the developer payload.
        Purchase apple = ProductManager.convertToGooglePurchase(new FirebasePurchase("u", "IOS.1", yearly, "Apple", start, start, end), "u", true);
        assertEquals("dailybread.2017.y.8 Apple " + start + "~" + end, apple.getSku() + " " + apple.getStore() + " " + apple.getDeveloperPayload());
        // Without subscription dates, the yearly record falls back to DEFAULT_YEARLY_PROD.
        Purchase undated = ProductManager.convertToGooglePurchase(new FirebasePurchase("u", "IOS.2", yearly, "Apple", start, null, null), "u", true);
        assertEquals(ProductManager.DEFAULT_YEARLY_PROD, undated.getSku());
        // A foreign product prefix, and a purchase date not in format F, both give null.
        assertNull(ProductManager.convertToGooglePurchase(new FirebasePurchase("u", "X.1", "com.other.App.2017_Q1", "Apple", start, null, null), "u", true));
        assertNull(ProductManager.convertToGooglePurchase(new FirebasePurchase("u", "IOS.3", ios + "2017_Q1", "Apple", "2017/01/01", null, null), "u", true));
    }

    @Test
    public void playJsonGivesSkuOrderTimeAndPayload() throws Exception
    {
        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"dailybread.2019.m.5\",\"purchaseTime\":1552219200000,\"developerPayload\":\"S~E\"}";
        Purchase p = new Purchase("inapp", json, "sig");
        // A purchase built from JSON has no store, so getStore is null. The original JSON string
        // is kept unchanged.
        assertEquals("dailybread.2019.m.5 GPA.1 1552219200000 S~E null", p.getSku() + " " + p.getOrderId() + " " + p.getPurchaseTime() + " " + p.getDeveloperPayload() + " " + p.getStore());
        assertEquals(json, p.getOriginalJson());
        // An entry in a productIds array is read as the SKU when productId is absent.
        assertEquals("dailybread.2018.q.2", new Purchase("inapp", "{\"orderId\":\"GPA.2\",\"productIds\":[\"dailybread.2018.q.2\"],\"purchaseTime\":1}", "sig").getSku());
    }

    /** The account screen's history, here from the cached list, names each SKU form. */
    @Test
    public void historyNamesEveryProductForm()
    {
        // The in-memory list is emptied so the screen's history comes from the cached preference
        // written below.
        prodMan.purchaseList.clear();
        String[][] forms = {
                {"dailybread.2019.q.2", "2019年第2季"},
                {"dailybread.2019.m.11", "2019年第4季(11月)"},
                {"dailybread.2024.y.3", TranslationManager.translate(R.string.year_sub_header)},
                {"org.hksu.ChineseDailyBread.OneYearNonRenewableSubscription", TranslationManager.translate(R.string.year_sub_header)},
                {"org.hksu.ChineseDailyBread.2017_Q3", "2017年第3季"},
                {"org.hksu.ChineseDailyBread.2017_08", "2017年第3季(8月)"}};
        Purchase[] cached = new Purchase[forms.length];
        // Each cached purchase gets order id O.<i> and a purchase time of i seconds.
        for (int i = 0; i < forms.length; i++) cached[i] = new Purchase("O." + i, forms[i][0], 1000L * i, "Google");
        // Serialized with Gson under purchase_list_cache, where the account screen reads it during
        // setup.
        DailyBreadApplication.getInstance().getPreferences().setString("purchase_list_cache", new Gson().toJson(Arrays.asList(cached)));

        AccountKitLoginActivity akla = Robolectric.buildActivity(AccountKitLoginActivity.class,
                new Intent(DailyBreadApplication.getInstance(), AccountKitLoginActivity.class)).setup().get();
        ListView history = akla.findViewById(R.id.purchase_list);
        assertEquals(forms.length, history.getAdapter().getCount());
        // Month SKUs show their quarter plus the month in parentheses, quarter SKUs show the
        // quarter alone, and both yearly forms show the translated yearly header.
        for (int i = 0; i < forms.length; i++) assertEquals(forms[i][1] + " > ", text(history, i, R.id.dateText));
    }

    /** Five '|' fields give five labelled rows; any other count one row with the raw text. */
    @Test
    public void purchaseDetailSplitsFiveFields()
    {
        ListView rows = detail("2019年第2季|2019/03/10|12:00|Google|GPA.1");
        int[] labels = {R.string.pur_detail_pid, R.string.pur_detail_date, R.string.pur_detail_time, R.string.pur_detail_store, R.string.pur_detail_order_id};
        String[] values = {"2019年第2季", "2019/03/10", "12:00", "Google", "GPA.1"};
        assertEquals(5, rows.getAdapter().getCount());
        for (int i = 0; i < 5; i++)
            assertEquals(TranslationManager.translate(labels[i]) + " " + values[i], text(rows, i, R.id.heading) + " " + text(rows, i, R.id.dateText));
        // Four, two and six fields each fall back to a single row holding the raw string.
        for (String odd : new String[] {"a|b|c|d", "a|b", "a|b|c|d|e|f"}) {
            ListView one = detail(odd);
            assertEquals(1, one.getAdapter().getCount());
            assertEquals(odd, text(one, 0, R.id.heading));
        }
    }

    private static ListView detail(String detail)
    {
        Intent intent = new Intent(DailyBreadApplication.getInstance(), PurchaseDetailActivity.class).putExtra("detail", detail);
        return Robolectric.buildActivity(PurchaseDetailActivity.class, intent).setup().get().findViewById(R.id.list);
    }

    private static String text(ListView list, int position, int id)
    {
        // A fresh view is built with no recycled view, so unlaid-out rows can be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Purchase purchase(String sku, DateTime bought)
    {
        // The order id is "GPA." plus the SKU, unique per SKU; the store is always Google.
        return new Purchase("GPA." + sku, sku, bought.getMillis(), "Google");
    }

    private void assertOwned(int year, int from, int to)
    {
        // Checks every month from..to inclusive in one year, with year-month as the failure
        // message.
        for (int m = from; m <= to; m++) assertTrue(year + "-" + m, months.isPurchase(year, m));
    }

    private static void assertOffer(SubscriptionItem offer, String pid, String first, String last)
    {
        assertEquals(pid, offer.pid);
        assertFalse(offer.isPurchased);
        DateTime begin = DateTime.parse(first), end = DateTime.parse(last);
        // The payload is first~last in format F, and periodText is built from the same dates,
        // always starting on day 1 of the first month.
        assertEquals(begin.toString(F) + "~" + end.toString(F), offer.payload);
        assertEquals(begin.getYear() + "年" + begin.getMonthOfYear() + "月1日 至 " + end.getYear() + "年" + end.getMonthOfYear() + "月" + end.getDayOfMonth() + "日", offer.periodText);
    }
}
