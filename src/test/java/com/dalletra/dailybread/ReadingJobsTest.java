/*
 * Drives the app's screens under Robolectric as a user would, with one test per reading job,
 * checking what each screen shows and which screen or dialog it starts next. The static helpers
 * carry the shared flow: main and open build an activity and run the main looper until it is
 * quiet, next and nextIs take started intents one at a time from the application's queue, and row,
 * tagged, chapter and text find views. Billing purchases and FileProvider's path cache are static,
 * so setUp and tearDown reset them around every test. Each nextIs consumes one intent, so a test
 * must take or drain intents in the order the clicks produced them.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.tabs.BookSuppActivity;
import com.dalletra.dailybread.tabs.ContentReviewActivity;
import com.dalletra.dailybread.tabs.DBContentActivity;
import com.dalletra.dailybread.tabs.DBFilteredActivity;
import com.dalletra.dailybread.tabs.LatestNewsWebActivity;
import com.dalletra.dailybread.tabs.NewBookStoreInnerActivity;
import com.dalletra.dailybread.tabs.TalkFragment;
import com.dalletra.dailybread.tabs.TalkInnerActivity;
import com.dalletra.dailybread.util.ScrollUtils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** The reading jobs, each from the screen that starts it: Read tab, review, devotion, browse, talks, store gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingJobsTest
{
    @Before
    public void setUp()
    {
        // Done before any activity is built, so the first network check already sees the renamed
        // networks.
        Phone.nameNetworks();
        // With no arguments the purchase list is empty, so every month starts unpurchased and the
        // store gate applies unless a test calls buyAndRestore.
        BillingClient.setPurchasesForTest();
        // FileProvider keeps the first test's cache folder for good; each test has its own
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void tearDown()
    {
        BillingClient.setPurchasesForTest(); // the hook is static: no purchase outlives its test
    }

    static void settle() throws InterruptedException
    {
        // Each round sleeps 5 ms of real time so background threads can post their results, then
        // runs every main-looper task due within the next 100 ms of simulated time. Sixty rounds
        // cover 6 s of posted delays, which is enough for animations and smooth scrolls to finish.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static Intent next()
    {
        // Removes the intent it returns from the queue, and returns null once nothing more has
        // been started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent nextIs(Class<?> screen)
    {
        Intent i = next();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), i);
        // The class name is compared rather than the Class object, because a started intent
        // carries only a ComponentName.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static void assertOpens(String day)
    {
        // Gives DISPLAY_DAY exactly as the caller wrote it, so "01-11-2023" and "1-11-2023" count
        // as different values here.
        assertEquals(day, nextIs(DailyActivity.class).getStringExtra("DISPLAY_DAY"));
    }

    static MainActivity main(int tab) throws Exception
    {
        DailyBreadApplication.getInstance().initialize(); // as SplashActivity does before it
        // setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabNavigation)).getTabAt(tab).select();
        // Tab contents load after the selection, so the looper has to settle before the started
        // intents are drained.
        settle();
        while (next() != null) ;
        return main;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception
    {
        // The intent is handed to the activity as its launch intent, so it reads the extras just
        // as it would if the app had started it.
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return a;
    }

    /** A day as a caller opens it. */
    static Intent day(String displayDay)
    {
        return new Intent(RuntimeEnvironment.getApplication(), DailyActivity.class).putExtra("DISPLAY_DAY", displayDay);
    }

    static void drawer(DailyActivity daily, int item)
    {
        ((NavigationView) daily.findViewById(R.id.nvView)).getMenu().performIdentifierAction(item, 0);
    }

    static String text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id)
    {
        // Searches the whole decor view, so the id may sit anywhere in the window, the toolbar
        // included.
        return text(a.getWindow().getDecorView(), id);
    }

    static View row(ListView list, int position)
    {
        // getChildAt counts only the attached rows, so the adapter position is shifted by the
        // first visible one: position 5 with row 3 at the top is child 2. A row scrolled out of
        // view gives null and fails the assertion.
        View v = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not shown", v);
        return v;
    }

    static View tagged(Activity a, String tag)
    {
        // The tag must equal the string, for example day cells tagged "day-month-year" with no
        // zero padding, such as "2-10-2023".
        View v = a.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view tagged " + tag, v);
        return v;
    }

    /** The chapter cell of DBFilteredActivity's grid that shows this number. */
    static View chapter(Activity a, String number)
    {
        TableLayout table = a.findViewById(R.id.filter_chapter_table);
        for (int r = 0; r < table.getChildCount(); r++) {
            TableRow row = (TableRow) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Hidden cells are skipped, so a blank or hidden cell holding the same number
                // never matches; the first visible match in row order wins.
                if (cell instanceof TextView && cell.getVisibility() == View.VISIBLE && number.equals(((TextView) cell).getText().toString())) {
                    return cell;
                }
            }
        }
        throw new AssertionError("no chapter " + number);
    }

    /** A finger drawn up (dy < 0) or down across v, over this share of its height. */
    static void drag(View v, float dy)
    {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The finger starts so that the stroke is centred on the view: for dy = -0.6 it starts at
        // 80% of the height and, after the scaling below, moves up 60% to finish at 20%.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() * (0.5f - dy / 2);
        dy *= v.getHeight();
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: DOWN at i = 0, nine MOVEs, then UP at i = 10, so the whole
        // drag lasts 200 ms with evenly spaced steps.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, x, y + dy * i / 10, 0);
            // Dispatching from the root view with window coordinates lets parent views intercept
            // the gesture as they would a real touch, rather than sending the events straight to
            // v.
            v.getRootView().dispatchTouchEvent(e);
            // MotionEvent.obtain takes the event from a shared pool, so each event goes back to
            // the pool once it has been dispatched.
            e.recycle();
        }
    }

    static AlertDialog storePrompt(String month)
    {
        // Only the newest dialog is checked, so the prompt must be the last AlertDialog any
        // earlier step showed.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no store prompt", prompt);
        assertEquals("尚未購買", shadowOf(prompt).getTitle().toString());
        // The month string is matched only as a substring of the message, for example "2023年11月".
        assertTrue(shadowOf(prompt).getMessage().toString().contains(month));
        return prompt;
    }

    /** The purchase a test hands to the billing stand-in; the store tab restores it into the app. */
    static void buyAndRestore(String sku) throws Exception
    {
        // purchaseState 0 marks the purchase as completed; productId carries the month SKU that
        // the app checks.
        BillingClient.setPurchasesForTest(new Purchase("{\"orderId\":\"GPA.test-" + sku + "\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1696118400000,\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        // Opening the store tab (tab 2) is what restores the purchase into the app's data before
        // the test's own main call.
        main(2);
    }

    static DBFilteredActivity book(String name) throws Exception
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DBFilteredActivity.class)
                .putExtra(DBFilteredActivity.INTENT_KEY_INT_MODE, DBFilteredActivity.INTENT_MODE_BIBLE_BOOK)
                .putExtra(DBFilteredActivity.INTENT_KEY_DATA, DailyBreadApplication.getInstance().getBibleBookMap().get(name));
        return open(DBFilteredActivity.class, intent);
    }

    /** Job 1: the Read tab shows this month, today's row and every schedule; a day cell, a schedule row and the news link open. */
    @Test
    public void readTab() throws Exception
    {
        MainActivity main = main(0);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so October reads 9 and m becomes 10.
        int m = now.get(Calendar.MONTH) + 1, y = now.get(Calendar.YEAR);
        assertEquals(m + "月" + y + "年", text(main, R.id.calendarInfo));
        assertEquals("今日讀經", text(row(main.findViewById(R.id.todayList), 0), R.id.title));

        ListView list = main.findViewById(R.id.bibleList);
        assertEquals(2, list.getCount());
        // Both rows are taken before any click, because a click can start another screen.
        View mark = row(list, 0), thess = row(list, 1);
        assertEquals("馬可福音1至16章 （附補充資料）", text(mark, R.id.title));
        assertEquals("梁思恆 (牧師)", text(mark, R.id.line1));
        assertEquals("2023年10月1日 至 2023年10月31日", text(mark, R.id.line2));
        // The colour bar is a ColorDrawable holding the schedule's own ARGB colour, and each
        // schedule has a different one.
        assertEquals(0xFFB5651D, ((ColorDrawable) mark.findViewById(R.id.color).getBackground()).getColor());
        assertEquals("帖撒羅尼迦前書1至5章 （附補充資料）", text(thess, R.id.title));
        assertEquals(0xFF2E7D6B, ((ColorDrawable) thess.findViewById(R.id.color).getBackground()).getColor());

        // The day-1 cell of the current month always opens, because the first three days of any
        // month are free.
        tagged(main, "1-" + m + "-" + y).performClick();
        assertOpens("1-" + m + "-" + y);
        thess.performClick();
        // A schedule row opens the first day of its schedule, written with zero padding, unlike
        // the tag form.
        assertOpens("01-11-2023");
        main.findViewById(R.id.latestNews).performClick();
        nextIs(LatestNewsWebActivity.class);
    }

    /** Job 2: a drag on the Read tab opens the review; its months follow the schedule list one at a time, with colours and completion marks. */
    @Test
    public void contentReview() throws Exception
    {
        MainActivity main = main(0);
        // Marks the third day complete before the list is built, so its completion mark can be
        // checked below.
        DailyBreadApplication.getInstance().saveDailyCompelete(new SimpleDateFormat("yyyyMMdd").parse("20231003"));
        // An upward drag on a schedule row opens ContentReviewActivity rather than clicking the
        // row; nextIs takes that intent and open builds the screen from it.
        drag(row(main.findViewById(R.id.bibleList), 0), -0.6f);
        ContentReviewActivity review = open(ContentReviewActivity.class, nextIs(ContentReviewActivity.class));
        ListView months = review.findViewById(R.id.calendar);
        // 144 months equals twelve whole years, and the list's first month is the one tagged
        // 1-1-2012.
        assertEquals(144, months.getCount());
        tagged(review, "1-1-2012");

        // A drag on the first schedule row scrolls the month list to the month its schedule
        // starts.
        drag(row(review.findViewById(R.id.bibleList), 0), -0.6f);
        settle();
        // Position 141: eleven years of 12 months after the first month, plus 9 because the month
        // index is zero-based.
        assertEquals((2023 - 2012) * 12 + 9, months.getFirstVisiblePosition());
        assertEquals("10月2023年", text(review, R.id.calendarInfo));
        // The tagged view is the day's label; two levels up is the day cell that holds the colour
        // and completion indicators.
        View day2 = (View) tagged(review, "2-10-2023").getParent().getParent();
        View day3 = (View) tagged(review, "3-10-2023").getParent().getParent();
        assertEquals(0xFFB5651D, ((ColorDrawable) day2.findViewById(R.id.calendar_day_indicator).getBackground()).getColor());
        // The colour shows for day 2, but its completion mark stays gone because only the third
        // day was saved.
        assertEquals(View.GONE, day2.findViewById(R.id.mark_completed_indicator).getVisibility());
        assertEquals(View.VISIBLE, day3.findViewById(R.id.mark_completed_indicator).getVisibility());
        tagged(review, "2-10-2023").performClick();
        assertOpens("2-10-2023");
        row(review.findViewById(R.id.bibleList), 1).performClick();
        assertOpens("01-11-2023");

        // Dragging the month list itself moves it forward by exactly one month, to 142.
        drag(months, -0.6f);
        settle();
        assertEquals((2023 - 2012) * 12 + 10, months.getFirstVisiblePosition());
        assertEquals("11月2023年", text(review, R.id.calendarInfo));

        // a scroll to the month already at the top gives the list its own listener back
        AbsListView.OnScrollListener own = ReflectionHelpers.getField(months, "mOnScrollListener");
        // The target equals the current top, so no scroll happens; the listener passed in must
        // still be the one installed afterwards.
        ScrollUtils.smoothScrollToPositionFromTop(months, months.getFirstVisiblePosition(), own);
        settle();
        assertSame(own, ReflectionHelpers.getField(months, "mOnScrollListener"));
    }

    /** Job 2: a schedule that starts before the review's months settles the lists and leaves the month header as it was. */
    @Test
    public void contentReviewOfAScheduleBeforeItsMonths() throws Exception
    {
        DailyBreadApplication.getInstance().initialize();
        // initialize has to run first so the database exists before the row is moved.
        DailyBreadApplication.getInstance().getDatabase().getWritableDatabase().execSQL(
                "UPDATE reading_schedule SET start_day = ?, end_day = ? WHERE start_day = ?", new Object[] {"20111001", "20111031", "20231001"});
        MainActivity main = main(0);
        drag(row(main.findViewById(R.id.bibleList), 0), -0.6f);
        ContentReviewActivity review = open(ContentReviewActivity.class, nextIs(ContentReviewActivity.class));
        String header = text(review, R.id.calendarInfo);
        drag(row(review.findViewById(R.id.bibleList), 0), -0.6f);
        settle();
        // With no month to scroll to, the header keeps the text it had before the drag.
        assertEquals(header, text(review, R.id.calendarInfo));
    }

    /** Job 3: a free day opened from the schedule list walks through the seven steps; finishing saves it, and it shows completed when opened again. */
    @Test
    public void devotionCompletesTheDay() throws Exception
    {
        Intent fromList = day("01-11-2023");
        DailyActivity daily = open(DailyActivity.class, fromList);
        assertEquals("2023年11月1日", daily.getSupportActionBar().getTitle().toString());
        assertEquals("信心、愛心、盼望", text(daily, R.id.title));
        assertEquals("11月1日週三", text(daily, R.id.date));
        assertEquals("天父，感謝你在我們身上所作的善工。", text(daily, R.id.step1Text));
        int[] steps = {R.id.step2Layout, R.id.step3Layout, R.id.step4Layout, R.id.step5Layout, R.id.step6Layout, R.id.step7Layout};
        // Each click on the bottom button moves one step forward, and step 1 stays hidden from
        // step 2 onward.
        for (int step : steps) {
            daily.findViewById(R.id.buttonLayout).performClick();
            assertEquals(View.VISIBLE, daily.findViewById(step).getVisibility());
            assertEquals(View.GONE, daily.findViewById(R.id.step1Layout).getVisibility());
        }
        assertEquals("完成", text(daily, R.id.buttonTextView));
        daily.findViewById(R.id.buttonLayout).performClick();
        assertTrue(daily.isFinishing());
        // The completed day is stored without zero padding, even though it was opened as
        // "01-11-2023".
        assertTrue(DailyBreadApplication.getUserData().getAllDailyComplete().contains("1-11-2023"));

        // The same intent object is reused; the new activity sees the saved completion.
        DailyActivity again = open(DailyActivity.class, fromList);
        drawer(again, R.id.nav_step7);
        assertEquals(View.VISIBLE, again.findViewById(R.id.step7Layout).getVisibility());
        // getCreatedFromResId shows which mipmap the button background was inflated from, here the
        // checked final-step icon.
        assertEquals(R.mipmap.final_step_checked, shadowOf(again.findViewById(R.id.buttonIconView).getBackground()).getCreatedFromResId());
    }

    /** Job 3: step 2 shows the day's verses in either version, footnotes as popovers, and the choice is kept. */
    @Test
    public void devotionScriptureVersions() throws Exception
    {
        DailyActivity daily = open(DailyActivity.class, day("01-10-2023"));
        // One click moves to step 2, where the verses are loaded into the WebView as HTML data.
        daily.findViewById(R.id.buttonLayout).performClick();
        assertEquals("馬可福音1：1~8", text(daily, R.id.step2Verse));
        WebView verses = daily.findViewById(R.id.step2Text);
        String cunp = shadowOf(verses).getLastLoadDataWithBaseURL().data;
        // In the first version the verse text is present and carries no popover footnote
        // attributes.
        assertTrue(cunp.contains("神兒子耶穌基督的好消息由此開始。") && !cunp.contains("popover\" data-"));
        daily.findViewById(R.id.bible_rcuv_selection).performClick();
        // Picking the other version reloads the same WebView; the last loaded data now carries
        // footnotes as popover attributes.
        String rcuv = shadowOf(verses).getLastLoadDataWithBaseURL().data;
        assertTrue(rcuv.contains("data-toggle=\"popover\"") && rcuv.contains("data-content=\"（示例註腳）部分古抄本此處略有不同。\""));

        // A fresh activity for the next day is checked for a phrase from its verses, so the chosen
        // version has to outlive the earlier activity.
        DailyActivity next = open(DailyActivity.class, day("2-10-2023"));
        assertTrue(shadowOf((WebView) next.findViewById(R.id.step2Text)).getLastLoadDataWithBaseURL().data.contains("祂從水裏上來"));
    }

    /** Job 3: the drawer's introduction offers the supplement (html in the app, pdf through the FileProvider); Simplified has its own drawer menu. */
    @Test
    public void devotionIntroductionAndSupplement() throws Exception
    {
        DailyActivity mark = open(DailyActivity.class, day("2-10-2023"));
        drawer(mark, R.id.nav_intro);
        assertEquals(View.VISIBLE, mark.findViewById(R.id.introduction_layout).getVisibility());
        assertEquals(View.GONE, mark.findViewById(R.id.seven_steps_layout).getVisibility());
        ViewGroup intro = mark.findViewById(R.id.introduction_layout);
        // The book outline is the last child of the introduction layout.
        WebView outline = (WebView) intro.getChildAt(intro.getChildCount() - 1);
        assertTrue(shadowOf(outline).getLastLoadDataWithBaseURL().data.contains("馬可福音簡介"));
        mark.findViewById(R.id.supplmentory_button).performClick();
        assertEquals("issues/2023Q4/Mark_Ref-TC.html", nextIs(BookSuppActivity.class).getStringExtra("filename"));

        DailyActivity thess = open(DailyActivity.class, day("3-11-2023"));
        drawer(thess, R.id.nav_intro);
        thess.findViewById(R.id.supplmentory_button).performClick();
        // The pdf goes to an outside viewer through a plain ACTION_VIEW intent, so next() is used
        // here and not nextIs.
        Intent pdf = next();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("com.dalletra.dailybread.fileprovider", pdf.getData().getAuthority());
        // ISO-8859-1 maps every byte to one char, so the file's first four bytes can be compared
        // with %PDF.
        assertTrue(new String(Files.readAllBytes(new File(thess.getCacheDir(), "Ref.pdf").toPath()), "ISO-8859-1").startsWith("%PDF"));

        // commit writes the preference at once, so the activity built next reads it during create.
        PreferenceManager.getDefaultSharedPreferences(thess).edit().putInt("TRANSLATION_OPTION", 2012).commit();
        DailyActivity sc = open(DailyActivity.class, day("2-10-2023"));
        assertEquals("全部显示", ((NavigationView) sc.findViewById(R.id.nvView)).getMenu().findItem(R.id.nav_all).getTitle().toString());
    }

    /** Job 3: meditation notes, the journal note, the bookmark and the font size are kept. */
    @Test
    public void devotionNotesBookmarkAndFont() throws Exception
    {
        Intent day = day("2-10-2023");
        // The controller is kept so this activity can be taken through pause, stop and destroy
        // before the day is opened again.
        ActivityController<DailyActivity> c = Robolectric.buildActivity(DailyActivity.class, day).setup();
        DailyActivity daily = c.get();
        // The meditation questions sit in the supplement page; the first EditText found there is
        // the one filled in.
        drawer(daily, R.id.nav_supp);
        ViewGroup med = daily.findViewById(R.id.meditation_layout);
        EditText question = findEdit(med);
        question.setText("跟從主的一步");
        drawer(daily, R.id.nav_step6);
        ((EditText) daily.findViewById(R.id.step6EditText)).setText("今天的默想");

        shadowOf(daily).clickMenuItem(R.id.action_bookmark);
        // The bookmark's snackbar is posted, so the looper must run before its text view can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DailyBreadApplication.getUserData().isBookmark(new SimpleDateFormat("yyyyMMdd").parse("20231002")));
        View bar = daily.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("已加入書籤", ((TextView) bar).getText().toString());
        shadowOf(daily).clickMenuItem(R.id.action_fontsize);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Size choice 3 is saved as FONT 3; the read's default of 1 would show if nothing had been
        // saved.
        shadowOf(sizes).clickOnItem(3);
        assertEquals(3, DailyBreadApplication.getInstance().getPreferences().getInt("FONT", 1));
        // 26 sp in pixels: at the configured xhdpi scaledDensity of 2 this comes to 52, checked
        // within 0.1.
        assertEquals(26f * daily.getResources().getDisplayMetrics().scaledDensity, ((TextView) daily.findViewById(R.id.step1Text)).getTextSize(), 0.1);
        // The first activity ends before the second one opens, so whatever it leaves on the way
        // out is in place for the reopen.
        c.pause().stop().destroy();

        // Opened with zero padding, unlike the first visit, so the notes and bookmark must be
        // found under either spelling of the day.
        DailyActivity again = open(DailyActivity.class, day("02-10-2023"));
        assertEquals("今天的默想", text(again, R.id.step6EditText));
        drawer(again, R.id.nav_supp);
        assertEquals("跟從主的一步", findEdit(again.findViewById(R.id.meditation_layout)).getText().toString());
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.mipmap.ic_action_bookmark_on, shadowOf(menu.findItem(R.id.action_bookmark).getIcon()).getCreatedFromResId());
    }

    static EditText findEdit(View v)
    {
        // Depth-first in child order: the first EditText reached is returned, and null if the tree
        // holds none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** Job 4: by book, a marked book lists its reference and chapters; a chapter lists its days, and a day opens. */
    @Test
    public void browseByBook() throws Exception
    {
        MainActivity main = main(1);
        ViewGroup markCell = (ViewGroup) tagged(main, "馬可福音");
        // Child 1 of a book cell is its marker; a book with no content keeps it INVISIBLE, so the
        // cell keeps its layout space.
        assertEquals(View.VISIBLE, markCell.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, ((ViewGroup) tagged(main, "創世記")).getChildAt(1).getVisibility());
        markCell.performClick();
        DBFilteredActivity mark = open(DBFilteredActivity.class, nextIs(DBFilteredActivity.class));
        assertEquals("馬可福音", mark.getSupportActionBar().getTitle().toString());
        View ref = row(mark.findViewById(R.id.filter_reference_list), 0);
        assertEquals("馬可福音背景導讀", text(ref, R.id.reference_title));
        ref.performClick();
        assertEquals("issues/2023Q4/Mark_Ref-TC.html", nextIs(BookSuppActivity.class).getStringExtra("filename"));
        // Only checks that a visible cell for chapter 16 exists; chapter throws when it does not.
        chapter(mark, "16");
        chapter(mark, "1").performClick();

        DBContentActivity days = open(DBContentActivity.class, nextIs(DBContentActivity.class));
        ListView list = days.findViewById(R.id.filter_content_list);
        // Chapter 1 has five days; row 1 is the second of them.
        assertEquals(5, list.getCount());
        View oct2 = row(list, 1);
        assertEquals("馬可福音1：9~13", text(oct2, R.id.title));
        assertEquals("蒙愛的兒子", text(oct2, R.id.line1));
        assertEquals("2023年10月2日週一", text(oct2, R.id.line2));
        oct2.performClick();
        assertOpens("2-10-2023");

        // The book screen is still alive, so a second chapter can be clicked without opening it
        // again.
        chapter(mark, "2").performClick();
        DBContentActivity none = open(DBContentActivity.class, nextIs(DBContentActivity.class));
        // A chapter with no days shows the empty view rather than an empty list.
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty_list).getVisibility());
    }

    /** Job 4: by author, a reference author's pdf opens through the FileProvider and a schedule author's schedule lists its days. */
    @Test
    public void browseByAuthor() throws Exception
    {
        MainActivity main = main(1);
        main.findViewById(R.id.browse_author_selection).performClick();
        // Switching to the author list loads its rows after the click, so the looper settles
        // before the count is read.
        settle();
        ListView authors = main.findViewById(R.id.author_list);
        assertEquals(3, authors.getCount());
        View reader = null, writer = null;
        for (int i = 0; i < authors.getCount(); i++) {
            String name = text(row(authors, i), R.id.filter_name);
            // Rows are matched by name, because the list order is not asserted; a missing name
            // leaves the view null and the test fails on its first use.
            if (name.equals("周文彥")) reader = row(authors, i);
            if (name.equals("何家明")) writer = row(authors, i);
        }
        assertEquals("教授", text(reader, R.id.filter_supplementary));
        reader.performClick();
        DBFilteredActivity ref = open(DBFilteredActivity.class, nextIs(DBFilteredActivity.class));
        // A reference-only author has no schedules, so the content list is hidden and only the
        // reference list shows.
        assertEquals(View.GONE, ref.findViewById(R.id.filter_content_list).getVisibility());
        View pdfRow = row(ref.findViewById(R.id.filter_reference_list), 0);
        assertEquals("帖撒羅尼迦前書研讀指引", text(pdfRow, R.id.reference_title));
        pdfRow.performClick();
        Intent pdf = next();
        assertEquals("application/pdf", pdf.getType());
        assertEquals("com.dalletra.dailybread.fileprovider", pdf.getData().getAuthority());

        // The writer's row still belongs to the main screen's list, so it can be clicked after the
        // other screen has opened.
        writer.performClick();
        DBFilteredActivity own = open(DBFilteredActivity.class, nextIs(DBFilteredActivity.class));
        View schedule = row(own.findViewById(R.id.filter_content_list), 0);
        assertEquals("帖撒羅尼迦前書1～5章", text(schedule, R.id.filter_name));
        assertEquals("2023年11月1日 至 2023年11月30日", text(schedule, R.id.filter_supplementary));
        schedule.performClick();
        DBContentActivity days = open(DBContentActivity.class, nextIs(DBContentActivity.class));
        assertEquals(5, ((ListView) days.findViewById(R.id.filter_content_list)).getCount());
    }

    /** Job 5: three talks with their purchased state; a row opens its ticket, which stays when turned and stops typing when closed. */
    @Test
    public void talks() throws Exception
    {
        // Buys the October SKU before the talk tab opens, so one talk shows as purchased and the
        // next one does not.
        buyAndRestore("dailybread.2023.m.10");
        MainActivity main = main(4);
        TalkFragment talk = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The loop keeps the last TalkFragment it finds; the tab is expected to hold exactly
            // one.
            if (f instanceof TalkFragment) talk = (TalkFragment) f;
        }
        ListView list = talk.getView().findViewById(R.id.list);
        assertEquals(3, list.getCount());
        assertEquals("細讀詩篇", text(row(list, 0), R.id.line1));
        assertEquals("已取得入場資格", text(row(list, 0), R.id.direction));
        assertEquals("購買當月內容即可入場", text(row(list, 1), R.id.direction));
        // performItemClick goes through the list's item-click listener, with the row's position
        // and id both passed as 1.
        list.performItemClick(row(list, 1), 1, 1);
        Intent ticket = nextIs(TalkInnerActivity.class);
        // The talk's choice and its purchase flag travel in the intent: 11 for this row, with 0
        // meaning not purchased.
        assertEquals(11, ticket.getIntExtra("choice", 0));
        assertEquals(0, ticket.getIntExtra("purchase", -1));
        ActivityController<TalkInnerActivity> screen = Robolectric.buildActivity(TalkInnerActivity.class, ticket).setup();
        // recreate rebuilds the activity from the same intent, and the ticket must survive that,
        // not finish or lose its rows.
        screen.recreate();
        settle();
        TalkInnerActivity inner = screen.get();
        assertFalse(inner.isFinishing());
        assertEquals(5, ((ListView) inner.findViewById(R.id.list)).getCount());
        assertEquals("先知書導讀", text(row(inner.findViewById(R.id.list), 0), R.id.line2));
        assertEquals(inner.getString(R.string.ticket_footer_not_purchase), text(inner, R.id.footer));
        TextView heading = inner.findViewById(R.id.heading);
        // The heading's text is read only after destroy; if the settle below still changes it,
        // typing continued after the screen closed.
        screen.pause().stop().destroy();
        String typed = heading.getText().toString();
        settle();
        assertEquals(typed, heading.getText().toString());

        list.performItemClick(row(list, 0), 0, 0);
        // The purchased row carries 1 in the same extra.
        assertEquals(1, next().getIntExtra("purchase", -1));
    }

    /** Job 6: a day after the 3rd of an unpurchased month prompts for the store (the tab from the Read tab, the quarter from a screen); days 1-3 open. */
    @Test
    public void storeGate() throws Exception
    {
        MainActivity main = main(0);
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.MONTH) + 1, y = now.get(Calendar.YEAR);
        // Day 10 of the current month lies past the free first three days, and setUp leaves no
        // purchases.
        tagged(main, "10-" + m + "-" + y).performClick();
        // From the Read tab the prompt's positive button switches MainActivity to the store tab
        // (tab 2) rather than starting a screen.
        storePrompt(y + "年" + m + "月").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabNavigation)).getSelectedTabPosition());

        DBFilteredActivity thess = book("帖撒羅尼迦前書");
        // Chapter 4 of this book lists days that fall in its month; row 1 is past the free days.
        chapter(thess, "4").performClick();
        DBContentActivity days = open(DBContentActivity.class, nextIs(DBContentActivity.class));
        ListView list = days.findViewById(R.id.filter_content_list);
        row(list, 1).performClick();
        storePrompt("2023年11月").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts the store screen through a posted task, so the looper is
        // idled before the intent is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = nextIs(NewBookStoreInnerActivity.class);
        assertEquals(2023, store.getIntExtra("year", 0));
        // The store opens at the quarter that holds the prompted month: quarter 4 for month 11.
        assertEquals(4, store.getIntExtra("quarter", 0));
        row(list, 0).performClick();
        // Row 0 is the third of the month, which is free, so it opens the day with no prompt.
        assertOpens("3-11-2023");
    }
}
