/*
 * Shows the user's bookmarks and notes as two lists that share one screen, and only one list is
 * visible at a time. updateUI rebuilds the visible list from the user database, and the two
 * selection headers switch which one that is. onSyncFinished rebuilds both lists. Each row carries
 * a "dd-MM-yyyy" link string that the click handlers parse to open DailyActivity or to offer the
 * store prompt. The sync listener is registered in onResume and removed in onPause. onPause also
 * pushes a notes or bookmark sync when its dirty flag was set, for example after a note is deleted
 * with a long press.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.BreadListItem;
import com.dalletra.dailybread.item.BreadListViewHolder;
import com.dalletra.dailybread.item.NoteItem;
import com.dalletra.dailybread.util.DateString;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BookmarkNoteFragment extends BaseFragment implements SyncManager.OnSyncFinishedListener {
    private ListView bookmarkListView;
    private ListView noteListView;
    private TextView noteIndicator;
    private TextView bookmarkIndicator;

    private DailyBreadUserDatabase userData;
    private BookmarkListAdapter bookmarkAdapter;
    private NoteListAdapter noteAdapter;
    /**
     * Chooses which list updateUI fills and shows. It lives on the fragment rather than the view,
     * so the last selection is kept when onViewCreated runs again.
     */
    private boolean isShowBookmark = true;
    /**
     * Dirty flag for notes, set after a note is deleted and consumed in onPause, which triggers a
     * notes sync and clears it.
     */
    private boolean notesUpdated;
    /**
     * Dirty flag for bookmarks, checked and cleared in onPause in the same way as notesUpdated.
     */
    private boolean bookmarkUpdated = false;

    /**
     * Indeterminate, non-cancelable progress dialog created in onViewCreated. updateUI shows it
     * and dismisses it around each rebuild.
     */
    private ProgressDialog dialog;

    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_bookmark_note, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The order below matters: updateUI uses both adapters, both indicators and the dialog, so
        // all of them must exist before the first updateUI call.
        userData = DailyBreadApplication.getUserData();
        notesUpdated = false;
        bookmarkUpdated = false;
        bookmarkListView = (ListView) getView().findViewById(R.id.bookmark_list);
        noteListView = (ListView) getView().findViewById(R.id.note_list);

        bookmarkAdapter = new BookmarkListAdapter();
        bookmarkListView.setAdapter(bookmarkAdapter);
        bookmarkListView.setTextFilterEnabled(true);

        noteAdapter = new NoteListAdapter();
        noteListView.setAdapter(noteAdapter);
        noteListView.setTextFilterEnabled(true);


        // Sets the initial visibility from the remembered selection. updateUI then sets the same
        // visibility again along with the indicators.
        if (isShowBookmark) {
            noteListView.setVisibility(View.GONE);
            bookmarkListView.setVisibility(View.VISIBLE);
        } else {
            noteListView.setVisibility(View.VISIBLE);
            bookmarkListView.setVisibility(View.GONE);
        }

        // Passes the row's link text straight through as DISPLAY_DAY, without the availability
        // check that bookmark clicks do.
        noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TextView link = (TextView) view.findViewById(R.id.link);
                Intent intent = new Intent(getActivity(), DailyActivity.class);
                intent.putExtra("DISPLAY_DAY", link.getText().toString());
                startActivity(intent);
            }

        });

        bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The link text is "dd-MM-yyyy", so "05-03-2016" splits into day 5, month 3 and
                // year 2016. Parsing relies on the displayed text keeping that digit-and-hyphen
                // form after translation.
                TextView link = (TextView) view.findViewById(R.id.link);
                String[] parts = link.getText().toString().split("-");
                int day = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int year = Integer.parseInt(parts[2]);
                // The arguments are reordered to year, month, day for the database call. If the
                // article is not readable, the user gets the store prompt built from the year and
                // month instead of the article.
                boolean isArticleAvail = userData.isArticleReadable(year, month, day);
                if (isArticleAvail) {
                    Intent intent = new Intent(getActivity(), DailyActivity.class);
                    intent.putExtra("DISPLAY_DAY", link.getText().toString());
                    intent.putExtra("RESUME_TO_NOTE", false);
                    startActivity(intent);
                } else {
                    yesNoAlertToStore(TranslationManager.translate(R.string.store_prompt_title),
                            TranslationManager.translate(getString(R.string.store_prompt_title) + year
                            + TranslationManager.translate("年") + month + TranslationManager.translate("月")
                            + TranslationManager.translate(R.string.store_prompt)));
                }
            }

        });

        LinearLayout bookmarks = (LinearLayout) getView().findViewById(R.id.browse_bookmark_selection);
        // Each header only flips isShowBookmark and calls updateUI, which rebuilds and shows the
        // chosen list and moves the indicator.
        bookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowBookmark = true;
                updateUI("");
            }
        });

        LinearLayout notes = (LinearLayout) getView().findViewById(R.id.browse_note_selection);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowBookmark = false;
                updateUI("");
            }
        });

        bookmarkIndicator = (TextView) getView().findViewById(R.id.browse_bookmark_indicator);
        noteIndicator = (TextView) getView().findViewById(R.id.browse_note_indicator);

        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(TranslationManager.translate(R.string.loading_chin));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Shows the dialog before the first updateUI. updateUI dismisses it again once the list is
        // built.
        if (!dialog.isShowing()) {
            dialog.show();
        }

        updateUI("");

        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // Reports a screen view to the shared analytics tracker each time the view is created.
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.tab_bookmark_note));
        mTracker.setScreenName(getString(R.string.tab_bookmark_note));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) getView().findViewById(R.id.browse_bookmark)).
                setText(TranslationManager.translate(R.string.tab_bookmark));
        ((TextView) getView().findViewById(R.id.browse_note)).
                setText(TranslationManager.translate(R.string.tab_note));
        updateUI("");
        DailyBreadApplication dailyBreadApplication = DailyBreadApplication.getInstance();
        // Paired with the removal in onPause, so onSyncFinished only arrives while the fragment is
        // resumed.
        dailyBreadApplication.getSyncMan().addOnSyncFinishedListener(this);
        String localNotesRev = dailyBreadApplication.getPreferences().getString(
                "local_notes_rev", "");
        String localBookmarkRev = dailyBreadApplication.getPreferences().getString(
                "local_bookmark_rev", "");
        String localProgressRev = dailyBreadApplication.getPreferences().getString(
                "local_progress_rev", "");

        // A missing preference reads as the default empty string, so each kind of data (notes,
        // bookmarks, progress) with no stored local revision gets its own sync request.
        if ("".equals(localNotesRev)) {
            dailyBreadApplication.getSyncMan().syncNotesData(true);
        }
        if ("".equals(localBookmarkRev)) {
            dailyBreadApplication.getSyncMan().syncBookmarkData(true);
        }
        if ("".equals(localProgressRev)) {
            dailyBreadApplication.getSyncMan().syncProgressData(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DailyBreadApplication dailyBreadApplication = DailyBreadApplication.getInstance();
        // Unregisters before any sync is started below, so the syncs triggered here do not call
        // back into this paused fragment.
        dailyBreadApplication.getSyncMan().removeOnSyncFinishedListener(this);
        if (notesUpdated) {
            DailyBreadApplication.getInstance().getSyncMan().syncNotesData(true);
            notesUpdated = false;
        }
        if (bookmarkUpdated) {
            DailyBreadApplication.getInstance().getSyncMan().syncBookmarkData(true);
            bookmarkUpdated = false;
        }
    }

    @Override
    void updateUI(String query) {
        showProgressDialog();
        // The link format here must match the "dd-MM-yyyy" parsing done in the click and delete
        // handlers. For example, 5 March 2016 becomes "05-03-2016".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        if (!isShowBookmark) {
            List<NoteItem> noteItems = userData.getAllNotes();
            noteAdapter.resetAll();
            for (NoteItem noteItem : noteItems) {
                // A note row uses the weekday date display as its title, the verse as line1 and
                // the note text as line2.
                BreadListItem item = new BreadListItem(DateString.displayInChineseWithWeekday(noteItem.date), noteItem.verse,
                        noteItem.text, noteItem.color);
                item.link = dateFormat.format(noteItem.date);
                noteAdapter.addItem(item);
            }
            noteListView.setVisibility(View.VISIBLE);
            noteIndicator.setVisibility(View.VISIBLE);
            bookmarkListView.setVisibility(View.GONE);
            bookmarkIndicator.setVisibility(View.INVISIBLE);
        } else {
            List<BookmarkItem> bookmarkItems = userData.getAllBookmarkItems();
            bookmarkAdapter.resetAll();
            for (BookmarkItem bookmarkItem : bookmarkItems) {
                // A bookmark row uses the book as its title, the bookmark title as line1 and the
                // weekday date display as line2, a different layout from note rows.
                BreadListItem item = new BreadListItem(bookmarkItem.book, bookmarkItem.title,
                        DateString.displayInChineseWithWeekday(bookmarkItem.date), bookmarkItem.color);
                item.link = dateFormat.format(bookmarkItem.date);
                bookmarkAdapter.addItem(item);
            }
            noteListView.setVisibility(View.GONE);
            noteIndicator.setVisibility(View.INVISIBLE);
            bookmarkListView.setVisibility(View.VISIBLE);
            bookmarkIndicator.setVisibility(View.VISIBLE);
        }
        // The null check guards the dismiss, though showProgressDialog above has already used the
        // dialog without one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        notifiedUIUpdated();
    }

    /**
     * Activity.runOnUiThread runs the action at once when called on the UI thread. So when
     * updateUI is called from a UI callback, the dialog is shown before the rebuild and dismissed
     * at its end.
     */
    private void showProgressDialog() {
        getActivity().runOnUiThread(new Runnable() { // the dialog must be shown on the UI thread
                    public void run() {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }
                }
        );
    }

    @Override
    void notifiedUIUpdated() {
        // Both adapters are notified even though updateUI refilled only one of them.
        bookmarkAdapter.notifyDataSetChanged();
        noteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSyncFinished() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        List<NoteItem> noteItems = userData.getAllNotes();
        noteAdapter.resetAll();
        for (NoteItem noteItem : noteItems) {
            BreadListItem item = new BreadListItem(DateString.displayInChineseWithWeekday(noteItem.date), noteItem.verse,
                    noteItem.text, noteItem.color);

            item.link = dateFormat.format(noteItem.date);
            noteAdapter.addItem(item);
        }
        noteAdapter.notifyDataSetChanged();

        List<BookmarkItem> bookmarkItems = userData.getAllBookmarkItems();
        bookmarkAdapter.resetAll();
        for (BookmarkItem bookmarkItem : bookmarkItems) {
            BreadListItem item = new BreadListItem(bookmarkItem.book, bookmarkItem.title,
                    DateString.displayInChineseWithWeekday(bookmarkItem.date), bookmarkItem.color);
            item.link = dateFormat.format(bookmarkItem.date);
            bookmarkAdapter.addItem(item);
        }
        bookmarkAdapter.notifyDataSetChanged();
    }

    /**
     * Backs the note list; its rows open the day and delete its note on a long press.
     */
    private class NoteListAdapter extends BaseAdapter {
        private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();
        private LayoutInflater mInflater;

        public NoteListAdapter() {
            super();
            // The inflater comes from the hosting activity, so the adapter must be built while the
            // fragment is attached, as it is in onViewCreated.
            mInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public void resetAll() {
            items.clear();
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
        public View getView(final int itemPosition, View convertView, ViewGroup parent) {
            BreadListViewHolder holder;

            // Reuses recycled rows. A new row has its child views looked up once and stored in a
            // holder tag, and a recycled row gets the holder back from its tag.
            if (convertView == null) {
                holder = new BreadListViewHolder();
                convertView = mInflater.inflate(R.layout.item_bread_list, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.color = (TextView) convertView.findViewById(R.id.color);
                holder.line1 = (TextView) convertView.findViewById(R.id.line1);
                holder.line2 = (TextView) convertView.findViewById(R.id.line2);
                holder.link = (TextView) convertView.findViewById(R.id.link);
                convertView.setTag(holder); //binding the item + view(holder)
            } else {
                holder = (BreadListViewHolder) convertView.getTag(); //viewHolder which stores the views in the list_row
            }

            final BreadListItem item = items.get(itemPosition); //this is your object which stores data.

            if (itemPosition >= items.size()) return convertView;
            // The note text in line2 is shown untranslated and in dark grey, while the title,
            // line1 and link go through TranslationManager.
            holder.title.setText(TranslationManager.translate(item.title));
            holder.color.setBackgroundColor(item.color);
            holder.line1.setText(TranslationManager.translate(item.line1));
            holder.line2.setText(item.line2);
            holder.line2.setTextColor(getResources().getColor(R.color.dark_grey));
            holder.link.setText(TranslationManager.translate(item.link));

            // Each bind attaches fresh listeners that capture this row's item and its position at
            // bind time.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(TranslationManager.translate("你確定要刪除" + item.title + "的筆記？"))
                                    .setPositiveButton(TranslationManager.translate("刪除"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

                                                    try {
                                                        // The note is found again by parsing the row's
                                                        // "dd-MM-yyyy" link back into a Date. If parsing
                                                        // fails, nothing is deleted, the list is left as it
                                                        // is and the handler returns before its own dismiss
                                                        // call.
                                                        Date date = sdf.parse(item.link);
                                                        DailyBreadApplication.getUserData().deleteNote(date);
                                                        // Removes the row by the position captured when the
                                                        // row was bound, then refreshes the list. Setting
                                                        // notesUpdated makes onPause push the change with a
                                                        // notes sync.
                                                        items.remove(itemPosition);
                                                        notifyDataSetChanged();
                                                        notesUpdated = true;
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                        return;
                                                    }

                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton(TranslationManager.translate("取消"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    // Returning true consumes the long press, so it does not also count as a
                    // click.
                    return true;
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses item.link directly rather than the displayed text. It splits
                    // "dd-MM-yyyy" into day, month and year, then checks readability in year,
                    // month, day order.
                    String[] parts = item.link.split("-");
                    int day = Integer.parseInt(parts[0]);
                    int month = Integer.parseInt(parts[1]);
                    int year = Integer.parseInt(parts[2]);
                    boolean isArticleAvail = userData.isArticleReadable(year, month, day);
                    if (isArticleAvail) {
                        Intent intent = new Intent(getActivity(), DailyActivity.class);
                        intent.putExtra("DISPLAY_DAY", item.link);
                        // RESUME_TO_NOTE is true while the note list is shown, which asks
                        // DailyActivity to resume to the note. The bookmark list's click listener
                        // passes false instead.
                        intent.putExtra("RESUME_TO_NOTE", !isShowBookmark);
                        startActivity(intent);
                    } else {
                        yesNoAlertToStore(TranslationManager.translate(R.string.store_prompt_title),
                                TranslationManager.translate(getString(R.string.store_prompt_title) + year
                                + "年" + month + "月" + getString(R.string.store_prompt)));
                    }
                }
            });
            return convertView;
        }
    }


    /**
     * Backs the bookmark list with the same row layout as the note list. It adds no per-row
     * listeners, so taps are handled by the list's item click listener set in onViewCreated.
     */
    private class BookmarkListAdapter extends BaseAdapter {
        private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();
        private LayoutInflater mInflater;

        public BookmarkListAdapter() {
            super();
            mInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public void resetAll() {
            items.clear();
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
            BreadListViewHolder holder;

            // Uses the same holder-based row reuse as NoteListAdapter.getView.
            if (convertView == null) {
                holder = new BreadListViewHolder();
                convertView = mInflater.inflate(R.layout.item_bread_list, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.color = (TextView) convertView.findViewById(R.id.color);
                holder.line1 = (TextView) convertView.findViewById(R.id.line1);
                holder.line2 = (TextView) convertView.findViewById(R.id.line2);
                holder.link = (TextView) convertView.findViewById(R.id.link);
                convertView.setTag(holder); //binding the item + view(holder)
            } else {
                holder = (BreadListViewHolder) convertView.getTag(); //viewHolder which stores the views in the list_row
            }

            final BreadListItem item = items.get(position); //this is your object which stores data.

            if (position >= items.size()) return convertView;

            holder.title.setText(TranslationManager.translate(item.title));
            holder.line1.setText(TranslationManager.translate(item.line1));
            // All three text lines are translated here, including the date display in line2. The
            // note adapter, by contrast, leaves its line2 untranslated.
            holder.line2.setText(TranslationManager.translate(item.line2));
            holder.link.setText(TranslationManager.translate(item.link));
            holder.color.setBackgroundColor(item.color);

            return convertView;
        }
    }

}
