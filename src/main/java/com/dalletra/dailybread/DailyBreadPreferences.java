/*
 * Wraps the context's default SharedPreferences so that callers read and write ints and strings
 * under shared key constants, and each write is committed at once. It also holds the key names,
 * defaults and version numbers that other classes read. checkTrialDate uses three string slots to
 * accept at most three distinct dates. Every method goes through the preferences object set in the
 * constructor.
 */
package com.dalletra.dailybread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

public class DailyBreadPreferences
{
    /**
     * These are keys for getInt and getString. All of them carry the package prefix except
     * AUDIO_LANG, which is stored under its short name.
     */
    public static final String BIBLE_DB_VERSION = "com.dalletra.dailybread.bible_db_version";
    public static final String APP_DB_VERSION = "com.dalletra.dailybread.application_db_version";
    public static final String CACHE_DIR = "com.dalletra.dailybread.cache_dir";
    public static final String AUDIO_LANG = "au_lang";
    public static final String DISPLAY_BIBLE_VERSION = "com.dalletra.dailybread.display_bible_version";
    public static final String STARTING_YEAR = "com.dalletra.dailybread.starting_year";
    public static final String STARTING_MONTH = "com.dalletra.dailybread.starting_month";
    public static final String ENDING_YEAR = "com.dalletra.dailybread.ending_year";
    public static final String ENDING_MONTH = "com.dalletra.dailybread.ending_month";
    public static final String FONT_SIZE = "com.dalletra.dailybread.font_size";
    public static final String FB_FONT_SIZE = "com.dalletra.dailybread.fb_font_size";

    public static final int AUDIO_LANG_CANTONESE = 0;
    public static final int AUDIO_LANG_MANDARIN = 1;

    public static final int DEFAULT_STARTING_YEAR = 2012;
    public static final int DEFAULT_STARTING_MONTH = 1;
    public static final int DEFAULT_ENDING_YEAR = 2023;
    public static final int DEFAULT_ENDING_MONTH = 12;
    public static final int DEFAULT_FONT_SIZE = 12;

    public static final int MAX_NUMBER_SHARE_TXT = 150;
    public static final int CURRENT_APP_DB_VERSION = 63;        // app master version
    public static final int CURRENT_BIBLE_DB_VERSION =49;       // bible master version

    /**
     * Flag values are compared with 1 elsewhere (MainActivity checks LOAD_HELP and LOAD_INFO with
     * == 1), so 1 means on and any other stored value means off.
     */
    public static final int DEFAULT_LOAD_INFO = 1;             // default to true
    public static final int DEFAULT_RESTORE_PURCHASE = 1;      // default to true
    public static final int DEFAULT_LOAD_HELP = 1;

    SharedPreferences sharedPreferences;
    /**
     * Evaluated once when the class loads, so it holds the external storage path as it was at that
     * moment.
     */
    public static final String DEFAULT_CACHE_DIR = Environment.getExternalStorageDirectory().getPath();

    public DailyBreadPreferences(Context context)
    {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getInt(String key, int defValue)
    {
        return sharedPreferences.getInt(key, defValue);
    }

    public void setInt(String key, int value)
    {
        // commit writes to storage synchronously on the calling thread before it returns, so a
        // read made straight after sees the new value.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public String getString(String key, String defValue)
    {
        return sharedPreferences.getString(key, defValue);
    }

    public void setString(String key, String value)
    {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Checks the date against slots TRIAL1, TRIAL2 and TRIAL3 in order, with "nil" marking an
     * empty slot. A match returns true, and the first empty slot reached is filled with the date
     * and returns true. Only when all three slots hold other dates does it return false. Example:
     * calls with A, B and C fill the three slots and each returns true; A again returns true from
     * TRIAL1; D then returns false.
     */
    public boolean checkTrialDate(String date)
    {
        String key;
        String trial;

        key = "TRIAL1";
        trial = getString(key, "nil");
        if (trial.equals(date))
        {
            return true;
        }
        else if (trial.equals("nil"))
        {
            setString(key, date);
            return true;
        }
        else
        {
            key = "TRIAL2";
            trial = getString(key, "nil");
            if (trial.equals(date))
            {
                return true;
            }
            else if (trial.equals("nil"))
            {
                setString(key, date);
                return true;
            }
            else
            {
                key = "TRIAL3";
                trial = getString(key, "nil");
                if (trial.equals(date))
                {
                    return true;
                }
                else if (trial.equals("nil"))
                {
                    setString(key, date);
                    return true;
                }
            }
        }
        return false;
    }
}
