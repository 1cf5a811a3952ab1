/*
 * Builds the cell list for a month-grid calendar and binds each entry to a day view. The
 * constructors call printMonth once per month, and each call appends one string per cell in the
 * form day/color/month/year. The cells are trailing days of the previous month, then the month's
 * own days colored from the application's reading schedule, then days of the next month. getView
 * splits each entry, sizes the cell from gridHeight and tags the day view with a day-month-year
 * key. onClick parses that key back and either opens the daily reading or reports the month
 * through the listener.
 */
package com.dalletra.dailybread;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarCellAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String tag = "CalendarCellAdapter";
    private final String[] weekdays = new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private final String[] months = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};
    private final int[] daysOfMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private int daysInMonth;
    private int currentDayOfMonth;
    /**
     * Set in printMonth to the list size right after the 1st of today's month is appended, which
     * is one more than that cell's index; e.g. with three leading cells the 1st sits at index 3
     * and this becomes 4.
     */
    private int currentDayItem;
    private int currentWeekDay;
    private TextView indicator;
    private ImageView completeIndicator;
    private OnContentAvailableListener onContentAvailableListener = null;
    /**
     * Parses the unpadded keys built in printMonth, such as 5-3-2024.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
    private final List<String> list;
    private static final int DAY_OFFSET = 1;
    private AlertDialog.Builder alertbox;
    private int gridHeight;
    private int todayInMonth, todayInYear;
    /**
     * Built in the same unpadded day-month-year form as the keys in getView, so a plain string
     * comparison finds today's cell.
     */
    private String today;
    private DailyBreadApplication application;

    // Days of a single month
    public CalendarCellAdapter(int startMonth, int startYear, int height) {
        this.list = new ArrayList<String>();
        application = DailyBreadApplication.getInstance();

        Calendar calendar = Calendar.getInstance();
        todayInMonth = calendar.get(Calendar.MONTH) + 1;
        todayInYear = calendar.get(Calendar.YEAR);
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        today = getCurrentDayOfMonth() + "-" + todayInMonth + "-" + todayInYear;
        Log.d(tag, "Today: " + today);

        printMonth(startMonth, startYear);
        // Divides the height by the number of rows (cells / 7) and subtracts 2; e.g. height 700
        // with 42 cells (six rows) gives 700*7/42 - 2 = 114.
        gridHeight = height * 7 / list.size() - 2;
    }

    // Days from start to the end
    public CalendarCellAdapter(int startMonth, int startYear, int endMonth, int endYear) {
        this.list = new ArrayList<String>();
        application = DailyBreadApplication.getInstance();

        Calendar calendar = Calendar.getInstance();
        todayInMonth = calendar.get(Calendar.MONTH) + 1;
        todayInYear = calendar.get(Calendar.YEAR);
        setCurrentDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        setCurrentWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
        Log.d(tag, "CurrentDate :" + todayInMonth + "/" + todayInYear);
        Log.d(tag, "CurrentDayOfMonth :" + getCurrentDayOfMonth());

        // In the same year every month from startMonth to endMonth is added. Otherwise the start
        // year runs from startMonth to December, middle years are whole, and the end year runs
        // from January to endMonth; e.g. 11/2023 to 2/2024 gives November, December, January,
        // February.
        if (startYear == endYear) {
            for (int monthIndex = startMonth; monthIndex <= endMonth; monthIndex++) {
                printMonth(monthIndex, endYear);
            }
        } else {
            for (int y = startYear; y <= endYear; y++) {
                if (y == endYear) {
                    for (int m = 1; m <= endMonth; m++) {
                        printMonth(m, y);
                    }
                } else if (y == startYear) {
                    for (int m = startMonth; m <= 12; m++) {
                        printMonth(m, y);
                    }
                } else {
                    for (int m = 1; m <= 12; m++) {
                        printMonth(m, y);
                    }
                }
            }
        }

        // Unlike the single-month constructor, this divides 706 by the row count;
        // UpdateLayoutHeight can replace the value later.
        gridHeight = 706 / (list.size() / 7);
    }

    /**
     * Uses the same row formula as the single-month constructor, and takes effect on cells bound
     * afterwards because getView reads gridHeight on every bind.
     */
    public void UpdateLayoutHeight(int height) {
        gridHeight = height * 7 / list.size() - 2;
    }

    private String getMonthAsString(int i) {
        return months[i];
    }

    private String getWeekDayAsString(int i) {
        return weekdays[i];
    }

    /**
     * Index is 0-based; February is 28 here and printMonth adds the leap day itself.
     */
    private int getNumberOfDaysOfMonth(int i) {
        return daysOfMonth[i];
    }

    public String getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Prints Month
     *
     * @param month
     * @param year
     */
    private void printMonth(int month, int year) {
        // The number of days to leave blank at
        // the start of this month.
        int leadSpaces;
        int daysPreviousMonth = 0;
        int previousMonth = 0;
        int previousYear = 0;
        int nextMonth = 0;
        int nextYear = 0;

        // month is 1-based (1 = January), while the arrays and GregorianCalendar take this 0-based
        // value.
        int currentMonth = month - 1;
        String currentMonthName = getMonthAsString(currentMonth);
        daysInMonth = getNumberOfDaysOfMonth(currentMonth);

        GregorianCalendar calendar = new GregorianCalendar(year, currentMonth, 1);

        // Days in Previous Month
        if (currentMonth == 11) {
            previousMonth = currentMonth - 1;
            daysPreviousMonth = getNumberOfDaysOfMonth(previousMonth);
            nextMonth = 0;
            previousYear = year;
            nextYear = year + 1;
        } else if (currentMonth == 0) {
            previousMonth = 11;
            previousYear = year - 1;
            nextYear = year;
            daysPreviousMonth = getNumberOfDaysOfMonth(previousMonth);
            nextMonth = 1;
        } else {
            previousMonth = currentMonth - 1;
            nextMonth = currentMonth + 1;
            previousYear = year;
            nextYear = year;
            daysPreviousMonth = getNumberOfDaysOfMonth(previousMonth);

        }

        // Compute how much to leave before before the first day of the
        // month.
        int currentWeekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        leadSpaces = currentWeekDay - 0;

        // calculate leap years
        if (calendar.isLeapYear(calendar.get(Calendar.YEAR)) && month == 2) {
            ++daysInMonth;// leap year
        }

        // Leading cells count back from the previous month's table length with color 0; e.g. with
        // 3 leading cells after a 31-day month they read 29, 30, 31.
        for (int i = 0; i < leadSpaces; i++) {
            // date/color/month/year
            list.add(String.valueOf((daysPreviousMonth - leadSpaces) + DAY_OFFSET + i) + "/0/" + getMonthAsString(previousMonth) + "/" + previousYear);
        }

        for (int i = 1; i <= daysInMonth; i++) {
            // Color stays 0 when parsing fails, and getView shows any cell whose color is 0 as an
            // empty padding cell.
            int color = 0;
            try {
                DailyBreadApplicationDatabase.ReadingSchedule schedule;
                Date cellDate = dateFormatter.parse(i + "-" + month + "-" + year);
                // Adding first stores the date's schedule index in the application's map, so the
                // lookup that follows reads from that map.
                application.addDailyReadingSchedule(cellDate);
                schedule = application.getDailyReadingSchedule(cellDate);
                color = schedule.color;
            } catch (ParseException e) {
                e.printStackTrace();
            }
            list.add(String.valueOf(i) + "/" + color + "/" + getMonthAsString(currentMonth) + "/" + year);
            if (i == 1 && month == todayInMonth && year == todayInYear) {
                currentDayItem = list.size();
            }
        }

        // 1st day of next month
        int nextDay = 1;
        for (int i = 0; i < list.size() % 7; i++) {
            list.add(String.valueOf(nextDay++) + "/0/" + getMonthAsString(nextMonth) + "/" + nextYear);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled cell, so every property set below must be reset for
        // each position.
        LinearLayout cellView = (LinearLayout) convertView;

        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cellView = (LinearLayout) inflater.inflate(R.layout.calendar_day_gridcell, parent, false);
        }

        // Applied on every bind so that a change made by UpdateLayoutHeight also reaches recycled
        // cells.
        cellView.getLayoutParams().height = gridHeight;
        cellView.requestLayout();

        // indicator and completeIndicator are reassigned on each call and refer only to the cell
        // being bound.
        indicator = (TextView) cellView.findViewById(R.id
                .calendar_day_indicator);
        completeIndicator = (ImageView) cellView.findViewById(R.id.mark_completed_indicator);

        TextView dayView = (TextView) cellView.findViewById(R.id.calendar_day_gridcell);
        dayView.setOnClickListener(this);

        // split cell entry: day/color/month/year
        String[] day_color = list.get(position).split("/");
        String day = day_color[0];
        String month = day_color[2];
        String year = day_color[3];
        // The key has the same day-month-year form as today and as the completion lookup, and
        // onClick reads it back from the tag.
        String key = day + "-" + month + "-" + year;
        dayView.setTag(key);
        // A recycled cell may have shown today, so its highlight is cleared first.
        dayView.setBackgroundColor(Color.TRANSPARENT);
        // Color 0 marks padding cells: grey indicator, no text, not clickable.
        if (day_color[1].equals("0")) {
            indicator.setBackgroundColor(Color.LTGRAY);
            completeIndicator.setVisibility(View.GONE);
            dayView.setText("");
            dayView.setClickable(false);
        } else {
            // The color segment is the schedule's color written as a decimal int and passed
            // straight to setBackgroundColor.
            indicator.setBackgroundColor(Integer.parseInt(day_color[1]));
            if (application.getDailyComplete(day + "-" + month + "-" + year)) {
                completeIndicator.setVisibility(View.VISIBLE);
            } else {
                completeIndicator.setVisibility(View.GONE);
            }
            dayView.setText(day);
            dayView.setTextColor(Color.BLACK);
            dayView.setClickable(true);
            if (key.equals(today))
                dayView.setBackgroundColor(Color.LTGRAY);
        }

        return cellView;
    }

    @Override
    public void onClick(View view) {
        String key = (String) view.getTag();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
        Date formatted;
        try {
            formatted = format.parse(key);
        } catch (ParseException e) {
            e.printStackTrace();
            // A key that fails to parse falls back to the current date.
            formatted = new Date();
        }
        // Date's getYear counts from 1900 and getMonth from 0, hence the adjustments.
        int year = formatted.getYear() + 1900;
        int month = formatted.getMonth() + 1;
        int day = formatted.getDate();

        // If the user data allows this date, DailyActivity opens with the key as DISPLAY_DAY.
        // Otherwise the listener, if one is set, receives the year and month joined with 年 and 月.
        if (DailyBreadApplication.getUserData().isArticleReadable(year, month, day)) {
            Intent intent = new Intent(view.getContext(), DailyActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("DISPLAY_DAY", key);
            view.getContext().startActivity(intent);
        } else {
            if (onContentAvailableListener != null) {
                onContentAvailableListener.onAvailableChecked(year + "年" + month + "月");
            }
        }
    }

    public int getCurrentDayOfMonth() {
        return currentDayOfMonth;
    }

    private void setCurrentDayOfMonth(int currentDayOfMonth) {
        this.currentDayOfMonth = currentDayOfMonth;
    }

    public void setCurrentWeekDay(int currentWeekDay) {
        this.currentWeekDay = currentWeekDay;
    }

    public int getCurrentWeekDay() {
        return currentWeekDay;
    }

    public int getCurrentDateItem() {
        return currentDayItem;
    }

    /**
     * Optional; with no listener, a click on a date that is not readable does nothing.
     */
    public void setOnContentAvailableListener(OnContentAvailableListener listener) {
        this.onContentAvailableListener = listener;
    }

    public interface OnContentAvailableListener {
        void onAvailableChecked(String msg);
    }
}
