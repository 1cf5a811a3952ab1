/*
 * Lets the user browse either by Bible book or by author, switching between two inflated views
 * inside one container. The two selector bars set browseByBibleBook and call initView, which
 * inflates the chosen view on first use, caches it in a field and swaps it into contentLayout. The
 * book view becomes a grid of book cells and the author view a list, and a tap on either opens
 * DBFilteredActivity in the matching mode. Creating the view also reports a screen view to Google
 * Analytics.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.Author;
import com.dalletra.dailybread.database.BibleBook;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.util.HashMap;
import java.util.List;

/**
 * This fragment is responsible to display the list of books and author as directories and
 * forward the user to the book list and author list interface.
 */
public class DBSortedFragment extends BaseFragment implements SyncManager.OnSyncFinishedListener {

    private LinearLayout contentLayout;
    /**
     * Cached inflated views, created on first selection and reused on later switches;
     * onViewCreated resets both to null so a recreated fragment view inflates fresh ones.
     */
    private LinearLayout contentByBibleBookLayout, contentByAuthorLayout;
    /**
     * Decides which of the two views initView shows; the book view is the default.
     */
    private boolean browseByBibleBook;
    private BaseAdapter authorListAdapter;

    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_browse_sorted_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Container that holds one of the two browse views at a time.
        contentLayout = (LinearLayout) getView().findViewById(R.id.browse_content_main_layout);

        contentByBibleBookLayout = null;
        contentByAuthorLayout = null;

        LinearLayout selBible = (LinearLayout) getView().findViewById(R.id.browse_bible_book_selection);
        selBible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseByBibleBook = true;
                // The indicators mark the active selector; only their visibility changes, so each
                // keeps its place in the layout.
                getView().findViewById(R.id.browse_bible_book_indicator).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.browse_author_indicator).setVisibility(View.INVISIBLE);
                initView();
            }
        });

        LinearLayout selAuthor = (LinearLayout) getView().findViewById(R.id.browse_author_selection);
        selAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                browseByBibleBook = false;
                getView().findViewById(R.id.browse_bible_book_indicator).setVisibility(View.INVISIBLE);
                getView().findViewById(R.id.browse_author_indicator).setVisibility(View.VISIBLE);
                initView();
            }
        });
        // The book view is shown first, before any selector is tapped.
        browseByBibleBook = true;
        initView();

        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.tab_sort));
        mTracker.setScreenName(getString(R.string.tab_sort));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Swaps in the view for the current mode and binds it. It runs on every selector tap, so the
     * book cells are translated and given new click listeners each time, and the author list gets
     * a fresh adapter over the current author list.
     */
    private void initView() {
        LayoutInflater  mInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (browseByBibleBook) {
            if (contentByBibleBookLayout == null) {
                // Inflated with no parent, so its layout params come from the addView call below.
                contentByBibleBookLayout = (LinearLayout) mInflater.inflate(R.layout.view_content_by_bible,
                        null);
            }
            // Clearing first means switching modes never stacks both views in the container.
            contentLayout.removeAllViews();
            contentLayout.addView(contentByBibleBookLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) getView().findViewById(R.id.title_old_testament)).setText(TranslationManager.translate(R.string.view_old_testament));
            ((TextView) getView().findViewById(R.id.title_new_testament)).setText(TranslationManager.translate(R.string.view_new_testament));
            final HashMap<String, BibleBook> bibleBookMap = DailyBreadApplication.getInstance().getBibleBookMap();
            final TableLayout table = (TableLayout) getView().findViewById(R.id.table_bible_book);
            // The table is walked as TableRows of LinearLayout cells; any other child type throws
            // ClassCastException on these casts.
            for (int row=0; row<table.getChildCount(); row++) {
                TableRow tableRow = (TableRow) table.getChildAt(row);
                for (int col = 0; col<tableRow.getChildCount(); col++) {
                    final LinearLayout cell = (LinearLayout) tableRow.getChildAt(col);
                    for (int i = 0; i < cell.getChildCount(); i++) {
                        if (cell.getChildAt(i) instanceof TextView) {
                            TextView textView = (TextView) cell.getChildAt(i);
                            textView.setText(TranslationManager.translate(textView.getText()));
                            // A TextView's tag holds the book key; it is copied onto the cell, and
                            // the cell gets a click handler only if one of its children carried a
                            // tag.
                            String tag = (String) textView.getTag();
                            if (tag != null) {
                                cell.setTag(tag);
                                // Every tag must be a key in bibleBookMap, or get() returns null
                                // and this call throws. Books without reference files keep their
                                // cell, but their label is hidden.
                                if (!bibleBookMap.get(tag).hasReferenceFile()) {
                                    textView.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    }
                    if (cell.getTag() != null) {
                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), DBFilteredActivity.class);
                                intent.putExtra(DBFilteredActivity.INTENT_KEY_INT_MODE, DBFilteredActivity.INTENT_MODE_BIBLE_BOOK);
                                // The BibleBook is looked up at tap time from the cell's tag and
                                // sent as the data extra.
                                intent.putExtra(DBFilteredActivity.INTENT_KEY_DATA, bibleBookMap.get(cell.getTag()));
                                startActivity(intent);
                            }
                        });
                    }
                }
            }
        } else {
            if (contentByAuthorLayout == null) {
                contentByAuthorLayout = (LinearLayout) mInflater.inflate(R.layout.view_content_by_author,
                        null);
            }
            contentLayout.removeAllViews();
            contentLayout.addView(contentByAuthorLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ListView authorList = (ListView) getView().findViewById(R.id.author_list);
            final List<Author> authorList2 = DailyBreadApplication.getInstance().getAllAuthor();

            // A new adapter is built on each switch to the author view and kept in
            // authorListAdapter.
            authorList.setAdapter(authorListAdapter =  new BaseAdapter() {
                @Override
                public int getCount() {
                    return authorList2.size();
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final Context context = parent.getContext();
                    if (convertView ==null) {
                        convertView = LayoutInflater.from(context).inflate(
                                R.layout.item_filter_details, parent, false);
                    }
                    TextView TV = (TextView)convertView.findViewById(R.id.filter_name);
                    TV.setText(TranslationManager.translate(authorList2.get(position).getName()));
                    TV = (TextView)convertView.findViewById(R.id.filter_supplementary);
                    TV.setText(TranslationManager.translate(authorList2.get(position).getTitle()));
                    // The listener is replaced on each bind, so a recycled row opens the author at
                    // its current position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, DBFilteredActivity.class);
                            intent.putExtra(DBFilteredActivity.INTENT_KEY_INT_MODE, DBFilteredActivity.INTENT_MODE_AUTHOR);
                            // The Author is sent with INTENT_MODE_AUTHOR, which is the mode under
                            // which DBFilteredActivity casts the data extra back to Author.
                            intent.putExtra(DBFilteredActivity.INTENT_KEY_DATA, authorList2.get(position));
                            startActivity(intent);
                        }
                    });
                    return convertView;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) getView().findViewById(R.id.browse_bible_book)).setText(TranslationManager.translate(R.string.view_bible_book));
        ((TextView) getView().findViewById(R.id.browse_author)).setText(TranslationManager.translate(R.string.view_author));
    }

    /**
     * Has no effect here; the view changes only through the selector taps and initView.
     */
    @Override
    void updateUI(String filterWord) {

    }

    @Override
    void notifiedUIUpdated() {

    }

    @Override
    public void onSyncFinished() {

    }

}
