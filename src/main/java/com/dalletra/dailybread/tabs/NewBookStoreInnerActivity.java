/*
 * Shows one quarter of a yearly reading book as a five-row store list (cover header, the quarter,
 * its three months) and lets the user buy an unpurchased row through Google Play Billing or open
 * the readings of a purchased one. onCreate reads the year and quarter from the launching intent,
 * builds the rows and SKU list with updateUI, and creates the billing client. onResume connects
 * the client and queries prices for those SKUs, and onSkuDetailsResponse writes names and prices
 * into the rows and closes the loading dialog. A completed purchase is acknowledged, saved per
 * month in the user database, shown in the rows and reported to the caller through the activity
 * result.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class NewBookStoreInnerActivity extends BaseTabActivity implements
		PurchasesUpdatedListener, SkuDetailsResponseListener {
	public static final int INNER_BOOK_STORE = 337;
	/**
	 * Rows per quarter in the list; a position that is a multiple of 5 is a header row, which
	 * clicks ignore.
	 */
	private static final int NUM_ELEMENT_IN_QUARTER = 5;

	private DailyBreadUserDatabase userDb;
	private PurchaseAdapter adapter;
	private ListView listView;
	private int clickedYear = 0; // the selected year
	private int clickedQuarter = 0; // the selected quarter
	private final String IAB = "InApp-Billing";
	/**
	 * SKU IDs of the quarter and month rows in row order, rebuilt by updateUI and sent in the
	 * price query once billing connects.
	 */
	private List<String> quarterProdList;
	/**
	 * SkuDetails from the latest successful query; a click looks up its row's SKU here, so no
	 * purchase can start before prices have loaded.
	 */
	private List<SkuDetails> quarterSkuList;
	private BillingClient billClient;
	static int RC_REQUEST = 11978; // some arbitrary number to associate with billing purchase flow
	/**
	 * Loading dialog shown from onCreate until the SKU query ends or the connection fails; it
	 * cannot be cancelled, so the list is blocked meanwhile.
	 */
	private ProgressDialog dialog;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_store);

		Intent intent = getIntent();
		// Defaults apply when the caller omits the extras: year 2012, quarter 1.
		clickedYear = intent.getIntExtra("year", 2012);
		clickedQuarter = intent.getIntExtra("quarter", 1);

		// prepare waiting dialog
		dialog = new ProgressDialog(this);
		String msg = TranslationManager.translate(R.string.loading_chin);
		dialog.setMessage(msg);
		/* Specifies whether the dialog is indeterminate. */
		dialog.setIndeterminate(true);
		/* Specifies whether the dialog is cancelable. */
		dialog.setCancelable(false);
		/* Sets whether this dialog is canceled when touched outside the window's bounds. */
		dialog.setCanceledOnTouchOutside(false);

		if (!dialog.isShowing()) {
			dialog.show();
		}

		// Created before updateUI runs, which clears and fills them.
		quarterProdList = new Vector<String>();
		quarterSkuList = new Vector<SkuDetails>();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(TranslationManager.translate(R.string.tab_store));

		userDb = DailyBreadApplication.getUserData();

		// Empty until updateUI adds the five rows.
		adapter = new PurchaseAdapter(this);

		listView = (ListView) findViewById(R.id.seasonBooks);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				/*
				There are 5 view elements: quarter header, quarter item, month one, month two, month three.
				Each element is hosted in an item in adapter. The following statement ensures only click
				of quarter item and month item is responded.
				* */
				if ((position % NUM_ELEMENT_IN_QUARTER == 0)) {
					return;
				}

				// Purchase a month or quarter if it is not purchased yet
				if (!adapter.getItem(position).purchased) {
					String quarterMonth = adapter.getItem(position).skuID;

					// Use SKU query to find the correct SkuDetails object
					Log.d("InApp-Billing V4","Launching purchase for the book " + quarterMonth);
					// Linear search of the loaded details by SKU ID; if the query has not returned
					// yet or left this SKU out, the click is only logged and ignored.
					SkuDetails skuDetails = null;
					for (SkuDetails sku : quarterSkuList) {
						if (sku.getSku().equals(quarterMonth)) {
							skuDetails = sku;
							break;
						}
					}
					if (null == skuDetails) {
						Log.e("InApp-Billing V4", "No SkuDetails can be found");
						return;
					}
					Log.d("InApp-Billing V4", "SkuDetails:" + skuDetails.toString());

					BillingFlowParams billingFlowParams = BillingFlowParams
							.newBuilder().setSkuDetails(skuDetails).build();
					// The result only says whether the purchase screen opened; the outcome of the
					// purchase arrives later in onPurchasesUpdated.
					BillingResult result = billClient.launchBillingFlow(NewBookStoreInnerActivity.this,
							billingFlowParams);
					int response = result.getResponseCode();
					if (response != BillingClient.BillingResponseCode.OK) {
						Log.e("InApp-Billing V4", "Launch Billing Flow goes wrong. res="
								+ response);
					}
					RC_REQUEST++;

				} else { // otherwise, open the daily reading for the purchased month or quarter

					String prdID = adapter.getItem(position).skuID;
					// SKU IDs have the form dailybread.<year>.<q|m>.<number>, so after splitting
					// on dots index 1 is the year, 2 the kind and 3 the quarter or month.
					String splitID[] = prdID.split("\\.");
					String dateForSeason = null;
					// A quarter opens at its first month, e.g. dailybread.2012.q.3 gives (3-1)*3+1
					// = 7 and the date "1-7-2012"; a month such as dailybread.2012.m.5 gives
					// "1-5-2012", day first.
					if (splitID[2].equals("q"))	{ // quarter
						dateForSeason = "1-" + ((Integer.valueOf(splitID[3])-1)*3+1) + "-" + splitID[1];
					} else {
						dateForSeason = "1-" + splitID[3] + "-" + splitID[1];
					}

					Intent intent = new Intent(NewBookStoreInnerActivity.this, DailyActivity.class);
					intent.putExtra("DISPLAY_DAY", dateForSeason);
					startActivity(intent);
				}
			}
		});

		// Builds the rows and quarterProdList here, so they exist before onResume starts the price
		// query; the argument is not read.
		updateUI("dummy");

		Log.d("InApp-Billing V4", "Creating Billing Client");
		// The client is only built here and registers this activity for purchase updates;
		// connecting happens in onResume, which runs after onCreate.
		billClient = BillingClient.newBuilder(getApplicationContext())
				.setListener(this)
				.enablePendingPurchases()
				.build();


		// If the quarter is not the latest available one, use animation to
		// automatically roll to the specific quarter
		if (ProductManager.getAvailableQuarterPerYear(clickedYear)!=clickedQuarter) {
			listView
					.smoothScrollToPositionFromTop(
							(4-clickedQuarter)*NUM_ELEMENT_IN_QUARTER, 0, 600);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("InApp-Billing V4","InnerActivity onPause is called");

	}
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("InApp-Billing V4","NewBookStoreInnerActivity onResume start");
		// An already connected client is kept, so returning to the activity does not query prices
		// again.
		if (billClient.isReady()) {
			return;
		}

		// Start set up if billClient is not ready
		billClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
					// Without a connection no prices or purchases can load, so the dialog is
					// dismissed and the activity closes.
					complain(TranslationManager.translate(R.string.store_connect_warn) + billingResult.toString());
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					finish();
					return;
				}
				Log.d("InApp-Billing V4", "Billing Client Setup successful. Querying inventory.");

				// query for SKU details for those in list	quarterProdList
				List<String> skuList = new ArrayList<>();
				if (quarterProdList!=null) {
					for (String product : quarterProdList) {
						Log.d("InApp-Billing V4", "product list: " + product);
						skuList.add(product);
					}
				}

				SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
				// INAPP type: the SKUs are one-time products, not subscriptions.
				params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

				billClient.querySkuDetailsAsync(params.build(),
						// In the purchase screen, onSkuDetailsResponse will be called to obtain price info
						NewBookStoreInnerActivity.this);

			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});


	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
		Log.d("InApp-Billing V4","QuerySkuDetailsAsync finished.");

		// On failure the rows keep their default price text and quarterSkuList keeps its old
		// contents, so on a first load clicks find no details.
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d("InApp-Billing V4","Failed to query inventory: " + billingResult);
			if (dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
			}
			complain(getString(R.string.store_connect_warn));
			return;
		}

		// loop through the list of months and quarters and update UI to
		// indicate price and purchase info.
		quarterSkuList.clear();
		quarterSkuList.addAll(list);
		for (SkuDetails skuDetails:list) {
			if (skuDetails==null) {
				Log.e("InApp-Billing V4", "skuDetails is null");
				continue;
			}
			Log.d("InApp-Billing V4", skuDetails.getSku() + " title:" + skuDetails.getTitle() + " price:" + skuDetails.getPrice());
			// The row name becomes the first space-separated word of the store title.
			String nameOut[] = skuDetails.getTitle().split(" ");
			Log.d("InApp-Billing V4", "set Product Status:" + skuDetails.getSku() + " status:" + userDb.isPurchase(skuDetails.getSku()));
			// month, price, isPurchased
			adapter.setProductStatus(skuDetails.getSku(), nameOut[0], skuDetails.getPrice(),
					userDb.isPurchase(skuDetails.getSku()));
		}

		Log.d("InApp-Billing V4", "Update Adapter after SkuDetailsQuery finished; enabling main UI.");
        // Adapter changes only appear on screen after this notify.
        notifiedUIUpdated();

		if (dialog!=null && dialog.isShowing()) {
			dialog.dismiss();
		}

	}

	@Override
	public void onPurchasesUpdated(BillingResult result,
			List<Purchase> purchases) {
		Log.d("InApp-Billing V4", "onPurchasesUpdated result: " + result + ", purchase: " + purchases);

		// More than one purchase in a single callback is ignored entirely; none of them is
		// recorded.
		if (purchases != null && purchases.size() > 1) {
			Log.d("InApp-Billing V4", "only single purchase is supported in DailyBread App");
			return;
		}

		if (result == null) {
			Log.d("InApp-Billing V4", "result is null");
			return;
		}

		// Cancelled or failed purchases stop here and nothing is saved.
		if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d("InApp-Billing V4", "Purchase failure:" + result.getResponseCode());
			return;
		}

		if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			if (purchases == null || purchases.isEmpty()) {
				Log.d("InApp-Billing V4", "purchase list is empty");
				return;
			}

			// Only a completed purchase is acknowledged and saved; a pending one is only logged.
			if (purchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
				Log.d("InApp-Billing V4", "Purchase is not completed yet, state:"
						+ purchases.get(0).getPurchaseState());
				return;
			}

			Log.d("InApp-Billing V4", "Purchase successful.");

			// Acknowledgment runs asynchronously and its outcome is only logged, so the local save
			// below happens even if it fails.
			handlePurchase(purchases.get(0));

			// update local purchase info and UI
			String prdID = purchases.get(0).getSkus().get(0);
			String parts[] = prdID.split("\\.");
			if (parts.length!=4) {
				Log.e("InApp-Billing V4", "Failed to purchase product ID:" + prdID);
				return;
			}
			// Integer.valueOf throws NumberFormatException if the last part is not numeric.
			int monthQuarter = Integer.valueOf(parts[3]);

			// A quarter is stored as its three months against clickedYear, not the year inside the
			// SKU; quarter 2 saves months 4, 5 and 6. Months already saved keep their existing
			// record.
			if (parts[2].equals("q"))	{ // purchase quarter
				for (int s=1;s<=3;s++) {
					int realMonth = (monthQuarter-1)*3 + s;
					if (!userDb.isPurchase(clickedYear,realMonth)) {
						Log.d("InApp-Billing V4", "save purchase:" + clickedYear + "-" + realMonth);
						userDb.savePurchase(clickedYear, realMonth, prdID);
					}
				}
			} else if (parts[2].equals("m")) { // purchase month
				if (!userDb.isPurchase(clickedYear,monthQuarter)) {
					Log.d("InApp-Billing V4", "save purchase:" + clickedYear + "-" + monthQuarter);
					userDb.savePurchase(clickedYear, monthQuarter, prdID);
				}
			}

			// Recomputes row flags from the database, so a quarter turns purchased once all three
			// months are stored and its months turn purchased when the quarter is.
			updateQuarterItemPurchase();

			// update UI that would take time
			notifiedUIUpdated();


			// notify store fragment to update UI
			Bundle bundle = new Bundle();
			bundle.putString("source_tab", NewBookStoreFragment.class.getName());
			bundle.putBoolean("restore_purchase", true);
			Intent newIntent = getIntent();
			newIntent.putExtras(bundle);
			setResult(RESULT_OK, newIntent);
		}
	}

	/**
	 * Acknowledges a completed purchase once; Google Play Billing refunds in-app purchases that
	 * stay unacknowledged, so every completed purchase must pass through here. Already
	 * acknowledged or not purchased ones are skipped.
	 */
	void handlePurchase(Purchase purchase) {
		if (purchase.getPurchaseState()== Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
					@Override
					public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
						Log.d("InApp-Billing V4", "Purchase acknowledge result:" + billingResult.toString());
						if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
							Log.e("InApp-Billing V4", "Purchase acknowledge result is FAILED");
						} else {
							Log.d("InApp-Billing V4", "Purchase acknowledge result is OK");
						}
					}
				});
			}
		}
	}

	/**
	 * Re-derives purchase flags for the quarter rows of clickedYear and their months. Quarters 1
	 * to 4 are checked, but only rows present in the adapter are touched and missing quarters are
	 * skipped. A quarter row is purchased if its own SKU is saved or all three months are, e.g.
	 * quarter 4 checks months 10, 11 and 12.
	 */
	void updateQuarterItemPurchase() {
		for (int i = 1; i <= 4; i++) {
			String prdID = "dailybread." + clickedYear + ".q." + i;
			PurchaseItem item = adapter.getItem(prdID);
			if (item == null) {
				continue;
			}
			boolean quarterPurchase = userDb.isPurchase(prdID);
			boolean quarterPurchaseBasedOnMonth = true;
			for (int s=1;s<=3;s++) {
				int realMonth = (i-1)*3 + s;
				String monthID = "dailybread." + clickedYear + ".m." + realMonth;
				PurchaseItem monthItem = adapter.getItem(monthID);
				// A purchased quarter marks all three months without consulting the month records.
				if (quarterPurchase) {
					monthItem.purchased = true;
					continue;
				}

				// Month flags are only ever set to true here, never cleared.
				if (userDb.isPurchase(clickedYear,realMonth)) {
					monthItem.purchased=true;
				} else {
					// quarter is probably not purchased from 3 months
					quarterPurchaseBasedOnMonth = false;
				}
			}
			// update quarter item purchase status
			item.purchased = quarterPurchaseBasedOnMonth || quarterPurchase;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	void updateUI(String dateStr) {
		// Clearing both lists first keeps rows and SKU IDs in step when this is called again.
		adapter.clear();
		quarterProdList.clear();

		// add quarter header
		int quarter = this.clickedQuarter;

		// Header row with no SKU; as position 0 it is drawn by getView as the cover block and
		// never matches getItem(String).
		adapter.add(new PurchaseItem(clickedYear + "年第" + clickedQuarter + "季"));

		// For year 2012 quarter 3 this reads "2012年第3季(7至9月)".
		String seasonName = clickedYear + "年第"
				+ quarter + "季("
				+ ((quarter-1)*3+1) + "至"
				+ ((quarter-1)*3+3) + "月)";
		PurchaseItem quarterItem = new PurchaseItem(seasonName);
		quarterItem.skuID = "dailybread." + clickedYear +".q." + quarter;
		quarterItem.purchased = userDb.isPurchase(quarterItem.skuID);
		adapter.add(quarterItem);
		quarterProdList.add(quarterItem.skuID);

		// the quarter counts as purchased when all of its months are purchased
		boolean prdStatus = true;
		for (int s=1;s<=3;s++) {
			// Months of the year: quarter q covers (q-1)*3+1 to (q-1)*3+3.
			int realMonth = (quarter-1)*3 + s;
			String monthName = clickedYear + "年第" + quarter + "季(" + realMonth + "月)";
			PurchaseItem i = new PurchaseItem(monthName);
			i.skuID = "dailybread."+clickedYear+".m." + realMonth;
			i.purchased = userDb.isPurchase(clickedYear,realMonth);
			if (!i.purchased) {
				prdStatus = false;
			}
			adapter.add(i);
			quarterProdList.add(i.skuID);
		}

		// The quarter row counts as purchased if it was bought as a quarter or all three months
		// were bought separately.
		PurchaseItem qItem = adapter.getItem(quarterItem.skuID);
		if (qItem!=null) {
			qItem.purchased = userDb.isPurchase(quarterItem.skuID) || prdStatus;
		}

		Log.d("debug", "quarter purchase:" + quarterItem.skuID + " = " + qItem.purchased);

	}

	// refresh the list on the UI thread
	@Override
	void notifiedUIUpdated() {
		// Billing callbacks may arrive off the main thread; runOnUiThread posts the refresh to the
		// UI thread, or runs it at once when already there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	
	void warning(String message) {
		Log.e(IAB, "Application Error: " + message);
	}

	/**
	 * Logs the message and shows an alert titled with the translated "sorry" string.
	 */
	void complain(String message) {
		Log.e(IAB, "Application Error: " + message);
		alert(TranslationManager.translate(R.string.sorry), message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		// Both alert variants pass text through TranslationManager before display; the OK button
		// only closes the dialog.
		bld.setMessage(TranslationManager.translate(message));
		bld.setNeutralButton("OK", null);
		Log.d(IAB, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void alert(String title, String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setTitle(TranslationManager.translate(title));
		bld.setMessage(TranslationManager.translate(message));
		bld.setNeutralButton("OK", null);
		Log.d(IAB, "Showing alert dialog: " + message);
		bld.create().show();
	}

	/**
	 * Holds the rows in list order; each view is built directly from its PurchaseItem fields.
	 */
	private class PurchaseAdapter extends ArrayAdapter<PurchaseItem> {
		public PurchaseAdapter(Context context) {
			super(context, 0);
		}

		/**
		 * Linear search returning the first row whose SKU ID matches, or null; rows without a SKU,
		 * such as the header, never match.
		 */
		public PurchaseItem getItem(String id) {
			for (int i = 0; i < getCount(); i++) {
				if (getItem(i).skuID!=null && getItem(i).skuID.equals(id)) {
					return getItem(i);
				}
			}
			return null;
		}

		/**
		 * Unknown IDs are ignored. The purchased flag can only go from false to true here, so a
		 * store answer never hides a local purchase.
		 */
		public void setProductStatus(String id, String name, String price, boolean isPurchased) {
			PurchaseItem i = getItem(id);
			if (i==null) {
				return;
			}
			i.name = name;
			i.price = price;
			i.checkedPrice = true;

			i.purchased = i.purchased || isPurchased;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Row 0 is always drawn as the cover and reading-schedule block, whatever its item
			// holds.
			if (position == 0) {
				View toc = LayoutInflater.from(getContext()).inflate(
						R.layout.item_book_toc, parent, false);
				toc.setVisibility(View.VISIBLE);
				ImageView coverImage = (ImageView) toc.findViewById(R.id.imageView);

				Resources resources = getResources();

				// Cover found by name, e.g. year 2012 quarter 3 gives mipmap cover_2012_q3;
				// getIdentifier returns 0 when no such resource exists.
				int drawableId = resources.getIdentifier("cover_" + clickedYear
						+"_q" + clickedQuarter, "mipmap", getPackageName());


				coverImage.setImageResource(drawableId);
				coverImage.setVisibility(View.VISIBLE);

				// Key such as "2012Q3" for the schedule and reference lookups.
				String id = clickedYear + "Q" + clickedQuarter;
				TextView verseHeader = (TextView) toc.findViewById(R.id.verseHeader);
				StringBuffer sbBuffer = new StringBuffer(100);
				sbBuffer.append(clickedYear)
						.append(getString(R.string.year))
						.append(getString(R.string.number))
						.append(clickedQuarter)
						.append(getString(R.string.quarter)+"("
								+ ((clickedQuarter-1)*3+1)) // e.g., 1-3
						.append(getString(R.string.to)
								+ ((clickedQuarter-1)*3+3)) // e.g., 7-9
						.append(getString(R.string.month)+")");
				verseHeader.setText(TranslationManager.translate(sbBuffer.toString()));

				TextView verseTV = (TextView) toc.findViewById(R.id.verseText);
				verseTV.setText(TranslationManager.translate(DailyBreadApplication.getInstance().getFormattedReadingSchedule(id).toString()));
				TextView referenceHeader = (TextView) toc.findViewById(R.id.referenceHeader);
				referenceHeader.setText(TranslationManager.translate(R.string.supplmentory));
				TextView referenceTV = (TextView) toc.findViewById(R.id.referenceText);
				referenceTV.setText(TranslationManager.translate(DailyBreadApplication.getInstance().getFormattedReadingReference(id).toString()));
				TextView purchaseButton = (TextView) toc.findViewById(R.id.purchaseButton);
				// The header has no buy button.
				purchaseButton.setVisibility(View.GONE);

				TextView subheader = (TextView) toc.findViewById(R.id.sub_header);
				subheader.setText(TranslationManager.translate(sbBuffer.toString()));
				return toc;
			}

            // A fresh view is inflated on every call; convertView is not reused. Purchased rows
            // show the purchased label and button, others show the price, which stays the "na"
            // string until SKU details arrive.
            View bookView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_inner_bookstore, null);
            ImageView image = (ImageView) bookView.findViewById(R.id.imageView);

            // get full name for quarter+month
            TextView heading = (TextView) bookView.findViewById(R.id.heading);
            heading.setText(TranslationManager.translate(getItem(position).name));

            TextView dateText = (TextView) bookView
                    .findViewById(R.id.dateText);
            dateText.setText(TranslationManager.translate(getItem(position).purchased ? R.string.purchased_desc
                            : R.string.purchase_desc));

            TextView purchaseButton = (TextView) bookView
                    .findViewById(R.id.purchaseButton);
            purchaseButton
                    .setBackgroundResource(getItem(position).purchased ? R.mipmap.button_purchased
                            : R.mipmap.button_purchase);
            purchaseButton.setText(TranslationManager.translate(getItem(position).purchased ? getResources()
                            .getString(R.string.purchased) : getItem(position).price));

			return bookView;
		}
	}

	/**
	 * One list row; skuID stays null for the header.
	 */
	private class PurchaseItem {
		public String price;
		public String name;
		public int iconRes;
		public String skuID;
		public boolean purchased = false;

		public PurchaseItem(String name) {
			// Default price text shown until setProductStatus supplies the store price.
			this.price = NewBookStoreInnerActivity.this.getResources().getString(R.string.na);
			this.checkedPrice = false;
			this.name = name;
		}

		/**
		 * Set to true once a store price has been applied.
		 */
		public boolean checkedPrice = false;
	}
}
