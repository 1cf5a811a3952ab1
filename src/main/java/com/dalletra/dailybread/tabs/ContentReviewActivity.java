/*
 * Shows the review screen, where a list of months, each drawn as a calendar grid, sits beside a
 * list of reading schedules, and keeps the two lists in step. updateUI fills BibleAdapter from the
 * application's reading schedules. Each schedule row records the calendar position of its start
 * month, and each calendar month records the schedule index for its first day, so either list can
 * scroll the other to the matching place. The fields lockBibleList and lockCalendarList are shared
 * by both scroll listeners so that a scroll caused by the other list does not send one back. Month
 * grids stay blank until the first layout pass gives calendarViewHeight a value.
 */
package com.dalletra.dailybread.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.CalendarCellAdapter;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadConstant;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase;
import com.dalletra.dailybread.item.BreadListItem;
import com.dalletra.dailybread.item.BreadListViewHolder;
import com.dalletra.dailybread.util.DateString;
import com.dalletra.dailybread.util.DateUtils;
import com.dalletra.dailybread.util.ScrollUtils;
import com.dalletra.dailybread.util.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentReviewActivity extends BaseTabActivity {
	public static final String INTENT_KEY_INT_TODAY_DAY = "day";
	public static final String INTENT_KEY_INT_TODAY_MONTH = "month";
	public static final String INTENT_KEY_INT_TODAY_YEAR = "year";
	public static final String INTENT_KEY_INT_HEIGHT = "height";

	/**
	 * One calendar grid per month; the adapter builds a new GridView for every row.
	 */
	private SingleScrollListView calendarMonthView;
	private TextView calendarInfoView;
	private ListView bibleListView;
	private LayoutInflater mInflater;
	private BibleAdapter bibleAdapter;
	private CalendarMonthAdapter calendarMonthAdapter;

	private int currentYear;
	private int currentMonth;
	private int currentDay;
	private String monthInString;
	private String yearInString;

	/**
	 * Index of the schedule whose date range holds the current time; set by updateUI and used to
	 * place the schedule list.
	 */
	private int currentBibleSchedule = 0;
	/**
	 * Height given to each month grid. It stays 0 until the first layout change, and getView
	 * builds empty grids while it is 0.
	 */
	private int calendarViewHeight = 0;
	/**
	 * Set when the calendar starts a scroll of the schedule list, so that the schedule list does
	 * not scroll the calendar back when it stops.
	 */
	private boolean lockBibleList;
	private boolean lockCalendarList;

	private Tracker mTracker;
	private static final String ANA = "Google Analytics";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_content_review);

		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(TranslationManager.translate(R.string.review));

		mTracker = ((DailyBreadApplication) this.getApplication()).getDefaultTracker();

		// These extras fall back to year 2016, month 1, day 1 when absent. They must be read
		// before CalendarMonthAdapter is built, because addItemToList compares each month with
		// them.
		currentYear = getIntent().getIntExtra(INTENT_KEY_INT_TODAY_YEAR, 2016);
		currentMonth = getIntent().getIntExtra(INTENT_KEY_INT_TODAY_MONTH, 1);
		currentDay = getIntent().getIntExtra(INTENT_KEY_INT_TODAY_DAY, 1);
		monthInString = getResources().getString(R.string.month);
		yearInString = getResources().getString(R.string.year);

		LinearLayout layout = findViewById(R.id.calendar_layout);
		layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (calendarViewHeight == 0) {
					// Height of the calendar layout less 20dp. For example, a 600px layout at
					// density 2 gives 600 - 40 = 560px. The zero check means this only runs on the
					// first layout.
					calendarViewHeight = bottom - top - (int) (getResources().getDisplayMetrics().density * 20);

					// Rows built before the height was known are blank, so they are rebuilt and the
					// current month is selected again once it is.
					calendarMonthAdapter.notifyDataSetChanged();
					calendarMonthView.post(new Runnable() {
						@Override
						public void run() {
							calendarMonthView.setSelection(calendarMonthAdapter.getCurrentMonthItem());
						}
					});
				}
			}
		});

		calendarInfoView = findViewById(R.id.calendarInfo);
		calendarInfoView.setText(TranslationManager.translate(currentMonth + monthInString + currentYear + yearInString));

		calendarMonthView = findViewById(R.id.calendar);
		calendarMonthView.setSingleScroll(true);
		// The list runs from month 1 of the first content year up to the last available month and
		// year.
		calendarMonthAdapter = new CalendarMonthAdapter(1, DailyBreadConstant.CONTENT_FIRST_YEAR, DailyBreadConstant.AVAILABLE_MONTH, DailyBreadConstant.AVAILABLE_YEAR);
		calendarMonthView.setAdapter(calendarMonthAdapter);
		calendarMonthView.setOnScrollListener(getCalendarListOnScrollListener());
		bibleListView = findViewById(R.id.bibleList);
		bibleListView.setOnScrollListener(getBibleListOnScrollListener());
		bibleAdapter = new BibleAdapter();
		bibleListView.setAdapter(bibleAdapter);
		bibleListView.setTextFilterEnabled(true);
		bibleListView.setFadingEdgeLength(0);

		updateUI("dummy");

		// use post to prevent position of listview get reset to 0 after first setSelection();
		Log.d("DEBUG", "calendarMonthView --> " + calendarMonthAdapter.getCurrentMonthItem());
		calendarMonthView.post(new Runnable() {
			@Override
			public void run() {
				calendarMonthView.setSelection(calendarMonthAdapter.getCurrentMonthItem());
			}
		});

		Log.d("DEBUG", "bibleListView --> " + currentBibleSchedule);
		bibleListView.clearFocus();
		// Runs after layout and jumps to the schedule running now, or to index 0 if none matched.
		bibleListView.post(new Runnable() {
			@Override
			public void run() {
				bibleListView.setSelection(currentBibleSchedule);
			}
		});

		final String screenName = "主頁";
		Log.i(ANA, "Setting screen name: " + screenName + " ");
        mTracker.setScreenName(screenName + (TranslationManager.isSimplifiedChinese() ? "(簡體)" : "(\u4313體)"));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Holds schedule rows. For each row, calendarMap holds the calendar position of that row's
	 * start month, at the same index.
	 */
	class BibleAdapter extends BaseAdapter {
		private ArrayList<BreadListItem> items = new ArrayList<>();
		private ArrayList<Integer> calendarMap = new ArrayList<>();

		public BibleAdapter(){
		}

		/**
		 * dateTag is read as day-month-year, so pieces 1 and 2 are the month and year. getPosition
		 * returns -1 when the month is not in the calendar list.
		 */
		public void addItem(BreadListItem item){
			items.add(item);

			String[] dateStrings = item.dateTag.split("-");

			int startMonth = Integer.parseInt(dateStrings[1]);
			int startYear = Integer.parseInt(dateStrings[2]);

			calendarMap.add((int)calendarMonthAdapter.getPosition(startMonth, startYear));
		}

		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public BreadListItem getItem(int position) {return items.get(position);}
		@Override
		public long getItemId(int position) {return position;}

		/**
		 * Returns 0 past the end of calendarMap. The -1 stored for an unknown month is passed
		 * through unchanged.
		 */
		public int getCalendarId(int position) {
			if(position < calendarMap.size())
				return calendarMap.get(position);
			else return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BreadListViewHolder holder;

			View listItemView;
			// A recycled view keeps its holder in the tag, so the lookups of its children happen
			// only once per inflated row.
			if(convertView == null){
				holder = new BreadListViewHolder();
				listItemView = mInflater.inflate(R.layout.item_bread_list, null);

				holder.title = listItemView.findViewById(R.id.title);
				holder.line1 = listItemView.findViewById(R.id.line1);
				holder.line1.setSingleLine(false);
				holder.line2 = listItemView.findViewById(R.id.line2);
				holder.link = listItemView.findViewById(R.id.link);
				holder.color = listItemView.findViewById(R.id.color);
				listItemView.setTag(holder);
			} else {
				listItemView = convertView;
				holder = (BreadListViewHolder)convertView.getTag();
			}
			final BreadListItem item = items.get(position);
			holder.title.setText(TranslationManager.translate(item.title));
			holder.line1.setText(TranslationManager.translate(item.line1));
			holder.line2.setText(TranslationManager.translate(item.line2));
			holder.link.setText(TranslationManager.translate(item.link));
			holder.color.setBackgroundColor(item.color);

			// The listener is set again on every bind, so a recycled row always opens its current
			// item.
			listItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dateTag is "dd-MM-yyyy"
					String[] dateStrings = item.dateTag.split("-");
					int day = Integer.parseInt(dateStrings[0]);
					int month = Integer.parseInt(dateStrings[1]);
					int year = Integer.parseInt(dateStrings[2]);

					if(DailyBreadApplication.getUserData().isArticleReadable(year, month, day)) {
						Intent intent = new Intent(ContentReviewActivity.this, DailyActivity.class);
						intent.putExtra("DISPLAY_DAY", item.dateTag);
						startActivity(intent);
					} else {
						// Quarter of the year: months 1 to 3 give 1, and month 8 gives (7 / 3) + 1
						// = 3.
						int season = ((month - 1) / 3) + 1;
						yesNoAlertToStore
								(TranslationManager.translate(R.string.store_prompt_title),
										TranslationManager.translate(getString(R.string.store_prompt_title) + year + getString(R.string.year) + month + getString(R.string.month) + getString(R.string.store_prompt)), year, season);
					}
				}

			});

			return listItemView;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds every month grid, which builds new CalendarCellAdapters, so the grids pick up
		// any change in what is available.
		calendarMonthAdapter.notifyDataSetChanged();
		Log.d("DEBUG", "onResume: " + calendarViewHeight);
	}

	/**
	 * Expects an item of the form "month/year", such as "3/2017". A position outside the list,
	 * such as -1 from calendarMap, gives null, and the header is then left unchanged.
	 */
	private void updateCalendarInfo(int id){
		String dateString = calendarMonthAdapter.getItem(id);
		if(dateString != null) {
			Log.d("DEBUG", "dateString: " + dateString);
			String[] monthYearString = dateString.split("/");
			calendarInfoView.setText(TranslationManager.translate(Integer.parseInt(monthYearString[0]) + monthInString
					+ Integer.parseInt(monthYearString[1]) + yearInString));
		}
	}

	private AbsListView.OnScrollListener getBibleListOnScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Works only once scrolling stops, using the first visible schedule row to choose
				// the month.
				if (scrollState == SCROLL_STATE_IDLE) {
					final int firstVisiblePosition = bibleListView.getFirstVisiblePosition();
					if (firstVisiblePosition >= 0) {
						updateCalendarInfo(bibleAdapter.getCalendarId(firstVisiblePosition));
						// This scroll was started by the calendar listener, so the flag is cleared
						// instead of scrolling the calendar again.
						if (lockBibleList) {
							lockBibleList = false;
						} else {
							// prevent recursive triggering
							lockCalendarList = true;
							ScrollUtils.smoothScrollToPositionFromTop(calendarMonthView, bibleAdapter.getCalendarId(firstVisiblePosition), getCalendarListOnScrollListener());
							// Rebuilds the month grids after moving the calendar.
							calendarMonthAdapter.notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	private AbsListView.OnScrollListener getCalendarListOnScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					updateCalendarInfo(calendarMonthView.getFirstVisiblePosition());
					if (lockCalendarList) {
						lockCalendarList = false;
					} else {
						// prevent recursive triggering
						lockBibleList = true;
						// Schedule index stored for day 1 of the first visible month. Only
						// non-negative values move the schedule list.
						int target = calendarMonthAdapter.getReadingScheduleId(calendarMonthView.getFirstVisiblePosition());
						if (target >= 0) {
							ScrollUtils.smoothScrollToPositionFromTop(bibleListView, target, getBibleListOnScrollListener());
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		};
	}

	@Override
	void notifiedUIUpdated() {}

	/**
	 * Adds an item for every schedule to whatever the adapter already holds, since nothing is
	 * cleared first.
	 */
	@Override
	void updateUI(String date){

		List<DailyBreadApplicationDatabase.ReadingSchedule> allSchedule = ((DailyBreadApplication)getApplicationContext()).getAllReadingSchedule();

		Date now = Calendar.getInstance(Locale.getDefault()).getTime();
		String to = getResources().getString(R.string.to);
		String chapterInfo = getResources().getString(R.string.chapter);
		String psalmsInfo = getResources().getString(R.string.piece);

		int scheduleIndex = 0;

		for(DailyBreadApplicationDatabase.ReadingSchedule schedule : allSchedule){
			String bibleName;

			// The label is the plain book name when the start and end chapters are equal.
			// Otherwise it gives the chapter range with a suffix, and one book name takes the
			// piece suffix in place of the chapter suffix.
			if(schedule.startChapter.equals(schedule.endChapter)){
				bibleName = schedule.bookName;
			} else {
				if(schedule.bookName.equals("詩篇"))
					bibleName = schedule.bookName + schedule.startChapter + to + schedule.endChapter + psalmsInfo;
				else
					bibleName = schedule.bookName + schedule.startChapter + to + schedule.endChapter + chapterInfo;
			}

			if(schedule.referenceFile != null && !schedule.referenceFile.equals(""))
				bibleName += " " + getString(R.string.with_supplmentory);

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

			BreadListItem item = null;
			// When there is an author, the title is the label and line1 is the author. Otherwise
			// the title is the book name and line1 is the label.
			if(schedule.author != null)
				item = new BreadListItem(bibleName,
						schedule.author,
						DateString.displayInChinese(schedule.startDay) + " " + to + " " + DateString.displayInChinese(schedule.endDay), schedule.color);
			else
				item = new BreadListItem(schedule.bookName,
						bibleName,
						DateString.displayInChinese(schedule.startDay) + " " + to + " " + DateString.displayInChinese(schedule.endDay), schedule.color);

			// The tag is "dd-MM-yyyy", for example "05-03-2017", which addItem and the click
			// handler split on "-".
			item.setTag(sdf.format(schedule.startDate));
			bibleAdapter.addItem(item);

			// Both checks are strict, so a time exactly at a start or end does not match. If
			// several schedules match, the last one wins.
			if(now.after(schedule.startDate) && now.before(schedule.endDate)) {
				currentBibleSchedule = scheduleIndex;
			}
			scheduleIndex++;
		}

		bibleAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists months as "month/year" strings. scheduleMap holds, at the same index, the reading
	 * schedule index for the first day of that month.
	 */
	class CalendarMonthAdapter extends BaseAdapter {
		private final String SEPARATOR = "/";
		private final List<String> monthList = new ArrayList<String>();
		private final List<Integer> scheduleMap = new ArrayList<Integer>();

		private int currentMonthItem;

		/**
		 * Adds months from firstMonth/firstYear through lastMonth/lastYear inclusive. For example,
		 * 1/2016 to 5/2018 gives 12 + 12 + 5 = 29 rows. If firstYear is after lastYear, no rows
		 * are added.
		 */
		public CalendarMonthAdapter(int firstMonth, int firstYear, int lastMonth, int lastYear) {
			monthList.clear();
			currentMonthItem = 0;

			if (firstYear == lastYear) {
				for (int month = firstMonth; month <= lastMonth; month++) {
					addItemToList(month, lastYear);
				}
			} else {
				for (int year = firstYear; year <= lastYear; year++) {
					if (year == lastYear) {
						for (int month = 1; month <= lastMonth; month++) {
							addItemToList(month, year);
						}
					} else if (year == firstYear) {
						for (int month = firstMonth; month <= 12; month++) {
							addItemToList(month, year);
						}
					} else {
						for (int month = 1; month <= 12; month++) {
							addItemToList(month, year);
						}
					}
				}
			}
		}

		private void addItemToList(int month, int year) {
			monthList.add(month + SEPARATOR + year);
			scheduleMap.add(DailyBreadApplication.getInstance().getReadingScheduleIndex(DateUtils.getDay(year, month, 1)));

			// currentMonthItem stays 0 if the month from the intent is not in the range.
			if(month == currentMonth && year == currentYear) {
				currentMonthItem = monthList.size() - 1;
			}
		}

		public int getCurrentMonthItem() {
			return currentMonthItem;
		}

		@Override
		public String getItem(int position) {
			if (position >= 0 && position < monthList.size()) {
				return monthList.get(position);
			} else {
				return null;
			}
		}

		public int getReadingScheduleId(int position) {
			if (position < scheduleMap.size()) {
				return scheduleMap.get(position);
			} else {
				return 0;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return monthList.size();
		}

		/**
		 * Returns the position of the month, or -1 when it is not listed.
		 */
		public long getPosition(int month, int year)
		{
			return monthList.indexOf(month + SEPARATOR + year);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridView gridView = (GridView) convertView;
			// A new grid is inflated every time, whether or not a convertView was passed in.
			gridView = (GridView) mInflater.inflate(R.layout.calendar_month_gridview, parent, false);

			if (calendarViewHeight == 0) {
				return gridView;
			}

			gridView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, calendarViewHeight));

			String item = monthList.get(position);
			String[] splited = item.split(SEPARATOR);
			final int month = Integer.parseInt(splited[0]);
			final int year = Integer.parseInt(splited[1]);

			final int season = (month - 1) / 3 + 1;

			// The cell adapter calls back with a month string when it finds content that is not
			// available, and the listener then offers the store for that year and quarter.
			final CalendarCellAdapter calendarCellAdapter = new CalendarCellAdapter(month, year, calendarViewHeight);
			calendarCellAdapter.setOnContentAvailableListener(new CalendarCellAdapter.OnContentAvailableListener() {
				@Override
				public void onAvailableChecked(String monthString) {
					yesNoAlertToStore(TranslationManager.translate(R.string.store_prompt_title),
							TranslationManager.translate(R.string.store_prompt_title) + TranslationManager.translate(monthString) + TranslationManager.translate(R.string.store_prompt), year, season);
				}
			});
			gridView.setAdapter(calendarCellAdapter);
			return gridView;
		}
	}
}
