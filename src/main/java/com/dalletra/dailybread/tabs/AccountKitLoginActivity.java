/*
 * Runs the account screen: it signs the user in or out with a phone number through FirebaseUI,
 * lists the in-app purchases held by the shared ProductManager, and redeems codes read from a
 * camera QR scan or an uploaded image. Purchases come from a Play Billing client that is built and
 * connected in onResume; restorePurchases queries it and passes the result to ProductManager. The
 * listeners this screen registers on ProductManager call back into updateUI or restorePurchases.
 * Redeeming takes two Firebase callable functions: getRedeemCodeInfo checks the code, and after
 * the user confirms, a message to the main-thread handler calls redeem and then refreshes
 * purchases. These paths share the progress dialog, the stored phone number and
 * ProductManager.purchaseList.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.util.ProductManager;
import com.dalletra.dailybread.util.TranslationManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PurchasesUpdatedListener so the activity itself can be passed to the BillingClient
 * builder in onResume as its purchases-updated listener.
 */
public class AccountKitLoginActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Used as the log tag for almost every message this screen writes.
     */
    public static final String AK="Account Kit";
    private Tracker mTracker;
    public static final int AK_LOGIN = 1224;
    /**
     * Key-value store that holds the signed-in phone number under "Firebase_User_Phone" and the
     * JSON purchase cache under "purchase_list_cache".
     */
    private DailyBreadPreferences pref;
    /**
     * One progress dialog is reused by image decoding, code lookup and redeeming, so each flow
     * must close it through cancelProgressDialog or a dismiss call once its result is known.
     */
    private ProgressDialog dialog;
    /**
     * App-wide ProductManager; its purchaseList field is read, and sometimes replaced, directly by
     * this activity.
     */
    private ProductManager prodMan;
    private DailyBreadUserDatabase userDb;

    private TextView username;
    private TextView login;
    private TextView instruction;
    private FirebaseFunctions mFunctions;

    private ListView purchaseHistoryView;
    private PurchaseHistoryAdapter purchaseHistoryAdapter;
    /**
     * Message code that confirmRedeemDialog posts and AccountKitMessageHandler acts on to run the
     * redeem call.
     */
    private static final int GO_TO_REDEEM = 3001;
    private static final int CHECK_REDEEM = 3002;

    /**
     * Created lazily in onResume and disconnected in onDestroy; restorePurchases uses it only
     * while it reports ready.
     */
    private BillingClient billClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(AK, "AccountKitLogin onCreate");
        setContentView(R.layout.activity_accountkit_login);
        this.dialog = new ProgressDialog(this);
        username = (TextView)findViewById(R.id.username);

        // On a fresh activity pref is still null here, so the shared preferences object is always
        // fetched on creation.
        if (pref == null) {
            pref = DailyBreadApplication.getInstance().getPreferences();
        }

        if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }

        // prodMan is null on every new instance, so the login listener is registered on each
        // creation and cleared again in onDestroy.
        if (prodMan == null) {
            prodMan = DailyBreadApplication.getInstance().getProdMan();
            prodMan.setUserLoginCompletedListener(new ProductManager.UserLoginCompletedListener() {
                @Override
                public void onUserPhoneNumReady(String phoneNumber) {
                    // Stores the phone number under the same key that updateUI reads, so the label
                    // stays correct after later resumes, then requeries purchases so the list
                    // reflects the newly signed-in account.
                    username.setText(phoneNumber);
                    pref.setString("Firebase_User_Phone", phoneNumber);
                    restorePurchases();
                }
            });
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // Concatenating with an empty string turns the translated value into a String before it is
        // set as the title.
        ab.setTitle(""+TranslationManager.translate(R.string.accountkit));
        ab.setDisplayHomeAsUpEnabled(true);

        pref = DailyBreadApplication.getInstance().getPreferences();

        login = (TextView)findViewById(R.id.login);
        instruction = (TextView)findViewById(R.id.instruction);
        purchaseHistoryView = findViewById(R.id.purchase_list);

        TextView title = findViewById(R.id.history_title);
        title.setText(TranslationManager.translate(R.string.accountkit_history));

        LinearLayout login_click = (LinearLayout) findViewById(R.id.login_click);

        // One tap target serves both actions: a signed-in user is asked to confirm logout, and
        // anyone else is sent to the FirebaseUI phone sign-in.
        login_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (prodMan.isFirebaseLogin()) {
                    logoutYesNoAlert(TranslationManager.translate(R.string.logout), TranslationManager.translate(R.string.accountkit_logout_confirm));
                } else {
                    LaunchLogin();
                }
            }
        });

        purchaseHistoryAdapter = new PurchaseHistoryAdapter(this);
        purchaseHistoryView.setTextFilterEnabled(true);

        // Disabling transcript mode keeps the list from jumping to the bottom when updateUI adds
        // rows.
        purchaseHistoryView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        purchaseHistoryView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AccountKitLoginActivity.this,PurchaseDetailActivity.class);

                // The row position is used as an index into prodMan.purchaseList, which works
                // because updateUI adds adapter rows in the same order as that list.
                com.dalletra.billing.util.Purchase purchaseItem = prodMan.purchaseList.get(position);

                // - 產品名稱
                // - 購買日期
                // - 購買時間
                // - 購買商店
                // - 訂單代號
                StringBuilder sb = new StringBuilder(300);
                // Joda DateTime built from the purchase's epoch milliseconds, in the device's
                // default time zone.
                DateTime date = new DateTime(purchaseItem.getPurchaseTime());

                // Packs five fields into one extra, in this order and separated by "|": product
                // description, date as yyyy/MM/dd, time as HH:mm, store and order id.
                sb.append(getProductDesc(purchaseItem.getSku()))
                        .append("|").append(date.toString("yyyy/MM/dd"))
                        .append("|").append(date.toString("HH:mm"))
                        .append("|").append(purchaseItem.getStore())
                        .append("|").append(purchaseItem.getOrderId());
                intent.putExtra("detail", sb.toString());
                startActivity(intent);
            }
        });

        purchaseHistoryView.setAdapter(purchaseHistoryAdapter);


        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getApplication();
        // Sends one Analytics screen view, named after the untranslated accountkit string, each
        // time the activity is created.
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.accountkit));
        mTracker.setScreenName(getString(R.string.accountkit));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // Callable-function client used by getRedeemCodeInfo and redeem.
        mFunctions = FirebaseFunctions.getInstance();
    }

    /** Verbose error-reporting method. */
    protected void complain (String message) {
        // Logs the message as an error, then shows it in a dialog titled with the translated
        // "sorry" string.
        Log.e(AK, "Application Error: " + message);
        alert(TranslationManager.translate(R.string.sorry), message);
    }

    protected void alert (String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        // The message passes through TranslationManager before display, so callers may pass either
        // a key or plain text.
        bld.setMessage(TranslationManager.translate(message));
        bld.setNeutralButton("OK", null);
        Log.d(AK, "Showing alert dialog: " + message);
        bld.create().show();
    }

    protected void alert (String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(TranslationManager.translate(title));
        bld.setMessage(TranslationManager.translate(message));
        bld.setNeutralButton("OK", null);
        Log.d(AK, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) and true
     * while the active network is connected or still connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(AK, "AccountKitLogin onResume");
        if (pref == null) {
            pref = DailyBreadApplication.getInstance().getPreferences();
        }



        if (prodMan == null) {
            prodMan = DailyBreadApplication.getInstance().getProdMan();
        }

        // The restore listener is set again on each resume and removed in onPause, so
        // ProductManager only refreshes this screen while it is in the foreground.
        prodMan.setPurchaseRestoreCompletedListener(new ProductManager.PurchaseRestoreCompletedListener() {
            @Override
            public void onPurchaseRestoreCompleted() {
                Log.d("Trace", "*** AccountKit Login onPurchaseRestoreCompleted() invoked ***");
                Log.i(AK, "Initial inventory query finished; enabling main UI.");
                // runOnUiThread is used because the callback may arrive off the main thread; when
                // it is already on the main thread, the Runnable runs at once.
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateUI();
                    }
                });
            }

            @Override
            public void onPurchaseCompleted() {
                Log.d("Trace", "*** AccountKit Login onPurchaseCompleted() invoked ***");
                Log.i(AK, "Initial inventory query finished; enabling main UI.");
                runOnUiThread(new Runnable() {
                    public void run() {
                        updateUI();
                    }
                });
            }
        });


        Log.d("InApp-Billing V4", "Creating Billing Client");
        // The billing client is built on the first resume, with this activity as the
        // purchases-updated listener, and kept until onDestroy. It connects only when a network
        // is up, so restorePurchases is a no-op while offline or before setup finishes.
        if (billClient == null) {
            billClient = BillingClient.newBuilder(getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        }

        // Connects only when a network is up and the client is not already connected, so repeated
        // resumes don't open a second connection.
        if (isOnline() && !billClient.isReady()) {
            billClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.d("InApp-Billing V4", "Billing Client Setup successful. ");
                        // A successful setup only closes any spinner that is showing; purchases
                        // are not queried here but on later restorePurchases calls.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    } else {
                        // On a failed setup the translated store warning is shown with the
                        // BillingResult text appended, and any spinner is closed.
                        complain(TranslationManager.translate(R.string.store_connect_warn) + billingResult.toString());
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

        TextView login_desc = (TextView)findViewById(R.id.login_desc);
        login_desc.setText(TranslationManager.translate(R.string.accountkit_login_desc));

        // Draws the stored phone number and any cached or held purchases right away, without
        // waiting for the billing connection.
        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(AK, "AccountKitLogin onPause");
        if (prodMan == null) {
            prodMan = DailyBreadApplication.getInstance().getProdMan();
        }
        // Removes the restore listener so ProductManager callbacks don't update this screen while
        // it is paused.
        prodMan.unSetPurchaseRestoreCompletedListener();
        Bundle bundle ;
        bundle = new Bundle();
        // Each pause sets RESULT_OK with source_tab naming NewBookStoreFragment and
        // restore_purchase set to true, so the activity that started this one receives these
        // extras when it finishes.
        bundle.putString("source_tab", NewBookStoreFragment.class.getName());
        bundle.putBoolean("restore_purchase",true);
        Intent intent = this.getIntent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(AK, "AccountKitLogin onDestroy");
        // Drops the login listener set in onCreate; prodMan is never null here because onCreate
        // always assigns it.
        prodMan.setUserLoginCompletedListener(null);
        if (billClient != null) {
            // endConnection is called only on a client that is connected.
            if (billClient.isReady()) {
                billClient.endConnection();
            }
        }
    }

    private static final int BARCODE_READER_ACTIVITY_REQUEST = 1208;

    /**
     * Reads one barcode from an in-memory image and returns its text, or null when nothing can be
     * decoded.
     */
    public static String scanQRImage(Bitmap bMap) {
        String contents = null;

        // Holds one ARGB int per pixel, so a 1000 by 1000 image needs 1,000,000 ints, about 4 MB.
        int[] intArray = new int[bMap.getWidth()*bMap.getHeight()];
        //copy pixel data from the Bitmap into the 'intArray' array
        bMap.getPixels(intArray, 0, bMap.getWidth(), 0, 0, bMap.getWidth(), bMap.getHeight());

        RGBLuminanceSource source = new RGBLuminanceSource(bMap.getWidth(), bMap.getHeight(), intArray);
        // RGBLuminanceSource converts the pixels to grayscale, and HybridBinarizer turns that into
        // the black-and-white matrix the readers work on.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        // MultiFormatReader tries each barcode format it supports, so codes other than QR are
        // accepted as well.
        Reader reader = new MultiFormatReader();
        try {
            com.google.zxing.Result result = reader.decode(bitmap);
            contents = result.getText();
        }
        catch (Exception e) {
            Log.e("QrTest", "Error decoding barcode", e);
        }
        return contents;
    }

    /**
     * Created during field initialisation on the main thread, so the handler is bound to the main
     * looper and can show dialogs when a background thread sends it a message.
     */
    private Handler msgHandler = new AccountKitMessageHandler();

    class AccountKitMessageHandler extends Handler {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GO_TO_REDEEM: {
                    // Shows a spinner that cannot be cancelled; every branch below closes it once
                    // the outcome is known.
                    dialog.show();
                    dialog.setMessage(TranslationManager.translate(R.string.processing));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    Bundle bundle = msg.getData();
                    try {
                        // The code details come back as the JSON string that confirmRedeemDialog
                        // put in the bundle.
                        JSONObject infoObj = new JSONObject(bundle.getString("redeemInfo"));
                        String firebaseUid = prodMan.getFirebaseUserId();
                        // Redeeming needs a Firebase user id, so a signed-out user gets the
                        // login-required failure and no call is made.
                        if (firebaseUid == null) {
                            Log.d(AK, "No firebase UID");
                            cancelProgressDialog();
                            showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail),
                                    TranslationManager.translate(R.string.redeem_txt_fail_login));
                        } else {
                            // The success text lists each product id as a description, for example
                            // "\n - " followed by the quarter text from getProductDesc, and is
                            // built before the call so the completion listener can show it.
                            StringBuilder sb = new StringBuilder(TranslationManager.translate(R.string.redeem_txt_success));
                            JSONArray productIds = infoObj.getJSONArray("productId");
                            for (int j=0; j<productIds.length(); j++) {
                                sb.append("\n - ").append(getProductDesc(productIds.getString(j)));
                            }
                            redeem(infoObj.getString("code"), firebaseUid)
                                    .addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                                        @Override
                                        public void onComplete(Task<JSONObject> task) {
                                            cancelProgressDialog();
                                            if (!task.isSuccessful()) {
                                                Log.d(AK, "Redeem Completed - Fail");
                                                showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail),
                                                        TranslationManager.translate(R.string.redeem_txt_fail_general));
                                            } else {
                                                Log.d(AK, "Redeem Successful");
                                                showInfoDialog(TranslationManager.translate(R.string.redeem_title_success), sb.toString());
                                                // After a successful redeem, purchases are queried
                                                // again so the new items reach ProductManager and
                                                // the list.
                                                restorePurchases();
                                            }

                                        }
                                    });
                        }
                    } catch (JSONException e2) {
                        cancelProgressDialog();
                        e2.printStackTrace();
                        Log.d(AK, "JSONEXception:"+e2.toString());
                    }

                    break;
                }
            }
        }
    }

    /**
     * One list row: line1 holds the purchase date, line2 the product description, and link holds
     * optional extra text that is shown only when it is non-empty.
     */
    private class PurchaseHistoryItem {
        public String line1;
        public String line2;
        public String link;

        public PurchaseHistoryItem(String line1, String line2) {
            this.line1 = line1;
            this.line2 = line2;
        }

        public PurchaseHistoryItem(String line1, String line2, String link) {
            this.line1 = line1;
            this.line2 = line2;
            this.link = link;
        }
    }

    private class PurchaseHistoryAdapter extends ArrayAdapter<PurchaseHistoryItem> {

        public PurchaseHistoryAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // the adapter's default view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // A new row view is inflated on each call, and each text is passed through
            // TranslationManager before being set.
            View itemView = inflater.inflate(R.layout.item_purchase_history, null);

            TextView textView = (TextView)itemView.findViewById(R.id.heading);
            textView.setText(TranslationManager.translate(getItem(position).line1));
            textView = (TextView)itemView.findViewById(R.id.dateText);
            textView.setText(TranslationManager.translate(getItem(position).line2));
            textView = (TextView)itemView.findViewById(R.id.link);
            // The link line is hidden when link is null or empty, which is always the case for
            // rows that updateUI builds.
            if (getItem(position).link != null && getItem(position).link.length() != 0) {
                textView.setText(TranslationManager.translate(getItem(position).link));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
            ImageView detail = (ImageView)itemView.findViewById(R.id.purchaseButton);
            detail.setVisibility(View.VISIBLE);
            // Each row shows the same arrow-style icon that leads to the detail screen.
            detail.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_action_into));

            return itemView;
        }
    }

    /**
     * Refreshes the login labels from the stored phone number and rebuilds the history rows from
     * prodMan.purchaseList.
     */
    private void updateUI() {
        // "-" is the default when no phone is stored, and it doubles as the signed-out marker for
        // the label choice below.
        username.setText(pref.getString("Firebase_User_Phone","-"));
        if (pref.getString("Firebase_User_Phone","-").equals("-")) {
            login.setText(TranslationManager.translate(R.string.accountkit_login_instruction));
        } else {
            login.setText(TranslationManager.translate(R.string.accountkit_logout_instruction));
        }

        // When ProductManager holds no purchases, the list falls back to the JSON cached under
        // "purchase_list_cache". The cached JSON must match the field layout of
        // com.dalletra.billing.util.Purchase for Gson to fill it.
        if (prodMan != null && (prodMan.purchaseList == null || prodMan.purchaseList.size()==0)) {
            Gson gson = new Gson();
            String purchaseList = pref.getString("purchase_list_cache", null);
            if (purchaseList != null) {
                Log.d(AK,"restore PurchaseList Cache");
                Type purchaseListType = new TypeToken<List<com.dalletra.billing.util.Purchase>>() {}.getType();
                // The decoded cache replaces prodMan.purchaseList itself, so other users of
                // ProductManager also see the cached list.
                prodMan.purchaseList = gson.fromJson(purchaseList, purchaseListType);
            }
        }

        if (prodMan != null && prodMan.purchaseList != null && prodMan.purchaseList.size()>0) {
            Log.d(AK, "Loading Purchase History List - size:"+prodMan.purchaseList.size());
            /*
            - 購買日期
            - 商品說明
             */
            purchaseHistoryAdapter.clear();
            for (com.dalletra.billing.util.Purchase purchaseItem : prodMan.purchaseList) {
                // Formats the purchase date in the device's default time zone, for example as
                // 2021/05/03.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date date = new Date(purchaseItem.getPurchaseTime());
                StringBuilder sb = new StringBuilder(100);
                sb.append(simpleDateFormat.format(date));
                Log.d(AK,"History Item:"+sb.toString());
                // The product description is followed by " > " as a visual cue that the row opens
                // details, and the empty link keeps the link line hidden.
                PurchaseHistoryItem phi = new PurchaseHistoryItem(TranslationManager.translate(sb.toString()), getProductDesc(purchaseItem.getSku())+" > ", "");
                purchaseHistoryAdapter.add(phi);
            }
            if (prodMan.purchaseList.size() == 0) {
                TextView title = findViewById(R.id.history_title);
                title.setText(TranslationManager.translate(R.string.accountkit_history_empty));
            }
        }

        // Tells the list view to redraw; when updateUI is already running on the main thread, this
        // runs at once.
        runOnUiThread(new Runnable() {
            public void run() {
                purchaseHistoryAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Turns a dot-separated product id into readable text: segment 2 chooses the scheme, and
     * segments 1 and 3 carry the year and period.
     */
    private String getProductDesc(String sku) {
        String[] productInfo = sku.split("\\.");
        StringBuilder sb = new StringBuilder(50);
        // In the first scheme, segment 3 holds the whole period: a fixed name means the one-year
        // subscription, a segment containing Q is a quarter, and any other segment is a month.
        if ("ChineseDailyBread".equals(productInfo[2])) {
            if ("OneYearNonRenewableSubscription".equals(productInfo[3])) {
                return TranslationManager.translate(R.string.year_sub_header);
            } else if ((productInfo[3]).contains("Q")) {
                // Takes the first four characters as the year and everything from index 6 onward
                // as the quarter number.
                sb.append(productInfo[3].substring(0,4))
                        .append("年第")
                        .append(productInfo[3].substring(6))
                        .append("季");
                return sb.toString();
            } else {
                // The month is read from index 5 onward; for month 11, the quarter is (11-1)/3+1 =
                // 4, giving the year, then 年第4季(11月).
                int month = Integer.valueOf(productInfo[3].substring(5)).intValue();
                int quarter = (month-1)/3 + 1;
                sb.append(productInfo[3].substring(0,4))
                        .append("年第")
                        .append(quarter)
                        .append("季(")
                        .append(month)
                        .append("月)");
                return sb.toString();
            }
        } else if ("y".equals(productInfo[2])) {
            // A "y" in segment 2 means the yearly subscription, whatever the other segments hold.
            return TranslationManager.translate(R.string.year_sub_header);
        } else {
            // In the other scheme segment 1 is the year; "q" appends segment 3 as the quarter, and
            // "m" derives the quarter from the month, so segment 3 equal to 5 gives 年第2季(5月).
            sb.append(productInfo[1]);
            sb.append("年第");

            if ("q".equals(productInfo[2])) {
                sb.append(productInfo[3]);
                sb.append("季");
            } else if ("m".equals(productInfo[2])) {
                int month = Integer.valueOf(productInfo[3]).intValue();
                sb.append( (month-1)/3 + 1);
                sb.append("季(");
                sb.append(month);
                sb.append("月)");
            }
            return sb.toString();
        }
    }

    private static final String GET_TOKEN_SERVICE = "https://functions.example/getAuthToken";
    private static final int FIREBASE_AUTH_UI_RESULT = 123;

    /**
     * Asks for confirmation before logging out; cancelling just closes the dialog.
     */
    private void logoutYesNoAlert(String title, String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(title)
                .setPositiveButton(TranslationManager.translate(R.string.logout),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs logoutFirebase on a background thread; onPostExecute then
                                // runs on the main thread and requeries purchases so the list
                                // follows the signed-out state.
                                new AsyncTask(){

                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        Log.d(AK,"Log out AccountKit, Firebase, reset String");
                                        prodMan.logoutFirebase();

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        restorePurchases();
                                        super.onPostExecute(o);
                                    }
                                }.execute();
                            }
                        })
                .setNegativeButton(TranslationManager.translate("取消"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // We do nothing and close dialog
                            }
                        })
                .show();
    }

    /**
     * Starts the FirebaseUI sign-in when no user is signed in; otherwise it only reports the
     * current phone number in a toast and the log.
     */
    public void LaunchLogin() {
        // Build FirebaseUI sign in intent.
        if (!prodMan.isFirebaseLogin()) {
            // Phone number is the only sign-in provider offered.
            List<AuthUI.IdpConfig> providers = Arrays.asList(
                    new AuthUI.IdpConfig.PhoneBuilder().build()
            );

            Intent signInIntent = AuthUI.getInstance()
                    .createSignInIntentBuilder()
                    .setAvailableProviders(providers)
                    .build();

            // The result returns to onActivityResult under FIREBASE_AUTH_UI_RESULT.
            startActivityForResult(signInIntent, FIREBASE_AUTH_UI_RESULT);
        } else {
            Toast.makeText(this, "Firebase already signed in: "+prodMan.getmFirebaseAuth().getCurrentUser().getPhoneNumber(), Toast.LENGTH_LONG).show();
            Log.d(AK, "Firebase already signed in: "+prodMan.getmFirebaseAuth().getCurrentUser().getPhoneNumber());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(AK, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        if (requestCode == FIREBASE_AUTH_UI_RESULT) {
            // Built before the result code is checked, because only the error branch uses it; it
            // can be null when the user leaves the sign-in flow.
            IdpResponse response = IdpResponse.fromResultIntent(data);


            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                // A RESULT_OK without a current user stops here, and ProductManager is not told of
                // a login.
                if (currentUser == null) {
                    Log.e(AK, "firebase user is null");
                    return;
                } else {
                    Log.d(AK, "Phone Num from Provider0: "+currentUser.getProviderData().get(0).getPhoneNumber());
                    Log.d(AK, "Phone Num: "+currentUser.getPhoneNumber());
                    Log.d(AK, "Firebase Uid: "+currentUser.getUid());

                    // Logs each linked provider profile and shows one short toast per profile; the
                    // toasts use the application context, so they still show if this activity goes
                    // away.
                    for(UserInfo profile : currentUser.getProviderData()) {
                        Log.i(AK, profile.getProviderId() + "|" + profile.getPhoneNumber() + "|" + profile.getUid() + "|" + profile.getDisplayName());
                        if ("firebase".equals(profile.getProviderId())) {
                            profile.getPhoneNumber();
                        }
                        Toast.makeText(DailyBreadApplication.getInstance(),
                                TranslationManager.translate(R.string.accountkit)
                                        + profile.getPhoneNumber()
                                        +TranslationManager.translate(R.string.login),
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                    // Hands the signed-in state to the shared ProductManager once the profiles
                    // have been reported.
                    prodMan.loginFirebase();
                }

            } else {
                // Sign in failed or was cancelled.
                if (resultCode == RESULT_CANCELED) {
                    // Canceled
                    Log.d(AK, "Firebase Auth Cancelled");
                } else {
                    Log.e(AK, "Firebase Auth Error");

                    // Error details are logged and shown in a toast only when FirebaseUI returned
                    // a response.
                    if (response != null) {
                        Log.d(AK, response.getError().getErrorCode() + "|" + response.getError().getMessage());
                        Toast.makeText(DailyBreadApplication.getInstance(),
                                TranslationManager.translate(R.string.accountkit)
                                        + " Login Error" + response.getError().getErrorCode() + "|" + response.getError().getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }

                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // A cancelled scan only writes a log line; no dialog is shown.
            if (resultCode == RESULT_CANCELED) {
                Log.d(AK, "QRCode Cancelled");
            } else {
                String scanResultStr = null;

                // This branch runs when the scan screen returned an image URI instead of a decoded
                // code, so the image is decoded here, behind a spinner.
                if (resultCode == RESULT_OK && data != null && data.getStringExtra(BarcodeCaptureActivity.EXTRA_BARCODE_FROM_IMAGE)!=null) {
                    dialog.show();
                    dialog.setMessage(TranslationManager.translate(R.string.processing));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    Uri imageUri = Uri.parse(data.getStringExtra(BarcodeCaptureActivity.EXTRA_BARCODE_FROM_IMAGE));

                    InputStream imageStream = null;
                    try {
                        imageStream = getContentResolver().openInputStream(imageUri);
                        // decodeStream returns null for content that is not an image, which leaves
                        // scanResultStr null and leads to the invalid-code dialog below.
                        final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                        if (selectedImage != null) {
                            scanResultStr = scanQRImage(selectedImage);
                        }
                        Log.d(AK, "onActivityResult Result - Upload QRCode image: "+scanResultStr);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        cancelProgressDialog();
                    } finally {
                        if (imageStream != null) {
                            try {
                                imageStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } else {
                    // This is the camera path: IntentIntegrator extracts the scanned text, and a
                    // missing result or missing text is reported as an invalid code.
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result == null || result.getContents() == null) {
                        // Received invalid scan code
                        Log.w(AK, "empty scanResult");
                        cancelProgressDialog();
                        StringBuilder sb;
                        sb = new StringBuilder(100).append(TranslationManager.translate(R.string.redeem_txt_fail_invalid));
                        showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail), sb.toString());
                        return; // Return
                    }
                    // The spinner is started only after a usable code is found, and the lookup's
                    // completion handler closes it.
                    dialog.show();
                    dialog.setMessage(TranslationManager.translate(R.string.processing));
                    dialog.setIndeterminate(true);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    scanResultStr = result.getContents();
                }


                // Both paths end here. A null string means no readable code, either because the
                // image failed to open or decode or because decoding found nothing, so the
                // spinner is dismissed and the user is told the code is invalid.
                if (scanResultStr == null) {
                    // Received invalid scan code
                    Log.w(AK, "empty scanResultStr");
                    cancelProgressDialog();
                    StringBuilder sb;
                    sb = new StringBuilder(100).append(TranslationManager.translate(R.string.redeem_txt_fail_invalid));
                    showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail), sb.toString());
                    return; // Return
                }

                // Asks the backend about the code; the outcome decides between an error dialog, an
                // already-used or expired notice, and a confirmation prompt.
                getRedeemCodeInfo(scanResultStr).addOnCompleteListener(new OnCompleteListener<JSONObject>() {
                    @Override
                    public void onComplete(Task<JSONObject> task) {
                        cancelProgressDialog();
                        if (!task.isSuccessful()) {
                            Log.d(AK, "QRCode Scan Completed - Fail");
                            StringBuilder sb = new StringBuilder(100);
                            Exception e = task.getException();
                            // For callable-function errors, the server's message is added in
                            // parentheses after the translated invalid-code text.
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;
                                ffe.getCode();
                                ffe.getDetails();
                                sb = new StringBuilder(100)
                                        .append(TranslationManager.translate(R.string.redeem_txt_fail_invalid))
                                        .append("\n(").append(TranslationManager.translate(ffe.getMessage())).append(")");
                                showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail), sb.toString());
                            } else {
                                // Any other failure shows its raw exception message as the dialog
                                // body.
                                Log.d(AK, e.getMessage());
                                showInfoDialog(TranslationManager.translate(R.string.redeem_title_fail), e.getMessage());
                            }

                        } else {
                            Log.d(AK, "QRCode Scan Completed - Successful");
                            JSONObject info = task.getResult();
                            try {
                                StringBuilder sb = new StringBuilder(100);
                                // Checks run in order: an already redeemed code is reported first,
                                // then one that is disabled, expired or not yet started, and only
                                // a code that passes all of them reaches the confirmation dialog.
                                if (info.getBoolean("redeemed")) {
                                    sb.append(TranslationManager.translate(R.string.redeem_txt_fail_redeemed));
                                    showInfoDialog(TranslationManager.translate(R.string.redeem_title), sb.toString());
                                } else if (!info.getBoolean("enabled") || info.getBoolean("expired") || info.getBoolean("notStarted")) {
                                    sb.append(TranslationManager.translate(R.string.redeem_txt_fail_expired));
                                    showInfoDialog(TranslationManager.translate(R.string.redeem_title), sb.toString());
                                } else {
                                    JSONArray productIds = info.getJSONArray("productId");
                                    sb.append(TranslationManager.translate(R.string.redeem_txt_reconfirm));
                                    for (int j=0; j<productIds.length(); j++) {
                                        sb.append("\n - ").append(getProductDesc(productIds.getString(j)));
                                    }

                                    // The full info object is passed on so its code and product
                                    // ids can be reused when the user confirms.
                                    confirmRedeemDialog(info, TranslationManager.translate(R.string.redeem_title), sb.toString());
                                }

                            } catch (JSONException e2) {
                                cancelProgressDialog();
                                Log.e(AK, e2.toString());
                                e2.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Shows a short message anchored to the activity's root content view.
     */
    private void showSnackbar(String msg) {
        Snackbar.make(findViewById(android.R.id.content), msg,
                Snackbar.LENGTH_SHORT).show();
    }

    public void restorePurchases() {
        Log.d(AK, "AccountKitLogin - start Restore Purchase");
        // The query is sent only when the billing client exists and is connected; otherwise the
        // call only writes a log line.
        if (billClient != null && billClient.isReady()) {
            // Queries only one-time in-app products ("inapp"); the list arrives asynchronously in
            // purchasesResponseListener.
            billClient.queryPurchasesAsync("inapp", purchasesResponseListener);
        }
    }

    PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
            Log.d("InApp-Billing V4", "query Purchase Response finished -> call prodMan");
            // Passes the raw result and purchase list to ProductManager, which owns how purchases
            // are stored.
            prodMan.queryPurchasesFinished(billingResult, list);
        }
    };


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_accountkit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.ic_action_renew:
                restorePurchases();
                return true;
            case R.id.action_redeem:
                // Opens the scanner with BarcodeCaptureActivity as its capture screen; the result
                // comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
                new IntentIntegrator(this).setCaptureActivity(BarcodeCaptureActivity.class).initiateScan();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the getRedeemCodeInfo callable function with the scanned code and resolves to the
     * returned fields as a JSONObject.
     */
    private Task<JSONObject> getRedeemCodeInfo(String code) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        // Every call sends root set to "production" along with the code.
        data.put("root", "production");
        data.put("redeem_code", code);

        return mFunctions.getHttpsCallable("getRedeemCodeInfo")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, JSONObject>() {
                    @Override
                    public JSONObject then(Task<HttpsCallableResult> task) throws Exception {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        JSONObject jsonResult = new JSONObject((HashMap<String, Object>) task.getResult().getData());
                        // toString(3) logs the JSON indented by three spaces per level.
                        Log.d(AK, jsonResult.toString(3));
                        return jsonResult;
                    }
                });
    }

    /**
     * Calls the redeem callable function with the code and the Firebase user id; the task succeeds
     * with null, so callers only check isSuccessful.
     */
    private Task<JSONObject> redeem(String code, String firebaseUid) {
        // Create the arguments to the callable function.
        Map<String, Object> data = new HashMap<>();
        data.put("root", "production");
        data.put("redeem_code", code);
        data.put("uid", firebaseUid);

        return mFunctions.getHttpsCallable("redeem")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, JSONObject>() {
                    @Override
                    public JSONObject then(Task<HttpsCallableResult> task) throws Exception {
                        // getResult() throws the call's failure, so a refused redeem fails the task.
                        task.getResult();
                        // The returned data is not used; success alone signals that the code was
                        // applied.
                        return null;
                    }
                });
    }

    /**
     * Asks the user to confirm before any redeem call is made; only the positive button starts
     * one.
     */
    protected void confirmRedeemDialog(final JSONObject redeemCodeInfo, String title, String msg) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setTitle(title)
                .setPositiveButton(TranslationManager.translate(R.string.redeem_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A short-lived thread posts GO_TO_REDEEM to msgHandler, whose
                                // main-looper binding brings the work back to the UI thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Message message = new Message();
                                        message.what = GO_TO_REDEEM;
                                        Bundle bundle = new Bundle();
                                        // The info object is sent as a JSON string because a
                                        // Bundle cannot hold a JSONObject; the handler parses it
                                        // back.
                                        bundle.putString("redeemInfo", redeemCodeInfo.toString());

                                        message.setData(bundle);


                                        msgHandler.sendMessage(message);
                                    }
                                }).start();
                            }
                        })
                .setNegativeButton(TranslationManager.translate(R.string.redeem_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // User clicked Cancel button.
                            }
                        })
                .show();
    }

    /**
     * Shows a dialog titled header with content as its body and a translated close button that
     * only dismisses it.
     */
    protected void showInfoDialog(String header, String content) {
        new AlertDialog.Builder(this)
                .setMessage(content)
                .setTitle(header)
                .setPositiveButton(TranslationManager.translate(R.string.close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .show();
    }

    private void cancelProgressDialog() {
        // Does nothing when the dialog is missing or already closed, so flows whose branches
        // overlap can call it more than once.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
