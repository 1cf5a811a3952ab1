/*
 * Runs the store tab, which shows the store shelf and drives Google Play in-app billing for yearly
 * products. On resume it registers restore and purchase callbacks on the shared ProductManager,
 * builds a BillingClient and, once connected, restores past purchases and fetches the yearly
 * price. The callbacks and the purchase button post messages to a Handler. That Handler queries
 * SKU details for the next purchasable yearly product and later launches the billing flow with
 * them. Every billing result ends in notifiedUIUpdated, which redraws the list adapter and
 * dismisses the shared progress dialog.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.SubscriptionItem;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.util.List;
import java.util.Vector;

import org.joda.time.DateTime;
import org.json.JSONException;

/**
 * Acts as its own billing listener, so purchase updates, SKU detail replies and purchase query
 * results all return to the overrides below.
 */
public class NewBookStoreFragment extends BaseFragment implements LifecycleObserver, PurchasesUpdatedListener, SkuDetailsResponseListener, PurchasesResponseListener {

	public static int ACCOUNT_KIT_REQUEST_CODE = 99;

	/**
	 * Assigned in onViewCreated and written from the restore and purchase callbacks, which only
	 * exist after onResume.
	 */
	private DailyBreadPreferences pref;
	private DailyBreadUserDatabase userDb;
	/**
	 * Rebuilt on every onResume; restorePurchases, handlePurchase and the Handler all use
	 * whichever client was built last.
	 */
	private BillingClient billClient;
	/**
	 * Shared application-wide ProductManager, fetched lazily in each lifecycle method that needs
	 * it so the first one to run fills it in.
	 */
	private ProductManager prodMan;
	/**
	 * Set by onSkuDetailsResponse and read by the PURCAHSE_YEARLY_PRODUCT message; null means the
	 * yearly product cannot be bought yet.
	 */
	private SkuDetails availableYearlySkuDetails;

	protected static final int BOOK_HEIGHT = 270;

	protected LayoutInflater mFactory;
	protected ListView list;

	private ListAdapter adapter;
	protected final int CURRENT_YEAR = 2023;

	/**
	 * One progress dialog shared by restore, billing setup and UI refresh; every path that ends
	 * work dismisses it if it is showing.
	 */
	private ProgressDialog dialog;
	/**
	 * When true, the next restore completion skips its success alert and then resets this flag to
	 * false; complain also resets it.
	 */
	private boolean isSilentMode;

	protected String yearProdPrice = "-";

	/**
	 * Log tag used for most store log lines.
	 */
	private final String IAB = "InApp-BookStore";

	private int RC_REQUEST_SUB = 1228;

	public NewBookStoreFragment() {}//default Constructor

	/**
	 * Message codes handled by NewBookStoreMessageHandler: fetch SKU details after a restore, and
	 * launch the purchase flow.
	 */
	private static final int PREP_YEARLY_SKUDETAILS = 8001;
	private static final int PURCAHSE_YEARLY_PRODUCT = 8002;
	private static final int NOTIFY_UI_RESTORE_COMPLETE = 8003;

	/**
	 * Created at field initialisation with the no-argument Handler constructor, so it handles
	 * messages on the looper of the thread that builds the fragment.
	 */
	private Handler msgHandler = new NewBookStoreMessageHandler();

	private Tracker mTracker;


	/**
	 * Only inflates the layout; list, adapter and dialog setup wait for onViewCreated, when
	 * getView() is available.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("Trace", "StoreFragment onCreateView");

		if (prodMan == null) {
			prodMan = DailyBreadApplication.getInstance().getProdMan();
		}

		return inflater.inflate(R.layout.activity_new_bookstore, container, false);
	}


	/**
	 * Wires the shelf adapter before the dialog, user database and preferences exist, which works
	 * because the adapter's getView reads state through DailyBreadApplication rather than these
	 * fields.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mFactory = getActivity().getLayoutInflater();

		Log.d("Trace", "StoreFragment onViewCreated");


		list = (ListView) getView().findViewById(R.id.shelf_list);
		adapter = createShelfListAdapter();
		list.setAdapter(adapter);

		// The dialog must exist before onResume, because billing setup and restore show or dismiss
		// it.
		dialog = new ProgressDialog(getActivity());
		userDb = DailyBreadApplication.getUserData();
		pref = DailyBreadApplication.getInstance().getPreferences();

		// Sends a screen view hit each time the view is created, so returning to the tab after the
		// view is destroyed counts again.
		mTracker = DailyBreadApplication.getInstance().getDefaultTracker();
		Log.i("Google Analytics", "Setting screen name: " + getString(R.string.tab_store));
		mTracker.setScreenName(getString(R.string.tab_store));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("Trace", "StoreFragment onDestroyView");
	}


	/**
	 * Registers the callbacks here and removes them in onPause, so ProductManager only reports
	 * back to this fragment while it is resumed.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Log.d("Trace", "StoreFragment onResume");

		if (prodMan == null) {
			prodMan = DailyBreadApplication.getInstance().getProdMan();
		}
		// Receives ProductManager's completion events for a full restore and for a single
		// purchase.
		prodMan.setPurchaseRestoreCompletedListener(new ProductManager.PurchaseRestoreCompletedListener() {
			@Override
			public void onPurchaseRestoreCompleted() {
				Log.d("Trace", "*** BookStore Fragment onPurchaseRestoreCompleted() invoked ***");

				Log.i(IAB, "Initial inventory query finished; enabling main UI.");
				// The restore has settled which yearly product is available, so the Handler can
				// now query its SKU details for the purchase button.
				Message msg = new Message();
				msg.what = PREP_YEARLY_SKUDETAILS;
				msgHandler.sendMessage(msg);

				// Caches the purchase list as JSON under "purchase_list_cache" and then redraws
				// the shelf with the new state.
				Gson gson = new Gson();
				pref.setString("purchase_list_cache", gson.toJson(prodMan.purchaseList));
				notifiedUIUpdated();

				// Dialogs must be shown on the UI thread; the progress dialog is closed first so
				// the success alert is not hidden behind it.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						if (dialog != null && dialog.isShowing())
						{
							dialog.dismiss();
						}
						AlertDialog alertBox;
						alertBox = new AlertDialog.Builder(getActivity()).create();
						alertBox.setTitle(TranslationManager.translate(R.string.restore_success));
						alertBox.setMessage(TranslationManager.translate(R.string.restore_success_text));
						alertBox.setButton(DialogInterface.BUTTON_NEUTRAL, TranslationManager.translate(R.string.good), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});

						Log.d("InApp-Billing V4", "onPurchasesRestoreCompleted isSilentMode:" + isSilentMode);

						// Shows the alert only for a non-silent restore; a silent restore is
						// consumed here so the next restore, such as one started from
						// onActivityResult, alerts again.
						if(isSilentMode == false) alertBox.show();
						else isSilentMode = false;
					}
				});
			}

			// A single completed purchase refreshes the cache and UI but shows no alert and leaves
			// isSilentMode unchanged.
			@Override
			public void onPurchaseCompleted() {
				Log.d("Trace", "*** BookStore Fragment onPurchaseCompleted() invoked ***");
				Log.i(IAB, "Initial inventory query finished; enabling main UI.");

				Gson gson = new Gson();
				pref.setString("purchase_list_cache", gson.toJson(prodMan.purchaseList));
				notifiedUIUpdated();
			}
		});

		Log.d("InApp-Billing V4", "Creating Billing Client");

		// Pending purchases must be enabled for this builder to build; purchase updates are
		// delivered to onPurchasesUpdated because this fragment is the listener.
		billClient = BillingClient.newBuilder(getActivity()).setListener(this).enablePendingPurchases().build();
		// When offline no connection is attempted, so the progress dialog is not shown and the
		// yearly row keeps its hidden offline state.
		if (isOnline() && !billClient.isReady())
		{
			billClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult)
				{
					// On a setup failure the user sees the translated warning followed by the
					// BillingResult text, and the shelf is redrawn with the cached state.
					if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
					{
						complain(TranslationManager.translate(R.string.store_connect_warn) + billingResult.toString());
						if (dialog != null && dialog.isShowing())
						{
							dialog.dismiss();
						}
						notifiedUIUpdated();
						return;
					}
					// The BillingClient is ready; query purchases.
					Log.d("InApp-Billing V4", "Billing Client Setup successful. Querying inventory.");

					// show the restore dialog only on the first restore, silent afterwards
					if(pref.getInt("restore_purchase", 1) == 1) {
						isSilentMode = false;
						pref.setInt("restore_purchase", 0);
					}
					else{
						isSilentMode = true;
					}

					// Called only after setup succeeded, because restorePurchases returns early
					// unless the client reports ready.
					restorePurchases();


				}

				@Override
				public void onBillingServiceDisconnected() {

				}


			});
		}


	}


	/**
	 * Receives the outcome of launchBillingFlow; every exit path redraws the list so the spinner
	 * and dialog never stay up.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
	{

		if(billingResult == null)
		{
			Log.e("InApp-Billing V4", "BillingResult is null");
			notifiedUIUpdated();
			return;
		}

		if(list == null)
		{
			Log.e("InApp-Billing V4", "Billing Purchase List is null");
			notifiedUIUpdated();
			return;
		}

		// Covers user cancellation and billing errors alike; nothing is recorded, only the view is
		// refreshed.
		if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			Log.d(IAB, "Failed to perform purchases: " + billingResult.getResponseCode());
			notifiedUIUpdated();
			return;
		}

		Log.d(IAB, "Purchase finished: " + billingResult + ", purchase: " + list.toString());

		// Only the first SKU of the first purchase is inspected.
		String productId = list.get(0).getSkus().get(0);

		// Product ids are dot-separated and the third part marks the kind: for
		// "dailybread.2016.y.4", terms[2] is "y", which marks a yearly product.
		String[] terms = productId.split("\\.");
		if(terms[2].equals("y") && list.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED)//yearly product: update the database right away
		{
			// Wraps the Play purchase in the app's own Purchase type so ProductManager can record
			// it; the store is forced to Google whatever the JSON says.
			com.dalletra.billing.util.Purchase purch = null;
			try {
				purch = new com.dalletra.billing.util.Purchase("inapp",list.get(0).getOriginalJson(),list.get(0).getSignature());
				purch.setStore("Google");//make sure the store is updated as Google.
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("InApp-Billing V4", e.toString());
				return;
			}

			//check database and add
			SubscriptionItem item = prodMan.updateDatabaseByPurchase(purch);
			// updateDatabaseByPurchase returns null when there is nothing new to add, and then the
			// purchased yearly list is left as it is.
			if(item != null)
			{
				prodMan.getPurchasedYearlyProductList().add(item);
			}

			// Recomputes which yearly product can be bought next, now that this one is owned.
			prodMan.availableYearlyProduct.copy(prodMan.determinePurchasableYearlyProduct());
			// Rebuilds the cover overlay map from 2012 up to the end year of the new subscription,
			// which drives the purchase markers on shelf rows.
			DailyBreadApplication.getInstance().setBookFrontOverlayMap(prodMan.findBookFrontOverlayMap(2012, item.endYear));
			// Acknowledges after the database is updated, so the purchase is stored locally before
			// Play is told it was granted.
			handlePurchase(list.get(0));
		}

		notifiedUIUpdated();
	}

	/**
	 * Reply to the PREP_YEARLY_SKUDETAILS query, which asks for a single SKU, so the first entry
	 * is the one the purchase button will buy.
	 */
	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
	{
		Log.d("InApp-Billing V4", "onSkuDetailsResponse started");
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
			Log.d(IAB, "Failed to query sku details: " + billingResult.getResponseCode());
			notifiedUIUpdated();
		}
		else {
			// A null list clears the cached details, and the purchase button then falls back to
			// the not-available complaint.
			if(skuDetailsList != null)
			{
				Log.d("InApp-Billing V4", "Available Yearly Prod SkuDetails:" + skuDetailsList.toString());
				availableYearlySkuDetails = skuDetailsList.get(0);
			}
			else {
				availableYearlySkuDetails = null;
			}
		}
	}

	/**
	 * Reply to queryPurchasesAsync from restorePurchases; on failure the dialog is closed here
	 * because ProductManager is never told the query finished.
	 */
	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
		if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			Log.d(IAB, "Failed to query All purchases: " + billingResult.getResponseCode());
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			notifiedUIUpdated();
			return;
		}


		// Acknowledges every owned purchase before ProductManager processes the list, so older
		// unacknowledged purchases are acknowledged during a restore as well.
		for(Purchase p:list){
			handlePurchase(p);
		}
		prodMan.queryPurchasesFinished(billingResult, list);
	}




	 /**
	  * Only purchases in PURCHASED state that are not yet acknowledged are sent to Play; pending
	  * and already acknowledged ones are skipped. The result is only logged.
	  */
	 void handlePurchase(Purchase purchase)
	{
		// Acknowledge purchased items that are not yet acknowledged.
		if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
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



	 @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		 Log.d("Trace", "StoreFragment onCreate");
	}



	 /**
	  * Issues two independent async requests: one for the yearly price and one for all owned
	  * in-app purchases, whose reply goes to onQueryPurchasesResponse.
	  */
	 public void restorePurchases()
	 {

		 // Also reached from onActivityResult, where the client may not be connected yet; in that
		 // case nothing is queried.
		 if (billClient == null || !billClient.isReady()) {
			 Log.e("InApp-Billing V4", "Billing Client is not ready -- cannot restore purchases");
			 return;
		 }

		 if(isSilentMode == false)
		 {
			 // Shows the dialog if it is hidden and the device is online; otherwise cancels it. It
			 // is then configured so it cannot be dismissed by tapping outside it.
			 if (dialog != null) {
				 if (!dialog.isShowing() && isOnline()) {
					 dialog.show();
				 } else {
					 dialog.cancel();
				 }
				 dialog.setMessage(TranslationManager.translate(R.string.loading_chin));
				 dialog.setIndeterminate(true);
				 dialog.setCancelable(false);
				 dialog.setCanceledOnTouchOutside(false);
			 }
		 }

		 Log.d("InApp-Billing V4", "BookStoreFrag - start Retrieve Yearly Product Price");

		 // The price comes from the fixed SKU below and is stored in ProductManager, where the
		 // yearly row reads it through getYearlyPrice.
		 List<String> skuList = new Vector<>();
		 skuList.add("dailybread.2016.y.4");//to get a dummy SKU Details for the price

		 SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		 params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		 billClient.querySkuDetailsAsync(params.build(),
				 new SkuDetailsResponseListener() {
					 @Override
					 public void onSkuDetailsResponse(BillingResult billingResult,
													  List<SkuDetails> skuDetailsList)
					 {
						 if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
							 Log.d("InApp-Billing V4", "Set Yearly Price:" + skuDetailsList.get(0).getPrice());
							 prodMan.setYearlyProdPrice(skuDetailsList.get(0).getPrice());
						 }
						 else
						 {
							 Log.e("InApp-Billing V4", "cannot get the yearly price from default product");
						 }
					 }
				 });


		 Log.d("InApp-Billing V4", "BookStoreFrag - start Restore ALL Purchases");
		 // Owned in-app purchases go to onQueryPurchasesResponse, which acknowledges them and
		 // hands them to ProductManager.
		 billClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, this);
	 }



	/**
	 * Handles results from the inner store and the login screen; only RESULT_OK with a true
	 * "restore_purchase" extra starts another restore.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(IAB, "NewBookStoreFrag onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");
		super.onActivityResult(requestCode, resultCode, data);
		if((requestCode == NewBookStoreInnerActivity.INNER_BOOK_STORE || requestCode == AccountKitLoginActivity.AK_LOGIN)
				&& resultCode == getActivity().RESULT_OK)
		{
			Log.d(IAB, "received successful result from BookStoreInnerActivity / AccountKitLoginActivity");
			if(data.getBooleanExtra("restore_purchase", false))
			{

				// Recomputes the purchasable yearly product before restoring, so the yearly row
				// reflects local changes made by the inner store.
				prodMan.availableYearlyProduct.copy(prodMan.determinePurchasableYearlyProduct());
				restorePurchases();
				Log.d(IAB, "NewBookStoreFrag OnActivityResult finished; enabling main UI.");
				notifiedUIUpdated();
			}
		}
	}




	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("Trace", "BookStore Fragment OnPause");

		if (prodMan == null) {
			prodMan = DailyBreadApplication.getInstance().getProdMan();
		}
		// Unregisters so restore and purchase callbacks that complete while the tab is paused do
		// not touch this fragment's dialog or activity.
		prodMan.unSetPurchaseRestoreCompletedListener();
	}




	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("Trace", "BookStore Fragment OnDestroy");
	}


	/**
	 * Ignores the message text and only redraws the shelf.
	 */
	@Override
	void updateUI(String msg) {
		notifiedUIUpdated();
	}

	/**
	 * Update the ShelfList Adapter's display
	 */
	@Override
	void notifiedUIUpdated() {
		// With no activity attached the adapter is notified on the calling thread; otherwise
		// notification is posted to the UI thread, and the dialog is dismissed in both cases.
		if(getActivity() == null)
		{
			((BaseAdapter) adapter).notifyDataSetChanged();
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		else {
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					((BaseAdapter) adapter).notifyDataSetChanged();
				}
			});

			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}


	/**
	 * A connection that is still being set up counts as online; with no active network the method
	 * returns false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}



	/**
	 * Logs and shows a translated "sorry" alert, and clears silent mode so the next restore
	 * confirms its result to the user.
	 */
	void complain(String message) {
		Log.e(IAB, "Application Error: " + message);

		alert(TranslationManager.translate(R.string.sorry), message);
		isSilentMode = false;
	}


	/**
	 * Both alert overloads translate their text and offer a single neutral OK button with no
	 * action.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setMessage(TranslationManager.translate(message));
		bld.setNeutralButton("OK", null);
		Log.d(IAB, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void alert(String title, String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle(TranslationManager.translate(title));
		bld.setMessage(TranslationManager.translate(message));
		bld.setNeutralButton("OK", null);
		Log.d(IAB, "Showing alert dialog: " + message);
		bld.create().show();
	}


	/**
	 * Inner class so it can reach billClient, prodMan and availableYearlySkuDetails of the
	 * enclosing fragment.
	 */
	class NewBookStoreMessageHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			switch(msg.what)
			{
				case PREP_YEARLY_SKUDETAILS: //sent when the purchase restore has completed
				{
					// Skips the query when no yearly product is available, leaving
					// availableYearlySkuDetails unchanged.
					if(prodMan != null && prodMan.getAvailableYearlyProduct() != null)
					{
						List<String> skuList = new Vector<>();
						skuList.add(prodMan.getAvailableYearlyProduct().pid);

						SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
						params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billClient.querySkuDetailsAsync(params.build(), NewBookStoreFragment.this);
					}

					break;
				}

				case PURCAHSE_YEARLY_PRODUCT:
				{

							// Details arrive asynchronously after a restore; a tap before they
							// arrive, or after an empty reply, gives the not-available complaint
							// instead of a purchase.
							if(availableYearlySkuDetails == null)
							{
								complain(TranslationManager.translate(R.string.year_sub_not_available));
								return;
							}
							Log.d("Purchase", "SkuDetails to be purchased: "+ availableYearlySkuDetails.toString());

							BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(availableYearlySkuDetails)
									.build();
							// The purchase outcome comes back through onPurchasesUpdated; only a
							// failure to launch the flow is logged here.
							BillingResult billingResult = billClient.launchBillingFlow(getActivity(), billingFlowParams);
							int responseCode = billingResult.getResponseCode();
							if(responseCode != BillingClient.BillingResponseCode.OK)
							{
								Log.e("InApp-Billing V4", "Launch Billing Flow goes wrong. res="+ responseCode);
							}


					break;
				}



			}
		}

		/**
		 * Posts a Message from a new worker thread to msgHandler, so it is handled on the
		 * Handler's own looper.
		 */
		public void sendGenericMessage(int msgId, Bundle bundle)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Message msg = new Message();
					msgHandler.sendMessage(msg);
				}
			}).start();

		}

	}


	/**
	 * Row 0 is the latest book, row 1 is the yearly subscription, and every later row is one year
	 * of up to four quarterly covers.
	 */
	private BaseAdapter createShelfListAdapter()
	{
		return (new BaseAdapter()
		{
			@Override
			public int getCount() {
				// Two special rows plus one row per year: the last row, CURRENT_YEAR - 2010, maps
				// to 2012 in the year formula below.
				return (CURRENT_YEAR + 2 - 2011);
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				// getItem returns null, so rows carry no data objects; each view is built from
				// position alone and no convertView is reused.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				int row = position;

				// Shows the quarter that getAvailableQuarterPerYear reports for the current year.
				if(row == 0)//book toc: the latest book
				{
					View layout =  mFactory.inflate(R.layout.item_book_toc, parent, false);
					layout.setVisibility(View.VISIBLE);

					TextView subHeader = (TextView) layout.findViewById(R.id.sub_header);
					if(subHeader != null)
					{
						subHeader.setText(TranslationManager.translate(R.string.latest_book));
					}


					final ImageView vLatestBookImageView;
					vLatestBookImageView = (ImageView) (layout.findViewById(R.id.imageView));

					final int quarter = ProductManager.getAvailableQuarterPerYear(CURRENT_YEAR);

					// Cover drawables are looked up by name, "cover_<year>_q<quarter>" in mipmap.
					final int id = getResources().getIdentifier("cover_"+ CURRENT_YEAR +"_q"+quarter,"mipmap",getActivity().getPackageName());
					vLatestBookImageView.setImageResource(id);
					vLatestBookImageView.setVisibility(View.VISIBLE);

					// The key has the form "<year>Q<quarter>" and is used for both the reading
					// schedule and the references.
					String readingKey = (CURRENT_YEAR+""+ "Q" + quarter);

					TextView verseHeaderView = (TextView)(layout.findViewById(R.id.verseHeader));
					StringBuffer buf = new StringBuffer(100);
					buf.append(CURRENT_YEAR).append(getString(R.string.year)).append(getString(R.string.number));
					buf.append(quarter).append(getString(R.string.quarter)).append("(");
					// Prints the months covered by the quarter: quarter 2 gives 1+3*1 = 4 to 3+3*1
					// = 6.
					buf.append((1+(3*(quarter-1)))).append(getString(R.string.to)).append(3+(3*(quarter-1))).append(getString(R.string.month)).append(")");


					verseHeaderView.setText(TranslationManager.translate(buf.toString()));

					TextView verseTextView = (TextView)(layout.findViewById(R.id.verseText));
					verseTextView.setText(TranslationManager.translate(DailyBreadApplication.getInstance().getFormattedReadingSchedule(readingKey).toString()));

					TextView referenceHeaderView = (TextView)(layout.findViewById(R.id.referenceHeader));
					referenceHeaderView.setText(TranslationManager.translate(R.string.supplmentory));

					TextView referenceTextView = (TextView)(layout.findViewById(R.id.referenceText));
					referenceTextView.setText(TranslationManager.translate(DailyBreadApplication.getInstance().getFormattedReadingReference(readingKey).toString()));

					// A one-element array so the click listener can read a value fixed here; the
					// quarter counts as purchased only if all three of its months are purchased.
					final boolean[] isPurchased = {true};

					for(int i = 1; i<=3;i++)
					{
						int month = (3 * (quarter - 1) + i);
						if(DailyBreadApplication.getUserData().isPurchase(CURRENT_YEAR,month) == false)
						{
							//at least one month is not purchased
							isPurchased[0] = false;
							break;
						}
					}


					// Both the label and the click behaviour follow isPurchased; an owned
					// quarter's button does nothing.
					TextView purchaseButton = (TextView) layout.findViewById(R.id.purchaseButton);
					purchaseButton.setText(TranslationManager.translate(isPurchased[0]?R.string.purchased:R.string.purchase));
					purchaseButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(!isPurchased[0]) {/**only when not yet purchased**/
								Intent intent = new Intent(getActivity(), NewBookStoreInnerActivity.class);
								intent.putExtra("year", CURRENT_YEAR);
								intent.putExtra("quarter", quarter);
								// Started through the activity, so the result reaches the
								// activity's onActivityResult rather than this fragment's
								// directly, unlike the shelf covers below.
								getActivity().startActivityForResult(intent, NewBookStoreInnerActivity.INNER_BOOK_STORE);
							}
						}
					});


					return layout;
				}
				else if(row ==1){// year subscription
					// The yearly row has three states: waiting for product data, purchasable, or
					// owned, where only the header text is set.
					View layout =  mFactory.inflate(R.layout.item_year_subscription, parent, false);
					layout.setVisibility(View.VISIBLE);
					TextView subHeader = (TextView) layout.findViewById(R.id.year_sub_header);
					if(subHeader != null)
					{
						subHeader.setText(TranslationManager.translate(R.string.year_sub_header));
					}

					TextView statusTxt = (TextView) layout.findViewById(R.id.year_sub_status);
					statusTxt.setVisibility(View.VISIBLE);

					TextView periodTxt = (TextView) layout.findViewById(R.id.year_sub_period);
					periodTxt.setVisibility(View.VISIBLE);

					TextView priceTxt = (TextView) layout.findViewById(R.id.year_sub_price);
					priceTxt.setVisibility(View.VISIBLE);

					TextView subscriptionButton = (TextView) layout.findViewById(R.id.year_sub_button);
					subscriptionButton.setVisibility(View.VISIBLE);

					// No product yet means the restore has not finished; the row stays a spinner
					// until notifiedUIUpdated redraws it.
					if(prodMan.availableYearlyProduct == null || prodMan.availableYearlyProduct.pid == null)
					{
						// When offline no restore will run, so the whole row is hidden rather than
						// left spinning.
						if(isOnline() == false)
						{
							subHeader.setVisibility(View.GONE);
							layout.findViewById(R.id.year_sub_progress).setVisibility(View.GONE);
							subscriptionButton.setVisibility(View.GONE);
							statusTxt.setVisibility(View.GONE);
							periodTxt.setVisibility(View.GONE);
							priceTxt.setVisibility(View.GONE);
							subscriptionButton.setVisibility(View.GONE);
						}
						else {
							layout.findViewById(R.id.year_sub_progress).setVisibility(View.VISIBLE);

							Log.d("UI", "Keep showing Progress Bar...");
						}

						return layout;
					}

					// Lists the yearly periods already bought, one per line, above the offer for
					// the next one.
					if(prodMan.availableYearlyProduct.isPurchased == false) {
						TextView statusTxt2 = (TextView) layout.findViewById(R.id.year_sub_status2);
						statusTxt2.setText(TranslationManager.translate(R.string.year_sub_complete));
						statusTxt2.setVisibility(View.VISIBLE);

						TextView periodTxt2 = (TextView) layout.findViewById(R.id.year_sub_period2);
						StringBuilder strBuild = new StringBuilder(500);
						for (SubscriptionItem i : prodMan.purchasedYearlyProductList) {
							strBuild.append(i.periodText);
							strBuild.append("\n");
						}

						// Removes the trailing newline, so three periods produce two line breaks;
						// an empty list leaves the text empty.
						if(strBuild.length() > 0)
						{
							strBuild.setLength(strBuild.length() - 1);//to trim the last "\n"
						}

						periodTxt2.setText(strBuild.toString());
						periodTxt2.setVisibility(View.VISIBLE);

						layout.findViewById(R.id.year_sub_seperator).setVisibility(View.VISIBLE);
						// With no yearly purchases the history block and its separator are hidden.
						if(prodMan.purchasedYearlyProductList != null && prodMan.purchasedYearlyProductList.size() == 0)
						{
							statusTxt2.setVisibility(View.GONE);
							periodTxt2.setVisibility(View.GONE);
							layout.findViewById(R.id.year_sub_seperator).setVisibility(View.GONE);
						}

						statusTxt.setText(TranslationManager.translate(R.string.year_sub_available));

						// The price is the one stored by restorePurchases through
						// setYearlyProdPrice.
						String price = TranslationManager.translate(R.string.special_price) + " "+ prodMan.getYearlyPrice();
						priceTxt.setText(price);
						subscriptionButton.setText(TranslationManager.translate(R.string.year_sub));



						periodTxt.setText(prodMan.availableYearlyProduct.periodText);

						//making the button available if not purchased
						subscriptionButton.setOnClickListener(new View.OnClickListener() {
							// Posting to msgHandler instead of calling launchBillingFlow here
							// reuses the Handler's check for missing SKU details.
							@Override
							public void onClick(View view) {
								Message msg = new Message();
								msg.what = PURCAHSE_YEARLY_PRODUCT;
								msgHandler.sendMessage(msg);
							}
						});
						layout.findViewById(R.id.year_sub_progress).setVisibility(View.GONE);
					}

					return layout;
				}
				else{
					View oneRowLayout = mFactory.inflate(R.layout.item_bookshelf, parent, false);
					TextView txt = (TextView) oneRowLayout.findViewById(R.id.title_text_view);
					txt.setTextColor(getResources().getColor(R.color.black));

					LinearLayout layout = (LinearLayout) oneRowLayout.findViewById(R.id.book_item_layout);
					txt.setVisibility(View.VISIBLE);
					layout.setVisibility(View.VISIBLE);

					oneRowLayout.setVisibility(View.VISIBLE);

					// If the last purchased product is dated on or after 1 December of
					// CURRENT_YEAR, rows count down from its year; otherwise from CURRENT_YEAR.
					// Row 2 then shows that year and each later row the year before.
					DateTime endPurchaseDate = new DateTime(CURRENT_YEAR,12,1,0,0);
					// The date is taken from the application's ProductManager instead of the
					// prodMan field.
					DateTime lastPurchasedProdDate = DailyBreadApplication.getInstance().getProdMan().getLastPurchasedProductYearAndMonth();
					// rows count down from the last purchased year if it is not before the end of the current year
					int year = (lastPurchasedProdDate != null && !lastPurchasedProdDate.isBefore(endPurchaseDate)
							? lastPurchasedProdDate.getYear() - row : CURRENT_YEAR - row) + 2;

					txt.setText("" + (year));

					oneRowLayout.setTag(""+(year));
					final int rowYear = year;

					// Only children with a tag are treated as book slots; untagged children are
					// left untouched.
					int cols = 4;//maximum 4 columns per row
					for (int i = 0; i < cols; i++)
					{
						View childLayout = layout.getChildAt(i);
						final int rowQuanum = 1+i;
						//this to be used for onClick listener

						if (childLayout.getTag() != null)
						{
							ImageView bookImage = (ImageView) childLayout.findViewWithTag("book_cover");
							ImageView purchaseMarker = (ImageView) childLayout.findViewWithTag("purchase_marker");
							TextView txtView = (TextView) childLayout.findViewWithTag("book_text");

							boolean futureBookPurchase = false;

							// getIdentifier returns 0 when no small cover "cover_<year>_q<n>s"
							// exists, and that case is treated as a quarter not yet published.
							final int id = getResources().getIdentifier("cover_"+rowYear +"_q"+rowQuanum+"s","mipmap",getActivity().getPackageName());
							if(id == 0) {// this quarter is not yet published

								// Unpublished quarters get a generic grey cover plus a quarter
								// label, and tapping them shows an alert instead of opening the
								// store.
								final int grey = getResources().getIdentifier("cover_grey_small","mipmap",getActivity().getPackageName());

								txtView.setVisibility(View.VISIBLE);
								// Quarter numbers 1 to 4 each map to a fixed label; rowQuanum is
								// always within that range here.
								txtView.setText(TranslationManager.translate(rowQuanum==1?"第一季":rowQuanum==2?"第二季":rowQuanum==3?"第三季":rowQuanum==4?"第四季":null));
								bookImage.setImageResource(grey);
								futureBookPurchase = true;

								//future book: show a notice instead of opening the store
								childLayout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										StringBuffer buf = new StringBuffer(100);
										buf.append(rowYear).append(getString(R.string.year)).append(getString(R.string.number)).append(rowQuanum).append(getString(R.string.quarter)).append(getString(R.string.purchased_future));
										String title = getString(R.string.purchased);
										String msg = buf.toString();
										alert(title, msg);
									}
								});



							}
							else
							{
								// Published quarters open the inner store through the fragment, so
								// the result returns to this fragment's onActivityResult.
								bookImage.setImageResource(id);
								childLayout.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View view) {
										Log.d("DEBUG", "onClick: "+rowYear);
										Intent intent = new Intent(getActivity(), NewBookStoreInnerActivity.class);
										intent.putExtra("year", rowYear);
										intent.putExtra("quarter", rowQuanum);
										startActivityForResult(intent, NewBookStoreInnerActivity.INNER_BOOK_STORE);
									}
								});
							}

							if (i < cols)
							{
								bookImage.setVisibility(View.VISIBLE);

								// A positive overlay value comes from the map built in
								// onPurchasesUpdated and selects the marker drawable
								// "mark_purchase_<value>".
								int overlayValue = DailyBreadApplication.getInstance().getBookFrontOverlayValue(rowYear,rowQuanum);
								if(overlayValue > 0)
								{
									purchaseMarker.setVisibility(View.VISIBLE);

									int markingId = getResources().getIdentifier("mark_purchase_"+overlayValue,"mipmap",getActivity().getPackageName());
									purchaseMarker.setImageResource(markingId);
								}
								else
								{
									// No marker means not owned: for an unpublished quarter the
									// grey cover and label are removed too and taps do nothing, so
									// only unpublished quarters that are already owned stay
									// visible.
									purchaseMarker.setVisibility(View.INVISIBLE);
									txtView.setVisibility(View.INVISIBLE);
									if(futureBookPurchase){
										bookImage.setVisibility(View.GONE);
										txtView.setVisibility(View.GONE);
										childLayout.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View view) {

											}
										});
									}
								}
							}
							else
							{
								bookImage.setVisibility(View.INVISIBLE);
								purchaseMarker.setVisibility(View.INVISIBLE);
								txtView.setVisibility(View.INVISIBLE);
							}
						}
					}

					return oneRowLayout;
				}
			}
		});

	}
}
