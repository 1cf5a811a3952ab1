/*
 * Lists the daily entries found in the schedule files passed in the intent, filtered by the book
 * name taken from the title and by the chapter from the intent. It parses every file once in
 * onCreate and fills three lists in step: the entries, a color for each entry and the year of each
 * entry. The adapter reads those lists by the same position. Tapping an entry either opens it or
 * offers the store for its quarter. The sync and update callbacks do nothing.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase;
import com.dalletra.dailybread.util.DailySevenStepsParser;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.util.ArrayList;
import java.util.List;

public class DBContentActivity extends BaseTabActivity implements SyncManager.OnSyncFinishedListener {
    public static final String INTENT_KEY_STRING_TITLE = "title";
    public static final String INTENT_KEY_ARRAY_SCHEDULE = "schedule";
    public static final String INTENT_KEY_INT_CHAPTER = "chapter";

    /**
     * Must be present in the intent, because onCreate loops over it straight away.
     */
    private ArrayList<DailyBreadApplicationDatabase.ReadingSchedule> scheduleList;
    private List<DailySevenStepsParser.DailySevenStepsContent> contentList = new ArrayList<DailySevenStepsParser.DailySevenStepsContent>();
    /**
     * colorList and yearInfoList always grow with contentList, one value per entry, so index i in
     * all three lists refers to the same entry.
     */
    private List<Integer> colorList = new ArrayList<Integer>();
    private List<Integer> yearInfoList = new ArrayList<Integer>();

    private int chapterIndex;
    private String title;
    private String bookname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_selected_content);

        Intent intent = getIntent();
        title = intent.getStringExtra(INTENT_KEY_STRING_TITLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(title));

        // Book name is the text before the first digit from 1 to 9. For example, "Name12" gives
        // "Name".
        bookname = title.split("[1-9]")[0];
        scheduleList = (ArrayList<DailyBreadApplicationDatabase.ReadingSchedule>) intent.getSerializableExtra(INTENT_KEY_ARRAY_SCHEDULE);
        // The chapter defaults to -1 when absent. It is passed as is to the parser.
        chapterIndex = getIntent().getIntExtra(INTENT_KEY_INT_CHAPTER, -1);

        ListView list = findViewById(R.id.filter_content_list);
        contentList.clear();
        colorList.clear();
        yearInfoList.clear();

        for(DailyBreadApplicationDatabase.ReadingSchedule schedule : scheduleList) {
            final List<DailySevenStepsParser.DailySevenStepsContent> dailySevenStepsContentList = DailySevenStepsParser.parseAllContentInFile(this, schedule.filename, bookname, chapterIndex);
            contentList.addAll(dailySevenStepsContentList);
            for (int i=0; i<dailySevenStepsContentList.size(); i++) {
                colorList.add(schedule.color);
                // The first four characters of startDay are read as the year, so startDay has to
                // begin with a four-digit year.
                int year = Integer.parseInt(schedule.startDay.substring(0, 4));
                yearInfoList.add(year);
            }
        }

        // With no entries, the list is hidden and the empty view is shown. The adapter is still
        // set, but with a count of 0.
        if(contentList.size() == 0){
            list.setVisibility(View.GONE);
            findViewById(R.id.empty_list).setVisibility(View.VISIBLE);
        }

        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return contentList.size();
            }

            @Override
            public Object getItem(int position) {
                return contentList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final Context context = parent.getContext();

                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(context);
                    v = vi.inflate(R.layout.item_bread_list, parent, false);
                }

                final DailySevenStepsParser.DailySevenStepsContent content = contentList.get(position);
                final int year = yearInfoList.get(position);

                v.findViewById(R.id.color).setBackgroundColor(colorList.get(position));

                TextView t = v.findViewById(R.id.title);
                t.setText(TranslationManager.translate(content.getTodayBibleVerse()));

                t = v.findViewById(R.id.line1);
                t.setText(TranslationManager.translate(content.getTitle()));

                t = v.findViewById(R.id.line2);
                // line2 shows the year followed by the entry's date text, with its spaces removed.
                t.setText(TranslationManager.translate(year + context.getString(R.string.year) + content.getDateInfo().replace(" ", "")));

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Splits the raw date text on either the month word or the day word. The
                        // first two pieces are read as month and day only when the split gives
                        // more than two pieces, and otherwise the tap is ignored.
                        String[] dateString = content.getDateInfo().split(context.getString(R.string.month) + "|" + context.getString(R.string.day));
                        int month;
                        int day;
                        if (dateString.length > 2) {
                            month = Integer.parseInt(dateString[0]);
                            day = Integer.parseInt(dateString[1]);
                            checkAndLaunchContent(year, month, day);
                        }
                    }
                });
                return v;
            }
        });
    }

    @Override
    public void onSyncFinished() { }

    @Override
    void updateUI(String date) { }

    @Override
    void notifiedUIUpdated() { }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkAndLaunchContent(int year, int month, int date) {
        // The date is built as day-month-year with no zero padding, for example "5-3-2017".
        final String date2Display = date + "-" + month + "-" + year;
        if(DailyBreadApplication.getUserData().isArticleReadable(year, month, date)) {
            Intent intent = new Intent(DBContentActivity.this, DailyActivity.class);
            intent.putExtra("DISPLAY_DAY", date2Display);
            startActivity(intent);
        } else {
            // Quarter of the year for the store prompt: month 5 gives (4 / 3) + 1 = 2.
            int season = ((month - 1) / 3) + 1;
            yesNoAlertToStore
                    (TranslationManager.translate(R.string.store_prompt_title),
                            TranslationManager.translate(R.string.store_prompt_title) + year + TranslationManager.translate(R.string.year) + month + TranslationManager.translate(R.string.month) + TranslationManager.translate(R.string.store_prompt), year, season);
        }
    }
}
