/*
 * Builds the main reading tab: a month calendar grid, a one-row "today" list and a list of reading
 * schedules. onViewCreated wires up the views and adapters, then fills the lists through updateUI.
 * It also starts syncing notes, bookmarks and progress, and sends an analytics screen view.
 * Tapping today's row or a schedule row opens DailyActivity when that day's article is readable,
 * and otherwise shows a store prompt. Starting a drag on the calendar or the schedule list opens
 * ContentReviewActivity for the current date. onResume re-selects the current calendar cell and
 * schedule row, and refreshes all three adapters.
 */
package com.dalletra.dailybread.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.CalendarCellAdapter;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase.ReadingSchedule;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BreadListItem;
import com.dalletra.dailybread.item.BreadListViewHolder;
import com.dalletra.dailybread.util.DateString;
import com.dalletra.dailybread.util.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ReadFragment extends BaseFragment {

	private TextView calendarInfoView;
	private GridView calendarView;
	private CalendarCellAdapter adapter;
	/**
	 * Stays 0 until the first layout pass measures the calendar container; the layout listener
	 * uses 0 to mean "not yet measured".
	 */
	private int calendarViewHeight = 0;

	/**
	 * The month is 1-based (1–12), unlike Calendar.MONTH.
	 */
	private int currentYear, currentMonth, currentDay;

	private Calendar _calendar;

	private ListView bibleListView;
	private BibleAdapter bibleAdapter;

	private ListView todayListView;
	private TodayAdapter todayAdapter;

	private DailyBreadUserDatabase userDb;

	private DailyBreadPreferences pref;

	private ProgressDialog dialog;

	private String monthInString;
	private String yearInString;

	/**
	 * Index into the schedule list of the schedule that contains today; stays 0 when none does.
	 */
	private int currentBibleSchedule = 0;

	private Tracker mTracker;
	private static final String ANA = "Google Analytics";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_read, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		mTracker = ((DailyBreadApplication) getActivity().getApplication())
				.getDefaultTracker();

		_calendar = Calendar.getInstance(Locale.getDefault());

		currentYear = _calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to get 1–12.
		currentMonth = _calendar.get(Calendar.MONTH) + 1;
		currentDay = _calendar.get(Calendar.DAY_OF_MONTH);

		calendarInfoView = (TextView) getView().findViewById(R.id.calendarInfo);
		calendarView = (GridView) getView().findViewById(R.id.calendar);

		TextView latestNews = (TextView) getView()
				.findViewById(R.id.latestNews);

		latestNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						LatestNewsWebActivity.class);
				startActivity(intent);
			}
		});

		LinearLayout layout = (LinearLayout) getView().findViewById(
				R.id.calendar_layout);

		// This can fire before the adapter line below runs only in theory; layout happens after
		// onViewCreated returns, by which time adapter is assigned.
		layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Runs once. Later layout changes are ignored because calendarViewHeight is then
				// non-zero.
				if (calendarViewHeight == 0) {
					int height = bottom - top;
					// The inner height drops the padding; for example top 100, bottom 700 and
					// padding 10/10 give height 600 and calendarViewHeight 580. The container is
					// then pinned to the full 600.
					calendarViewHeight = height - v.getPaddingTop()
							- v.getPaddingBottom();
					v.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, height));
					adapter.UpdateLayoutHeight(calendarViewHeight);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// 日曆年月資訊

		// initialise language resource string handlers
		monthInString = getResources().getString(R.string.month);
		yearInString = getResources().getString(R.string.year);

		// Concatenated as month number, month word, year number, year word, then translated as one
		// string.
		calendarInfoView.setText(TranslationManager.translate(currentMonth + monthInString
				+ currentYear + yearInString));

		// calendarViewHeight is still 0 here; the real height reaches the adapter later through
		// UpdateLayoutHeight.
		adapter = new CalendarCellAdapter(currentMonth, currentYear,
				calendarViewHeight);

		adapter.setOnContentAvailableListener(new CalendarCellAdapter.OnContentAvailableListener() {

			@Override
			public void onAvailableChecked(String data) {

				// The data string from the adapter is inserted between the prompt title and the
				// prompt text.
				yesNoAlertToStore(
						TranslationManager.translate(R.string.store_prompt_title),
						TranslationManager.translate(R.string.store_prompt_title)
								+ TranslationManager.translate(data)
								+ TranslationManager.translate(R.string.store_prompt));

			}
		});

		calendarView.setAdapter(adapter);
       
		calendarView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

						// Fires as soon as a finger drag begins on the grid, passing today's date
						// and the measured grid height.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
							Intent intent = new Intent(getActivity(),
									ContentReviewActivity.class);
							intent.putExtra("year", currentYear);
							intent.putExtra("month", currentMonth);
							intent.putExtra("day", currentDay);
							intent.putExtra("height", calendarViewHeight);
							startActivity(intent);
						}

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}
				});

		bibleListView = (ListView) getView().findViewById(R.id.bibleList);

		bibleAdapter = new BibleAdapter();
		bibleListView.setAdapter(bibleAdapter);
		bibleListView.setTextFilterEnabled(true);
		bibleListView.setFadingEdgeLength(0);

		bibleListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

						// Same as for the calendar, but no height extra is sent.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
							Intent intent = new Intent(getActivity(),
									ContentReviewActivity.class);
							intent.putExtra("year", currentYear);
							intent.putExtra("month", currentMonth);
							intent.putExtra("day", currentDay);
							startActivity(intent);
						}

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}
				});

		todayListView = (ListView) getView().findViewById(R.id.todayList);

		todayAdapter = new TodayAdapter();
		todayListView.setAdapter(todayAdapter);
		todayListView.setTextFilterEnabled(true);

		pref = DailyBreadApplication.getInstance().getPreferences();

		todayListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Uses today's date whatever row was tapped; this list holds only today's item.
				int year = currentYear;
				int month = currentMonth;
				// Unpadded day-month-year; for example day 5 of month 3 gives "5-3-" followed by
				// the year.
				String date = currentDay + "-" + currentMonth + "-"
						+ currentYear;
				if (DailyBreadApplication.getUserData().isArticleReadable(currentYear, currentMonth, currentDay)) {
					Intent daily = new Intent(getActivity(),
							DailyActivity.class);
					daily.putExtra("DISPLAY_DAY", date);
					startActivity(daily);
				} else {
					// The message reads: prompt title, year, year word, month, month word, prompt
					// text.
					yesNoAlertToStore(
							TranslationManager
									.translate(R.string.store_prompt_title),
									TranslationManager
													.translate(R.string.store_prompt_title)
													+ year
													+ TranslationManager
															.translate(R.string.year)
													+ month
													+ TranslationManager
															.translate(R.string.month)
													+ TranslationManager
															.translate(R.string.store_prompt));

				}

			}
		});
		userDb = DailyBreadApplication.getUserData();

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// updateUI ignores its argument, so any string works here.
		updateUI("dummy");

		String localNotesRev = pref.getString("local_notes_rev", "");
		Log.d("SYNC_MAN", "local notes rev =" + localNotesRev);
		String localBookmarkRev = pref.getString(
				"local_bookmark_rev", "");
		Log.d("SYNC_MAN", "local bookmark rev =" + localBookmarkRev);
		String localProgressRev = pref.getString(
				"local_progress_rev", "");
		Log.d("SYNC_MAN", "local progress rev =" + localProgressRev);

		// true is passed only when no local revision string has been stored for that data set; the
		// same rule holds for bookmarks and progress below.
		if ("".equals(localNotesRev)) {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncNotesData(true);
		} else {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncNotesData(false);
		}

		if ("".equals(localBookmarkRev)) {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncBookmarkData(true);
		} else {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncBookmarkData(false);
		}

		if ("".equals(localProgressRev)) {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncProgressData(true);
		} else {
			DailyBreadApplication.getInstance().getSyncMan()
					.syncProgressData(false);
		}
		
		Log.i(ANA, "Setting screen name: " + "主頁" +" ");
		if (mTracker!=null) {
			// The screen name gets a suffix chosen by whether TranslationManager reports
			// Simplified Chinese.
			mTracker.setScreenName("主頁"+(TranslationManager.isSimplifiedChinese()?"(簡體)":"(䌓體)"));
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The views and adapters exist only after onViewCreated; without them the code below would
		// have nothing to act on.
		if (adapter == null) {
			return;
		}

		Log.d("DEBUG", "CalendarView --> " + adapter.getCurrentDateItem());
		calendarView.clearFocus();
		// Posted so the selection is applied after the pending layout pass, when the grid can
		// scroll to the cell.
		calendarView.post(new Runnable() {
			@Override
			public void run() {
				calendarView.setSelection(adapter.getCurrentDateItem());
			}
		});
		Log.d("DEBUG", "--> " + currentBibleSchedule);
		bibleListView.clearFocus();
		bibleListView.post(new Runnable() {

			@Override
			public void run() {

				bibleListView.setSelection(currentBibleSchedule);

			}
		});
		// Refreshes completion state in the application before all three adapters rebind against
		// it.
		DailyBreadApplication.getInstance().refreshDailyComplete();
		adapter.notifyDataSetChanged();
		bibleAdapter.notifyDataSetChanged();
		todayAdapter.notifyDataSetChanged();
	}

	private void showProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	@Override
	void notifiedUIUpdated() {
		// Only the schedule list is refreshed; the calendar and today list keep their current
		// rows.
		bibleAdapter.notifyDataSetChanged();
	}

	@Override
	void updateUI(String o) {

		DailyBreadApplication daily = ((DailyBreadApplication) getActivity()
				.getApplicationContext());

		// The database-format date string is the key for both today's title and displayInChinese.
		String date = DateString.convertDBFormat(Integer.toString(currentYear),
				Integer.toString(currentMonth),
				Integer.toString(currentDay));

		Log.d("DEBUG", "dateInDBFormat: " + date);

		String todayTitle = daily.getTodayTitle(date);

		List<ReadingSchedule> schedules = daily.getAllReadingSchedule();

		String todayString = TranslationManager.translate(R.string.today_read);
		String displayDate = DateString.displayInChinese(date);
		BreadListItem todayItem = new BreadListItem(todayString, todayTitle,
				displayDate);
		// Each call appends to both adapters without clearing, so repeated calls duplicate rows.
		todayAdapter.addItem(todayItem);
		int scheduleIndex = 0;

		Date today = _calendar.getTime();

		Log.d("DEBUG", "getToday:" + today);

		StringBuilder title = new StringBuilder(50);
		StringBuilder builder = new StringBuilder();
		String to = getResources().getString(R.string.to);
		String chapter = getResources().getString(R.string.chapter);
		String piece = getResources().getString(R.string.piece);
		DateFormat format = new SimpleDateFormat("dd-MM-yyyy");
		Iterator<ReadingSchedule> iter = schedules.iterator();
		while (iter.hasNext()) {
			ReadingSchedule s = iter.next();
			title.setLength(0);
			// A single-chapter schedule shows the book name alone. Otherwise, for example, book B
			// with chapters 1 to 3 becomes "B1" + to + "3" + chapter.
			if (s.startChapter.equals(s.endChapter)) {
				title.append(s.bookName);
			} else if (s.bookName.equals("詩篇")) {
				title.append(s.bookName);
				title.append(s.startChapter);
				title.append(to);
				title.append(s.endChapter);
				title.append(piece);
			} else {
				title.append(s.bookName);
				title.append(s.startChapter);
				title.append(to);
				title.append(s.endChapter);
				title.append(chapter);
			}
			
			// A non-empty reference file adds a space and the supplementary marker to the title.
			if (s.referenceFile!=null && !s.referenceFile.equals("")) {
				title.append(" ");
				title.append(getString(R.string.with_supplmentory));
			}

			BreadListItem item;

			// builder is reused across iterations, so it is reset before each date range is built.
			builder.setLength(0);

			// With an author, the title is the heading and the author the second line. Without
			// one, the book name is the heading and the title moves to the second line.
			if (s.author != null) {
				item = new BreadListItem(title.toString(), s.author,
						builder.append(DateString.displayInChinese(s.startDay)).append(" ").append(to).append(" ").append(DateString.displayInChinese(s.endDay))
								.toString(), s.color);
			} else {
				item = new BreadListItem(s.bookName, title.toString(),
						builder.append(DateString.displayInChinese(s.startDay)).append(" ").append(to).append(" ").append(DateString.displayInChinese(s.endDay))
								.toString(), s.color);
			}

			
			// Tagged as zero-padded dd-MM-yyyy; for example day 5 of month 3 begins "05-03-".
			item.setTag(format.format(s.startDate));

			bibleAdapter.addItem(item);

			// The comparison is strict on both ends, so today equal to a start or end instant does
			// not match. If several schedules match, the last one wins.
			if (today.after(s.startDate) && today.before(s.endDate)) {
				currentBibleSchedule = scheduleIndex;
			}

			scheduleIndex++;

		}
		bibleAdapter.notifyDataSetChanged();

	}

	/**
	 * Renders schedule rows and recycles them through a BreadListViewHolder stored in each view's
	 * tag.
	 */
	class BibleAdapter extends BaseAdapter {

		private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();

		private LayoutInflater mInflater;

		public BibleAdapter() {
			// getActivity() must be non-null, so the adapter is created only while the fragment is
			// attached.
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final BreadListItem item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public BreadListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			BreadListViewHolder holder;

			if (v == null) {
				holder = new BreadListViewHolder();

				v = mInflater.inflate(R.layout.item_bread_list, null);

				holder.title = (TextView) v.findViewById(R.id.title);
				holder.line1 = (TextView) v.findViewById(R.id.line1);
				holder.line1.setSingleLine(false);
				holder.line2 = (TextView) v.findViewById(R.id.line2);
				holder.link = (TextView) v.findViewById(R.id.link);
				holder.color = (TextView) v.findViewById(R.id.color);

				v.setTag(holder);
			} else {
				holder = (BreadListViewHolder) v
						.getTag();
			}

			final BreadListItem item = items.get(position);
			holder.title.setText(TranslationManager.translate(item.title));
			holder.line1.setText(TranslationManager.translate(item.line1));
			holder.line2.setText(TranslationManager.translate(item.line2));
			holder.link.setText(TranslationManager.translate(item.link));

			holder.color.setBackgroundColor(item.color);
			// Set on every bind, so a recycled view's listener always captures the item now at
			// this position.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The tag is split on '-' as day, month, year; Integer.parseInt turns "05"
					// into 5.
					String[] dateTag = item.dateTag
							.split("-");

					int clickedDay = Integer.parseInt(dateTag[0]);
					int clickedMonth = Integer.parseInt(dateTag[1]);
					int clickedYear = Integer.parseInt(dateTag[2]);
					if (DailyBreadApplication.getUserData().isArticleReadable(clickedYear,
							clickedMonth, clickedDay)) {
						Intent daily = new Intent(getActivity(),
								DailyActivity.class);
						daily.putExtra("DISPLAY_DAY", item.dateTag);
						startActivity(daily);
					} else {
						// Here the whole message is built first and then translated as one string,
						// unlike the today-list prompt.
						yesNoAlertToStore(
								TranslationManager.translate(R.string.store_prompt_title),
								TranslationManager.translate(getString(
										R.string.store_prompt_title)
										+ clickedYear
										+ getString(R.string.year)
										+ clickedMonth
										+ getString(R.string.month)
										+ getString(R.string.store_prompt)));

					}

				}
			});
			return v;
		}
	}

	// List Adapter
	class TodayAdapter extends BaseAdapter {

		private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();

		private LayoutInflater mInflater;

		/**
		 * updateUI adds one item per call; only the first item is ever read below.
		 */
		public void addItem(final BreadListItem item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			// The inflater is assigned only here, so getView relies on the list having called
			// getCount first.
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			return items.size();
		}

		@Override
		public BreadListItem getItem(int position) {
			// Every position returns the first item, and getItemId always returns 0.
			return items.get(0);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// No view recycling: a new row and holder are made on every call.
			BreadListViewHolder holder = new BreadListViewHolder();

			View v = mInflater.inflate(R.layout.item_bread_list, null);

			holder.title = (TextView) v.findViewById(R.id.title);
			holder.line1 = (TextView) v.findViewById(R.id.line1);
			holder.line1.setSingleLine(false);
			holder.line2 = (TextView) v.findViewById(R.id.line2);
			holder.link = (TextView) v.findViewById(R.id.link);
			holder.color = (TextView) v.findViewById(R.id.color);

			v.setTag(holder);

			holder.title.setText(TranslationManager.translate(items
					.get(0).title));
			holder.line1.setText(TranslationManager.translate(items
					.get(0).line1));
			holder.line2.setText(TranslationManager.translate(items
					.get(0).line2));
			holder.link.setText(TranslationManager.translate(items
					.get(0).link));

			// The colour strip is fixed dark grey rather than taken from the item.
			holder.color.setBackgroundColor(Color.DKGRAY);

			return v;
		}
	}
}
