/*
 * Gives read-only access to a prepackaged SQLite Bible that ships as an asset named after the
 * database. createDataBase must run before any query. It copies the asset into the app's databases
 * directory when the file can't be opened or when the stored version preference differs from the
 * current one. onCreate and onUpgrade do nothing, so the tables come only from that copy.
 * getBibleBookList maps book names to BibleBook objects carrying chapter counts. getBibleVerse
 * turns a book name and a chapter/verse range into bibleVerse rows.
 */
package com.dalletra.dailybread.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BibleDatabase extends SQLiteOpenHelper{

	/*
	 * DATABASE TABLE DEFINITION 
	 */
	private static final int DB_VERSION = 2;
	
	/**
	 * These are the book counts per testament, 39 + 27 = 66 in all.
	 */
	public static final int OLD_TESTAMENT_NUM = 39;
	public static final int NEW_TESTAMENT_NUM = 27;
	
	
	//COMMON USAGE
	private static final String BIBLE_BOOK = "book";
	private static final String BIBLE_CHAPTER = "chapter";
	
	//TABLE_BIBLE
	private static final String TABLE_BIBLE = "bible";
	/**
	 * Every verse query orders its rows by this column, not by the verse number.
	 */
	private static final String BIBLE_KEY = "t1key";
	private static final String BIBLE_VERSE = "verse";
	private static final String BIBLE_TEXT = "text";
	
	//TABLE_BOOKS
	private static final String TABLE_BOOKS = "books";
	private static final String BOOKS_NUMBER = "number";
	private static final String BOOKS_NAME = "name";
	private static final String BOOKS_ABBREV = "abbrev";
	
	//TABLE_CHAPTERS
	private static final String TABLE_CHAPTERS = "chapters";
	private static final String CHAPTERS_BOOK = "book";
	private static final String CHAPTERS_COUNT = "chaptercount";
	
	/**
	 * dbName names both the asset to copy and the file written under dataPath.
	 */
	private String dbName = null;
	private String dataPath = null;
	/**
	 * This handle is set only by openDataBase, is separate from the helper's own handles, and is
	 * released in close.
	 */
	private SQLiteDatabase appDataBase = null;
	private Context context  = null;
	private static final String TAG = "BibleDatabase";
	
	public BibleDatabase(Context context, String DB_NAME) {
		super(context, DB_NAME, null, DB_VERSION);
		dbName = DB_NAME;
		this.context = context;
		// Both branches point at the databases folder under the app's data directory.
		// checkDataBase, copyDataBase and openDataBase all build their file paths from it.
		if (android.os.Build.VERSION.SDK_INT > 26) {
			dataPath = context.getApplicationInfo().dataDir+ File.separator + "databases";
		}else {
			dataPath = context.getFilesDir().getParent().toString() + File.separator + "databases";
		}
	}
	
	public BibleDatabase(Context context, String DB_NAME, int DB_VER) {
		super(context, DB_NAME, null, DB_VER);
		dbName = DB_NAME;
		this.context = context;
		if (android.os.Build.VERSION.SDK_INT > 26) {
			dataPath = context.getApplicationInfo().dataDir+ File.separator + "databases";
		}else {
			dataPath = context.getFilesDir().getParent().toString() + File.separator + "databases";
		}
		
		// Reading the version opens the database through the helper. If no file exists yet, this
		// creates an empty one with no tables, because onCreate adds nothing.
		Log.d("BIBLEDB", "DataPath: "+dataPath+" version: "+getReadableDatabase().getVersion());
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // The schema arrives with the copied asset, so nothing is built here.
        return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version changes are handled by recopying in createDataBase, driven by a preference
		// rather than by this callback.
		return;
	}
	
	public void createDataBase() throws IOException 
	{
		boolean checkDB = checkDataBase();
		if(!checkDB)
		{
			try {
				// Opening and closing through the helper makes sure the databases directory and
				// file exist before copyDataBase overwrites the file.
				this.getReadableDatabase();
				this.close();
				Log.i("BIBLEDB", "copyDatabase");
				copyDataBase();
				Log.i("BIBLEDB", "end copyDatabase");
			} catch (IOException e) {
				Log.e("BIBLEDB", e.toString());
				// A copy failure becomes an unchecked Error, so callers never receive the declared
				// IOException from this path.
				throw new Error("Error copying database");
			}
		}
	}
	
	
	
	/**
	 * Holds one verse row with its chapter, verse number and text. The fields are public as well
	 * as readable through the getters.
	 */
	public static class bibleVerse {
		public int chapter = 0;
		public int verse = 0;
		public String text = "";
		
		public bibleVerse(int c, int v, String t) {
			chapter = c;
			verse = v;
			text = t;
		}
		
		public int getChapter() { return chapter; }
		public int getVerse() { return verse; }
		public String getText() { return text; }
	}
	
	/**
	 * Names are the keys, so a repeated name keeps only its last book, and the HashMap does not
	 * keep the number order. An empty books table gives an empty map.
	 */
	public HashMap<String, BibleBook> getBibleBookList() {
		HashMap<String, BibleBook> h = new HashMap<String, BibleBook>();
		
		SQLiteDatabase myDataBase = this.getReadableDatabase(); 
		Cursor cursor = myDataBase.rawQuery("SELECT name FROM " + TABLE_BOOKS + " ORDER BY number;", null);
		if(cursor != null && cursor.getCount() > 0) {
			// Chapter counts are looked up by row position, not by the number column. The first
			// row in number order uses chapters.book 1, the second uses 2, and so on.
			int counter = 1;
			cursor.moveToFirst();
    		do {
    			BibleBook book = new BibleBook(cursor.getString(0), getBibleBookChapterNumber(myDataBase, counter));
    			h.put(cursor.getString(0), book);
    			counter++;
    		} while(cursor.moveToNext());
    		cursor.close();
		}
		// The helper's database is closed here, so the next getReadableDatabase call opens it
		// again.
		myDataBase.close();
		return h;
	}
	
	private int getBibleBookChapterNumber(SQLiteDatabase myDataBase, int bookNum) {
		int ret = 0;
		// bookNum is an int, so building the SQL by concatenation puts only digits into it. A
		// missing row gives a count of 0.
		Cursor cursor = myDataBase.rawQuery("SELECT " + CHAPTERS_COUNT + " FROM " + TABLE_CHAPTERS + " WHERE " + CHAPTERS_BOOK + " = " + bookNum + ";", null);
		if(cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			ret = cursor.getInt(0);
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Returns null when the book name is unknown or when any queried chapter has no matching rows.
	 * Otherwise it returns the verses in key order. If startChapter is greater than endChapter,
	 * the loop never runs and an empty list comes back.
	 */
	public List<bibleVerse> getBibleVerse(String bookName, int startChapter, int startVerse, int endChapter, int endVerse) {
		List<bibleVerse> lst = new ArrayList<bibleVerse>();
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor bookNum = db.query(TABLE_BOOKS, new String[]{
				BOOKS_NUMBER
				}, BOOKS_NAME + "=?",
				new String[]{
				bookName
				}, null, null, null, null);
		if(bookNum != null && bookNum.getCount() > 0) {
			bookNum.moveToFirst();
			// The book's number, not its name, is what the bible table's book column holds.
			int bookNo = bookNum.getInt(0);
			bookNum.close();
			//get verse
			if(startChapter == endChapter) {
				// Within one chapter, both verse bounds are inclusive; for example, 3:16–3:18
				// gives three rows. ORDER BY travels inside the selection string, since the
				// orderBy argument is left null.
				Cursor cursor = db
						.query(TABLE_BIBLE, new String[] {
								BIBLE_CHAPTER,
								BIBLE_VERSE,
								BIBLE_TEXT
								},
								BIBLE_BOOK + "=? AND " + BIBLE_CHAPTER + "=? AND " + BIBLE_VERSE + ">=? AND " + BIBLE_VERSE + "<=? " + " ORDER BY " + BIBLE_KEY,
								new String[] {
										Integer.toString(bookNo),
										Integer.toString(startChapter),
										Integer.toString(startVerse),
										Integer.toString(endVerse)
										},
								null, null, null, null);
				if(cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						String t = formatText(cursor.getString(2));
						lst.add(new bibleVerse(cursor.getInt(0), cursor.getInt(1), t));
						cursor.moveToNext();
					}
					cursor.close();
				} else {
					if(cursor != null) cursor.close();
					return null;
				}
			}else {
				// For a range such as 3:16 to 5:2, this reads chapter 3 from verse 16 on, all of
				// chapter 4, and chapter 5 up to verse 2.
				for(int chapterCursor = startChapter; chapterCursor <= endChapter; chapterCursor++) {
					if(chapterCursor == startChapter) {
						Cursor cursor = db
								.query(TABLE_BIBLE, new String[] {
										BIBLE_CHAPTER,
										BIBLE_VERSE,
										BIBLE_TEXT
										},
										BIBLE_BOOK + "=? AND " + BIBLE_CHAPTER + "=? AND " + BIBLE_VERSE + ">=? " + " ORDER BY " + BIBLE_KEY,
										new String[] {
												Integer.toString(bookNo),
												Integer.toString(startChapter),
												Integer.toString(startVerse)
												},
										null, null, null, null);
						if(cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								String t = formatText(cursor.getString(2));
								lst.add(new bibleVerse(cursor.getInt(0), cursor.getInt(1), t));
								cursor.moveToNext();
							}
							cursor.close();
						} else {
							if(cursor != null) cursor.close();
							// One empty chapter discards every verse already collected and makes
							// the whole call return null.
							return null;
						}
					} else if(chapterCursor == endChapter) {
						Cursor cursor = db
								.query(TABLE_BIBLE, new String[] {
										BIBLE_CHAPTER,
										BIBLE_VERSE,
										BIBLE_TEXT
										},
										BIBLE_BOOK + "=? AND " + BIBLE_CHAPTER + "=? AND " + BIBLE_VERSE + ">=1 AND " + BIBLE_VERSE + "<=? " + " ORDER BY " + BIBLE_KEY,
										new String[] {
												Integer.toString(bookNo),
												Integer.toString(endChapter),
												Integer.toString(endVerse)
												},
										null, null, null, null);
						if(cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								String t = formatText(cursor.getString(2));
								lst.add(new bibleVerse(cursor.getInt(0), cursor.getInt(1), t));
								cursor.moveToNext();
							}
							cursor.close();
						} else {
							if(cursor != null) cursor.close();
							return null;
						}
					} else {
						Cursor cursor = db
								.query(TABLE_BIBLE, new String[] {
										BIBLE_CHAPTER,
										BIBLE_VERSE,
										BIBLE_TEXT
										},
										BIBLE_BOOK + "=? AND " + BIBLE_CHAPTER + "=? " + " ORDER BY " + BIBLE_KEY,
										new String[] {
												Integer.toString(bookNo),
												Integer.toString(chapterCursor)
												},
										null, null, null, null);
						if(cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							while(!cursor.isAfterLast()) {
								String t = formatText(cursor.getString(2));
								lst.add(new bibleVerse(cursor.getInt(0), cursor.getInt(1), t));
								cursor.moveToNext();
							}
							cursor.close();
						} else {
							if(cursor != null) cursor.close();
							return null;
						}
					}
				}
			}
		}else {
			if(bookNum != null) bookNum.close();
			return null;
		}
		return lst;
	}
	
	/**
	 * All verse text passes through here, and it is currently returned unchanged.
	 */
	private String formatText(String s) {
		return s;
	}
	
	/**
	 * Check whether the database exists and its stored version is up to date
	 * @return true if the database can be used as is
	 */
	private boolean checkDataBase()
	{
		// Returns true only if the file opens read-only and the saved version preference equals
		// the current one. Otherwise createDataBase recopies the asset.
		String myPath = dataPath + File.separator + dbName;
		SQLiteDatabase checkDB = null;
		
		try
		{
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch(SQLiteException e)
		{
			//Database doesn't exist yet.
			Log.e(TAG, "DB: " + myPath + " checking ret: " + e.toString());
			checkDB = null;
		}
		if(checkDB != null) {
			checkDB.close();
			// A missing preference reads as 0, so it matches only if the current version is also
			// 0.
			int bibleDbVer = DailyBreadApplication.getInstance().getPreferences().getInt(DailyBreadPreferences.BIBLE_DB_VERSION, 0);
			if(bibleDbVer != DailyBreadPreferences.CURRENT_BIBLE_DB_VERSION) {
				checkDB = null;
				Log.d(TAG, "DB: " + dbName + " version not up-to-date");
			} else {
				Log.d(TAG, "DB: " + dbName + " version OK!!");
			}
		}
		return checkDB != null ? true : false;
	}
	
	/**
	 * Copies your database from your local assets-folder to the just created empty database in the system folder
	 * @throws IOException
	 */
	private void copyDataBase() throws IOException
	{
		//Open the bundled database asset as the input stream
		InputStream myInput = context.getAssets().open(dbName);
		
		//Open the empty database as the output stream
		String outFileName = dataPath + File.separator + dbName;
		Log.d("BIBLEDB", "outFileName:"+outFileName);
		
		// FileOutputStream truncates any existing file, replacing whatever the helper created.
		OutputStream myOutput = new FileOutputStream(outFileName);
		Log.d("BIBLEDB", "outputstream ok");
		long size = 0;
		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[2048];
		int length = 0;
		// read returns -1 at end of stream, which ends the loop. size totals the bytes written,
		// for the log line below.
		while ((length = myInput.read(buffer)) > 0)
		{
			myOutput.write(buffer, 0, length);
			size += length;
		}
		Log.i("BIBLEDB", "copy bible db size:"+size);
		
		//Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}
	
	/**
	 * Open DB
	 * @throws SQLException
	 */
	public void openDataBase() throws SQLException
	{
		//Open the database
		String myPath = dataPath + File.separator + dbName;
		// This handle is separate from the ones that getReadableDatabase returns.
		appDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	}
	
	@Override
	public synchronized void close()
	{
		// The extra handle is closed first, then the helper closes its own.
		if(appDataBase != null)
			appDataBase.close();
		super.close();
	}
}
