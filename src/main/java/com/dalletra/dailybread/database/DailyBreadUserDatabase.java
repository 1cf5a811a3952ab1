/*
 * Keeps one reader's data in a single SQLite database: purchased months, completed daily readings,
 * notes and bookmarks keyed by day, and notes keyed by a file code plus a field number.
 * SQLiteOpenHelper creates the five tables through onCreate the first time the database is opened.
 * Most methods get the readable or writable database from the helper, run one query, insert,
 * update or delete, and map cursor rows onto the item classes. Days are stored as yyyyMMdd text,
 * so ordering by that text matches calendar order. isArticleReadable builds on isPurchase, and
 * saveMedNoteItem picks an insert, update or delete after asking isMedNoteExisted.
 */
package com.dalletra.dailybread.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.util.Log;

import com.dalletra.dailybread.item.BookFrontOverlay;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.MedNoteItem;
import com.dalletra.dailybread.item.NoteItem;
import com.dalletra.dailybread.item.PurchaseMonthItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DailyBreadUserDatabase extends SQLiteOpenHelper {

	/** db version should be changed only when db structure is changed. */
	private static final int DB_VERSION = 1;
	/**
	 * Name of the database file the helper opens; a different name makes the helper open or create
	 * a separate file.
	 */
	private static final String DB_NAME = "dailyBreadUser.db";

	private static final String TAG = "DailyBreadUserDatabase";
	private static final String DAILY_COMPLETE_TABLE = "daily_complete";
	private static final String MONTH_PURCHASE_TABLE = "month_purchase";
	private static final String BOOKMARK_TABLE = "bookmark";
	private static final String MED_NOTE_TABLE = "med_note";

	public DailyBreadUserDatabase(Context context) {
		// A null cursor factory selects the default cursors. The file is opened lazily on the
		// first getReadableDatabase or getWritableDatabase call, and that is when onCreate runs
		// for a new file.
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file does not exist yet. The column-name constants it uses are
	 * static finals declared further down the class, which Java allows.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// bookmark table
		db.execSQL("CREATE TABLE " + BOOKMARK_TABLE
				+ "(" + BOOKMARK_DATE + " TEXT PRIMARY KEY,"
				+ BOOKMARK_COLOR + " INTEGER, "
				+ BOOKMARK_BOOK + " TEXT, "
				+ BOOKMARK_TITLE + " TEXT "
				+ ")");

		// daily complete table
		db.execSQL("CREATE TABLE " + DAILY_COMPLETE_TABLE
				+ "(" + DATE + " TEXT PRIMARY KEY " + ")");

		// The composite key allows one row per year and month. The product id may stay NULL, as it
		// does with the two-argument savePurchase.
		db.execSQL("CREATE TABLE " + MONTH_PURCHASE_TABLE
				+ "(" + YEAR + " INTEGER NOT NULL ,"
				+ MONTH + " INTEGER NOT NULL, "
				+ PID + " TEXT, "
				+ "PRIMARY KEY (" + YEAR + ", " + MONTH + ")" + ")");

		// note table
		db.execSQL("CREATE TABLE " + NOTE_TABLE + " ( " + " "
				+ NOTE_DATE + " TEXT PRIMARY KEY , "
				+ NOTE_VERSE + " TEXT, "
				+ NOTE_TEXT + " TEXT, "
				+ NOTE_COLOR + " INTEGER " + ")");

		// mednote table
		db.execSQL("CREATE TABLE " + MED_NOTE_TABLE + " ( " + " "
				+ MED_NOTE_FILE + " TEXT,"
				+ MED_NOTE_FIELD + " INTEGER,"
				+ MED_NOTE_TEXT + " TEXT, "
				+ "PRIMARY KEY (" + MED_NOTE_FILE + ", " + MED_NOTE_FIELD
				+ ")" + ") "); // unique index

	}

	/**
	 * Because this is empty, raising DB_VERSION changes nothing in an installed database: the
	 * tables keep the layout that onCreate gave them.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// intentionally empty: no schema migrations
	}

	public static final String DB_DATE_FORMAT = "yyyyMMdd";
	/**
	 * Days 1 through PREVIEW_DAY of any month can be read without a purchase.
	 */
	public static final int PREVIEW_DAY = 3;

	/**
	 * @return if the article is readable in the date. (check if the article is
	 *         purchased or the day is not greater than PREVIEW_DAY, which is 3)
	 */
	public boolean isArticleReadable(int year, int month, int day) {
		// isPurchase is evaluated first and always queries the database. For an unpurchased month,
		// day 3 still gives true and day 4 gives false.
		return isPurchase(year, month) || day <= PREVIEW_DAY;
	}

	private static final String BOOKMARK_DATE = "date";
	private static final String BOOKMARK_BOOK = "book";
	private static final String BOOKMARK_TITLE = "title";
	private static final String BOOKMARK_COLOR = "color";

	private static final String DATE = "complete_date";
	private static final String YEAR = "purchase_year";
	private static final String MONTH = "purchase_month";
	private static final String PID = "product_id";

	private static final String MED_NOTE_FILE = "med_file";
	private static final String MED_NOTE_FIELD = "field_num";
	private static final String MED_NOTE_TEXT = "text";

	/**
	 * Logs every purchase row, newest year and month first. It only writes to the log and returns
	 * nothing.
	 */
	public void printAllPurchases() {
		PurchaseMonthItem lastMonth = new PurchaseMonthItem();
		SQLiteDatabase db = getReadableDatabase();
		String query = "select " + PID + "," + YEAR + "," + MONTH + " from "
				+ MONTH_PURCHASE_TABLE + " ORDER BY " + YEAR + " DESC," + MONTH
				+ " DESC";

		Cursor cursor = db.rawQuery(query, null);
		Log.d("Purchase", " ===== Purchase Information ===== ");
		// With no rows the cursor is closed here, because the early return skips the close at the
		// end.
		if (cursor == null || cursor.getCount() <= 0) {
			Log.d("Purchase", "no last purchase product");
			if (cursor != null) {
				cursor.close();
			}
			return;
		}

		if (cursor.moveToFirst()) {
			do {
				// getString on the integer columns gives their number as text. A NULL product id
				// is appended as the text null.
				Log.d("Purchase", new StringBuffer().append(cursor.getString(0))
						.append(",year=").append(cursor.getString(1))
						.append(",month=").append(cursor.getString(2))
						.toString());
			} while (cursor.moveToNext());
		}

		cursor.close();
	}

	/**
	 * Counts the distinct purchased months of one year by quarter. For example, months 1, 2, 5 and
	 * 12 give q1=2, q2=1, q3=0, q4=1.
	 */
	public BookFrontOverlay getPurchaseInYearForOverlay(int year) {
		int q1 = 0, q2 = 0, q3 = 0, q4 = 0;
		SQLiteDatabase db = getReadableDatabase();
		// The year is an int concatenated straight into the SQL, and distinct makes each month
		// count once.
		String query = "select distinct(" + MONTH + ") from "
				+ MONTH_PURCHASE_TABLE + " where " + YEAR + " = " + year
				+ " order by " + MONTH + " asc";
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				int month = cursor.getInt(0);
				// A month value outside 1 to 12 falls through every branch and is counted in no
				// quarter.
				if (month > 0 && month <= 3) {
					q1++;
				} else if (month > 3 && month <= 6) {
					q2++;
				} else if (month > 6 && month <= 9) {
					q3++;
				} else if (month > 9 && month <= 12) {
					q4++;
				}
			} while (cursor.moveToNext());
		}

		return new BookFrontOverlay(year, q1, q2, q3, q4);

	}

	/**
	 * Because year and month form the primary key, the count can only be 0 or 1.
	 */
	public boolean isPurchase(int year, int month) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuffer sb = new StringBuffer("select count(1) from ");
		sb.append(MONTH_PURCHASE_TABLE);
		sb.append(" where ").append(YEAR).append("=").append(year);
		sb.append(" and ").append(MONTH).append("=").append(month);
		Cursor cursor = db.rawQuery(sb.toString(), null);
		// A null cursor, an empty result, a failed move or a zero count all mean not purchased.
		// The cursor is closed on both paths.
		if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()
				|| cursor.getLong(0) <= 0) {
			if (cursor != null) {
				cursor.close();
			}
			return false;
		}
		cursor.close();
		return true;
	}

	/**
	 * Returns distinct yearly subscription products. If the product is not within actual subscription period, it won't be included in the list.
	 */
	public List<String> getValidSubscriptionProducts() {
		List<String> dups = new ArrayList<String>();
		SQLiteDatabase db = getReadableDatabase();
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1; // inclusive. ex) if month is Jan, purchase_month will be 1

		// query
		StringBuffer sb = new StringBuffer("select distinct ")
		.append(PID).append(" from ")
		.append(MONTH_PURCHASE_TABLE)
		.append(" where ").append(PID).append(" like '%.y.%'")
		.append(" and ").append(YEAR).append(">=").append(year)
		.append(" and ").append(MONTH).append(">=").append(month)
		.append(" order by ").append(PID);

		Cursor cursor = db.rawQuery(sb.toString(), null);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			do {
				String pid = cursor.getString(0);
				dups.add(pid);
				Log.d("Purchase", "Purchased Yearly Prod:" + pid);
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return dups;
	    }

	/**
	 * Ordering by year and then month, both descending, puts the latest purchased month first, and
	 * only that row is read. Returns null when the table is empty.
	 */
	public PurchaseMonthItem getLastPurchasedMonth() {
		PurchaseMonthItem lastMonth = new PurchaseMonthItem();
		SQLiteDatabase db = getReadableDatabase();
		String query = "select " + PID + "," + YEAR + "," + MONTH + " from "
				+ MONTH_PURCHASE_TABLE + " ORDER BY " + YEAR + " DESC," + MONTH
				+ " DESC";

		Cursor cursor = db.rawQuery(query, null);
		if (cursor == null || cursor.getCount() <= 0) {
			Log.d("Purchase", "no last purchase product from db");
			return null;
		}

		if (cursor.moveToFirst()) {
			// pid is null for months saved through the two-argument savePurchase.
			lastMonth.pid = cursor.getString(0);
			lastMonth.year = cursor.getInt(1);
			lastMonth.month = cursor.getInt(2);
			cursor.close();
			Log.d("Purchase", "Last purchase prod (in Desc Order)="
					+ lastMonth.pid + " date=" + lastMonth.year + "-"
					+ lastMonth.month);
			return lastMonth;
		} else {
			cursor.close();
			Log.d("Purchase", "no last purchase product from db");
			return null;
		}

	}

	/**
	 * True when any month row carries this product id. Rows whose id is NULL never equal a bound
	 * value, so they are not counted.
	 */
	public boolean isPurchase(String pid) {
		SQLiteDatabase db = getReadableDatabase();
		String query = "select count(1) from " + MONTH_PURCHASE_TABLE
				+ " where " + PID + " = ?";
		Cursor cursor = db.rawQuery(query, new String[] { pid });
		if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()
				|| cursor.getLong(0) <= 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}

	/**
	 * save purchased month for current user
	 */
	public long savePurchase(int year, int month) {
		// The product id stays NULL. insert returns the new row id, or -1 when this year and month
		// already exist, because of the composite key.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(YEAR, year);
		values.put(MONTH, month);
		return db.insert(MONTH_PURCHASE_TABLE, null, values);
	}

	/**
	 * Same as the two-argument form but also records the product id. A duplicate year and month
	 * still makes it return -1.
	 */
	public long savePurchase(int year, int month, String pid) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(YEAR, year);
		values.put(MONTH, month);
		values.put(PID, pid);
		return db.insert(MONTH_PURCHASE_TABLE, null, values);
	}

	public int deletePurchase(int year, int month) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns the number of rows removed, which the key limits to 0 or 1.
		return db.delete(MONTH_PURCHASE_TABLE, YEAR + "=? and " + MONTH + "=?",
				new String[] { String.valueOf(year), String.valueOf(month) });
	}

	/**
	 * Deletes all subscription infos that matches given product id.
	 */
	public int deletePurchase(String pid) {
		// Removes every month row stored with this product id and returns how many were removed.
		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(MONTH_PURCHASE_TABLE, PID + "=?",
				new String[] { pid });
	}

	public int deleteAllPurchase() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every purchase row.
		return db.delete(MONTH_PURCHASE_TABLE, null, null);
	}

	/**
	 * The deprecated Date(int,int,int) constructor reads year as years since 1900 and month as
	 * zero-based, so callers must pass values in that form. The formatted text is the key that the
	 * other daily methods compare against.
	 */
	public long saveDailyComplete(int year, int month, int date) {
		SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
		Date dt = new Date(year, month, date);

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DATE, sdf.format(dt));
		Log.d("userDB", "save completion of date: " + sdf.format(dt));
		return db.insert(DAILY_COMPLETE_TABLE, null, values);
	}

	/**
	 * Stores the given Date as a yyyyMMdd key, the same form saveDailyComplete writes, so rows
	 * from both methods collide on the same day and the second insert returns -1.
	 */
	public long saveDailyCompelete(Date dt) {

		SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);

		SQLiteDatabase db = this.getWritableDatabase();
		Log.d("userDB", "save completion of date: " + sdf.format(dt));
		ContentValues values = new ContentValues();
		values.put(DATE, sdf.format(dt));
		return db.insert(DAILY_COMPLETE_TABLE, null, values);
	}

	/**
	 * Only the formatted day is compared, so any time of day within the same date counts as
	 * complete.
	 */
	public boolean isDailyComplete(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT);
		Log.d("userDB", "check completion of date: " + sdf.format(d));
		String query = "SELECT " + DATE + " FROM " + DAILY_COMPLETE_TABLE
				+ " WHERE " + DATE + " = " + "'" + sdf.format(d) + "'";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(query, null);

		boolean complete = cursor != null && cursor.getCount() > 0;
		if (cursor != null) cursor.close();
		return complete;
	}

	/**
	 * Returns the completed days newest first, each rewritten as day-month-year without zero
	 * padding. For example, a stored day 05 of month 03 becomes 5-3- followed by the four-digit
	 * year.
	 */
	public List<String> getAllDailyComplete() {
		List<String> dates = new ArrayList<String>();
		SimpleDateFormat sdfAll = new SimpleDateFormat("dd-MM-yyyy");
		String query = "SELECT " + DATE + " FROM " + DAILY_COMPLETE_TABLE
				+ " ORDER BY " + DATE + " DESC";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				StringBuilder dateStr = new StringBuilder(cursor.getString(0));
				Date date;
				try {
					date = new SimpleDateFormat("yyyyMMdd").parse(dateStr
							.toString());
					dateStr.setLength(0);
					dateStr.append(date.getDate());
					dateStr.append("-");
					// getMonth is zero-based and getYear counts from 1900, which is why 1 and 1900
					// are added.
					dateStr.append(date.getMonth() + 1);
					dateStr.append("-");
					dateStr.append(date.getYear() + 1900);
				} catch (ParseException e) {
					e.printStackTrace();
					dateStr.setLength(0);
					// On a parse failure a fixed fallback string is used, so the list still has
					// one entry per row.
					dateStr.append("1-1-2001");
				}

				dates.add(dateStr.toString());
			} while (cursor.moveToNext());
		}
		Log.d("userDB", "All Daily Complete printed");
		cursor.close();
		return dates;
	}

	public int deleteAllDailyComlete() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause clears every completed day.
		return db.delete(DAILY_COMPLETE_TABLE, null, null);
	}

	private static final String NOTE_TABLE = "note";
	private static final String NOTE_DATE = "NOTE_DATE";
	private static final String NOTE_VERSE = "NOTE_VERSE";
	private static final String NOTE_TEXT = "NOTE_TEXT";
	private static final String NOTE_COLOR = "NOTE_COLOR";

	/**
	 * Notes come back oldest first, because yyyyMMdd text sorts chronologically.
	 */
	public List<NoteItem> getAllNotes() {
		List<NoteItem> items = new ArrayList<NoteItem>();

		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + NOTE_DATE + ", " + NOTE_VERSE + ", "
				+ NOTE_TEXT + ", " + NOTE_COLOR + " FROM " + NOTE_TABLE + " "
				+ " ORDER BY " + NOTE_DATE + " ASC";

		Cursor cursor = db.rawQuery(query, null);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		if (cursor.moveToFirst()) {
			do {
				NoteItem item = new NoteItem();
				String dateStr = cursor.getString(0);
				Date date;
				try {
					date = sdf.parse(dateStr);
					item.date = date;
				} catch (ParseException e) {
					e.printStackTrace();
					// A stored day that cannot be parsed is replaced with the current time, so the
					// item is still returned.
					item.date = new Date();
				}

				item.verse = cursor.getString(1);
				item.text = cursor.getString(2);
				try {
					// If the color cannot be read as an int, a fixed gray parsed from a hex string
					// is used instead.
					item.color = cursor.getInt(3);
				} catch (Exception e) {
					e.printStackTrace();
					item.color = Color.parseColor("#5B5B5A");
				}

				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return items;
	}

	/**
	 * Returns an empty string when no note exists for that day.
	 */
	public String getNoteText(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String query2 = "SELECT " + NOTE_TEXT + " FROM " + NOTE_TABLE
				+ " WHERE " + NOTE_DATE + " = " + "'" + sdf.format(d) + "'";
		String note = "";

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(query2, null);
		if (c != null && c.moveToFirst()) {
			note = c.getString(0);
		}
		c.close();
		return note;
	}

	/**
	 * Writes all four columns. Because the day is the primary key, insert returns -1 when a note
	 * for that day already exists.
	 */
	public long saveNote(NoteItem item) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(NOTE_DATE, sdf.format(item.date));
		values.put(NOTE_COLOR, item.color);
		values.put(NOTE_VERSE, item.verse);
		values.put(NOTE_TEXT, item.text);
		return db.insert(NOTE_TABLE, null, values);
	}

	/**
	 * Changes only the text and keeps the verse and color. Returns the number of rows changed,
	 * which is 0 when that day has no note.
	 */
	public long updateNote(Date d, String noteText) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(d);

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(NOTE_TEXT, noteText);

		return db.update(NOTE_TABLE, values, NOTE_DATE + "=?",
				new String[] { date });
	}

	/**
	 * Returns 0 or 1, since at most one note exists per day.
	 */
	public int deleteNote(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(d);

		SQLiteDatabase db = this.getWritableDatabase();
		return db.delete(NOTE_TABLE, NOTE_DATE + "=?", new String[] { date });
	}

	public int deleteAllNotes() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every note.
		return db.delete(NOTE_TABLE, null, null);
	}

	/*************************************** BOOKMARKS *****************************/

	/**
	 * Get the list of existed bookmark list
	 */
	public List<BookmarkItem> getAllBookmarkItems() {
		// Bookmarks are ordered by day descending, so the newest comes first.
		List<BookmarkItem> items = new ArrayList<BookmarkItem>();

		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + BOOKMARK_DATE + "," + BOOKMARK_COLOR + ","
				+ BOOKMARK_BOOK + "," + BOOKMARK_TITLE + " FROM "
				+ BOOKMARK_TABLE + " ORDER BY " + BOOKMARK_DATE + " DESC";

		Cursor cursor = db.rawQuery(query, null);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		if (cursor.moveToFirst()) {
			do {
				BookmarkItem item = new BookmarkItem();
				String dateStr = cursor.getString(0);
				Date date;
				try {
					date = sdf.parse(dateStr);
					item.date = date;
				} catch (ParseException e) {
					e.printStackTrace();
					// An unparsable day falls back to the current time, as in getAllNotes.
					item.date = new Date();
				}

				try {
					item.color = cursor.getInt(1);
				} catch (Exception e) {
					e.printStackTrace();
					item.color = Color.parseColor("#5B5B5A");
				}

				item.book = cursor.getString(2);
				item.title = cursor.getString(3);

				items.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	/**
	 * The day is formatted as yyyyMMdd and compared to the key, so the count is 0 or 1.
	 */
	public boolean isBookmark(Date date) {
		SQLiteDatabase db = getReadableDatabase();
		StringBuffer sb = new StringBuffer("select count(1) from ");
		sb.append(BOOKMARK_TABLE);
		sb.append(" where ").append(BOOKMARK_DATE).append(" = '")
				.append(new SimpleDateFormat(DB_DATE_FORMAT).format(date))
				.append("'");
		Cursor cursor = db.rawQuery(sb.toString(), null);
		if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()
				|| cursor.getLong(0) <= 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}

	/**
	 * Because the day is the primary key, a second bookmark for the same day is rejected and
	 * insert returns -1.
	 */
	public long saveBookmarkItem(BookmarkItem item) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(BOOKMARK_DATE, sdf.format(item.date));
		values.put(BOOKMARK_COLOR, item.color);
		values.put(BOOKMARK_TITLE, item.title);
		values.put(BOOKMARK_BOOK, item.book);
		return db.insert(BOOKMARK_TABLE, null, values);
	}

	public int deleteBookmarkItem(Date d) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String date = sdf.format(d);

		SQLiteDatabase db = this.getWritableDatabase();
		// Returns 0 or 1, matching the one-bookmark-per-day key.
		return db.delete(BOOKMARK_TABLE, BOOKMARK_DATE + "=?",
				new String[] { date });
	}

	public int deleteAllBookmark() {
		SQLiteDatabase db = this.getWritableDatabase();
		// A null where clause removes every bookmark.
		return db.delete(BOOKMARK_TABLE, null, null);
	}

	/**
	 * member functions for Med Note
	 */

	public List<MedNoteItem> getCurrentMedNoteItems(String fileCode) {
		// Collects every field of one file, highest field number first. String.valueOf turns a
		// null fileCode into the text null, which is then bound.
		List<MedNoteItem> medNoteItems = new ArrayList<MedNoteItem>();

		SQLiteDatabase db = this.getReadableDatabase();
		String query = "SELECT " + MED_NOTE_FIELD + ", " + MED_NOTE_TEXT
				+ " FROM " + MED_NOTE_TABLE + " " + "WHERE " + MED_NOTE_FILE
				+ " = ?" + " ORDER BY " + MED_NOTE_FIELD
				+ " DESC";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(fileCode) });

		if (cursor.moveToFirst()) {
			do {
				MedNoteItem item = new MedNoteItem();
				item.fieldNum = cursor.getInt(0);
				item.text = cursor.getString(1);
				medNoteItems.add(item);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return medNoteItems;
	}

	/**
	 * fileCode is bound as a parameter while fieldNum is concatenated as an int. The composite key
	 * limits the count to 0 or 1.
	 */
	public boolean isMedNoteExisted(String fileCode, int fieldNum) {
		SQLiteDatabase db = getReadableDatabase();

		StringBuffer sb = new StringBuffer("select count(1) from ");
		sb.append(MED_NOTE_TABLE);
		sb.append(" where ").append(MED_NOTE_FILE).append(" = ?");
		sb.append(" AND ").append(MED_NOTE_FIELD).append(" = ")
				.append(fieldNum);
		Cursor cursor = db.rawQuery(sb.toString(),
				new String[] { String.valueOf(fileCode) });
		if (cursor == null || cursor.getCount() <= 0 || !cursor.moveToFirst()
				|| cursor.getLong(0) <= 0) {
			cursor.close();
			return false;
		} else {
			cursor.close();
			return true;
		}
	}

	/**
	 * An existing field with null text is deleted, an existing field with text is updated, and a
	 * missing field is inserted, even when its text is null. The result is a row count for delete
	 * and update, but a row id or -1 for insert.
	 */
	public long saveMedNoteItem(String fileCode, MedNoteItem item) {
		SQLiteDatabase db = this.getWritableDatabase();

		// The existence check and the write that follows are separate statements, so the write
		// acts on whatever the check saw.
		if (isMedNoteExisted(fileCode, item.fieldNum)) {
			// an existing note without text is removed
			if (item.text == null) {
				return deleteMedNoteItem(fileCode, item);
			} else {
				return updateMedNoteItem(fileCode, item);
			}
		} else {
			ContentValues values = new ContentValues();
			values.put(MED_NOTE_FILE, fileCode);
			values.put(MED_NOTE_FIELD, item.fieldNum);
			values.put(MED_NOTE_TEXT, item.text);
			return db.insert(MED_NOTE_TABLE, null, values);
		}
	}

	/**
	 * Matches both key columns and rewrites only the text. Returns 0 when that field of the file
	 * has no row.
	 */
	public long updateMedNoteItem(String fileCode, MedNoteItem item) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(MED_NOTE_TEXT, item.text);
		return db.update(MED_NOTE_TABLE, values, MED_NOTE_FILE + "=? AND "
				+ MED_NOTE_FIELD + "=?",
				new String[] { fileCode, String.valueOf(item.fieldNum) });
	}

	public int deleteMedNoteItem(String fileCode, MedNoteItem item) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Matches both key columns, so it removes at most one row, and only item.fieldNum from the
		// item is used.
		return db.delete(MED_NOTE_TABLE, MED_NOTE_FILE + "=? AND "
				+ MED_NOTE_FIELD + "=?",
				new String[] { fileCode, String.valueOf(item.fieldNum) });
	}

}
