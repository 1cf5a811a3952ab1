/*
 * Reads a daily devotion text asset line by line, using a MODE state machine. A date line starts
 * an entry. The lines that follow are, in order: title, prayer, today's Bible reference, content
 * lines up to a blank line, one supplementary line, and annual reading lines up to the next date
 * line. parseContentFile fills one DailySevenStepsContent for a given month and day.
 * parseAllContentInFile gathers title-and-reference entries across the file, optionally filtered
 * by book and chapter. References go through mapBibleName first, and DailySevenStepsContent splits
 * them lazily into book, chapters and verses when a detail getter is first called.
 */
package com.dalletra.dailybread.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DailySevenStepsParser {
    public static final String TAG = "DailySevenStepsParser";
    /**
     * Returns null only when the asset cannot be opened. If no date line matches, it returns an
     * empty content object with null text fields. Month and day are compared as raw text. For
     * "3月15日 週二", the month is "3" and the day is "15", so callers must pass "3" rather than "03".
     * Both month and day must be non-null.
     */
    public static DailySevenStepsContent parseContentFile(Context context, String file, String month, String day) {
        AssetManager am = context.getAssets();
        DailySevenStepsContent content = new DailySevenStepsContent();
        InputStream is = null;
        MODE mode = MODE.START;
        try {
            is = am.open(file);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedReader br = null;
        br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        String nextLine = null;
        try {
            while ((line = br.readLine()) != null) {
                // Trimming makes a line of only spaces count as blank, so such a line also ends
                // the content block.
                line = line.trim();
                switch(mode) {
                    case START:
                        if(matchDateString(line)) {
                            if(month.equals(getMonth(line)) && day.equals(getDay(line))) {
                                content.dateInfo = line;
                                Log.d(TAG, "Got Data:"+line);
                                mode = MODE.DATE;
                            }
                        }
                        break;
                    case DATE:
                        content.title = line;
                        Log.d(TAG, "getTitle:"+line);
                        mode = MODE.TITLE;
                        break;
                    case TITLE:
                        content.pray = line;
                        Log.d(TAG, "getPray:"+line);
                        mode = MODE.PRAY;
                        break;
                    case PRAY:
                        content.todayBibleVerse = mapBibleName(line.trim());
                        Log.d(TAG, "getTodayBible:"+line);
                        mode = MODE.TODAY_BIBLE;
                        break;
                    // The first content line is stored without a check, so a blank line directly
                    // after the reference does not end the content.
                    case TODAY_BIBLE:
                        content.contentList.add(line);
                        mode = MODE.CONTENT;
                        break;
                    case CONTENT:
                        // Either continue here or the break below leads to the same next line,
                        // because mode is not END.
                        if(line.equals("")) {
                            mode = MODE.CONTENT_SUPP;
                            continue;
                        }
                        else {
                            content.contentList.add(line);
                        }
                        break;
                    // Only the first line after the blank goes in here. Annual reading lines are
                    // appended to contentSupp later, all except the last one.
                    case CONTENT_SUPP:
                        content.contentSupp.add(line);
                        Log.d(TAG, "getContentSupp:"+line);
                        mode = MODE.ANNUAL_READING;
                        break;
                    // One line is held back in nextLine. A held line goes to contentSupp when
                    // another non-date line follows it, and becomes annualReadingSchedule when a
                    // date line follows it. For example, with lines A, B and then a date: A is
                    // held; B arrives, so A is added and B is held; the date arrives, so the
                    // schedule is B. A date line that arrives while nothing is held is itself held
                    // like a reading line.
                    case ANNUAL_READING:
                        if(nextLine != null) {
                            if(matchDateString(line)) {
                                // reach the end of annual reading schedule on previous date
                                content.annualReadingSchedule = nextLine;
                                Log.d(TAG, "getAnnualReading:"+nextLine);
                                mode = MODE.END;
                                nextLine = null;
                            }
                            else {
                                // the next string is not a date, hence still the annual reading schedule on current date
                                content.contentSupp.add(nextLine);
                                nextLine = line;
                            }
                        }
                        else {
                            nextLine = line;
                        }
                        break;
                }
                // Stops once the requested day's entry is complete, so later entries are never
                // read.
                if(mode == MODE.END) {
                    break;
                }
            }
            // If the file ends without another date line, the last held line becomes the schedule.
            if(nextLine != null) {
                content.annualReadingSchedule = nextLine;
                Log.d(TAG, "getAnnualReading:"+nextLine);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            // Returns whatever was filled in before the read error.
            return content;
        }
        try {
            br.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return content;
        }

        try {
            is.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return content;
        }

        return content;
    }

    /**
     * Collects entries across the file, storing only date, title and reference. A negative chapter
     * keeps every entry. Otherwise an entry is kept only if its reference contains bookname and
     * chapter lies between its begin and end chapter, so a reference covering chapters 2 to 4 is
     * kept for 2, 3 and 4. Returns null only if the asset cannot be opened.
     */
    public static List<DailySevenStepsContent> parseAllContentInFile(Context context, String file, String bookname, int chapter) {
        AssetManager am = context.getAssets();
        List<DailySevenStepsContent> contents = new ArrayList<DailySevenStepsContent>();
        InputStream is = null;
        DailySevenStepsContent content = null;
        MODE mode = MODE.START;
        Log.d(TAG, "Bookname: "+ bookname);
        try {
            is = am.open(file);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        BufferedReader br = null;
        br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        String nextLine = null;
        try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                switch(mode) {
                    case START:
                        // Unlike parseContentFile, every date line starts an entry. Only the date,
                        // title and reference are kept; the other lines just advance the mode.
                        if(matchDateString(line)) {
                            content = new DailySevenStepsContent();
                            content.dateInfo = line;
                            Log.d(TAG, "Got Data:"+line);
                            mode = MODE.DATE;
                        }
                        break;
                    case DATE:
                        content.title = line;
                        Log.d(TAG, "getTitle:"+line);
                        mode = MODE.TITLE;
                        break;
                    case TITLE:
                        mode = MODE.PRAY;
                        break;
                    case PRAY:
                        content.todayBibleVerse = mapBibleName(line.trim());
                        Log.d(TAG, "getTodayBible:"+line);
                        mode = MODE.TODAY_BIBLE;
                        break;
                    case TODAY_BIBLE:
                        mode = MODE.CONTENT;
                        break;
                    case CONTENT:
                        if(line.equals("")) {
                            mode = MODE.CONTENT_SUPP;
                        }
                        break;
                    case CONTENT_SUPP:
                        mode = MODE.ANNUAL_READING;
                        break;
                    case ANNUAL_READING:
                        // nextLine is never cleared, so it only shows that some reading line has
                        // been seen since the file began. In the first entry, a date line arriving
                        // before any reading line is skipped as a reading line. In later entries,
                        // the first date line reached in ANNUAL_READING always ends the entry.
                        if(nextLine != null && matchDateString(line)) {
                            // reach the end of the previous date's entry
                            if(chapter < 0) {
                                contents.add(content);
                            }
                            else if(content.todayBibleVerse.contains(bookname)) {
                                if(content.getTodayBibleVerseBeginChapter() <= chapter && chapter <= content.getTodayBibleVerseEndChapter()) {
                                    contents.add(content);
                                }
                            }

                            // The next entry starts directly from the date line that closed the
                            // previous one, skipping START.
                            content = new DailySevenStepsContent();
                            content.dateInfo = line;
                            Log.d(TAG, "Got Data:"+line);
                            mode = MODE.DATE;
                        }
                        else {
                            nextLine = line;
                        }
                        break;
                }
            }
            // Adds the final entry, which has no date line after it, using the same filter.
            // content is non-null once any date line has been seen.
            if(content != null) {
                if(chapter < 0) {
                    contents.add(content);
                }
                else if(content.todayBibleVerse.contains(bookname)) {
                    if(content.getTodayBibleVerseBeginChapter() <= chapter && chapter <= content.getTodayBibleVerseEndChapter()) {
                        contents.add(content);
                    }
                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            return contents;
        }

        try {
            br.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return contents;
        }

        try {
            is.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            return contents;
        }
        return contents;

    }

    /**
     * Needs 月 and 日 plus either 主日 or 週. For example, "3月15日 週二" matches but a bare "3月15日" does
     * not. Since 主日 itself contains 日, "3月主日" also passes.
     */
    private static boolean matchDateString(String s) {
        if(s.contains("月") && s.contains("日")) {
            if(s.contains("主日") || s.contains("週")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text before the first 月, or null when there is no 月 or nothing follows it.
     * Java's split drops trailing empty parts, so "3月" yields a single token.
     */
    private static String getMonth(String line) {
        String[] tokens = line.split("月");
        if(tokens.length > 1) {
            return tokens[0];
        }
        else {
            return null;
        }
    }

    /**
     * Returns the text between the first 月 and the next 日. For "3月15日主日" it gives "15", because
     * the split on 日 yields "15" and "主".
     */
    private static String getDay(String line) {
        String[] tokens = line.split("月");
        if(tokens.length > 1) {
            tokens = tokens[1].split("日");
            if(tokens.length > 1) {
                return tokens[0];
            }
        }
        return null;
    }

    /**
     * Maps variant book spellings to one form and the full-width tilde to "~", which
     * pasrseTodayBibleVerseDetails splits ranges on.
     */
    private static String mapBibleName(String name) {
        return name.replace("約翰壹書", "約翰一書")
                .replace("約翰貳書", "約翰二書")
                .replace("約翰叁書", "約翰三書")
                .replace("啓示錄", "啟示錄")
                .replace("～", "~");
    }

    /**
     * A verse number plus partialLocation. partialLocation is the index of a letter suffix (a is
     * 0, b is 1, c is 2), or -1 for a whole verse.
     */
    public static class BibleVerse {
        int verse;
        int partialLocation;
        public BibleVerse(int v, int loc) {
            verse = v;
            partialLocation = loc;
        }
        public int getVerse() {
            return verse;
        }
        public int getPartialLocation() {
            return partialLocation;
        }
    }

    public static class DailySevenStepsContent {
        String dateInfo;
        String title;
        String pray;
        String todayBibleVerse;
        /**
         * Set only when the reference contains a digit from 1 to 9. Otherwise every detail getter
         * parses again and returns 0 or null.
         */
        private boolean gotBibleVerseDetails = false;
        private String todayBibleVerseBookname;
        private int todayBibleVerseBeginChapter;
        private BibleVerse todayBibleVerseBeginVerse;
        private int todayBibleVerseEndChapter;
        private BibleVerse todayBibleVerseEndVerse;
        private int altTodayBibleVerseBeginChapter;
        private BibleVerse altTodayBibleVerseBeginVerse;
        private int altTodayBibleVerseEndChapter;
        private BibleVerse altTodayBibleVerseEndVerse;
        /**
         * The recognised part-verse suffixes, checked in this order by parseBibleVerse.
         */
        private String alphabets[] = {"a", "b", "c"};

        List<String> contentList;

        List<String> contentSupp;
        String annualReadingSchedule;

        public DailySevenStepsContent() {
            contentList = new ArrayList<String>();
            contentSupp = new ArrayList<String>();
        }
        public String getDateInfo() {
            return dateInfo;
        }

        public String getTitle() {
            return title;
        }

        public String getPray() {
            return pray;
        }

        public String getTodayBibleVerse() {
            return todayBibleVerse;
        }

        public List<String> getContentList() {
            return contentList;
        }

        public List<String> getContentSupp() {
            return contentSupp;
        }

        public String getAnnualReadingSchedule() {
            return annualReadingSchedule;
        }

        /**
         * This getter and the eight below all parse the reference lazily on their first call, then
         * reuse the stored fields.
         */
        public String getTodayBibleVerseBookname() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return todayBibleVerseBookname;
        }

        public int getTodayBibleVerseBeginChapter() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return todayBibleVerseBeginChapter;
        }

        public BibleVerse getTodayBibleVerseBeginVerse() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return todayBibleVerseBeginVerse;
        }

        public int getTodayBibleVerseEndChapter() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return todayBibleVerseEndChapter;
        }

        public BibleVerse getTodayBibleVerseEndVerse() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return todayBibleVerseEndVerse;
        }

        public int getAltTodayBibleVerseBeginChapter() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return altTodayBibleVerseBeginChapter;
        }

        public BibleVerse getAltTodayBibleVerseBeginVerse() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return altTodayBibleVerseBeginVerse;
        }

        public int getAltTodayBibleVerseEndChapter() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return altTodayBibleVerseEndChapter;
        }

        public BibleVerse getAltTodayBibleVerseEndVerse() {
            if(!gotBibleVerseDetails) {
                pasrseTodayBibleVerseDetails();
            }
            return altTodayBibleVerseEndVerse;
        }

        /**
         * The book name is the text before the first digit from 1 to 9. The rest is split on a
         * full-width comma into a main range and an alternate range, and each range is split on
         * "~" and the full-width colon. For example, "詩篇23：1~3，5~6" gives 詩篇 23:1 to 23:3, with
         * alternate 23:5 to 23:6. A side without a colon takes its chapter from the other side. A
         * main begin with no colon gets chapter 1. A main range without "~" leaves the chapters at
         * 0 and the verses null.
         */
        private void pasrseTodayBibleVerseDetails() {
            String[] tokens = todayBibleVerse.split("[1-9]");
            if(tokens.length > 1) {
                todayBibleVerseBookname = tokens[0];
                // tail keeps everything from the first digit onward, so chapter numbers are parsed
                // from its start.
                String tail = todayBibleVerse.substring(todayBibleVerseBookname.length());
                tokens = tail.split("，");
                String alt = null;
                if(tokens.length > 1) {
                    tail = tokens[0];
                    alt = tokens[1];
                }
                String[] range = tail.split("~");
                if(range.length > 1) {
                    tokens = range[0].split("：");
                    if(tokens.length > 1) {
                        todayBibleVerseBeginChapter = Integer.parseInt(tokens[0]);
                        todayBibleVerseBeginVerse = parseBibleVerse(tokens[1]);
                    }
                    else if(tokens.length == 1) {
                        todayBibleVerseBeginChapter = 1;
                        todayBibleVerseBeginVerse = parseBibleVerse(tokens[0]);
                    }
                    tokens = range[1].split("：");
                    if(tokens.length > 1) {
                        todayBibleVerseEndChapter = Integer.parseInt(tokens[0]);
                        todayBibleVerseEndVerse = parseBibleVerse(tokens[1]);
                    }
                    else if(tokens.length == 1) {
                        todayBibleVerseEndChapter = todayBibleVerseBeginChapter;
                        todayBibleVerseEndVerse = parseBibleVerse(tokens[0]);
                    }
                }
                if(alt != null) {
                    range = alt.split("~");
                    if (range.length > 1) {
                        tokens = range[0].split("：");
                        if (tokens.length > 1) {
                            altTodayBibleVerseBeginChapter = Integer.parseInt(tokens[0]);
                            altTodayBibleVerseBeginVerse = parseBibleVerse(tokens[1]);
                        } else if (tokens.length == 1) {
                            // An alternate range with no chapter inherits the main range's begin
                            // chapter.
                            altTodayBibleVerseBeginChapter = todayBibleVerseBeginChapter;
                            altTodayBibleVerseBeginVerse = parseBibleVerse(tokens[0]);
                        }
                        tokens = range[1].split("：");
                        if (tokens.length > 1) {
                            altTodayBibleVerseEndChapter = Integer.parseInt(tokens[0]);
                            altTodayBibleVerseEndVerse = parseBibleVerse(tokens[1]);
                        } else if (tokens.length == 1) {
                            altTodayBibleVerseEndChapter = altTodayBibleVerseBeginChapter;
                            altTodayBibleVerseEndVerse = parseBibleVerse(tokens[0]);
                        }
                    }
                }
                gotBibleVerseDetails = true;
                Log.d(TAG, "Got details: " + todayBibleVerseBookname + " " + todayBibleVerseBeginChapter + ":"
                + todayBibleVerseBeginVerse + " to " + todayBibleVerseEndChapter + ":" + todayBibleVerseEndVerse);
            }
        }

        /**
         * For "16b" it drops the last character and returns verse 16 with location 1. For "16" it
         * returns verse 16 with location -1. A letter is found with contains, but only the final
         * character is removed.
         */
        private BibleVerse parseBibleVerse(String s) {
            for(int i = 0; i < alphabets.length; i++) {
                if(s.contains(alphabets[i])) {
                    return new BibleVerse(Integer.valueOf(s.substring(0, s.length() - 1)), i);
                }
            }
            return new BibleVerse(Integer.valueOf(s), -1);
        }
    }

    /**
     * END is set only by parseContentFile; parseAllContentInFile reads to the end of the file.
     */
    private enum MODE {
        START,
        DATE,
        TITLE,
        PRAY,
        TODAY_BIBLE,
        CONTENT,
        CONTENT_SUPP,
        ANNUAL_READING,
        END
    }
}
