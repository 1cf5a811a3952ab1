/*
 * Shows the details of one purchase as a list of labelled rows. onCreate sets up the toolbar and
 * list, then passes the "detail" intent extra to updateUI. updateUI splits that pipe-separated
 * string into five fields and adds one AboutItem per field to InfoAdapter. Any other number of
 * fields gives a single row holding the whole string. InfoAdapter then draws each item as a
 * heading plus a value line.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class PurchaseDetailActivity extends BaseTabActivity {

	private DailyBreadPreferences pref;
	
	private InfoAdapter infoAdapter;

	private Tracker mTracker;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared list layout supplies both the list and the toolbar found below.
		setContentView(R.layout.activity_help_idex);

		ListView listView = (ListView) findViewById(R.id.list);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(TranslationManager.translate(getString(R.string.pur_detail_title)));
        
		pref = DailyBreadApplication.getInstance().getPreferences();
		
		Intent intent = getIntent();
		// updateUI calls split on this value directly, so the extra must be present.
		String detail = intent.getStringExtra("detail");

		infoAdapter = new InfoAdapter(this);
		listView.setTextFilterEnabled(true);

		listView.setAdapter(infoAdapter);

		updateUI(detail);
		
	}

	@Override
	void notifiedUIUpdated() {

	}

	@Override
	void updateUI(String detail) {


		// The pipe is escaped because split takes a regex, where a bare '|' matches the empty
		// string. Trailing empty fields are kept, so "a|b|c|d|" gives five parts.
		String detailArray[] = detail.split("\\|", -1);
		// Only exactly five fields are accepted; for example "a|b" gives two parts and falls
		// through to the single-row branch.
		if (detailArray.length == 5){
			// detailArray[0] = purchase id
			// detailArray[1] = date
			// detailArray[2] = time
			// detailArray[3] = store
			// detailArray[4] = order id
			AboutItem pid = new AboutItem(TranslationManager.translate(R.string.pur_detail_pid), detailArray[0], "");
			infoAdapter.add(pid);
			AboutItem date = new AboutItem(TranslationManager.translate(R.string.pur_detail_date), detailArray[1], "");
			infoAdapter.add(date);
			AboutItem time = new AboutItem(TranslationManager.translate(R.string.pur_detail_time), detailArray[2], "");
			infoAdapter.add(time);
			AboutItem store = new AboutItem(TranslationManager.translate(R.string.pur_detail_store), detailArray[3], "");
			infoAdapter.add(store);
			AboutItem orderId = new AboutItem(TranslationManager.translate(R.string.pur_detail_order_id), detailArray[4], "");
			infoAdapter.add(orderId);
		} else {
			// The whole unsplit string becomes the heading, with an empty value line.
			AboutItem error = new AboutItem(TranslationManager.translate(detail), "", "");
			infoAdapter.add(error);
		}

		
		// Each call only appends rows; nothing is cleared, so calling updateUI again adds the rows
		// a second time.
		infoAdapter.notifyDataSetChanged();

	}

	/**
	 * Holds one row: a heading, a value and an optional link text, which stays null when the
	 * two-argument constructor is used.
	 */
	private class AboutItem {
		public String line1;
		public String line2;
		public String link;

		public AboutItem(String l1, String l2) {
			this.line1 = l1;
			this.line2 =l2;
		}

		public AboutItem(String l1, String l2, String l) {
			this.line1 = l1;
			this.line2 =l2;
			this.link = l;
		}
	}

	/**
	 * The resource id passed to super is 0 because getView inflates its own row layout.
	 */
	private class InfoAdapter extends ArrayAdapter<AboutItem> {

		public InfoAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View row = LayoutInflater.from(getContext())
					.inflate(R.layout.item_purchase_history, null);

			TextView line1 = (TextView) row.findViewById(R.id.heading);
			line1.setText(TranslationManager.translate(getItem(position).line1));

			TextView line2 = (TextView) row.findViewById(R.id.dateText);
			line2.setText(TranslationManager.translate(getItem(position).line2));
			
			TextView link = (TextView) row.findViewById(R.id.link);
			// The link view keeps its layout default text unless the item has a non-empty link.
			if (null != getItem(position).link && getItem(position).link.length() != 0){
			link.setText(TranslationManager.translate(getItem(position).link));
			}
			
			return row;
		}

	}
}
