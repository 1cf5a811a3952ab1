/*
 * Exercises the store and account flows end to end from MainActivity's store tab. Every test
 * begins with openStoreTab, which initializes the application, selects the store tab, dismisses
 * the automatic restore dialog and waits for the yearly offer; it also sets the mainScreen and
 * main fields. The account tests go on through openAccount, which starts the account screen for
 * result, and signIn, which completes the FirebaseUI phone sign-in and feeds its result back.
 * Asynchronous work is awaited with waitUntil and waitForDialog, both of which poll while idling
 * the main looper. The @After method clears sign-in, the test Play purchase list and the
 * production database node, so tests do not share state.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.firebase.FirebasePurchase;
import com.dalletra.dailybread.tabs.AccountKitLoginActivity;
import com.dalletra.dailybread.tabs.BarcodeCaptureActivity;
import com.dalletra.dailybread.tabs.NewBookStoreInnerActivity;
import com.dalletra.dailybread.tabs.PurchaseDetailActivity;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.TranslationManager;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The store and account jobs, each from MainActivity's store tab as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest
{
    /**
     * Set by openStoreTab. openAccount pauses it, and the account test resumes it to deliver the
     * account screen's result.
     */
    private ActivityController<MainActivity> mainScreen;
    private MainActivity main;

    /**
     * Runs after every test, pass or fail. setPurchasesForTest is called with no arguments, the
     * same call the tests use to list Play purchases, and the production node that job 5 writes
     * records into is removed whole.
     */
    @After
    public void resetStandIns()
    {
        FirebaseAuth.getInstance().signOut();
        BillingClient.setPurchasesForTest();
        FirebaseDatabase.getInstance().getReference().child("production").removeValue();
    }

    /** Job 1: latest book, yearly card and year rows with covers and purchase markers. */
    @Test
    public void storeTabShowsLatestBookSubscriptionAndYears() throws Exception
    {
        ListView shelf = openStoreTab();
        View latest = row(shelf, 0);
        // Covers are identified by the resource id their drawable was created from (see resId),
        // not by pixels.
        assertEquals(R.mipmap.cover_2023_q4, resId(latest.findViewById(R.id.imageView)));
        assertFalse(text(latest, R.id.verseText).isEmpty() || text(latest, R.id.referenceText).isEmpty());
        assertEquals(TranslationManager.translate(R.string.purchase), text(latest, R.id.purchaseButton));
        latest.findViewById(R.id.purchaseButton).performClick();
        // The latest book's purchase button starts the quarter store for result, carrying that
        // book's year and quarter as int extras.
        assertQuarterStore(shadowOf(main).getNextStartedActivityForResult().intent, 2023, 4);

        View yearly = row(shelf, 1);
        // The price line is the translated special-price label, a space, then the Play price.
        assertEquals(TranslationManager.translate(R.string.special_price) + " US$9.99", text(yearly, R.id.year_sub_price));
        assertEquals(prodMan().availableYearlyProduct.periodText, text(yearly, R.id.year_sub_period));
        assertEquals(View.VISIBLE, yearly.findViewById(R.id.year_sub_button).getVisibility());

        // rows 2..13: 2023 down to 2012, all published; the Android 12 grant owns 2 months of 2021 Q4
        for (int r = 2; r < 14; r++) {
            // Row r shows year 2025 − r, so row 2 is 2023 and row 13 is 2012.
            int year = 2025 - r;
            assertEquals("" + year, text(row(shelf, r), R.id.title_text_view));
            for (int q = 1; q <= 4; q++) {
                View cover = cover(shelf, r, q);
                // Small cover names are built as cover_<year>_q<quarter>s, so 2012 Q1 is looked up
                // as cover_2012_q1s through id().
                assertEquals(id("cover_" + year + "_q" + q + "s"), resId(cover.findViewWithTag("book_cover")));
                boolean owned = year == 2021 && q == 4;
                assertEquals(owned ? View.VISIBLE : View.INVISIBLE, cover.findViewWithTag("purchase_marker").getVisibility());
                // Two months of that quarter are owned, November and December, and the marker
                // drawable's number matches that count, as job 3's overlay values also show.
                if (owned) assertEquals(R.mipmap.mark_purchase_2, resId(cover.findViewWithTag("purchase_marker")));
            }
        }
    }

    /** Job 2: a year row's cover opens its quarter; an unowned row starts billing (unpaid), an owned one opens day 1. */
    @Test
    public void quarterStoreListsPricesBillsAndOpensOwnedMonth() throws Exception
    {
        ListView shelf = openStoreTab();
        // Row 4 is 2025 − 4 = 2021, and quarter 4 is child index 3 of its cover layout.
        cover(shelf, 4, 4).performClick();  // 2021 Q4
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing keeps this recorded start from being returned again by a later
        // getNextStartedActivity check on main.
        shadowOf(main).clearNextStartedActivities();
        assertQuarterStore(intent, 2021, 4);

        NewBookStoreInnerActivity store = Robolectric.buildActivity(NewBookStoreInnerActivity.class, intent).setup().get();
        ListView books = store.findViewById(R.id.seasonBooks);
        // Play prices load asynchronously. Row 0 is the cover, so row 1, the whole-quarter row,
        // shows a US$ price once they arrive.
        waitUntil(() -> text(row(books, 1), R.id.purchaseButton).startsWith("US$"));
        assertEquals(R.mipmap.cover_2021_q4, resId(row(books, 0).findViewById(R.id.imageView)));
        String owned = TranslationManager.translate(R.string.purchased);
        // Rows 1 to 4 hold the whole quarter and then October to December. The two granted months
        // show the purchased label instead of a price.
        String[] expected = {"2021年第4季 US$2.99", "2021年10月 US$0.99", "2021年11月 " + owned, "2021年12月 " + owned};
        for (int i = 0; i < 4; i++)
            assertEquals(expected[i], text(row(books, i + 1), R.id.heading) + " " + text(row(books, i + 1), R.id.purchaseButton));

        // Row 2 is October; the row index is passed as both position and id.
        books.performItemClick(row(books, 2), 2, 2);  // October: the stand-in's billing flow ends unpaid
        shadowOf(Looper.getMainLooper()).idle();
        // The billing flow returns without a purchase, so October stays unowned, its row shows the
        // purchase description, and no activity starts.
        assertFalse(DailyBreadApplication.getUserData().isPurchase(2021, 10));
        assertEquals(TranslationManager.translate(R.string.purchase_desc), text(row(books, 2), R.id.dateText));
        assertEquals(null, shadowOf(store).getNextStartedActivity());

        books.performItemClick(row(books, 3), 3, 3);  // November, owned
        // An owned month skips billing and opens the daily reader on the month's first day.
        // DISPLAY_DAY is day-month-year without zero padding.
        Intent read = shadowOf(store).getNextStartedActivity();
        assertEquals(DailyActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1-11-2021", read.getStringExtra("DISPLAY_DAY"));
    }

    /** Job 3: buying the yearly subscription ends unpaid; restore (menu) then grants the test's Play purchases. */
    @Test
    public void yearlyBuyEndsUnpaidAndRestoreGrantsPlayPurchases() throws Exception
    {
        ListView shelf = openStoreTab();
        // The dialog left behind by openStoreTab is kept so that a later dialog can be told apart
        // from it by identity.
        AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's first month is read before the tap, so the check afterwards can confirm that
        // this exact month was not granted.
        int offerYear = prodMan().availableYearlyProduct.beginYear, offerMonth = prodMan().availableYearlyProduct.beginMonth;
        row(shelf, 1).findViewById(R.id.year_sub_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(restored, ShadowAlertDialog.getLatestAlertDialog());  // no "not available" complaint
        // The buy ends unpaid, so neither the user database nor the purchased yearly list changes.
        assertFalse(DailyBreadApplication.getUserData().isPurchase(offerYear, offerMonth));
        assertTrue(prodMan().purchasedYearlyProductList.isEmpty());

        // play() dates each purchase 10 March of the year given. The three Play purchases use a
        // month SKU, a quarter SKU and a yearly SKU.
        BillingClient.setPurchasesForTest(play("GPA.1", "dailybread.2019.m.5", 2019),
                play("GPA.2", "dailybread.2018.q.2", 2018), play("GPA.3", "dailybread.2024.y.3", 2024));
        shadowOf(main).clickMenuItem(R.id.action_renew);
        waitForDialog(restored, R.string.restore_success);
        // Entries are year, month, owned flag. The .m.5 SKU gives May 2019 alone, and .q.2 gives
        // April to June 2018. The .y.3 SKU gives March 2024 through March 2025, 13 months. The
        // granted November and December 2021 stay owned. The months on either side of each range
        // stay unowned.
        int[][] months = {{2019, 5, 1}, {2018, 4, 1}, {2018, 6, 1}, {2024, 3, 1}, {2025, 3, 1}, {2021, 11, 1}, {2021, 12, 1},
                {2019, 4, 0}, {2019, 6, 0}, {2018, 3, 0}, {2018, 7, 0}, {2024, 2, 0}, {2025, 4, 0}};
        for (int[] m : months) assertEquals(m[0] + "-" + m[1], m[2] == 1, DailyBreadApplication.getUserData().isPurchase(m[0], m[1]));

        View yearly = row(shelf, 1);
        assertEquals(View.VISIBLE, yearly.findViewById(R.id.year_sub_period2).getVisibility());
        // The yearly card's second period line shows the span restored from .y.3, 1 March 2024 to
        // 31 March 2025, matching the 13 granted months.
        assertEquals("2024年3月1日 至 2025年3月31日", text(yearly, R.id.year_sub_period2));
        // the shelf now starts at 2025 (last owned month), unpublished: grey covers with markers, or gone if nothing is owned
        assertEquals("2025", text(row(shelf, 2), R.id.title_text_view));
        // 2025 Q1 holds January to March, so its grey cover carries marker 3. 2025 Q2 owns
        // nothing, so its cover is hidden.
        assertEquals(R.mipmap.cover_grey_small, resId(cover(shelf, 2, 1).findViewWithTag("book_cover")));
        assertEquals(R.mipmap.mark_purchase_3, resId(cover(shelf, 2, 1).findViewWithTag("purchase_marker")));
        assertEquals(View.GONE, cover(shelf, 2, 2).findViewWithTag("book_cover").getVisibility());
        // Entries are year, quarter, expected overlay. Each value equals the months owned in that
        // quarter: for example, 2024 Q1 holds only March (1), 2024 Q2 holds April to June (3), and
        // 2025 Q2 holds none (0).
        int[][] overlay = {{2018, 2, 3}, {2019, 2, 1}, {2021, 4, 2}, {2024, 1, 1}, {2024, 2, 3}, {2025, 1, 3}, {2025, 2, 0}};
        for (int[] o : overlay) assertEquals(o[2], DailyBreadApplication.getInstance().getBookFrontOverlayValue(o[0], o[1]));
    }

    /** Job 4: account screen from the store menu: phone sign-in, history and detail, renew, sign-out, back to the store. */
    @Test
    public void accountSignsInShowsHistoryRenewsAndSignsOut() throws Exception
    {
        openStoreTab();
        ShadowActivity.IntentForResult account = openAccount();
        ActivityController<AccountKitLoginActivity> screen = Robolectric.buildActivity(AccountKitLoginActivity.class, account.intent).setup();
        AccountKitLoginActivity akla = screen.get();
        // The field is read by name before the pause/resume, so the check below can compare it
        // with what the activity holds afterwards.
        BillingClient billing = ReflectionHelpers.getField(akla, "billClient");
        screen.pause().resume();
        // a resume leaves no second billing connection open
        assertTrue(billing == ReflectionHelpers.getField(akla, "billClient") || !billing.isReady());
        // While signed out, the username shows a dash and the login row shows the sign-in
        // instruction.
        assertEquals("-", text(akla, R.id.username));
        assertEquals(TranslationManager.translate(R.string.accountkit_login_instruction), text(akla, R.id.login));
        ListView history = akla.findViewById(R.id.purchase_list);
        assertEquals(2, history.getAdapter().getCount());  // the Android 12 grant
        // A month SKU is named by its quarter with the month in parentheses.
        assertEquals("2021年第4季(11月) > ", text(row(history, 0), R.id.dateText));

        signIn(akla, "+85291234567");

        history.performItemClick(row(history, 0), 0, 0);
        Intent detail = shadowOf(akla).getNextStartedActivity();
        assertEquals(PurchaseDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail extra joins five '|' fields: product name, date, time, store and order id.
        // PurchaseDetailActivity makes one row per field, so row 4 holds the order id.
        assertEquals("2021年第4季(11月)|2012/01/01|00:00|Google|12345", detail.getStringExtra("detail"));
        ListView fields = Robolectric.buildActivity(PurchaseDetailActivity.class, detail).setup().get().findViewById(R.id.list);
        assertEquals("12345", text(row(fields, 4), R.id.dateText));

        // Only the new quarter purchase is listed in Play. The renew item reloads the history,
        // which grows from two to three entries.
        BillingClient.setPurchasesForTest(play("GPA.7", "dailybread.2022.q.1", 2022));
        shadowOf(akla).clickMenuItem(R.id.ic_action_renew);
        waitUntil(() -> history.getAdapter().getCount() == 3);
        assertEquals("2022年第1季 > ", text(row(history, 2), R.id.dateText));

        // While signed in, the same login row asks to confirm sign-out instead of starting
        // sign-in.
        akla.findViewById(R.id.login_click).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TranslationManager.translate(R.string.accountkit_logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-out completes asynchronously. The username reverts to the dash, and Firebase Auth
        // is left with no current user.
        waitUntil(() -> text(akla, R.id.username).equals("-"));
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());

        // leaving the account screen hands restore_purchase back to the store tab, which restores again
        screen.pause();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The result must come back against the intent main started, which openAccount returned,
        // together with the account screen's own result code and data.
        shadowOf(main).receiveResult(account.intent, shadowOf(akla).getResultCode(), shadowOf(akla).getResultIntent());
        // Resuming main is what lets it act on the delivered result.
        mainScreen.resume();
        waitForDialog(before, R.string.restore_success);
    }

    /** Job 5: signed in, restore uploads Google purchases and brings back the user's other-store records. */
    @Test
    public void signedInRestoreSyncsPurchasesWithFirebase() throws Exception
    {
        openStoreTab();
        AccountKitLoginActivity akla = Robolectric.buildActivity(AccountKitLoginActivity.class, openAccount().intent).setup().get();
        // The phone number is different in each test, and the @After sign-out keeps the sign-ins
        // from carrying over.
        signIn(akla, "+85260000000");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Records live under production/purchases. The @After method removes the whole production
        // node after each test.
        DatabaseReference purchases = FirebaseDatabase.getInstance().getReference().child("production").child("purchases");
        // Both records belong to the signed-in uid: one from another store for a quarter product,
        // and one old Google record.
        purchases.child("IOS_1").setValue(new FirebasePurchase(uid, "IOS.1", "org.hksu.ChineseDailyBread.2017_Q3", "Apple", "2017-08-01 10:00:00 +0800", null, null));
        purchases.child("GPA_OLD").setValue(new FirebasePurchase(uid, "GPA.OLD", "org.hksu.ChineseDailyBread.2016_01", "Google", "2016-01-05 10:00:00 +0800", null, null));
        // Firebase keys cannot contain '.', so this record is stored under GPA_1234-5678, as the
        // read below expects.
        BillingClient.setPurchasesForTest(play("GPA.1234-5678", "dailybread.2019.m.5", 2019));

        shadowOf(akla).clickMenuItem(R.id.ic_action_renew);
        ListView history = akla.findViewById(R.id.purchase_list);
        // Four entries means the other store's record was merged in alongside the Play purchase.
        waitUntil(() -> history.getAdapter().getCount() == 4);  // Android 12 grant x2, Apple, Google
        FirebasePurchase up = read(purchases.child("GPA_1234-5678")).getValue(FirebasePurchase.class);
        // The uploaded record uses the long product id form, ending 2019_05 for the .m.5 SKU.
        assertEquals(uid + " GPA.1234-5678 org.hksu.ChineseDailyBread.2019_05 Google", up.uid + " " + up.transactionId + " " + up.productId + " " + up.store);
        assertFalse(read(purchases.child("GPA_OLD")).exists());  // Google records come from Play, not Firebase
        // The 2017_Q3 record grants July to September 2017. The old Google record grants nothing,
        // as January 2016 shows.
        for (int m = 7; m <= 9; m++) assertTrue(DailyBreadApplication.getUserData().isPurchase(2017, m));
        assertFalse(DailyBreadApplication.getUserData().isPurchase(2016, 1));
        assertEquals("2017年第3季 > ", text(row(history, 2), R.id.dateText));
    }

    /**
     * Job 6: the account menu opens the scanner; its gallery button picks a QR image, which the refusing server calls
     * invalid; a file that is no picture is invalid too; a confirmed redeem that the server refuses fails.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void redeemByQrImageShowsInvalidCode() throws Exception
    {
        openStoreTab();
        AccountKitLoginActivity akla = Robolectric.buildActivity(AccountKitLoginActivity.class, openAccount().intent).setup().get();
        // The redeem item starts the scanner for result.
        shadowOf(akla).clickMenuItem(R.id.action_redeem);
        ShadowActivity.IntentForResult scan = shadowOf(akla).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(49374, scan.requestCode);

        // A copy is passed, so any change the scanner makes to its intent leaves scan.intent
        // intact for the receiveResult call later.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, new Intent(scan.intent)).setup().get();
        scanner.findViewById(49).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " image/*", pick.intent.getAction() + " " + pick.intent.getType());
        // This test runs with native graphics, so qrPng writes a real PNG whose pixels encode the
        // code.
        File png = qrPng("DB-REDEEM-0001");
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // After a pick, the scanner finishes at once and returns the image URI as a string extra.
        // Decoding happens after the URI reaches the account screen.
        assertTrue(scanner.isFinishing());
        Intent picked = shadowOf(scanner).getResultIntent();
        assertEquals(Uri.fromFile(png).toString(), picked.getStringExtra("BARCODE_FROM_IMAGE"));

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The picked result is fed back against the original scan intent, which is how the account
        // screen receives it.
        shadowOf(akla).receiveResult(scan.intent, Activity.RESULT_OK, picked);
        AlertDialog refused = waitForDialog(before, R.string.redeem_title_fail);
        // decoded, sent, and refused by the server: the invalid-code text with the server's reason
        assertTrue(shadowOf(refused).getMessage().toString().startsWith(TranslationManager.translate(R.string.redeem_txt_fail_invalid) + "\n("));

        // A file with a .png name but text bytes cannot be decoded. The message is therefore the
        // invalid-code text alone, with no server reason in parentheses.
        File notPicture = File.createTempFile("redeem", ".png");
        notPicture.deleteOnExit();
        Files.write(notPicture.toPath(), "no picture".getBytes());
        shadowOf(akla).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("BARCODE_FROM_IMAGE", Uri.fromFile(notPicture).toString()));
        // Waiting for a dialog after refused makes sure this is a new dialog and not the earlier
        // one.
        AlertDialog invalid = waitForDialog(refused, R.string.redeem_title_fail);
        assertEquals(TranslationManager.translate(R.string.redeem_txt_fail_invalid), shadowOf(invalid).getMessage().toString());

        signIn(akla, "+85291112222");
        // The confirm dialog is raised by calling the private method by reflection with a code and
        // product list JSON and two string arguments, skipping the scan entirely.
        ReflectionHelpers.callInstanceMethod(akla, "confirmRedeemDialog",
                ClassParameter.from(JSONObject.class, new JSONObject("{\"code\":\"DB-REDEEM-0001\",\"productId\":[\"dailybread.2023.m.10\"]}")),
                ClassParameter.from(String.class, "?"), ClassParameter.from(String.class, "?"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // When the confirmed redeem is refused, the general failure text is shown rather than the
        // invalid-code text.
        AlertDialog failed = waitForDialog(confirm, R.string.redeem_title_fail);
        assertEquals(TranslationManager.translate(R.string.redeem_txt_fail_general), shadowOf(failed).getMessage().toString());
    }

    /**
     * Opens the account screen from main's menu and returns the start-for-result record. Callers
     * use its intent to build the screen and to route the screen's result back to main.
     */
    private ShadowActivity.IntentForResult openAccount()
    {
        shadowOf(main).clickMenuItem(R.id.action_accountkit);
        ShadowActivity.IntentForResult account = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AccountKitLoginActivity.class.getName(), account.intent.getComponent().getClassName());
        mainScreen.pause();  // the account screen comes to the front
        return account;
    }

    /** Taps the account screen's login row and signs in on FirebaseUI's phone screen. */
    private static void signIn(AccountKitLoginActivity akla, String phone) throws Exception
    {
        akla.findViewById(R.id.login_click).performClick();
        ShadowActivity.IntentForResult auth = shadowOf(akla).getNextStartedActivityForResult();
        assertEquals(123, auth.requestCode);
        PhoneSignInActivity screen = Robolectric.buildActivity(PhoneSignInActivity.class, new Intent(auth.intent)).setup().get();
        // The form is reached by position: the content view's first child holds the phone field at
        // index 0 and the submit control at index 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(phone);
        form.getChildAt(1).performClick();
        // The phone screen's result is delivered to akla against the intent akla started,
        // completing the sign-in there.
        shadowOf(akla).receiveResult(auth.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // the number shows at once; the login row turns to sign-out when the restore that follows is done
        String signOut = TranslationManager.translate(R.string.accountkit_logout_instruction);
        waitUntil(() -> text(akla, R.id.username).equals(phone) && text(akla, R.id.login).equals(signOut));
    }

    /**
     * Builds a Play Billing purchase from JSON dated 10 March, 12:00 of the given year, with
     * purchase state 0, not acknowledged, and token "t-" plus the order id. For example,
     * play("GPA.1", "dailybread.2019.m.5", 2019) is dated 10 March 2019.
     */
    private static com.android.billingclient.api.Purchase play(String orderId, String sku, int year) throws Exception
    {
        long time = new DateTime(year, 3, 10, 12, 0).getMillis();
        return new com.android.billingclient.api.Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":" + time + ",\"purchaseState\":0,\"purchaseToken\":\"t-" + orderId + "\",\"acknowledged\":false}", "sig");
    }

    private static DataSnapshot read(DatabaseReference ref) throws Exception
    {
        // A one-slot array lets the anonymous listener hand the snapshot out, since captured
        // locals must be effectively final.
        DataSnapshot[] got = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { got[0] = snapshot; }
            public void onCancelled(DatabaseError error) { }
        });
        // A cancelled read leaves the slot null, so waitUntil's final assertion fails instead of
        // returning null.
        waitUntil(() -> got[0] != null);
        return got[0];
    }

    /**
     * Encodes code as a 240×240 QR matrix and paints it pixel by pixel, black for set modules and
     * white otherwise. The result is written as a PNG temp file that is deleted when the JVM
     * exits.
     */
    private static File qrPng(String code) throws Exception
    {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File png = File.createTempFile("redeem", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    private ListView openStoreTab() throws Exception
    {
        Phone.nameNetworks();
        DailyBreadApplication.getInstance().initialize();
        mainScreen = Robolectric.buildActivity(MainActivity.class, new Intent(DailyBreadApplication.getInstance(), MainActivity.class)).setup();
        main = mainScreen.get();
        ((TabLayout) main.findViewById(R.id.tabNavigation)).getTabAt(2).select();
        // Selecting the store tab triggers a restore. Passing null as before accepts any dialog
        // with the success title, and that dialog is dismissed so later tests can wait for a new
        // one.
        waitForDialog(null, R.string.restore_success).dismiss();
        // The yearly offer is filled in asynchronously, and its pid stays null until then. The
        // card and the buy test both need it.
        waitUntil(() -> prodMan().availableYearlyProduct.pid != null);
        return main.findViewById(R.id.shelf_list);
    }

    /** Waits for an alert dialog after {@code before} with the given title (progress dialogs come and go between). */
    private static AlertDialog waitForDialog(AlertDialog before, int title) throws Exception
    {
        String wanted = TranslationManager.translate(title);
        waitUntil(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // Identity, not equality, separates a new dialog from before. String.valueOf turns a
            // null title into "null", so it never matches.
            return latest != before && latest != null && wanted.equals(String.valueOf(shadowOf(latest).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static ProductManager prodMan()
    {
        return DailyBreadApplication.getInstance().getProdMan();
    }

    private static View row(ListView list, int position)
    {
        // A fresh view is built with no recycled view, so it reflects the adapter's current data
        // even if the ListView has not laid out that row.
        return list.getAdapter().getView(position, null, list);
    }

    private static View cover(ListView shelf, int row, int quarter)
    {
        // Quarter 1 to 4 maps to child 0 to 3 of the row's book_item_layout.
        return ((ViewGroup) row(shelf, row).findViewById(R.id.book_item_layout)).getChildAt(quarter - 1);
    }

    private static void assertQuarterStore(Intent intent, int year, int quarter)
    {
        assertEquals(NewBookStoreInnerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(year, intent.getIntExtra("year", 0));
        assertEquals(quarter, intent.getIntExtra("quarter", 0));
    }

    private static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int resId(View image)
    {
        // Reads the resource id the drawable was built from through its Robolectric shadow, so
        // covers are compared by resource.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static int id(String mipmap)
    {
        DailyBreadApplication app = DailyBreadApplication.getInstance();
        // Names such as cover_2019_q2s are built at run time, so they are resolved with
        // getIdentifier, which returns 0 for a name it does not know.
        return app.getResources().getIdentifier(mipmap, "mipmap", app.getPackageName());
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException
    {
        // Up to 200 polls of 20 ms real sleep plus running everything due on the main looper,
        // about 4 s in all. The real sleep gives background threads time to progress.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a condition that never becomes true fails here.
        assertTrue(done.getAsBoolean());
    }
}
