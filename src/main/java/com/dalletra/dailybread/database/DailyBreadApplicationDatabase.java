/*
 * Installs a prebuilt read-only SQLite file from the app's assets into the app's databases
 * directory and reads reading plans from it. createDataBase decides whether to copy by opening the
 * existing file and comparing a stored preference against the current data version; when the check
 * fails it overwrites the file with the asset. getAllReadingSchedule joins reading_schedule rows
 * with reference_info author and title in memory, and fillBibleBookReference and getAuthorList
 * build their results from that list. onCreate and onUpgrade are empty, so every table comes from
 * the copied asset.
 */
package com.dalletra.dailybread.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.util.Pair;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.util.DateUtils;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DailyBreadApplicationDatabase extends SQLiteOpenHelper {
    private static final String TAG = DailyBreadApplicationDatabase.class.getSimpleName();

    private static final String DB_NAME = "dailyBreadData.db";
    /**
     * Passed to SQLiteOpenHelper only; whether the copied file is current is decided separately by
     * the preference check in checkDataBase.
     */
    private static final int DB_VERSION = 4;

    // daily_schedule table
    private static final String DAILY_SCHEDULE_TABLE = "daily_schedule";
    private static final String DAILY_SCHEDULE_DATE = "date";
    private static final String DAILY_SCHEDULE_TITLE = "title";

    // reference_info table
    private static final String REFERENCE_INFO_TABLE = "reference_info";
    private static final String REFERENCE_INFO_ID = "id";
    private static final String REFERENCE_INFO_AUTHOR = "author";
    private static final String REFERENCE_INFO_REFERENCE = "reference";
    private static final String REFERENCE_INFO_TITLE = "title";

    // reading_schedule table
    private static final String READING_SCHEDULE_TABLE = "reading_schedule";
    private static final String READING_SCHEDULE_ID = "id";
    private static final String READING_SCHEDULE_START_DAY = "start_day";
    private static final String READING_SCHEDULE_END_DAY = "end_day";
    private static final String READING_SCHEDULE_BOOK_NAME = "book_name";
    private static final String READING_SCHEDULE_START_CHAPTER = "start_chapter";
    private static final String READING_SCHEDULE_END_CHAPTER = "end_chapter";
    private static final String READING_SCHEDULE_FILENAME = "filenames";
    private static final String READING_SCHEDULE_OUTLINE = "outline";
    private static final String READING_SCHEDULE_MEDITATION = "meditation";
    private static final String READING_SCHEDULE_REFERENCE = "reference";
    private static final String READING_SCHEDULE_SUPPLEMENT = "supplement";
    private static final String READING_SCHEDULE_COLOR = "color";
    private static final String READING_SCHEDULE_AUTHOR = "author";

    /**
     * Book names in reading_schedule that match no BibleBook key as stored: fillBibleBookReference
     * attaches a BOOK_JN row to each of BOOK_JN_1, BOOK_JN_2 and BOOK_JN_3, and a BOOK_REV row to
     * the BOOK_REV_ALT entry.
     */
    private static final String BOOK_JN = "約翰壹、貳、叁書";
    private static final String BOOK_JN_1 = "約翰一書";
    private static final String BOOK_JN_2 = "約翰二書";
    private static final String BOOK_JN_3 = "約翰三書";
    private static final String BOOK_REV = "啓示錄";
    private static final String BOOK_REV_ALT = "啟示錄";


    /**
     * Set only by openDataBase and released in close; the read methods below use the helper's own
     * handle instead.
     */
    private SQLiteDatabase appDataBase;
    private Context context;
    /**
     * Directory holding the copied file; checkDataBase, copyDataBase and openDataBase all append
     * DB_NAME to it, so the three must agree on this path.
     */
    private String dataPath;


    /**
     * One reading_schedule row plus derived values: startDate and endDate parsed from the yyyyMMdd
     * day strings, color parsed from stored hex, and the reference author and title looked up from
     * reference_info.
     */
    public static class ReadingSchedule implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public String startDay;
        public String endDay;
        public String bookName;
        public String startChapter;
        public String endChapter;
        public String filename;
        public String outlineFile;
        public String meditationFile;
        public String referenceFile;
        public String supplmentFile;
        public String author;
        public String referenceFileAuthor;
        public String referenceFileTitle;
        public Date startDate;
        public Date endDate;
        public int color;
    }

    public DailyBreadApplicationDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;

        // Both branches end in a "databases" folder under the app's data directory; above API 26
        // the base comes from ApplicationInfo.dataDir, otherwise from the parent of the files
        // directory.
        if (Build.VERSION.SDK_INT > 26)
        {
            dataPath = context.getApplicationInfo().dataDir + File.separator + "databases";
            Log.d("DB", "db path (Android Pie or above):" + dataPath);
        }
        else
        {
            dataPath = context.getFilesDir().getParent().toString() + File.separator + "databases";
            Log.d("DB", "db path:" + dataPath);
        }
    }

    /**
     * Nothing to build here because the schema and data arrive with the asset copied by
     * createDataBase.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    /**
     * Reads reference_info first into a map so each schedule row can be given its reference author
     * and title without a per-row query.
     */
    public List<ReadingSchedule> getAllReadingSchedule()
    {
        List<ReadingSchedule> scheduleList = new ArrayList<ReadingSchedule>();

        Map<String, Pair<String, String>> referenceMap = new HashMap<String, Pair<String, String>>();

        SQLiteDatabase appDB = this.getReadableDatabase();
        String selectReferenceQuery = "SELECT  * FROM " + REFERENCE_INFO_TABLE;
        Cursor refCursor = appDB.rawQuery(selectReferenceQuery, null);
        if (refCursor.moveToFirst())
        {
            do
            {
                // Columns are read by position: column 1 is the reference file key, columns 2 and
                // 3 become author and title. When two rows share a key the later row overwrites
                // the earlier one.
                referenceMap.put(refCursor.getString(1), new Pair<String, String>(refCursor.getString(2), refCursor.getString(3)));

            } while (refCursor.moveToNext());
        }


        // start_day strings all have the fixed yyyyMMdd width, so sorting them as text gives
        // chronological order.
        String selectQuery = "SELECT  * FROM " + READING_SCHEDULE_TABLE + " ORDER BY " + READING_SCHEDULE_START_DAY;
        Cursor cursor = appDB.rawQuery(selectQuery, null);
        SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");
        if (cursor.moveToFirst())
        {
            do
            {
                ReadingSchedule schedule = new ReadingSchedule();

                // Indices follow the reading_schedule column order, with column 0 skipped. The
                // book name is trimmed so it matches the map keys used in fillBibleBookReference.
                schedule.startDay = cursor.getString(1);
                schedule.endDay = cursor.getString(2);
                schedule.bookName = cursor.getString(3).trim();
                schedule.startChapter = cursor.getString(4);
                schedule.endChapter = cursor.getString(5);
                schedule.filename = cursor.getString(6);
                schedule.outlineFile = cursor.getString(7);
                schedule.meditationFile = cursor.getString(8);
                schedule.referenceFile = cursor.getString(9);
                schedule.supplmentFile = cursor.getString(10);
                // Color is stored as hex without a leading '#'; for example "FF0000" is parsed as
                // "#FF0000", opaque red.
                schedule.color = Color.parseColor("#" + cursor.getString(11));
                // Tables with only twelve columns have no author column, so author stays null and
                // getAuthorList logs that row as unparsable.
                if (cursor.getColumnCount() > 12)
                    schedule.author = cursor.getString(12);

                // A malformed day string is only printed; startDate or endDate stays null and the
                // row is still added to the list.
                try
                {
                    schedule.startDate = dateParser.parse(schedule.startDay);
                    schedule.endDate = DateUtils.toEndOfDay(dateParser.parse(schedule.endDay));
                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

                // An empty referenceFile means the row has no reference; a key missing from
                // reference_info leaves the reference author and title null.
                if (!schedule.referenceFile.equals(""))
                {
                    Pair<String, String> refAuthorAndTitle = referenceMap.get(schedule.referenceFile);
                    if (refAuthorAndTitle != null)
                    {
                        schedule.referenceFileAuthor = refAuthorAndTitle.first;
                        schedule.referenceFileTitle = refAuthorAndTitle.second;
                    }
                }

                scheduleList.add(schedule);

            } while (cursor.moveToNext());
        }
        // Both cursors and the database are closed before returning, so callers receive plain
        // objects with no open database behind them.
        refCursor.close();
        cursor.close();

        appDB.close();

        return scheduleList;
    }

    /**
     * Matches the date string exactly against daily_schedule and returns the first title found, or
     * an empty string when no row matches.
     */
    public String getTodaySchedule(String todayDate)
    {
        SQLiteDatabase appDB = getReadableDatabase();

        Cursor cursor = appDB.query(DAILY_SCHEDULE_TABLE, new String[] {DAILY_SCHEDULE_TITLE}, DAILY_SCHEDULE_DATE + "=?", new String[]{todayDate}, null, null, null, null);

        String todaySchedule = "";
        if (cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            todaySchedule = cursor.getString(0);
        }
        if (cursor != null) cursor.close();

        return todaySchedule;
    }

    /**
     * Fills the caller's map in place and returns that same map. An exact book-name match is tried
     * first; a schedule whose name matches no key and is neither special name is dropped.
     */
    public HashMap<String, BibleBook> fillBibleBookReference(HashMap<String, BibleBook> currentBibleBooks)
    {
        List<ReadingSchedule> scheduleList = getAllReadingSchedule();

        for (ReadingSchedule schedule : scheduleList)
        {
            BibleBook bibleBook = currentBibleBooks.get(schedule.bookName);

            if (bibleBook != null)
            {
                bibleBook.addSchedule(schedule);
            }
            else if (schedule.bookName.equals(BOOK_JN))
            {
                BibleBook bibleBook1 = currentBibleBooks.get(BOOK_JN_1);
                if (bibleBook1 != null)
                    bibleBook1.addSchedule(schedule);

                BibleBook bibleBook2 = currentBibleBooks.get(BOOK_JN_2);
                if (bibleBook2 != null)
                    bibleBook2.addSchedule(schedule);

                BibleBook bibleBook3 = currentBibleBooks.get(BOOK_JN_3);
                if (bibleBook3 != null)
                    bibleBook3.addSchedule(schedule);
            }
            else if (schedule.bookName.equals(BOOK_REV))
            {
                BibleBook bibleBook1 = currentBibleBooks.get(BOOK_REV_ALT);
                if (bibleBook1 != null)
                    bibleBook1.addSchedule(schedule);
            }
        }

        return currentBibleBooks;
    }

    /**
     * Builds one Author per distinct name, counted after spaces are removed. Each Author records
     * positions in the list from getAllReadingSchedule, via addSchedule for a schedule author and
     * addReference for a reference author, so those positions are only meaningful against that
     * same ordering.
     */
    public List<Author> getAuthorList()
    {
        ArrayList<Author> authorList = new ArrayList<Author>();

        List<ReadingSchedule> scheduleList = getAllReadingSchedule();

        for (int i = 0; i < scheduleList.size(); i++)
        {
            ReadingSchedule schedule = scheduleList.get(i);

            // Author text is expected as "Name (Title)". It is split at '(' and all spaces are
            // removed, so "A B (C D)" gives name "AB" and title "CD". Text after a second '(' is
            // ignored. A missing author is logged as unparsable.
            String[] splitAuthor = schedule.author == null ? new String[0] : schedule.author.split("\\(");

            if (splitAuthor.length > 1)
            {
                String authorName = splitAuthor[0].replace(" ", "");
                String authorTitle = splitAuthor[1].replace(" ", "").replace(")", "");

                // When a name repeats with a different title, updateTitle is given the newer
                // title, so the title from the last matching row is passed last.
                Author author = checkExist(authorList, authorName);
                if (author == null)
                {
                    author = new Author(authorName, authorTitle);
                    authorList.add(author);
                }
                else if (!author.getTitle().equals(authorTitle))
                {
                    author.updateTitle(authorTitle);
                }

                author.addSchedule(i);
            }
            else
            {
                Log.e(TAG, "Fail to parse author: " + schedule.author);
            }


            if (schedule.referenceFileAuthor != null)
            {
                splitAuthor = schedule.referenceFileAuthor.split("\\(");

                if (splitAuthor.length > 1)
                {
                    String authorName = splitAuthor[0].replace(" ", "");
                    // Unlike the schedule author, a full-width closing parenthesis is stripped as
                    // well; the split is still on the ASCII '(' only, so text opened with a
                    // full-width parenthesis does not split and is logged.
                    String authorTitle = splitAuthor[1].replace(" ", "").replace("）", "").replace(")", "");

                    Author author = checkExist(authorList, authorName);
                    if (author == null)
                    {
                        author = new Author(authorName, authorTitle);
                        authorList.add(author);
                    }
                    else if (!author.getTitle().equals(authorTitle))
                    {
                        author.updateTitle(authorTitle);
                    }

                    author.addReference(i);
                }
                else
                {
                    Log.e(TAG, "Fail to parse author: " + schedule.referenceFileAuthor);
                }
            }
        }

        // Both branches compare with the traditional Chinese collator; when the UI is in
        // simplified Chinese the names are first passed through TranslationManager.translate.
        Collections.sort(authorList, new Comparator<Author>()
        {
            public int compare(Author lAuthor, Author rAuthor)
            {
                if (TranslationManager.isSimplifiedChinese())
                {
                    Collator collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
                    return collator.compare(TranslationManager.translate(lAuthor.getName()), TranslationManager.translate(rAuthor.getName()));
                }
                else
                {
                    Collator collator = Collator.getInstance(Locale.TRADITIONAL_CHINESE);
                    return collator.compare(lAuthor.getName(), rAuthor.getName());
                }
            }
        });

        return authorList;
    }

    /**
     * Maps each reference file key (column 1) to its title (column 3); the author column is not
     * used.
     */
    public HashMap<String, String> getReferenceFileMap()
    {
        HashMap<String, String> refMap = new HashMap<String, String>();

        SQLiteDatabase appDB = this.getReadableDatabase();
        String selectReferenceQuery = "SELECT  * FROM " + REFERENCE_INFO_TABLE;
        Cursor refCursor = appDB.rawQuery(selectReferenceQuery, null);
        if (refCursor.moveToFirst())
        {
            do
            {
                refMap.put(refCursor.getString(1), refCursor.getString(3));

            } while (refCursor.moveToNext());
        }
        refCursor.close();

        appDB.close();

        return refMap;
    }

    /**
     * Linear search by exact name, so getAuthorList does work proportional to the current author
     * count for every author it parses.
     */
    private Author checkExist(List<Author> authorList, String authorName)
    {
        for (Author author : authorList)
        {
            if (author.getName().equals(authorName))
            {
                return author;
            }
        }

        return null;
    }

    /**
     * Copies the asset only when checkDataBase fails. getReadableDatabase runs first so the helper
     * creates the databases directory and file; close releases that handle before copyDataBase
     * overwrites the file, and the final getReadableDatabase reopens the helper on the copied
     * data. A copy failure is logged and rethrown as an Error.
     */
    public void createDataBase() throws IOException
    {

        Log.i("DB", "start createDatabase");

        boolean dbExist = checkDataBase();


        if (!dbExist)
        {
            try
            {
                this.getReadableDatabase();
                this.close();

                Log.i("DB", "copyDatabase");
                copyDataBase();
                Log.i("DB", "end copyDatabase");
                close();

                getReadableDatabase();

            }
            catch (IOException e)
            {
                Log.e("DB", e.toString());
                throw new Error("Error copying database");
            }

            Log.d(TAG, "DONE!");

        }

        Log.i("DB", "end createDatabase");
    }

    /**
     * Returns true only when the file opens read-only and the stored APP_DB_VERSION preference
     * equals CURRENT_APP_DB_VERSION. A preference that was never saved reads as 0, and this method
     * never writes it.
     */
    private boolean checkDataBase()
    {

        SQLiteDatabase checkDB = null;

        try
        {
            String myPath = dataPath + File.separator + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        }
        catch (SQLiteException e)
        {
            // database doesn't exist yet
            Log.e(TAG, "Database already existed!");
        }

        // checkDB was already closed above, so from here it is only a flag; clearing it on a
        // version mismatch forces createDataBase to copy again.
        if (checkDB != null)
        {
            Log.d("DB", "close checkDB");
            checkDB.close();

            int appDBVersion = DailyBreadApplication.getInstance().getPreferences()
                    .getInt(DailyBreadPreferences.APP_DB_VERSION, 0);

            if (appDBVersion != DailyBreadPreferences.CURRENT_APP_DB_VERSION)
            {
                Log.d(TAG, "DB: " + DB_NAME + " version not up-to-date");
                checkDB = null;
            }
            else
            {
                Log.d(TAG, "DB: " + DB_NAME + " version OK!!");
            }
        }


        return checkDB != null ? true : false;

    }

    /**
     * Streams the bundled asset to dataPath in 2048-byte chunks, replacing any existing file;
     * total only counts bytes for the log line.
     */
    private void copyDataBase() throws IOException
    {

        InputStream inputStream = context.getAssets().open(DB_NAME);

        String outFileName = dataPath + File.separator + DB_NAME;

        Log.d(TAG, "outFileName:" + outFileName);

        OutputStream outputStream = new FileOutputStream(outFileName);
        Log.d("DB", "outputstream ok");
        byte[] buffer = new byte[2048];
        int length;
        int total = 0;

        // InputStream.read returns -1 at end of stream, which ends the loop.
        while ((length = inputStream.read(buffer)) > 0)
        {
            outputStream.write(buffer, 0, length);
            total = total + length;
        }
        Log.i("DB", "copy app db size:" + total);


        outputStream.flush();
        outputStream.close();
        inputStream.close();

    }


    /**
     * Opens the copied file read-only into appDataBase, separate from the handle SQLiteOpenHelper
     * manages; an open failure surfaces as SQLException.
     */
    public void openDataBase() throws SQLException
    {

        String myPath = dataPath + File.separator + DB_NAME;

        appDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    /**
     * Closes the handle from openDataBase, if one was opened, before letting the helper close its
     * own.
     */
    @Override
    public synchronized void close()
    {
        if (appDataBase != null) appDataBase.close();

        super.close();
    }


}
