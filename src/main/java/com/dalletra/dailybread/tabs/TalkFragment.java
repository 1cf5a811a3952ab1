/*
 * Lists three talks, one per month constant, each labelled purchased or not from the user database
 * for THIS_YEAR. updateUI rebuilds the adapter's rows from string resources when the view is
 * created and on each resume, then tells the list to redraw. Tapping a row reads the month back
 * from the row's link text. It then opens TalkInnerActivity with that month as "choice" and the
 * purchase state as "purchase", set to 1 or 0.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BreadListItem;
import com.dalletra.dailybread.item.BreadListViewHolder;
import com.dalletra.dailybread.util.TranslationManager;
import com.dalletra.dailybread.util.TypeWriter;

import java.util.ArrayList;

public class TalkFragment extends BaseFragment {
	/**
	 * The month numbers act as row keys. Each is stored as the link text of its row, passed to
	 * TalkInnerActivity as "choice", and paired with THIS_YEAR as the purchase lookup key.
	 */
	public static final int FIRST_MONTH = 10, SECOND_MONTH = 11, THIRD_MONTH = 12;
	public static final int THIS_YEAR = 2023;
	private ListAdapter adapter;
	private Tracker mTracker;
    /**
     * Set in onViewCreated, and fetched again by updateUI if it is still null.
     */
    private DailyBreadUserDatabase userDb;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup mContainer, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_talk, mContainer, false);
    }


	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

        userDb = DailyBreadApplication.getUserData();

		ListView listView = (ListView) getView().findViewById(R.id.list);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        Intent intent = new Intent(getActivity(), TalkInnerActivity.class);
		        // The link holds the month as text, for example "10" for FIRST_MONTH, so parsing
		        // it recovers the key; text that is not a number would throw
		        // NumberFormatException.
		        intent.putExtra("choice", Integer.valueOf(adapter.getItem(position).link.toString()).intValue());

		        int choice = Integer.valueOf(adapter.getItem(position).link.toString());
                // Purchase state is read from the database at tap time, not from the row's label,
                // and is sent as 1 or 0.
                intent.putExtra("purchase", userDb.isPurchase(THIS_YEAR, choice) ? 1 : 0);

		        startActivity(intent);
		    }
		});

		// Fills the list at once; onResume refreshes it again.
		updateUI("");

        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.tab_talk));
        mTracker.setScreenName(getString(R.string.tab_talk));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	
	private class ListAdapter extends BaseAdapter {
		/**
		 * Rows in display order, cleared and refilled by each updateUI call.
		 */
		private ArrayList<BreadListItem> items = new ArrayList<BreadListItem>();
		private LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		 * A fresh row is inflated on every call and convertView is ignored, so rows are never
		 * reused. A position past the item list gets an empty row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			BreadListViewHolder holder = new BreadListViewHolder();
			convertView = mInflater.inflate(R.layout.item_talk_list, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.line1 = (TextView) convertView.findViewById(R.id.line1);
			holder.line2 = (TextView) convertView.findViewById(R.id.line2);
			holder.direction = (TextView) convertView.findViewById(R.id.direction);
			holder.link = (TextView) convertView.findViewById(R.id.link);

            convertView.setTag(holder);

			// Set the data to be displayed in the ListView
			if (position >=	items.size()) {
				return convertView;
			}
			final BreadListItem bDi = items.get(position);

			holder.line1.setText(TranslationManager.translate(bDi.line1));
			holder.line2.setText(TranslationManager.translate(bDi.line2));
			holder.direction.setText(TranslationManager.translate(bDi.direction));
			holder.link.setText(TranslationManager.translate(bDi.link));

            // The purchase check parses the translated link text, so it relies on translation
            // leaving the month digits unchanged.
            if (userDb.isPurchase(THIS_YEAR, Integer.valueOf(holder.link.getText().toString()))) {
                // For purchased rows the direction text turns red and is typed out with a
                // per-character delay of 200. The TypeWriter cast is the same view as
                // holder.direction.
                holder.direction.setTextColor(getResources().getColor(R.color.red));
                TypeWriter head = (TypeWriter) convertView.findViewById(R.id.direction);
                head.setCharacterDelay(200);
                head.animateText(TranslationManager.translate(bDi.direction));
            } else {
                holder.direction.setTextColor(getResources().getColor(R.color.dark_grey));
            }

			return convertView;
		} // end View
	} // end ListAdapter
	
	/**
	 * Always builds exactly three rows, in FIRST, SECOND, THIRD month order. Each row's fourth
	 * field is the translated purchased or not-purchased label, and its last field is the month
	 * number as text, which the click handler and getView parse back.
	 */
	void updateUI(String filter) {
		adapter.resetAll();
		BreadListItem tmpItem = null;
		if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }
		tmpItem = new BreadListItem("", getString(R.string.talk_1_title), getString(R.string.talk_1_date), TranslationManager.translate(userDb.isPurchase(THIS_YEAR, FIRST_MONTH) ? getString(R.string.talk_purchased) : getString(R.string.talk_not_purchase)), "dummy.image", String.valueOf(FIRST_MONTH));
		adapter.addItem(tmpItem);
		tmpItem = new BreadListItem("", getString(R.string.talk_2_title), getString(R.string.talk_2_date), TranslationManager.translate(userDb.isPurchase(THIS_YEAR, SECOND_MONTH) ? getString(R.string.talk_purchased) : getString(R.string.talk_not_purchase)), "dummy.image", String.valueOf(SECOND_MONTH));
		adapter.addItem(tmpItem);
		tmpItem = new BreadListItem("", getString(R.string.talk_3_title), getString(R.string.talk_3_date), TranslationManager.translate(userDb.isPurchase(THIS_YEAR, THIRD_MONTH) ? getString(R.string.talk_purchased) : getString(R.string.talk_not_purchase)), "dummy.image", String.valueOf(THIRD_MONTH));
		adapter.addItem(tmpItem);
		notifiedUIUpdated();
	}

	@Override
	void notifiedUIUpdated() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
        // The heading is set before super.onResume. The list is then rebuilt, so purchase states
        // changed while another screen was open show on return.
        TextView heading = getView().findViewById(R.id.heading);
	    heading.setText(TranslationManager.translate(R.string.talk_heading));

		super.onResume();
		updateUI("");
	}
}
