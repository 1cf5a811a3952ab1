/*
 * Holds the app's data for the whole process. onCreate stores the singleton and tracks the resumed
 * activity. initialize() must then run before any data getter: it opens the application database,
 * loads every reading schedule and the user's completed days, builds the Bible book map and
 * creates the sync and product managers. Screens then ask which schedule covers a date, through a
 * date-to-index map backed by a one-entry cache of the last match, and whether a day is complete.
 * Book-front overlay values are kept in memory and mirrored as JSON in preferences.
 */
package com.dalletra.dailybread;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalletra.dailybread.database.Author;
import com.dalletra.dailybread.database.BibleBook;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase.ReadingSchedule;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookFrontOverlay;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.danlew.android.joda.JodaTimeAndroid;

public class DailyBreadApplication extends MultiDexApplication {
    private static DailyBreadApplication sInstance;
    private DailyBreadPreferences preferences;
    /**
     * Static so that getUserData works without an instance; it is null until initialize runs.
     */
    private static DailyBreadUserDatabase userData;
    private TranslationManager transMan;
    private DailyBreadApplicationDatabase database;
    HashMap<String, BibleBook> bookMap;
    private boolean dataInit, isMapFilled;
    private List<ReadingSchedule> scheduleList;
    private List<String> dailyCompletedList;
    private SyncManager syncMan;
    private ProductManager prodMan;
    /**
     * cachedIndex and cachedSchedule remember the last schedule matched by
     * getReadingScheduleIndex, so consecutive dates within one schedule skip the list scan.
     */
    private int cachedIndex = 0;
    private ReadingSchedule cachedSchedule = null;
    private HashMap<Date, Integer> dailyScheduleMap; //key = daily date, value = index of schedule in scheduleList
    private static final int RCUV_JOHN_SPECIAL_V_FROM = 1, RCUV_JOHN_SPECIAL_V_TO = 53;
    private static final int RCUV_JOHN_SPECIAL_CH_FROM = 8, RCUV_JOHN_SPECIAL_CH_TO = 7;
    private static final String BOOK_JOHN = "約翰福音";
    private static final String BOOK_JN_V1 = "約翰壹、貳、叁書";
    private static final String BOOK_JN_V2 = "約翰一、二、三書";
    private static final String BOOK_PALSM = "詩篇";
    private static String BULLET_CODE = "• ";

    private Map<Integer, BookFrontOverlay> bookFrontOverlayMap;


    private static final String FONT_SIZE = "FONT";

    private Tracker mTracker;
    private Activity frontActivity;

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     *
     * @return tracker
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public static DailyBreadApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dataInit = false;
        isMapFilled = false;
        // Set here rather than in initialize, so getInstance works as soon as the process starts,
        // before any data is loaded.
        this.sInstance = this;
        // The last screen resumed, over which DailyBreadMessagingService shows its alert (a dialog
        // needs an activity's window).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { frontActivity = activity; }
            // Cleared only when the destroyed activity is still the recorded one, so a newer
            // resumed activity stays recorded.
            public void onActivityDestroyed(Activity activity) { if (frontActivity == activity) frontActivity = null; }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    public Activity getFrontActivity() {
        return frontActivity;
    }

    public void initialize() {
        Context context = this.getApplicationContext();

        preferences = new DailyBreadPreferences(context);

        JodaTimeAndroid.init(this);

        // Kept if already present, so a repeated initialize reuses the same TranslationManager,
        // while the maps, database and managers below are recreated.
        if (transMan == null) {
            transMan = new TranslationManager(context);
        }

        //initialize map
        dailyScheduleMap = new HashMap<Date, Integer>();
        bookFrontOverlayMap = new HashMap<>();

        File cacheDir = new File(preferences.getString(DailyBreadPreferences.CACHE_DIR,
                DailyBreadPreferences.DEFAULT_CACHE_DIR));
        // The path comes from preferences, falling back to the default, and the directory is
        // created if it is missing.
        if (!cacheDir.exists()) cacheDir.mkdirs();

        database = new DailyBreadApplicationDatabase(context);
        // An IOException is wrapped in an Error and an SQLException is rethrown, so initialize
        // stops and dataInit stays false when the database can't be created.
        try {
            database.createDataBase();
        } catch (IOException ioe) {
            Log.e("DB", ioe.getMessage());
            throw new Error("Unable to create application database", ioe);
        } catch (SQLException sqle) {
            Log.e("DB", sqle.getMessage());
            throw sqle;
        }

        // Recorded only after database creation succeeded.
        preferences.setInt(DailyBreadPreferences.APP_DB_VERSION, DailyBreadPreferences.CURRENT_APP_DB_VERSION);

        scheduleList = database.getAllReadingSchedule();

        userData = new DailyBreadUserDatabase(context);
        dailyCompletedList = userData.getAllDailyComplete();

        bookMap = new HashMap<>();
        String[] bookname = getResources().getStringArray(R.array.bible_book_name);
        int[] bookchap = getResources().getIntArray(R.array.bible_book_chapter);
        // Names and chapter counts are paired by position; extra entries in the longer array are
        // ignored.
        for (int i = 0; i < Math.min(bookname.length, bookchap.length); i++) {
            bookMap.put(bookname[i], new BibleBook(bookname[i], bookchap[i]));
        }

        String syncToken = preferences.getString("sync_token", null);
        // A missing or empty stored token creates the SyncManager without one.
        if (syncToken == null || syncToken.length() == 0) {
            syncMan = new SyncManager(getString(R.string.app_name));
        } else {
            syncMan = new SyncManager(getString(R.string.app_name), syncToken);
        }
        prodMan = new ProductManager();

        // Reset so that the next getBibleBookMap call fills references into the new bookMap.
        isMapFilled = false;

        dataInit = true;
    }

    public DailyBreadPreferences getPreferences() {
        return preferences;
    }

    public boolean isDataInit() {
        return dataInit;
    }

    /**
     * The first call returns what fillBibleBookReference gives for bookMap; later calls return
     * bookMap itself.
     */
    public HashMap<String, BibleBook> getBibleBookMap() {
        if (!isMapFilled) {
            isMapFilled = true;
            return database.fillBibleBookReference(bookMap);
        } else
            return bookMap;
    }

    public List<Author> getAllAuthor() {
        return database.getAuthorList();
    }

    public DailyBreadApplicationDatabase getDatabase() {
        return database;
    }

    public static DailyBreadUserDatabase getUserData() {
        return userData;
    }

    public List<ReadingSchedule> getAllReadingSchedule() {
        return scheduleList;
    }

    public List<ReadingSchedule> getReadingSchedule(String origin) {
        // Wrapping origin in separators keeps origin ab from matching a path segment abc.
        String filePath = File.separator + origin + File.separator;
        List<ReadingSchedule> result = new ArrayList<ReadingSchedule>();
        for (ReadingSchedule s : scheduleList) {
            if (s.filename.contains(filePath)) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Builds one line per matching schedule: bullet, then book name. Only when the start and end
     * chapters differ is the range start～end added, using the piece unit for BOOK_PALSM and the
     * chapter unit otherwise.
     */
    public StringBuffer getFormattedReadingSchedule(String origin) {
        String filePath = File.separator + origin + File.separator;
        StringBuffer result = new StringBuffer(100);
        for (ReadingSchedule s : scheduleList) {
            if (s.filename.contains(filePath)) {
                // create schedule
                StringBuffer buf = new StringBuffer(BULLET_CODE);
                // adjust book name
                String bookName = s.bookName.replace(BOOK_JN_V1, BOOK_JN_V2);
                buf.append(bookName);
                if (!s.startChapter.equals(s.endChapter)) {
                    if (s.bookName.equals(BOOK_PALSM)) {
                        buf.append(s.startChapter).append("～").append(s.endChapter).append(getString(R.string.piece));
                    } else {
                        buf.append(s.startChapter).append("～").append(s.endChapter).append(getString(R.string.chapter));
                    }
                }
                result.append(buf.toString()).append("\n");
            }
        }
        return result;
    }

    /**
     * Lists each non-empty reference title once; a title is skipped when its text already occurs
     * anywhere in the result built so far.
     */
    public StringBuffer getFormattedReadingReference(String origin) {
        String filePath = File.separator + origin + File.separator;
        StringBuffer result = new StringBuffer(100);
        for (ReadingSchedule s : scheduleList) {
            if (s.filename.contains(filePath)) {
                // create schedule
                if (s.referenceFileTitle != null && !s.referenceFileTitle.isEmpty()) {
                    StringBuffer buf = new StringBuffer(BULLET_CODE);
                    buf.append(s.referenceFileTitle);
                    //if only add once
                    if (result.indexOf(s.referenceFileTitle) == -1)
                        result.append(buf.toString()).append("\n");
                }
            }
        }
        return result;
    }

    /**
     * Does nothing before initialize (the map is null) or when the date is already mapped;
     * otherwise it stores the index found by getReadingScheduleIndex.
     */
    public void addDailyReadingSchedule(Date date) {
        if (dailyScheduleMap != null) {
            if (!dailyScheduleMap.containsKey(date)) {
                dailyScheduleMap.put(date, getReadingScheduleIndex(date));
            }
        }
    }

    /**
     * Returns null only before initialize; otherwise it maps the date on demand and returns the
     * schedule at that index.
     */
    public ReadingSchedule getDailyReadingSchedule(Date date) {
        if (dailyScheduleMap != null) {
            if (!dailyScheduleMap.containsKey(date)) {
                addDailyReadingSchedule(date);
            }
            return scheduleList.get(dailyScheduleMap.get(date));
        } else {
            return null;
        }
    }

    public String getTodayTitle(String origin) {
        return database.getTodaySchedule(origin);
    }

    /**
     * Reloads the whole list after saving so that getDailyComplete sees the new day at once.
     */
    public void saveDailyCompelete(Date date) {
        userData.saveDailyCompelete(date);
        dailyCompletedList = userData.getAllDailyComplete();
    }

    public void refreshDailyComplete() {
        dailyCompletedList = userData.getAllDailyComplete();
    }

    /**
     * Exact string match against the stored list, so the caller's date text must use the same
     * format.
     */
    public boolean getDailyComplete(String date) {
        return dailyCompletedList.contains(date);
    }

    public int getDailyContextFontSize() {
        // The FONT preference is an index into the FontSize array and defaults to 1, the second
        // entry.
        int fontSizeIdx = getInstance().getPreferences().getInt(FONT_SIZE, 1);
        int[] array = getResources().getIntArray(R.array.FontSize);
        return array[fontSizeIdx];
    }

    public int getReadingScheduleIndex(Date date) {
        // Scans only when nothing is cached or the date lies outside the cached schedule; both
        // start and end dates count as inside. If no schedule covers the date, the cache is left
        // as it is, so the previous index (0 initially) is returned.
        if (cachedSchedule == null || (cachedSchedule != null &&
                (date.after(cachedSchedule.endDate) || date.before(cachedSchedule.startDate)))) {
            int i = 0;
            for (ReadingSchedule s : scheduleList) {
                if (date.equals(s.startDate) || date.equals(s.endDate) || (date.after(s.startDate) && date.before(s.endDate))) {
                    cachedIndex = i;
                    cachedSchedule = s;
                    break;
                }
                i++;
            }
        }
        return cachedIndex;
    }

    public void setBookFrontOverlayMap(Map<Integer, BookFrontOverlay> map) {
        // Replaces the in-memory map and saves it as JSON under BOOKFRONT_OVERLAP_CACHE;
        // getBookFrontOverlayValue restores from that JSON when the map is empty.
        bookFrontOverlayMap.clear();
        bookFrontOverlayMap.putAll(map);
        Gson gson = new Gson();
        this.getPreferences().setString(DailyBreadConstant.BOOKFRONT_OVERLAP_CACHE, gson.toJson(map));
    }

    public int getBookFrontOverlayValue(int id, int yearQuarter) {
        // The map is empty after initialize until it is set, so the JSON copy in preferences is
        // loaded here; with no cache the empty map stays and every lookup gives 0.
        if (bookFrontOverlayMap == null || bookFrontOverlayMap.size() == 0) {
            Gson gson = new Gson();
            Type type = new TypeToken<Map<Integer, BookFrontOverlay>>() {
            }.getType();
            String cache = this.getPreferences().getString(DailyBreadConstant.BOOKFRONT_OVERLAP_CACHE, null);
            if (cache != null) {
                Log.d("Application", "restore BookFrontOverlapMap Cache");
                bookFrontOverlayMap = gson.fromJson(cache, type);
            }
        }
        int value = 0;
        BookFrontOverlay overlay = bookFrontOverlayMap.get(id);
        if (overlay != null) {
            // Quarters 2 to 4 pick their own field; 1 and any other value fall back to q1, and an
            // unknown id gives 0.
            switch (yearQuarter) {
                case 1:
                default:
                    value = overlay.q1;
                    break;
                case 2:
                    value = overlay.q2;
                    break;
                case 3:
                    value = overlay.q3;
                    break;
                case 4:
                    value = overlay.q4;
                    break;
            }
        }
        return value;
    }

    /**
     * True when the running-process entry with this process's pid carries the given name.
     */
    private boolean isProcess(String processName) {
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo proc : pids) {
            if (proc.pid == android.os.Process.myPid()) {
                if (processName.equals(proc.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public SyncManager getSyncMan() {
        return this.syncMan;
    }

    public TranslationManager getTranslationManager() {
        return transMan;
    }

    public ProductManager getProdMan() {
        return prodMan;
    }

    public String getTodayVerse(String origin) {
        String verse = "";
        return verse;
    }

}
