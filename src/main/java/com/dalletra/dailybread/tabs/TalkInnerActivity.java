/*
 * Shows the details of one talk, chosen by a month constant, under a heading and footer that
 * change with its purchase state. On first start onCreate reads "choice" and "purchase" from the
 * launching intent; after recreation it reads them from the saved state, which onSaveInstanceState
 * writes under the same keys. updateUI fills the adapter with five rows for the chosen month, and
 * onResume sets the heading and footer before rebuilding the list. A choice that matches none of
 * the three month constants leaves the list empty.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BreadListItem;
import com.dalletra.dailybread.item.BreadListViewHolder;
import com.dalletra.dailybread.util.TranslationManager;
import com.dalletra.dailybread.util.TypeWriter;

import java.util.ArrayList;

public class TalkInnerActivity extends BaseTabActivity {
    /**
     * choice is one of TalkFragment's month constants. purchase is 1 for purchased, and any other
     * value shows the not-purchased texts.
     */
    private int choice, purchase;
    private ListAdapter adapter;
    private DailyBreadUserDatabase userDb;
    private TextView footerTxt;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Log.d("TalkInner", "bundle == null");
            // Both default to 0 when the extra is absent, which gives an empty list and the
            // not-purchased texts.
            choice = getIntent().getIntExtra("choice", 0);
            purchase = getIntent().getIntExtra("purchase", 0);
        } else {
            Log.d("TalkInner", "bundle is not null");
            // Without a saved "choice" the activity closes before any content view is set. The
            // return matters because unboxing a null Integer below would throw.
            if (savedInstanceState.getSerializable("choice") == null) {
                Log.d("TalkInner", "choice is null");
                finish();
                return;
            }
            choice = (Integer) savedInstanceState.getSerializable("choice");
            // Relies on "purchase" being saved alongside "choice", which onSaveInstanceState does
            // every time.
            purchase = (Integer) savedInstanceState.getSerializable("purchase");
        }

        setContentView(R.layout.activity_inner_talk);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.ticket_heading));

        userDb = DailyBreadApplication.getUserData();

        adapter = new ListAdapter();
        ListView listView = findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);

        updateUI("");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored as serializable Integers so the getSerializable reads and casts in onCreate
        // match.
        outState.putSerializable("choice", choice);
        outState.putSerializable("purchase", purchase);
    }


    /**
     * Clears the rows, then adds the chosen month's title, preacher, date, time and location, in
     * that order. Each row pairs a fixed label with its string resource.
     */
    void updateUI(String filter) {
        adapter.resetAll();
        BreadListItem tmpItem = null;

        if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }

        // Any other choice matches no case, so the list stays empty after the reset; for example,
        // a missing extra gives choice 0.
        switch (choice) {
            case TalkFragment.FIRST_MONTH:
                tmpItem = new BreadListItem("題目", "題目", getString(R.string.talk_1_title)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("講員", "講員", getString(R.string.talk_1_preacher)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("日期", "日期", getString(R.string.talk_1_date)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("時間", "時間", getString(R.string.talk_1_time)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("地點", "地點", getString(R.string.talk_1_location)); adapter.addItem(tmpItem);
                break;
            case TalkFragment.SECOND_MONTH:
                tmpItem = new BreadListItem("題目", "題目", getString(R.string.talk_2_title)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("講員", "講員", getString(R.string.talk_2_preacher)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("日期", "日期", getString(R.string.talk_2_date)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("時間", "時間", getString(R.string.talk_2_time)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("地點", "地點", getString(R.string.talk_2_location)); adapter.addItem(tmpItem);
                break;
            case TalkFragment.THIRD_MONTH:
                tmpItem = new BreadListItem("題目", "題目", getString(R.string.talk_3_title)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("講員", "講員", getString(R.string.talk_3_preacher)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("日期", "日期", getString(R.string.talk_3_date)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("時間", "時間", getString(R.string.talk_3_time)); adapter.addItem(tmpItem);
                tmpItem = new BreadListItem("地點", "地點", getString(R.string.talk_3_location)); adapter.addItem(tmpItem);
                break;
        }


        notifiedUIUpdated();
    }

    @Override
    void notifiedUIUpdated() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        TypeWriter v = findViewById(R.id.heading);
        // Joins the ticket caption with the purchased or not-purchased text before translating the
        // whole string; the footer below picks its text the same way.
        v.setText(TranslationManager.translate(getString(R.string.ticket) + getString((purchase == 1) ? R.string.talk_purchased : R.string.talk_not_purchase)));

        footerTxt = findViewById(R.id.footer);
        footerTxt.setText(TranslationManager.translate((purchase == 1) ? R.string.ticket_footer_purchase : R.string.ticket_footer_not_purchase));

        // The animation and red colour apply when purchased, and also for SECOND_MONTH whatever
        // the purchase state; for example, choice 11 with purchase 0 still animates.
        if (purchase == 1 || choice == TalkFragment.SECOND_MONTH) {
            v.setCharacterDelay(200);
            // Animates the heading text already set above, passing it through translation a second
            // time.
            v.animateText(TranslationManager.translate(v.getText()));
            v.setTextColor(getResources().getColor(R.color.red));
        }

        super.onResume();
        // Rebuilds the rows on every resume, on top of the build in onCreate.
        updateUI("");
    }


    private class ListAdapter extends BaseAdapter {

        private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();
        private LayoutInflater mInflater;

        public ListAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void resetAll() {
            this.items.clear();
        }

        public void addItem(final BreadListItem item) {
            this.items.add(item);
        }

        public int getCount() {
            return items.size();
        }

        public BreadListItem getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows. A new row is inflated and tagged with its holder only when convertView is
         * null; otherwise the holder is read back from the tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            BreadListViewHolder holder = null;

            if (convertView == null) {
                holder = new BreadListViewHolder();
                convertView = mInflater.inflate(R.layout.item_inner_talk_list, null);

                holder.line1 = (TextView) convertView.findViewById(R.id.line1);
                holder.line2 = (TextView) convertView.findViewById(R.id.line2);
                holder.link = (TextView) convertView.findViewById(R.id.link);

                convertView.setTag(holder);
            } else {
                holder = (BreadListViewHolder) convertView.getTag();
            }

            // Set the data to be displayed in the ListView
            if (position >=	items.size()) {
                return convertView;
            }
            final BreadListItem bDi = items.get(position);

            holder.line1.setText(TranslationManager.translate(bDi.line1));
            holder.line2.setText(TranslationManager.translate(bDi.line2));
            holder.link.setText(TranslationManager.translate(bDi.link));

            return convertView;

        } // end View

    } // end ListAdapter
}
