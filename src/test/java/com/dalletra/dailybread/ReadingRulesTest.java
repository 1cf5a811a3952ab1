/*
 * Checks, through Robolectric on the bundled data, the lookups the reading screens depend on: the
 * schedule for a date, reuse of calendar day cells, the author list, which days a purchase opens,
 * the devotion file parser and the store's quarter listings. setUp runs initialize on the
 * application singleton before every test, so each test reads the database and issue files through
 * that one object. The billing purchase hook is emptied both before and after each test, so a
 * purchase bought in articleReadable cannot change what another test sees.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.android.billingclient.api.BillingClient;
import com.dalletra.dailybread.database.Author;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.util.DailySevenStepsParser;
import com.dalletra.dailybread.util.DailySevenStepsParser.DailySevenStepsContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the reading jobs rest on, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRulesTest
{
    /**
     * The application singleton, initialized again in every setUp; schedules, authors, the
     * database and the formatted store lists are all read through it.
     */
    private DailyBreadApplication app;

    @Before
    public void setUp()
    {
        Phone.nameNetworks();
        // Starting with no purchases means the free-day checks at the top of articleReadable hold
        // whichever test ran before.
        BillingClient.setPurchasesForTest();
        app = DailyBreadApplication.getInstance();
        app.initialize();
    }

    @After
    public void tearDown()
    {
        BillingClient.setPurchasesForTest(); // the hook is static: no purchase outlives its test
    }

    /**
     * Parses a twelve-digit local time stamp (year, month, day, hour, minute) in the default time
     * zone and returns the book of the schedule getDailyReadingSchedule finds for it;
     * "202310312359" is 31 October 2023 at 23:59.
     */
    private String bookOn(String yyyyMMddHHmm) throws Exception
    {
        return app.getDailyReadingSchedule(new SimpleDateFormat("yyyyMMddHHmm").parse(yyyyMMddHHmm)).bookName;
    }

    /** A date finds the schedule whose start..end range holds it, the end day included to its last minute. */
    @Test
    public void scheduleLookupByDate() throws Exception
    {
        assertEquals("馬可福音", bookOn("202310010000"));
        // The last minute of 31 October still resolves to the October schedule, so the end-date
        // test covers the whole end day, not only its midnight.
        assertEquals("馬可福音", bookOn("202310312359"));
        // One minute later, 1 November 00:00, resolves to the next schedule, so consecutive ranges
        // meet with no gap and no overlap.
        assertEquals("帖撒羅尼迦前書", bookOn("202311010000"));
        assertEquals("帖撒羅尼迦前書", bookOn("202311302359"));
        assertEquals("馬可福音", bookOn("202310310000"));
    }

    /** A day cell shows today in grey; reused for another day, it drops the grey. */
    @Test
    public void recycledCellDropsTodaysHighlight()
    {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added to get the 1-based month that the
        // adapter takes and that the cell tags carry.
        int day = now.get(Calendar.DAY_OF_MONTH), month = now.get(Calendar.MONTH) + 1, year = now.get(Calendar.YEAR);
        CalendarCellAdapter cells = new CalendarCellAdapter(month, year, 700);
        GridView grid = new GridView(app);
        int today = 0;
        // Each call builds a fresh view, because convertView is null, and the loop stops only when
        // a cell's tag equals today written as unpadded day-month-year; 5 March 2024 would be
        // "5-3-2024".
        while (!(day + "-" + month + "-" + year).equals(cells.getView(today, null, grid).findViewById(R.id.calendar_day_gridcell).getTag())) {
            today++;
        }
        View cell = cells.getView(today, null, grid).findViewById(R.id.calendar_day_gridcell);
        assertEquals(Color.LTGRAY, ((ColorDrawable) cell.getBackground()).getColor());
        // Renders a neighbouring position (the next one when today is the 1st, otherwise the
        // previous one) into the very row view that showed today, found as the grey cell's
        // grandparent, so a background left over from reuse would fail the check that follows.
        View other = cells.getView(day == 1 ? today + 1 : today - 1, (View) cell.getParent().getParent(), grid);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) other.findViewById(R.id.calendar_day_gridcell).getBackground()).getColor());
    }

    /** Authors come from each schedule's and reference's "Name (Title)"; a schedule without an author adds no schedule. */
    @Test
    public void authorListSkipsAScheduleWithoutAuthor()
    {
        // Clears the author of the schedule starting on 20231001, the October schedule in
        // scheduleLookupByDate; afterwards only schedule 1 still appears in any author's schedule
        // list, while authors known only from references remain with empty schedule lists.
        app.getDatabase().getWritableDatabase().execSQL("UPDATE reading_schedule SET author = NULL WHERE start_day = ?", new Object[] {"20231001"});
        List<String> found = new ArrayList<>();
        for (Author author : app.getAllAuthor()) {
            found.add(author.getName() + " " + author.getScheduleList() + " " + author.getReferenceList());
        }
        // List equality checks order too, so this also pins the order in which getAllAuthor
        // returns authors.
        assertEquals(List.of("何家明 [1] []", "周文彥 [] [1]", "梁思恆 [] [0]"), found);
    }

    /** Days 1-3 of any month are free, the 4th on needs the month; a purchased month opens all its days, and only its own. */
    @Test
    public void articleReadable() throws Exception
    {
        DailyBreadUserDatabase user = DailyBreadApplication.getUserData();
        assertTrue(user.isArticleReadable(2023, 11, 3));
        assertFalse(user.isArticleReadable(2023, 11, 4));

        // The product id for a month has the form dailybread.<year>.m.<month>.
        ReadingJobsTest.buyAndRestore("dailybread.2023.m.11");
        // getUserData is called again so the checks that follow go through what the application
        // holds after the restore.
        user = DailyBreadApplication.getUserData();
        assertTrue(user.isArticleReadable(2023, 11, 4));
        assertTrue(user.isArticleReadable(2023, 11, 30));
        // The same day 4 stays closed in another month of the same year and in the same month of
        // another year, so a purchase opens only its own year and month.
        assertFalse(user.isArticleReadable(2023, 10, 4));
        assertFalse(user.isArticleReadable(2024, 11, 4));
    }

    /** A day is found by its date line's month and day as written (unpadded, 主日 or 週); its lines fill the fields in order. */
    @Test
    public void contentParserFindsTheDay()
    {
        // Month and day are passed as strings and matched against the date line as written, so
        // "10" and "1" find the line "10月1日主日".
        DailySevenStepsContent sunday = DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/Mark.txt", "10", "1");
        assertEquals("10月1日主日", sunday.getDateInfo());
        assertEquals("福音的起頭", sunday.getTitle());
        assertEquals("馬可福音1：1~8", sunday.getTodayBibleVerse());
        assertEquals(2, sunday.getContentList().size());
        assertEquals("默想：你的生命中有哪些彎曲的路需要修直？", sunday.getContentSupp().get(0));
        assertEquals("全年讀經：耶利米書1～2章", sunday.getAnnualReadingSchedule());

        DailySevenStepsContent weekday = DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "11", "3");
        assertEquals("牽掛與代禱", weekday.getTitle());
        assertEquals("主耶穌，求你堅固我們在患難中的信心。", weekday.getPray());
        assertEquals("全年讀經：以西結書7～9章", weekday.getAnnualReadingSchedule());
        DailySevenStepsContent last = DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "11", "5");
        assertEquals("全年讀經：以西結書13～15章", last.getAnnualReadingSchedule());

        // A zero-padded "03" matches no date line, yet an object still comes back, with a null
        // title, rather than a null result.
        assertNull(DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "11", "03").getTitle());
    }

    /** A reading's chapters and verses come from its reference; a chapter lists every day whose reading begins, ends or passes through it. */
    @Test
    public void contentParserVersesAndChapters()
    {
        DailySevenStepsContent span = DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "11", "3");
        assertEquals("帖撒羅尼迦前書", span.getTodayBibleVerseBookname());
        // Day 3's reading runs from chapter 2 verse 17 to chapter 4 verse 2, which the four
        // asserts read back field by field.
        assertEquals(2, span.getTodayBibleVerseBeginChapter());
        assertEquals(17, span.getTodayBibleVerseBeginVerse().getVerse());
        assertEquals(4, span.getTodayBibleVerseEndChapter());
        assertEquals(2, span.getTodayBibleVerseEndVerse().getVerse());
        DailySevenStepsContent one = DailySevenStepsParser.parseContentFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/Mark.txt", "10", "3");
        // A reading that stays inside one chapter reports that chapter as its end chapter, here
        // chapter 1 ending at verse 20.
        assertEquals(1, one.getTodayBibleVerseEndChapter());
        assertEquals(20, one.getTodayBibleVerseEndVerse().getVerse());

        // Chapter 2 lists day 2 and also day 3, whose reading begins at 2:17; chapter 3 lies
        // wholly inside day 3's span 2:17 to 4:2, so only day 3 lists it; chapter 4 lists day 3,
        // where that span ends, plus days 4 and 5.
        assertEquals(List.of("11月2日週四", "11月3日週五"), days(2));
        assertEquals(List.of("11月3日週五"), days(3));
        assertEquals(List.of("11月3日週五", "11月4日週六", "11月5日主日"), days(4));
        // Asking for chapter -1 gets five entries back.
        assertEquals(5, days(-1).size());
        // A book name that is not the file's book matches no day, whatever the chapter.
        assertEquals(0, DailySevenStepsParser.parseAllContentInFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "馬可福音", 1).size());
    }

    /**
     * Returns, in parser order, the date lines of the days in the 1 Thessalonians file whose
     * reading touches the given chapter.
     */
    private static List<String> days(int chapter)
    {
        List<String> out = new ArrayList<>();
        for (DailySevenStepsContent c : DailySevenStepsParser.parseAllContentInFile(RuntimeEnvironment.getApplication(), "issues/2023Q4/1Thess.txt", "帖撒羅尼迦前書", chapter)) {
            out.add(c.getDateInfo());
        }
        return out;
    }

    /** The store lists a quarter's schedules (book and chapter range) and its references, by the quarter's folder. */
    @Test
    public void formattedScheduleAndReferenceLists()
    {
        // Each schedule becomes one bullet line of book plus chapter range, each line ending in a
        // newline, in the order the schedules come back.
        assertEquals("• 馬可福音1～16章\n• 帖撒羅尼迦前書1～5章\n", app.getFormattedReadingSchedule("2023Q4").toString());
        assertEquals("• 馬可福音背景導讀\n• 帖撒羅尼迦前書研讀指引\n", app.getFormattedReadingReference("2023Q4").toString());
        assertEquals("", app.getFormattedReadingSchedule("2023Q3").toString());
        // A folder name that is only a prefix of 2023Q4 gives an empty listing, so the quarter is
        // matched on its whole name.
        assertEquals("", app.getFormattedReadingReference("2023Q").toString());
    }
}
