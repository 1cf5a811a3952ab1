/*
 * Shows the reading material for one Bible book or one author, picking the mode from the launch
 * intent and reading the matching Serializable from the data extra. Book mode lists the book's
 * reference files plus a grid of chapter numbers; author mode lists the author's distinct
 * reference files plus the dated readings the author wrote. Taps on chapters and readings open
 * DBContentActivity. Taps on reference files go through validateReference, which checks the user's
 * access for the start date and then opens an HTML page or hands a PDF to an outside viewer.
 * Nothing here refreshes the views after onCreate builds them.
 */
package com.dalletra.dailybread.tabs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.Author;
import com.dalletra.dailybread.database.BibleBook;
import com.dalletra.dailybread.database.DailyBreadApplicationDatabase.ReadingSchedule;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.util.DateString;
import com.dalletra.dailybread.util.FileUtils;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible to display the filtered content browsing by bible books or author.
 */
public class DBFilteredActivity extends BaseTabActivity implements SyncManager.OnSyncFinishedListener {

    /**
     * Intent extra key for the filter mode; callers put INTENT_MODE_BIBLE_BOOK or
     * INTENT_MODE_AUTHOR under it, and the data extra must then hold a BibleBook or an Author to
     * match.
     */
    public static final String INTENT_KEY_INT_MODE = "mode";
    public static final int INTENT_MODE_BIBLE_BOOK = 0;
    public static final int INTENT_MODE_AUTHOR = 1;
    /**
     * Book name compared against in the content list to label a chapter range with R.string.piece
     * instead of R.string.chapter.
     */
    private static final String BOOK_PALSM = "詩篇";
    /**
     * Book name form that the content list rewrites to BOOK_JN_V2 before display.
     */
    private static final String BOOK_JN_V1 = "約翰壹、貳、叁書";
    private static final String BOOK_JN_V2 = "約翰一、二、三書";
    public static final String INTENT_KEY_DATA = "data";

    private String referenceFile;
    /**
     * Mode read once in onCreate; only INTENT_MODE_AUTHOR selects the author view.
     */
    private int filterMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_filtered_content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A missing mode extra defaults to book mode, and any value other than INTENT_MODE_AUTHOR
        // also falls to the book branch.
        filterMode = getIntent().getIntExtra(INTENT_KEY_INT_MODE, INTENT_MODE_BIBLE_BOOK);
        if (filterMode == INTENT_MODE_AUTHOR) {
            // The cast throws ClassCastException if the caller's data extra does not match the
            // mode.
            Author author = (Author) getIntent().getSerializableExtra(INTENT_KEY_DATA);
            initFilterbyAuthor(author);
        } else {
            BibleBook bibleBook = (BibleBook) getIntent().getSerializableExtra(INTENT_KEY_DATA);
            initFilterbyBook(bibleBook);
        }
    }

    /**
     * Fills the reference list and chapter grid for one book. The reference list is built from the
     * book's own schedules, with titles looked up in the database's file-to-title map, and the
     * chapter grid is inflated row by row until every chapter has a cell.
     */
    private void initFilterbyBook(BibleBook book) {
        getSupportActionBar().setTitle(TranslationManager.translate(book.getName()));

        final List<ReadingSchedule> refScheduleList = book.getReferenceSchedule();
        final HashMap<String,String> referenceMap = DailyBreadApplication.getInstance()
                .getDatabase().getReferenceFileMap();

        TextView referenceHeader = (TextView) findViewById(R.id.filter_reference);
        ListView referenceList = (ListView) findViewById(R.id.filter_reference_list);
        TextView chapterHeader = (TextView) findViewById(R.id.filter_chapter);
        chapterHeader.setVisibility(View.VISIBLE);
        chapterHeader.setText(TranslationManager.translate(R.string.filter_chapter));

        // The header and list are made visible only when the book has reference schedules;
        // otherwise they keep the layout's visibility and the adapter still reports zero rows.
        if (!refScheduleList.isEmpty()) {
            referenceHeader.setVisibility(View.VISIBLE);
            referenceHeader.setText(TranslationManager.translate(R.string.filter_reference));
            referenceList.setVisibility(View.VISIBLE);
        }

        referenceList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return refScheduleList.size();
            }

            @Override
            public Object getItem(int position) {
                return refScheduleList.get(position).referenceFile;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView recycles rows, so each bind must set both the text and the click
                // handler again.
                if (convertView==null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reference_title, parent, false);
                }
                final ReadingSchedule schedule = refScheduleList.get(position);
                // A schedule whose file has no entry in the map gives null here and is shown as a
                // blank row that cannot be tapped.
                String title = referenceMap.get(schedule.referenceFile);
                TextView textView = (TextView) convertView.findViewById(R.id.reference_title);
                if (title != null) {
                    textView.setText(TranslationManager.translate(title));
                    // The file name is resolved at bind time: getReferenceFilename may swap "-TC."
                    // for "-SC.", then TranslationManager maps the result further.
                    final String refFilename = TranslationManager.translateResourceFile(getReferenceFilename(schedule.referenceFile));
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // startDay and endDay are read as eight-digit yyyyMMdd strings; the
                            // start supplies year, month and day, the end only month and day, and
                            // a shorter string throws StringIndexOutOfBoundsException on the tap.
                            validateReference(refFilename,
                                    Integer.parseInt(schedule.startDay.substring(0, 4)),
                                    Integer.parseInt(schedule.startDay.substring(4, 6)),
                                    Integer.parseInt(schedule.startDay.substring(6, 8)),
                                    Integer.parseInt(schedule.endDay.substring(4, 6)),
                                    Integer.parseInt(schedule.endDay.substring(6, 8)));
                        }
                    });
                } else {
                    // A recycled row must not keep the title and the tap of the row it showed.
                    textView.setText("");
                    convertView.setOnClickListener(null);
                }
                return convertView;
            }
        });

        // Each inflated row contributes as many chapter cells as it has TextView children,
        // numbered consecutively across rows.
        TableLayout table = (TableLayout) findViewById(R.id.filter_chapter_table);
        table.setVisibility(View.VISIBLE);
        int count = 0;
        // The do-while builds at least one row, so a book with zero chapters still gets one row
        // whose cells are all invisible. Example: with 4 text cells per row and 10 chapters, rows
        // hold 1-4, 5-8 and 9-10 with the last two cells hidden, and count ends at 12, which stops
        // the loop.
        do {
            TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.table_row_book_chapter, table, false);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof TextView) {
                    TextView cell = (TextView) row.getChildAt(i);
                    if (count >= book.getChapterNum()) {
                        // INVISIBLE rather than GONE keeps the empty cells' space, so the last
                        // row's columns line up with the rows above.
                        cell.setVisibility(View.INVISIBLE);
                    } else {
                        cell.setText((count+1)+"");
                        // Copied into a final local so the listener captures this cell's chapter
                        // and not the changing count.
                        final int chapter = count+1;
                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The title joins the untranslated book name, the chapter number
                                // and the chapter suffix string; DBContentActivity receives the
                                // whole book schedule plus the chapter to show.
                                StringBuffer title = new StringBuffer();
                                title.append(book.getName())
                                     .append(chapter)
                                     .append(v.getContext().getResources().getString(R.string.chapter));
                                Intent intent = new Intent(DBFilteredActivity.this, DBContentActivity.class);
                                intent.putExtra("title", title.toString())
                                      .putExtra("schedule", book.getSchedule())
                                      .putExtra("chapter", chapter);
                                startActivity(intent);
                            }
                        });
                    }
                    // count advances for hidden cells too, which is what ends the loop once a row
                    // passes the chapter count.
                    count++;
                }
            }
            table.addView(row, new TableLayout.LayoutParams(
                    LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        } while (count < book.getChapterNum());
    }

    /**
     * Fills the author view from the app-wide schedule list; the author's reference indices and
     * schedule indices both point into that list, so each must be a valid position in it or get()
     * throws.
     */
    private void initFilterbyAuthor(Author author) {
        getSupportActionBar().setTitle(TranslationManager.translate(author.getName()));
        final List<ReadingSchedule> scheduleList = DailyBreadApplication.getInstance().getAllReadingSchedule();

        TextView referenceHeader = (TextView) findViewById(R.id.filter_reference);
        ListView referenceList = (ListView) findViewById(R.id.filter_reference_list);
        // Several schedules can share one reference file, and uniqueList keeps one index per file
        // so each file is listed once.
        final List<Integer> referenceList2 = uniqueList(scheduleList, author.getReferenceList());
        if (!referenceList2.isEmpty()) {
            referenceHeader.setVisibility(View.VISIBLE);
            referenceHeader.setText(TranslationManager.translate(R.string.filter_reference));
            referenceList.setVisibility(View.VISIBLE);
        }
        referenceList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return referenceList2.size();
            }

            @Override
            public Object getItem(int position) {
                return referenceList2.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView==null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reference_title, parent, false);
                }
                // The row position maps through referenceList2 to an index in scheduleList.
                final ReadingSchedule schedule = scheduleList.get(referenceList2.get(position));
                TextView textView = (TextView) convertView.findViewById(R.id.reference_title);
                // Unlike book mode, the title comes from the schedule itself, so every row here
                // gets a click handler.
                String title = TranslationManager.translate(schedule.referenceFileTitle);
                textView.setText(title);
                final String refFilename = TranslationManager.translateResourceFile(getReferenceFilename(schedule.referenceFile));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateReference(refFilename,
                                Integer.parseInt(schedule.startDay.substring(0, 4)),
                                Integer.parseInt(schedule.startDay.substring(4, 6)),
                                Integer.parseInt(schedule.startDay.substring(6, 8)),
                                Integer.parseInt(schedule.endDay.substring(4, 6)),
                                Integer.parseInt(schedule.endDay.substring(6, 8)));
                    }
                });
                return convertView;
            }
        });

        // Second list: each of the author's readings, shown with its book and chapter range and
        // its date span.
        TextView contentHeader = (TextView) findViewById(R.id.filter_content);
        ListView contentList = (ListView) findViewById(R.id.filter_content_list);
        final List<Integer> indexList = author.getScheduleList();
        if (!indexList.isEmpty()) {
            contentHeader.setVisibility(View.VISIBLE);
            contentHeader.setText(TranslationManager.translate(R.string.filter_content));
            contentList.setVisibility(View.VISIBLE);
        }
        contentList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return indexList.size();
            }

            @Override
            public Object getItem(int position) {
                return scheduleList.get(indexList.get(position));
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Context context = parent.getContext();
                if (convertView==null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_filter_details, parent, false);
                }

                final ReadingSchedule schedule = scheduleList.get(indexList.get(position));
                TextView textView = (TextView) convertView.findViewById(R.id.filter_name);
                StringBuffer bookName = new StringBuffer();
                // The display name swaps BOOK_JN_V1 for BOOK_JN_V2, while the BOOK_PALSM test
                // below still reads the unswapped bookName.
                String name = schedule.bookName.replace(BOOK_JN_V1, BOOK_JN_V2);
                bookName.append(name);
                // A single-chapter reading shows only the book name; a span appends start～end plus
                // the R.string.piece suffix for BOOK_PALSM or the R.string.chapter suffix for any
                // other book.
                if (!schedule.startChapter.equals(schedule.endChapter)) {
                    if (schedule.bookName.equals(BOOK_PALSM)) {
                        bookName.append(schedule.startChapter)
                                .append("～")
                                .append(schedule.endChapter)
                                .append(context.getString(R.string.piece));
                    } else {
                        bookName.append(schedule.startChapter)
                                .append("～")
                                .append(schedule.endChapter)
                                .append(context.getString(R.string.chapter));
                    }
                }
                textView.setText(TranslationManager.translate(bookName.toString()));
                textView = (TextView) convertView.findViewById(R.id.filter_supplementary);
                StringBuffer date = new StringBuffer();
                date.append(DateString.displayInChinese(schedule.startDay))
                    .append(" " + context.getString(R.string.to) + " ").append(DateString.displayInChinese(schedule.endDay));
                textView.setText(TranslationManager.translate(date.toString()));
                // The activity title is the untranslated name built above, while the row shows the
                // translated form.
                final String title = bookName.toString();
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // DBContentActivity takes a list of schedules, so the single reading is
                        // wrapped in an ArrayList, which also lets it travel as a Serializable
                        // extra.
                        ArrayList<ReadingSchedule> list = new ArrayList<>();
                        list.add(schedule);
                        Intent intent = new Intent(DBFilteredActivity.this, DBContentActivity.class);
                        intent.putExtra("title", title)
                                .putExtra("schedule", list);
                        startActivity(intent);
                    }
                });

                return convertView;
            }
        });
    }

    /**
     * Picks the simplified-Chinese variant of a reference file by its name, e.g. "notes-TC.pdf"
     * becomes "notes-SC.pdf"; names without "-TC." and other language settings pass through
     * unchanged.
     */
    private String getReferenceFilename(String filename) {
        // 2012 is the simplified Chinese language type
        if (TranslationManager.getLanguageTypeFromPref() == TranslationManager.SIMPLIFIED_CHINESE &&
                filename.contains("-TC.")) {
            filename = filename.replace("-TC.","-SC.");
        }

        return filename;
    }


    /**
     * Opens a reference file if the user may read it, and otherwise offers the store. A range
     * within one month is checked against its start date, while a range whose start and end months
     * differ is always allowed. HTML names open in BookSuppActivity; any other name is loaded as a
     * PDF through FileUtils and shared with a viewer by content URI.
     */
    private void validateReference(String filename, int yyyy, int mm1, int dd1, int mm2, int dd2) {
        Log.d("DEBUG", "Verify: " + yyyy + "/" + mm1 + "/" + dd1 + " - " + mm2 + "/" + dd2);

        DailyBreadUserDatabase db = DailyBreadApplication.getUserData();
        boolean permissionToView;

        if (mm1 == mm2) {
            permissionToView = db.isArticleReadable(yyyy, mm1, dd1);
        } else {
            permissionToView = true;
        }

        if (permissionToView) {
            try {
                if (filename.endsWith("html")) {
                    Intent intent = new Intent(this, BookSuppActivity.class);
                    intent.putExtra("filename", filename);
                    startActivity(intent);
                } else {
                    File reference = FileUtils.loadPdf(this, filename);
                    // The FileProvider authority comes from resources and must match the provider
                    // the app declares; the read-grant flag lets the outside viewer open the URI.
                    Uri uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), reference);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/pdf");
                    startActivity(intent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ActivityNotFoundException e) {
                Log.e("DEBUG", "Activity not found: " + e);
            }
        } else {
            // Converts the month to a calendar quarter for the store offer: months 1-3 give 1,
            // month 5 gives (4/3)+1 = 2, and month 12 gives (11/3)+1 = 4.
            int quarter = (( mm1-1 )/3) + 1;
            yesNoAlertToStore(TranslationManager.translate(R.string.store_prompt_title),
                    TranslationManager.translate(R.string.store_prompt_title) + yyyy + TranslationManager.translate(R.string.year)
                            + mm1 + TranslationManager.translate(R.string.month) + TranslationManager.translate(R.string.store_prompt), yyyy, quarter);
        }
    }

    /**
     * Returns the indices of referenceList in their order, dropping any whose schedule's
     * referenceFile was already seen. Example: if indices 3 and 7 share a file and 5 has another,
     * [3, 5, 7] becomes [3, 5].
     */
    private List<Integer> uniqueList(List<ReadingSchedule> scheduleList, List<Integer> referenceList) {

        List<Integer> referenceList2 = new ArrayList<>();
        List<String> checkList = new ArrayList<>();
        for (Integer i : referenceList) {
            if (!checkList.contains(scheduleList.get(i).referenceFile)) {
                checkList.add(scheduleList.get(i).referenceFile);
                referenceList2.add(i);
            }
        }
        return referenceList2;
    }

    /**
     * Has no effect here, because this screen builds its lists once in onCreate.
     */
    @Override
    void updateUI(String filterWord) {

    }

    /**
     * Has no effect here either; no state on this screen changes after onCreate.
     */
    @Override
    void notifiedUIUpdated() {

    }

    /**
     * Sync completion does not rebuild this screen.
     */
    @Override
    public void onSyncFinished() {

    }
}
