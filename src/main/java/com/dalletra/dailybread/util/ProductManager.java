/*
 * Keeps a user's subscription purchases in step across Google Play billing, a Firebase Realtime
 * Database store under production/purchases and the app's local purchase database.
 * queryPurchasesFinished drives the restore: it wipes the local month records, rebuilds
 * purchaseList from the billing result, may add Firebase records after converting their iOS-style
 * product ids, then hands the list to updateDatabaseByPurchaseList. That method sorts the list by
 * purchase time, uploads Google purchases to Firebase, and expands each SKU into purchased months
 * through updateDatabaseByPurchase. It then works out the next yearly plan the user can buy. The
 * Firebase sign-in methods keep firebaseUserId and the stored phone number current, and two
 * listener interfaces report login and restore completion.
 */
package com.dalletra.dailybread.util;

import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.dalletra.billing.util.Purchase;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.firebase.FirebasePurchase;
import com.dalletra.dailybread.item.BookFrontOverlay;
import com.dalletra.dailybread.item.PurchaseMonthItem;
import com.dalletra.dailybread.item.SubscriptionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * One instance holds the restore state shared by its methods: purchaseList,
 * purchasedYearlyProductList, availableYearlyProduct and the lazily fetched userDb. A restore
 * resets and refills all of these, so callers should read them only after
 * onPurchaseRestoreCompleted fires.
 */
public class ProductManager {
    /**
     * Stored as the transaction id when a Google purchase with no order id is converted for
     * Firebase, so the record still gets a database key.
     */
    private static final String DEFAULT_NO_ORDERID = "NoOrderID";
    /**
     * Yearly SKU whose months are not taken from the SKU itself. updateDatabaseByPurchase
     * recomputes its start month and length from the purchase time, and convertToGooglePurchase
     * falls back to it when a yearly Firebase record has no start date.
     */
    public static final String DEFAULT_YEARLY_PROD="dailybread.2016.y.4";
    public static int ACCOUNT_KIT_REQUEST_CODE = 99;
    public static final String IAB = "Prod Manager";
    /**
     * Google Play SKUs have the form prefix.year.kind.number, where kind is y (yearly), q
     * (quarterly) or m (monthly), for example dailybread.2016.q.2.
     */
    public static final String SKU_PREFIX="dailybread.";
    /**
     * Firebase product ids start with this prefix, which itself has three dot-separated parts, so
     * after splitting on dots the product suffix is always at index 3.
     */
    public static final String IOS_SKU_PREFIX="org.hksu.ChineseDailyBread.";
    public static final String FIREBASE_USER_PHONE_NO="Firebase_User_Phone";
    /**
     * Shared by SimpleDateFormat and the Joda-Time formatter, so strings written by one can be
     * parsed by the other; Z writes the zone offset, such as +0800.
     */
    public static final String FIREBASE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Suffix that marks an iOS-style yearly product; quarterly and monthly products use a year_Qn
     * or year_MM suffix instead.
     */
    public static final String IOS_YEARLY_SKU_SUFFIX="OneYearNonRenewableSubscription";
    public static final String RESTORE_PURCHASE = "restore_purchase";
    public static final String PM = "Prod Manager";
    /**
     * A normal yearly SKU covers 13 months; most date-range code uses MONTH_PER_SUBSCRIPTION - 1,
     * that is 12 months, and only the mid-month start case in determinePurchasableYearlyProduct
     * keeps the full 13.
     */
    public static final int MONTH_PER_SUBSCRIPTION = 13; //for general subscription
    /**
     * First year put into the book-front overlay map built at the end of
     * updateDatabaseByPurchaseList.
     */
    public static final int START_YEAR = 2012;
    public static final int TOTAL_QUARTER = 4;


    /**
     * Called from loginFirebase() after a signed-in user is found, with the phone number of the
     * provider profile whose id is "firebase", or null when no such profile exists.
     */
    public  interface  UserLoginCompletedListener {
        void  onUserPhoneNumReady(String phoneNumber);
    }
    /**
     * onPurchaseRestoreCompleted fires at the end of updateDatabaseByPurchaseList, whether
     * Firebase records were merged or the Firebase query failed.
     */
    public  interface PurchaseRestoreCompletedListener {

        void onPurchaseRestoreCompleted();
        void onPurchaseCompleted();
    }
    //all purchases of the user (Google Play and Firebase)
   public List<Purchase> purchaseList = new ArrayList<>();
    //the purchased yearly subscriptions
    public  List<SubscriptionItem>  purchasedYearlyProductList = new Vector<SubscriptionItem>() ;

    public SubscriptionItem getAvailableYearlyProduct() {
        return availableYearlyProduct;
    }

    /**
     * Replaces the object; restores change the current one in place through reset() and copy(), so
     * a reference taken before this call stops seeing updates.
     */
    public void setAvailableYearlyProduct(SubscriptionItem availableYearlyProduct) {
        this.availableYearlyProduct = availableYearlyProduct;
    }

    /** this is the yearly SKU product which is currently available for buy **/
    public SubscriptionItem availableYearlyProduct = new SubscriptionItem();

    public String getYearlyPrice() {
        return yearlyPrice;
    }

    public void setYearlyPrice(String yearlyPrice) {
        this.yearlyPrice = yearlyPrice;
    }

    /**
     * Mirrors availableYearlyProduct.price when set through setYearlyProdPrice; the setter below
     * it changes only this field.
     */
    private String yearlyPrice;


    public List<SubscriptionItem> getPurchasedYearlyProductList() {
        return purchasedYearlyProductList;
    }

    public void setPurchasedYearlyProductList(List<SubscriptionItem> purchasedYearlyProductList) {
        this.purchasedYearlyProductList = purchasedYearlyProductList;
    }

    public String getFirebaseUserId() {
        return firebaseUserId;
    }

    private FirebaseAuth mFirebaseAuth;
    /**
     * Reads the signed-in user once. firebaseUserId is a cached value after this and changes only
     * through loginFirebase(), logoutFirebase() or setFirebaseUserId.
     */
    public ProductManager() {
        mFirebaseAuth = FirebaseAuth.getInstance();

        FirebaseUser currentUser = mFirebaseAuth.getCurrentUser();

        if (currentUser != null) {
            firebaseUserId = currentUser.getUid();
            Log.d(PM, "contructor - Firebase already signed in Num:" + currentUser.getPhoneNumber() + "|Uid:" + currentUser.getUid());
        } else {
            Log.d("Prod Manager", "constructor: Firebase Not sign in");
            firebaseUserId = null;
        }
    }

    public FirebaseAuth getmFirebaseAuth() {
        return mFirebaseAuth;
    }
    /**
     * Fetched from DailyBreadApplication on first use by queryPurchasesFinished,
     * findBookFrontOverlayMap and getLastPurchasedProductYearAndMonth.
     * determinePurchasableYearlyProduct and determineYearlyProductDateRange use it directly, so
     * one of those must have run first.
     */
    private DailyBreadUserDatabase userDb;

    public void setFirebaseUserId(String firebaseUserId) {
        this.firebaseUserId = firebaseUserId;
    }

    /**
     * Used as the uid filter when reading Firebase purchases and as the uid stored with uploaded
     * ones; null while signed out.
     */
    private String firebaseUserId;




    /**
     * Checks FirebaseAuth live on each call, so it can be true while the cached firebaseUserId is
     * still null, for example when sign-in happened after construction through another path.
     */
    public boolean isFirebaseLogin() {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        FirebaseUser checkFBUserNumber = firebaseAuth.getCurrentUser();

        if (checkFBUserNumber != null) {
            return true;
        } else {
            return false;
        }
    }

    private UserLoginCompletedListener userLoginCompletedListener = null;

    private  PurchaseRestoreCompletedListener  purchaseRestoreCompletedListener = null;


    public static String applicationTail= "BASE64_PUBLIC_KEY_TAIL_PLACEHOLDER";
    public static String applicationStr ="BASE64_PUBLIC_KEY_HEAD_PLACEHOLDER";


    /**
     * Returns 4 for any year up to 2023 and 0, with a warning, for later years; the year
     * comparison is fixed and does not depend on the clock.
     */
    public static int getAvailableQuarterPerYear(int year) {
        Calendar.getInstance().get(Calendar.YEAR);
        Calendar.getInstance().get(Calendar.MONTH);
        if (year == 2023) {
            return 4;
        }
        if (year < 2023) {
            return 4;
        }
        Log.w(PM, "future year detected:" + year + " current year:2023");
        return 0;
    }

    //returns 1 if the SKU is a dailybread yearly product, otherwise 0
    public static int isValidYearlyProduct(String skuID) {
        Calendar.getInstance().get(Calendar.YEAR);
        Calendar.getInstance().get(Calendar.MONTH);
        // Expects at least three dot-separated parts. A shorter SKU throws
        // ArrayIndexOutOfBoundsException at the index 2 check below.
        String[] parsedSKU = skuID.split("\\.");
        // This is a substring test on SKU_PREFIX, so the first part "dailybread" passes because
        // "dailybread." contains it.
        if (!SKU_PREFIX.contains(parsedSKU[0])) {
            return 0;
        }
        if (!"y".equals(parsedSKU[2])) {
            return 0;
        }
        return 1;
    }


    /**
     * Acts only when FirebaseAuth already has a current user; otherwise nothing is stored and the
     * login listener is not called. It is the success step of loginFirebase(String) but can also
     * be called directly for an existing session.
     */
    public void loginFirebase() {


        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        String phoneNum = null;
        if (user != null) {

            Log.i(PM,"signInWithCustomToken: success "+user.getUid());
            Log.d(PM, "Phone Num from Provider0: " +
                    user.getProviderData().get(0).getPhoneNumber());
            Log.d(PM, "Phone Num: " + user.getPhoneNumber());
            for (UserInfo profile : user.getProviderData()) {
                String providerId = profile.getProviderId();
                String uid=profile.getUid();
                String name=profile.getDisplayName();
                String phoneNumProfile=profile.getPhoneNumber();
                Log.i(PM,providerId+"|"+phoneNumProfile+"|"+uid+"|"+name);
                // Only the profile with provider id "firebase" supplies the phone number. If
                // several match, the last one wins; if none match, null is stored and reported.
                if ("firebase".equals(providerId)) {
                    phoneNum=phoneNumProfile;
                }
                Toast.makeText(DailyBreadApplication.getInstance(),TranslationManager.translate(R.string.accountkit)+phoneNumProfile+TranslationManager.translate(R.string.login),Toast.LENGTH_SHORT).show();
            }
            // Writes the phone number into preferences under FIREBASE_USER_PHONE_NO before the
            // listener runs, so a listener that reads preferences sees the new value.
            DailyBreadApplication.getInstance().getPreferences().setString(FIREBASE_USER_PHONE_NO,phoneNum);


            firebaseUserId = user.getUid();

            // The listener is optional; with none registered, the login still updates the
            // preferences and firebaseUserId.
            if (userLoginCompletedListener != null) {

                userLoginCompletedListener.onUserPhoneNumReady(phoneNum);

            }

        }
    }

    /**
     * A null or empty token does nothing. Otherwise sign-in is asynchronous, and the completion
     * callback runs loginFirebase() so it reads the newly signed-in current user.
     */
    public void loginFirebase(String customToken) {

        Log.d(PM, "loginToFirebase");
        if (customToken != null && !customToken.equals("")) {


            mFirebaseAuth.signInWithCustomToken(customToken).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                loginFirebase();
                            } else {
                                // If sign in fails, display a message to the user.
                                Log.w(PM, "signInWithCustomToken:failure", task.getException());
                                Toast.makeText(DailyBreadApplication.getInstance(), "Authentication failed.", Toast.LENGTH_SHORT).show();
                                Log.i(PM,"Authentication failed");
                            }

                        }
                    });


        }
    }

    /**
     * Clears the auth session, the cached uid and the stored phone number. The phone is set to "-"
     * rather than null, which leaves a non-null marker for a signed-out state.
     */
    public void logoutFirebase() {

        mFirebaseAuth.signOut();

        firebaseUserId=null;

        DailyBreadApplication.getInstance().getPreferences().setString(FIREBASE_USER_PHONE_NO,"-");



    }

    public void setUserLoginCompletedListener(UserLoginCompletedListener userLoginCompletedListener) {
        this.userLoginCompletedListener = userLoginCompletedListener;
    }

    public void setPurchaseRestoreCompletedListener(PurchaseRestoreCompletedListener purchaseRestoreCompletedListener) {
        this.purchaseRestoreCompletedListener = purchaseRestoreCompletedListener;
    }

    public void unSetPurchaseRestoreCompletedListener() {
        this.purchaseRestoreCompletedListener = null;
    }

    /**
     * Maps a Google Play purchase to the iOS-style Firebase record. For example,
     * dailybread.2016.q.2 becomes IOS_SKU_PREFIX + "2016_Q2" and dailybread.2016.m.5 becomes
     * IOS_SKU_PREFIX + "2016_05". Returns null when the SKU's first part fails the prefix test.
     */
    public static FirebasePurchase convertToFirebasePurchase(Purchase purchase, String localUuid) {
        // SimpleDateFormat uses the device's default time zone, so the stored purchase date
        // carries the local offset through the Z field.
        SimpleDateFormat sdf = new SimpleDateFormat(FIREBASE_DATE_FORMAT);
        Date purchaseTime =new Date(purchase.getPurchaseTime());
        StringBuffer purchaseSKU = new StringBuffer(50);
        purchaseSKU.append(IOS_SKU_PREFIX);
        String[] parsedPID = purchase.getSku().split("\\.");

        if (!SKU_PREFIX.contains(parsedPID[0])) {
            Log.w(IAB,"Detected a non Dailybread purchase:"+purchase.getSku());
            return null;
        }
        FirebasePurchase firebasePurchase = new FirebasePurchase();

        // Assumes four SKU parts for non-yearly products. A kind other than q or m appends only
        // "year_" to the id.
        if (!"y".equals(parsedPID[2])) {
            //parse non yearly product
            purchaseSKU.append(parsedPID[1]).append("_");
            if ("q".equals(parsedPID[2])) {
                purchaseSKU.append("Q").append(parsedPID[3]);
            } else if ("m".equals(parsedPID[2])){
                // Pads one-digit months to two digits, so month 5 becomes "05", matching the
                // year_MM form that convertToGooglePurchase parses back.
                if (parsedPID[3].length() == 2) {
                    purchaseSKU.append(parsedPID[3]);
                } else {
                    purchaseSKU.append("0").append(parsedPID[3]);
                }

            }
        } else { //yearly product
            //check any developer payload to set for subscription start and end dates
            purchaseSKU.append(IOS_YEARLY_SKU_SUFFIX);
            // A payload is expected in the form start~end, the same string
            // determinePurchasableYearlyProduct builds. A non-empty payload without "~" throws
            // ArrayIndexOutOfBoundsException at index 1.
            if ( ( purchase.getDeveloperPayload() != null ) && (!purchase.getDeveloperPayload().isEmpty())) {
                String skuPayload = purchase.getDeveloperPayload();
                String[] parsedStartEndDate = skuPayload.split("~");
                firebasePurchase.setSubscriptionStartDate(parsedStartEndDate[0]);
                firebasePurchase.setSubscriptionEndDate(parsedStartEndDate[1]);
            } else {
                // With no payload, the period is derived from the SKU. Year Y with month 4 gives a
                // start of the 1st of month 4 of Y, 00:00 local time. Adding 12 months and taking
                // off one day gives an end of the last day of month 3 of Y+1.
                int productYear = Integer.valueOf(parsedPID[1]);
                int productStartMonth = Integer.valueOf(parsedPID[3]);
                DateTime startDate = new DateTime(productYear, productStartMonth, 1, 0, 0, 0);
                firebasePurchase.setSubscriptionStartDate(startDate.toString(FIREBASE_DATE_FORMAT));
                firebasePurchase.setSubscriptionEndDate(startDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1).toString(FIREBASE_DATE_FORMAT));
            }
        }

        firebasePurchase.setProductId(purchaseSKU.toString());
        firebasePurchase.setPurchaseDate(sdf.format(purchaseTime));
        // An empty or null order id is replaced, not rejected, so every converted record gets a
        // transaction id to key it by.
        if (purchase.getOrderId() != null && !purchase.getOrderId().isEmpty()) {
            firebasePurchase.setTransactionId(purchase.getOrderId());
        } else {
            Log.w(IAB,"empty Order Id detected!!");
            firebasePurchase.setTransactionId(DEFAULT_NO_ORDERID);
        }
        firebasePurchase.setUid(localUuid);
        firebasePurchase.setStore(purchase.getStore());
         Log.d(PM, firebasePurchase.toString());
        return firebasePurchase;
    }

    /* Converts a FirebasePurchase (iOS SKU format) into a Google Play style Purchase.
    * Returns null for non-dailybread purchases, unparsable dates, or Google store purchases when HQ is set.
    * */
    public static Purchase convertToGooglePurchase(FirebasePurchase firebasePurchase , String localId, boolean HQ) {
        // Dates are parsed with Joda-Time using the same pattern that convertToFirebasePurchase
        // writes. Any parse failure returns null rather than throwing.
        DateTimeFormatter dtf = DateTimeFormat.forPattern(FIREBASE_DATE_FORMAT);

        DateTime startDate = null;
        DateTime purchaseDate = null;

        try {
             purchaseDate= DateTime.parse(firebasePurchase.getPurchaseDate(), dtf);
        } catch (Exception e) {
            Log.d(PM,e.toString());
            return  null;
        }
        StringBuilder conversionBuf = new StringBuilder(100);
        StringBuilder payloadBuf = new StringBuilder(100);

        // The split runs before the prefix check. For ids that pass that check, index 3 is the
        // product suffix after the three parts of IOS_SKU_PREFIX.
        String[] parsedPID = firebasePurchase.getProductId().split("\\.");

        //filter out non-dailybread purchase
        if (!firebasePurchase.getProductId().contains(IOS_SKU_PREFIX)) {
            Log.w(PM,"Detect non-dailybread Purchase:"+firebasePurchase.getProductId());
            return null;
        } else if (HQ) {
            //filter out google store purchase when running on HQ mode
            if (firebasePurchase.getStore().equals("Google")) {
                return null;
            }

        }
        // A yearly record becomes SKU_PREFIX + startYear + ".y." + startMonth when it has a
        // parsable start date. Without a start date it becomes DEFAULT_YEARLY_PROD with an empty
        // payload.
        if (parsedPID[3].equals(IOS_YEARLY_SKU_SUFFIX)) {
            //this is the iOS yearly subscription => translate to Google Play yearly SKU
            //sample data: dailybread.2013.y.2
            if (firebasePurchase.getSubscriptionStartDate() == null) {
                conversionBuf.append(DEFAULT_YEARLY_PROD);
            } else {

                // Rebuilds the start~end payload so that updateDatabaseByPurchase and later
                // uploads keep the stored period. An end date of null is written as the text
                // "null".
                payloadBuf.append(firebasePurchase.getSubscriptionStartDate()).append("~").append(firebasePurchase.getSubscriptionEndDate());
                if (firebasePurchase.getSubscriptionStartDate() != null) {
                    try {
                        startDate = DateTime.parse(firebasePurchase.getSubscriptionStartDate(), dtf);
                    } catch (Exception e) {
                        Log.d(PM, e.toString());
                        return null;
                    }
                }

                if (startDate == null) {
                    conversionBuf.append(DEFAULT_YEARLY_PROD);
                } else {
                    // The month is written without padding. A start date in month 3 of year Y
                    // gives SKU_PREFIX + Y + ".y.3", which matches the form
                    // determinePurchasableYearlyProduct uses for pid.
                    conversionBuf.append(SKU_PREFIX).append(startDate.getYear()).append(".").append("y").append(".").append(startDate.getMonthOfYear());
                }
            }
        } else {
            //this is a quarterly or monthly product
            //translate the iOS suffix (e.g. "2016_Q2" or "2016_05") into Google Play SKU format, e.g. "dailybread.2016.q.2"
            String[] parsedIOSSKU = parsedPID[3].split("_");
            // A suffix without "_" still yields one element, so parsedIOSSKU[1] below throws
            // ArrayIndexOutOfBoundsException for it.
            if (parsedIOSSKU == null || parsedIOSSKU.length == 0) {
                return null;
            } else {
                conversionBuf.append(SKU_PREFIX + parsedIOSSKU[0]);
                conversionBuf.append(".");
                // "Q2" gives q.2. Any other second token is read as a month number, and parseInt
                // drops a leading zero, so "05" becomes m.5; a non-numeric token throws
                // NumberFormatException.
                if (parsedIOSSKU[1].substring(0, 1).equals("Q")) {
                    //quarterly product
                    conversionBuf.append("q").append(".");
                    conversionBuf.append(parsedIOSSKU[1].substring(1));

                } else {
                    //this is a monthly product
                    conversionBuf.append("m").append(".");
                    conversionBuf.append(Integer.valueOf(Integer.parseInt((parsedIOSSKU[1]))).toString());
                }
            }
        }
        // Takes the record's transactionId field as the order id, and the purchase time as epoch
        // milliseconds from the parsed purchase date. The Firebase store and the rebuilt payload
        // go in as well, so Firebase purchases keep their store through later filters.
        Purchase googlePurchase = new Purchase(firebasePurchase.transactionId, conversionBuf.toString(), purchaseDate.toDate().getTime(),firebasePurchase.getStore(),payloadBuf.toString()) ;

        Log.d(PM, "Converted to Google Purchase:" + googlePurchase.getSku()+"  payload:"+googlePurchase.getDeveloperPayload());

        return googlePurchase;

    }

    /**
     * Expects the argument to start with a yyyy-MM-dd token before the first space. That token
     * becomes yyyy年MM月dd日 with its leading zeros kept, and anything after the space is ignored.
     */
    public static String toChineseDateString(String productId) {
        SimpleDateFormat sdf = new SimpleDateFormat(FIREBASE_DATE_FORMAT);

        String[] tokens = productId.split(" ");
        StringBuffer buffer = new StringBuffer(30);
        String[] dateTokens = tokens[0].split("-");

        buffer.append(dateTokens[0]).append("年").append(dateTokens[1]).append("月").append(dateTokens[2]).append("日");

        return buffer.toString();

    }

    /**
     * Formats the date first with FIREBASE_DATE_FORMAT in the default time zone, so the day shown
     * is the local day of that instant.
     */
    public static String toChineseDateString(Date purchaseTime) {
        SimpleDateFormat sdf = new SimpleDateFormat(FIREBASE_DATE_FORMAT);

        String dateTagText = sdf.format(purchaseTime);
        String[] tokens = dateTagText.split(" ");
        StringBuffer buffer = new StringBuffer(30);
        String[] dateTokens = tokens[0].split("-");

        buffer.append(dateTokens[0]).append("年").append(dateTokens[1]).append("月").append(dateTokens[2]).append("日");

        return buffer.toString();

    }

   /**
    * Adds the purchase only when it has a non-empty order id. The Firebase merge uses this, so
    * converted records without an id never reach updateDatabaseByPurchaseList.
    */
   public static void appendPurchaseList(List<Purchase> purchaseList, Purchase purchase) {
       if ( ( purchase.getOrderId() != null) && ( ! purchase.getOrderId().isEmpty()) ) {
           purchaseList.add(purchase);
           Log.d(IAB, "Append purchase to list:" + purchase.getSku() + " time:" + purchase.getPurchaseTime() + " position:" + purchaseList.size());
       } else {
           Log.d(IAB, "skip appending this product as empty OrderID detected in "+purchase.getSku());
       }
   }
    /**
     * Restore entry point for a billing query result. It erases every local purchase row before
     * rebuilding them, so the local database reflects only this result plus any Firebase records.
     * When Firebase is signed in, the rebuild finishes in the asynchronous Firebase callback
     * instead of in this call.
     */
    public   void queryPurchasesFinished(BillingResult billingResult, List<com.android.billingclient.api.Purchase> queryListPurchases) {

        Log.d("InApp-Billing V4", "Query Purchases was successful.");


        //the following is to reset all existing records in userPurchaseLog first, then to save the
        // "Standardized" product listing which are to be displayed in Collection tile
        if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }
        //remove all existing purchase data in our app db
        int total=userDb.deleteAllPurchase();
        Log.d(PM,"num of reset months:"+total);

        // Cleared here and only appended to in updateDatabaseByPurchaseList, so the list holds one
        // restore's yearly items.
        purchasedYearlyProductList.clear();
        //initialize the available yearly plan
        availableYearlyProduct.reset();

        purchaseList.clear();
        for (com.android.billingclient.api.Purchase qPurchase: queryListPurchases) {
            // Only the first SKU of each billing purchase is kept, and the store is set to
            // "Google" so the upload step in updateDatabaseByPurchaseList treats it as a Play
            // purchase.
            Purchase purchase = new Purchase(qPurchase.getOrderId(), qPurchase.getSkus().get(0), qPurchase.getPurchaseTime(),"Google" );
            purchaseList.add(purchase);
        }
        //to Fix Google Play Billing Results in Android 12 missing Nov & Dec 2021 data
        if (Build.VERSION.SDK_INT >= 31) { //Android 12
            Log.i("InApp-Billing V4","Insert Nov Dec 2021 for Android 12 Users");
            userDb.savePurchase(2021,11,SKU_PREFIX+"2021.m.11");
            purchaseList.add(new Purchase("12345",  SKU_PREFIX+"2021.m.11",new DateTime(2012, 1, 1, 0, 0, 0).toDate().getTime(),"Google"));
            userDb.savePurchase(2021,12,SKU_PREFIX+"2021.m.12");
            purchaseList.add(new Purchase("12345",  SKU_PREFIX+"2021.m.12",new DateTime(2012, 1, 1, 0, 0, 0).toDate().getTime(),"Google"));
        }
        // Sorts ascending by purchase time. updateDatabaseByPurchaseList sorts again after any
        // Firebase entries are appended, so this order matters only for the loop below.
        Collections.sort(purchaseList, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase purchase1, Purchase purchase2) {
                if (purchase1.getPurchaseTime() > purchase2.getPurchaseTime()) {
                    return 1;
                }
                else if (purchase1.getPurchaseTime() == purchase2.getPurchaseTime()) {
                    return 0;
                } else return -1;
            }
        });

        Iterator<Purchase> purchaseIterator = purchaseList.iterator();

        while (purchaseIterator.hasNext()) {
            Purchase purchase = purchaseIterator.next();
            // Drops entries with no order id. The rest of the loop body still runs for the removed
            // entry, whose store may be set, but it is no longer in the list.
            if ( ( purchase.getOrderId() == null) || (purchase.getOrderId().isEmpty()) ) {
                purchaseIterator.remove();
            }

            // Any SKU containing SKU_PREFIX is marked as a Google store purchase.
            if (purchase.getSku().contains(SKU_PREFIX)) {
                purchase.setStore("Google");
            } //auto store Google Play Purchase information
            if (purchase.getDeveloperPayload() != null) {
                purchase.getDeveloperPayload().isEmpty();
            }
        }

        //if Firebase Login, then download all purchase data from Firebase (iOS users) first
        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
        // The Firebase branch depends on the live sign-in check, but the query filters on the
        // cached firebaseUserId, so the two must agree for the right records to load.
        if (mDatabase != null && isFirebaseLogin())
        {
            Log.i(PM,"download all purchases from Firebase");
            // Reads, once, every purchase record whose uid child equals the user's id. The
            // callback appends to the same purchaseList field that the rest of the restore uses.
            mDatabase.child("production").child("purchases").orderByChild("uid").equalTo(getFirebaseUserId()).addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        if (postSnapshot.exists()) {
                            Log.d(PM,"Post Snapshot:"+postSnapshot.getKey());
                            FirebasePurchase fbPurchase = postSnapshot.getValue(FirebasePurchase.class);

                            String transactionId = fbPurchase.getTransactionId();
                            if (transactionId != null && (!transactionId.isEmpty()) ) {

                                // Records from the Google store are deleted from Firebase instead
                                // of merged. Play purchases come from the billing query, and
                                // updateDatabaseByPurchaseList uploads them again under their
                                // transaction key.
                                if (fbPurchase.getStore().equals("Google")) {
                                    Log.d(PM,"Skip Google Purchases:"+postSnapshot.getKey());
                                    //remove this record from Firebase Real Time Database automatically
                                    postSnapshot.getRef().removeValue();
                                } else {
                                    // HQ is true, which drops Google store records again. Null
                                    // results, from unknown ids or bad dates, are skipped.
                                    Purchase purchase = convertToGooglePurchase(fbPurchase, getFirebaseUserId(), true);
                                    if (purchase != null) {
                                        appendPurchaseList(purchaseList, purchase);
                                    }
                                }

                            } else {
                                Log.d(PM,"empty transaction ID detected");
                            }
                        } else {
                            Log.d(PM,"snapshot not exist");
                        }

                    }
                    // Runs once after all snapshots are processed, so the months are saved from
                    // the merged Play and Firebase list.
                    updateDatabaseByPurchaseList(purchaseList);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Getting Post failed, log a message
                    Log.e(PM, "loadPost:onCancelled", databaseError.toException());
                    // If the read fails, the restore still completes using only the billing
                    // purchases, so the restore listener is still called.
                    updateDatabaseByPurchaseList(purchaseList); //continue with Google Play purchase lists.
                }
            });

        }
        else {
            Log.i(PM,"firebase login not ready: "+mDatabase+isFirebaseLogin());
            updateDatabaseByPurchaseList(purchaseList);
        }


        //save the purchase list as cache in SharedPreferences
        Gson gson = new Gson();
        // Runs right after the Firebase query is registered, not inside its callback. The cached
        // JSON may therefore hold the list before Firebase entries are appended.
        DailyBreadApplication.getInstance().getPreferences().setString("purchase_list_cache", gson.toJson(purchaseList));


    }

    /**
     * Sorts in place, then saves months purchase by purchase. Order matters:
     * updateDatabaseByPurchase skips months already owned, and determineYearlyProductDateRange
     * reads the latest saved month. Earlier purchases therefore claim their months first, and
     * later ones start after them.
     */
    public void updateDatabaseByPurchaseList(List<Purchase> updatePurchaseList) {
        //reorder purchaseList by purchase time
        Collections.sort(updatePurchaseList, new Comparator<Purchase>() {
            @Override
            public int compare(Purchase purchase1, Purchase purchase2) {
                if (purchase1.getPurchaseTime() > purchase2.getPurchaseTime()) {
                    return 1;
                }
                else if (purchase1.getPurchaseTime() == purchase2.getPurchaseTime()) {
                    return 0;
                } else return -1;
            }
        });
        // Logging only. Purchases built from billing results or Firebase records may have no
        // original JSON, so their store, SKU and order id are logged instead.
        Log.d(PM, "## purchaseList size:" + updatePurchaseList.size());
        for (int i=0;i<updatePurchaseList.size();i++) {
            Purchase productHistory = updatePurchaseList.get(i);
            if (productHistory.getOriginalJson() == null) {
                Log.d(PM, "## purchaseList: " + i + "\n" + productHistory.getStore()  + "|" + productHistory.getSku() + "|" + productHistory.getOrderId());
            } else {
                Log.d(PM, "## purchaseList: " + i  + "\n" + productHistory.getOriginalJson());
            }
            SubscriptionItem subscriptionItem;

            // Purchases without an order id are neither uploaded nor saved locally.
            if (productHistory.getOrderId() != null && ( ! productHistory.getOrderId().isEmpty()) ) {

                //upload this new purchase to firebase
                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference();
                // Only Google store purchases are uploaded, and only while signed in. Purchases
                // that came from Firebase are not written back.
                if (mDatabase != null && isFirebaseLogin() && productHistory.getStore().equals("Google")) {
                    FirebasePurchase firebasePurchase = convertToFirebasePurchase (productHistory, getFirebaseUserId());
                    Log.d(PM, "Production MODE enabled for Firebase RW");
                    if (firebasePurchase != null) {
                        // Realtime Database keys may not contain ".", so dots in the transaction
                        // id become underscores. A repeat upload of the same purchase overwrites
                        // the same node.
                        mDatabase.child("production").child("purchases").
                                child(firebasePurchase.getTransactionId().replace(".","_")).setValue(firebasePurchase);
                    }

                }
                //save the purchased months into the local database
                subscriptionItem = updateDatabaseByPurchase(productHistory);

                // Only yearly purchases with a computed begin and end give an item. Quarterly,
                // monthly and fully overlapped yearly purchases give null and are not listed.
                if (null != subscriptionItem) {
                    purchasedYearlyProductList.add(subscriptionItem);
                }

            } else {
                //no order Id => no process
                Log.i(PM, "no order ID detected => skip this purchase");
            }


        }

        //check availableYearlyProduct to display it in UI
        availableYearlyProduct.copy(determinePurchasableYearlyProduct());
        // determinePurchasableYearlyProduct is computed a second time here for its begin year.
        // Overlays are built for every year from START_YEAR to that year, inclusive.
        DailyBreadApplication.getInstance().setBookFrontOverlayMap(findBookFrontOverlayMap(START_YEAR, determinePurchasableYearlyProduct().beginYear));
        // Fires after the local database, purchasedYearlyProductList and availableYearlyProduct
        // are all updated, so the listener sees a complete restore.
        if (purchaseRestoreCompletedListener != null) {
            purchaseRestoreCompletedListener.onPurchaseRestoreCompleted();

        }

    }

    /**
     * Updates the price on the current availableYearlyProduct object and the yearlyPrice field.
     * The plan built by determinePurchasableYearlyProduct copies its price from
     * availableYearlyProduct, so a price set here carries into the next restore.
     */
    public void setYearlyProdPrice(String yearlyPrice) {
        this.availableYearlyProduct.price= yearlyPrice;
        this.yearlyPrice = yearlyPrice;
    }

    /**
     * Returns one overlay per year from queryStartYear to queryEndYear, inclusive. If the start
     * year is after the end year, the map is empty.
     */
    public Map<Integer,BookFrontOverlay> findBookFrontOverlayMap(int queryStartYear,  int queryEndYear) {
        Map<Integer, BookFrontOverlay> BookFrontOverlayMap = new HashMap<>();

        if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }
        int searchForYear = queryStartYear;
        while (searchForYear <= queryEndYear) {
            BookFrontOverlayMap.put(searchForYear, userDb.getPurchaseInYearForOverlay(searchForYear));
            searchForYear++;
        }
        return BookFrontOverlayMap;
    }

    /* returns the first day of last month purchased, if no purchased month, null is returned
    *
    * */
    public DateTime getLastPurchasedProductYearAndMonth() {
        if (userDb == null) {
            userDb = DailyBreadApplication.getUserData();
        }
        // Returns null when no month is saved. Otherwise the result is the 1st of the latest saved
        // month at local midnight.
        PurchaseMonthItem  purchaseMonthItem = userDb.getLastPurchasedMonth();
        DateTime lastPurchaseDate =null;//last purchase product's first month of the year
        if (purchaseMonthItem != null) {
            lastPurchaseDate = new DateTime(purchaseMonthItem.year, purchaseMonthItem.month, 1, 0, 0, 0);
        }
        return lastPurchaseDate;
    }

    /**
     * Builds the next yearly plan offered for sale. With no saved months, it starts this month and
     * lasts 12 months. When the latest saved month is still ahead of now, the plan starts the
     * month after it and lasts 12 months. Otherwise it starts this month and lasts 13 months, or
     * 12 months on the first or last day of the month.
     */
    public SubscriptionItem determinePurchasableYearlyProduct() {
        SubscriptionItem purchasableYearlyItem = new SubscriptionItem();
        // Uses userDb without fetching it, so a call before any method that loads userDb throws
        // NullPointerException.
        PurchaseMonthItem  lastPurchasedItem = userDb.getLastPurchasedMonth();
        DateTime lastPurchaseDate = null;//last purchase product's first month of the year
        DateTime yearlyProductStartDate=null;
        DateTime yearlyProductEndDate = null;
        DateTime today = new DateTime();
        if (lastPurchasedItem != null) {
            lastPurchaseDate = new DateTime(lastPurchasedItem.year, lastPurchasedItem.month, 1, 0, 0,0);
        }
        if (lastPurchasedItem == null) {
            purchasableYearlyItem.year = today.getYear();
            purchasableYearlyItem.month = today.getMonthOfYear();
            yearlyProductStartDate = new DateTime(purchasableYearlyItem.year, purchasableYearlyItem.month, 1, 0, 0,0);
            yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
            purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
        } else  {
            // Compares the 1st of the latest saved month with the current instant. If the latest
            // saved month is the current month, its 1st is already past, so the third case
            // applies.
            if (lastPurchaseDate.isAfterNow()) {
                yearlyProductStartDate = lastPurchaseDate.plusMonths(1);
                purchasableYearlyItem.year = yearlyProductStartDate.getYear();
                purchasableYearlyItem.month = yearlyProductStartDate.getMonthOfYear();
                yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
                purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
            } else {
                purchasableYearlyItem.year = today.getYear();
                purchasableYearlyItem.month = today.getMonthOfYear();
                yearlyProductStartDate = new DateTime(purchasableYearlyItem.year, purchasableYearlyItem.month, 1, 0, 0,0);
                // today.plusDays(1) falling on day 1 means today is the last day of the month. For
                // example, on the 15th of month 5 the plan runs from the 1st of month 5 to the
                // last day of month 5 in the following year, 13 months. On the 1st or the last day
                // it ends on the last day of month 4 of the following year, 12 months.
                if ( (today.getDayOfMonth() != 1) && ( today.plusDays(1).getDayOfMonth() != 1) ) {
                    yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION).minusDays(1);
                    purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION;
                } else {
                    yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
                    purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
                }
            }

        }
        Log.d("Purchasable", "year:" + purchasableYearlyItem.year + " month:" + purchasableYearlyItem.month);
        purchasableYearlyItem.beginYear = yearlyProductStartDate.getYear();
        purchasableYearlyItem.beginMonth = yearlyProductStartDate.getMonthOfYear();
        purchasableYearlyItem.endYear = yearlyProductEndDate.getYear();
        purchasableYearlyItem.endMonth = yearlyProductEndDate.getMonthOfYear();
        Log.d("Purchasable", "Start of Period: " + purchasableYearlyItem.beginYear + "-" + purchasableYearlyItem.beginMonth);
        Log.d("Purchasable", "End of Period: " + purchasableYearlyItem.endYear + "-" + purchasableYearlyItem.endMonth);
        // The price is copied from availableYearlyProduct. updateDatabaseByPurchaseList then
        // copies this item back into that object, so the price carries over between restores.
        purchasableYearlyItem.price = availableYearlyProduct.price;
        // In every case the pid is built from the plan's start year and month, such as SKU_PREFIX
        // + Y + ".y.5" for a start in month 5.
        purchasableYearlyItem.pid = SKU_PREFIX + purchasableYearlyItem.year + "." + "y" + "." + purchasableYearlyItem.month;

        purchasableYearlyItem.isPurchased = false;
        // Saves the exact start~end period in FIREBASE_DATE_FORMAT. This is the payload that
        // convertToFirebasePurchase splits on "~" to set subscription start and end dates.
        purchasableYearlyItem.payload = yearlyProductStartDate.toString(FIREBASE_DATE_FORMAT)+"~"+yearlyProductEndDate.toString(FIREBASE_DATE_FORMAT);
        setSubscriptionPeriodText(purchasableYearlyItem);
        Log.d("Purchasable","purchasable Yearly Item:"+purchasableYearlyItem.toString());
        return purchasableYearlyItem;

    }


    //find the yearly product (known start date, month duration) which is covered using reference
    public SubscriptionItem determineYearlyProductDateRange(DateTime referenceDate) {
        // Same rules as determinePurchasableYearlyProduct, with referenceDate in place of the
        // current time. It also reads the latest saved month at the time of the call, so during a
        // restore it sees only the months saved by earlier purchases.
        SubscriptionItem purchasableYearlyItem = new SubscriptionItem();
        PurchaseMonthItem  lastPurchasedItem = userDb.getLastPurchasedMonth();
        DateTime lastPurchaseDate = null;//last purchase product's first month of the year
        DateTime yearlyProductStartDate=null;
        DateTime yearlyProductEndDate = null;
        if (lastPurchasedItem != null) {
            lastPurchaseDate = new DateTime(lastPurchasedItem.year, lastPurchasedItem.month, 1, 0, 0,0);
        }
        if (lastPurchasedItem == null) {
            purchasableYearlyItem.year = referenceDate.getYear();
            purchasableYearlyItem.month = referenceDate.getMonthOfYear();
            yearlyProductStartDate = new DateTime(purchasableYearlyItem.year, purchasableYearlyItem.month, 1, 0, 0,0);
            yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
            purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
        } else  {
            // For example, with a purchase time in month 6 and the latest saved month 9 of the
            // same year, the range starts in month 10 and lasts 12 months.
            if (lastPurchaseDate.isAfter(referenceDate)) {
                yearlyProductStartDate = lastPurchaseDate.plusMonths(1);
                purchasableYearlyItem.year = yearlyProductStartDate.getYear();
                purchasableYearlyItem.month = yearlyProductStartDate.getMonthOfYear();
                yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
                purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
            } else {
                purchasableYearlyItem.year = referenceDate.getYear();
                purchasableYearlyItem.month = referenceDate.getMonthOfYear();
                yearlyProductStartDate = new DateTime(purchasableYearlyItem.year, purchasableYearlyItem.month, 1, 0, 0,0);
                if ( (referenceDate.getDayOfMonth() != 1) && ( referenceDate.plusDays(1).getDayOfMonth() != 1) ) {
                    yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION).minusDays(1);
                    purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION;
                } else {
                    yearlyProductEndDate = yearlyProductStartDate.plusMonths(MONTH_PER_SUBSCRIPTION-1).minusDays(1);
                    purchasableYearlyItem.totalMonth = MONTH_PER_SUBSCRIPTION -1;
                }
            }

        }
        Log.d("Purchasable", "year:" + purchasableYearlyItem.year + " month:" + purchasableYearlyItem.month);
        purchasableYearlyItem.beginYear = yearlyProductStartDate.getYear();
        purchasableYearlyItem.beginMonth = yearlyProductStartDate.getMonthOfYear();
        purchasableYearlyItem.endYear = yearlyProductEndDate.getYear();
        purchasableYearlyItem.endMonth = yearlyProductEndDate.getMonthOfYear();
        Log.d("Purchasable", "Start of Period: " + purchasableYearlyItem.beginYear + "-" + purchasableYearlyItem.beginMonth);
        Log.d("Purchasable", "End of Period: " + purchasableYearlyItem.endYear + "-" + purchasableYearlyItem.endMonth);
        purchasableYearlyItem.price = availableYearlyProduct.price;
        purchasableYearlyItem.pid = SKU_PREFIX + purchasableYearlyItem.year + "." + "y" + "." + purchasableYearlyItem.month;

        purchasableYearlyItem.isPurchased = false;
        purchasableYearlyItem.payload = yearlyProductStartDate.toString(FIREBASE_DATE_FORMAT)+"~"+yearlyProductEndDate.toString(FIREBASE_DATE_FORMAT);
        setSubscriptionPeriodText(purchasableYearlyItem);
        Log.d("Purchasable","purchasable Yearly Item:"+purchasableYearlyItem.toString());
        return purchasableYearlyItem;

    }

    //saves the months covered by the purchase; returns the subscription item for a valid yearly purchase, otherwise null
    public SubscriptionItem updateDatabaseByPurchase(Purchase productHistory) {
        // Returns null for SKUs that do not split into exactly four parts or fail the prefix test.
        // A non-numeric year or month part throws NumberFormatException.
        String skuID = productHistory.getSku();
        DateTime utcDate = new DateTime(productHistory.getPurchaseTime());
        String[] parsedSKU = skuID.split("\\.");
        StringBuilder logBuffer = new StringBuilder(0);
        if (parsedSKU.length != 4 || (!SKU_PREFIX.contains(parsedSKU[0]))) {
            return null;
        }

        // For quarterly SKUs this value is the quarter number, not a month; the q branch converts
        // it to months.
        int month = Integer.valueOf(parsedSKU[3]);
        int year = Integer.valueOf(parsedSKU[1]);
        SubscriptionItem currentSubscriptionItem = new SubscriptionItem();

        currentSubscriptionItem.pid = skuID;
        currentSubscriptionItem.year = year;
        currentSubscriptionItem.month = month;
        currentSubscriptionItem.isPurchased = true;
        currentSubscriptionItem.price = availableYearlyProduct.price;
        // Yearly SKUs save consecutive unowned months starting at the SKU month, up to
        // expectedTotalMonth of them. Months already owned are skipped but still counted once the
        // begin month is set.
        if (parsedSKU[2].equals("y")) {
            int expectedTotalMonth = MONTH_PER_SUBSCRIPTION;//normal case

            // For DEFAULT_YEARLY_PROD, the start month and length come from the purchase time and
            // the months already saved, not from the fixed SKU.
            if (skuID.equals(DEFAULT_YEARLY_PROD)) {//current yearly prod from Google Play is "old one"

                SubscriptionItem recalculatedPurchaseItem = determineYearlyProductDateRange(utcDate);
                year = recalculatedPurchaseItem.beginYear;
                month = recalculatedPurchaseItem.beginMonth;
                expectedTotalMonth = recalculatedPurchaseItem.totalMonth;
            }

            boolean isValidSubscriptionTime = false;
            if (isValidYearlyProduct(skuID) == 1) { //current/future yearly product is valid to allow buy
                isValidSubscriptionTime = true;
            }
            Log.d(PM,skuID+(isValidSubscriptionTime ? " is valid subscription" : " is INVALID subscription"));
            // A positive id from savePurchase is taken as a successful save. Only then does the
            // first month become the begin month; when it is already owned, the begin month is
            // taken from the loops below.
            if (!userDb.isPurchase(year, month)) {
                long id = userDb.savePurchase(year, month, skuID);
                logBuffer.append("save purchase:").append(year).append("-").append(month).append(" skuID:").append(skuID).append(" p-time:").append(productHistory.getPurchaseTime());
                Log.d(PM, logBuffer.toString());
                if (id > 0) {
                    currentSubscriptionItem.beginMonth = month; //new purchase dividing line
                    currentSubscriptionItem.beginYear = year;
                }

            } else {
                logBuffer.append("skip save:").append(year).append("-").append(month).append(" skuID:").append(skuID);
                Log.d(PM, logBuffer.toString());

            }
            // The count starts at 1 for the first month. For SKU year Y month 4 with nothing owned
            // and 13 expected, months 5–12 raise it to 9. In the next year, months 1–4 raise it to
            // 13, so the item ends at month 4 of Y+1.
            int searchMonth = 1;

            month++; //next starting month
            while (month <= 12) {
                if (!userDb.isPurchase(year, month)) {
                    long monthId = userDb.savePurchase(year, month, skuID);
                    if (monthId > 0) {
                        logBuffer.setLength(0);
                        logBuffer.append("save purchase:").append(year).append("-").append((month)).append(" skuID:").append(skuID).append(" p-time:").append(productHistory.getPurchaseTime());
                        Log.d(PM, logBuffer.toString());
                    }
                }
                // Begin and end fields equal to -1 are treated as unset. When the first month was
                // already owned, the begin month is the first month examined here, whether or not
                // that month is newly saved.
                if ((currentSubscriptionItem.beginYear == -1) || (currentSubscriptionItem.beginMonth == -1)) {
                    currentSubscriptionItem.beginYear = year;
                    currentSubscriptionItem.beginMonth = month;
                }
                if ((currentSubscriptionItem.beginYear != -1) && (currentSubscriptionItem.beginMonth != -1)) {
                    searchMonth++;
                }
                if (searchMonth == expectedTotalMonth) {
                    currentSubscriptionItem.endYear = year;
                    currentSubscriptionItem.endMonth = month;
                    break;
                }

                month++;
            }

            // The next-year loop starts at month 1 of year + 1. It continues the same count and
            // stops at the month where the count reaches expectedTotalMonth.
            month = 1;
            //continue with the months of the following year
            int nextYear = year + 1;

            while (month <= 12) {
                if (!userDb.isPurchase(nextYear, month)) {
                    long monthId = userDb.savePurchase(nextYear, month, skuID);
                    if (monthId > 0) {
                        logBuffer.setLength(0);
                        logBuffer.append("save purchase:").append(nextYear).append("-").append(month).append(" skuID:").append(skuID).append(" p-time:").append(productHistory.getPurchaseTime());
                        Log.d(PM, logBuffer.toString());
                    }
                }

                if ((currentSubscriptionItem.beginYear == -1) || (currentSubscriptionItem.beginMonth == -1)) {
                    currentSubscriptionItem.beginYear = nextYear;
                    currentSubscriptionItem.beginMonth = month;
                }

                if ((currentSubscriptionItem.beginYear != -1) && (currentSubscriptionItem.beginMonth != -1)) {
                    searchMonth++;
                }
                if (searchMonth == expectedTotalMonth) {
                    currentSubscriptionItem.endYear = nextYear;
                    currentSubscriptionItem.endMonth = month;
                    break;
                }

                month++;
            }
            // A found range gets its period text and is returned for purchasedYearlyProductList.
            // Otherwise null is returned, and a message is logged when no begin month was set.
            if (isValidSubscriptionTime && (currentSubscriptionItem.beginYear != -1) && (currentSubscriptionItem.beginMonth != -1) && (currentSubscriptionItem.endYear != 1) && (currentSubscriptionItem.endMonth != -1)) {
                setSubscriptionPeriodText(currentSubscriptionItem);
                return (currentSubscriptionItem); //record this subscription
            } else if ((currentSubscriptionItem.beginYear != -1) && (currentSubscriptionItem.beginMonth != -1)) {
                return  null;
            } else {
                Log.i(PM, "Whole yearly purchase is overlapped with other purchase(s)" + currentSubscriptionItem.pid);
                return null;
            }
        } else {
            if (parsedSKU[2].equals("q")) { //this is quarterly-based product
                int quarter_front = 1;
                while ((quarter_front <= 3)) {
                    // Quarter n covers months 3n-2 to 3n; for example, quarter 2 saves months 4, 5
                    // and 6 when they are not already owned.
                    int quarter_back = ((month - 1) * 3) + quarter_front;

                    if (!userDb.isPurchase(year, quarter_back)) {
                        logBuffer.setLength(0);
                        logBuffer.append("save purchase:").append(year).append("-").append(quarter_back).append(" skuID:").append(skuID).append(" p-time:").append(productHistory.getPurchaseTime());
                        Log.d(PM, logBuffer.toString());
                        userDb.savePurchase(year, quarter_back, skuID);
                    }
                    quarter_front++;
                }

            } else if (parsedSKU[2].equals("m")) { //this is monthly-based product

                // Monthly SKUs save just their one month. Quarterly and monthly purchases always
                // return null, so they never appear in purchasedYearlyProductList.
                if (!userDb.isPurchase(year, month)) {
                    logBuffer.setLength(0);
                    Log.d(PM, logBuffer.append("save purchase:").append(year).append("-").append(month).append(" skuID:").append(skuID).append(" p-time:").append(productHistory.getPurchaseTime()).toString());

                    userDb.savePurchase(year, month, skuID);
                }
            }

            return null;
        }

    }

    /**
     * Writes the period as begin year 年 month 月 1日 至 end year 年 month 月 last-day 日, with no zero
     * padding. Both begin and end fields must hold valid values, or the DateTime constructor
     * throws.
     */
    private void setSubscriptionPeriodText(SubscriptionItem subscriptionItem) {
        StringBuffer subscriptionPeriod = new StringBuffer(100);
        DateTime beginDate = new DateTime(subscriptionItem.beginYear, subscriptionItem.beginMonth, 1, 0, 0);
        DateTime endDate = new DateTime(subscriptionItem.endYear, subscriptionItem.endMonth, 1, 0, 0);
        // Moves from the 1st of the end month to its last day. For example, end month 2 of a leap
        // year gives day 29.
        endDate = endDate.plusMonths(1).minusDays(1);
        subscriptionPeriod.append(beginDate.getYear()).append("年").append(beginDate.getMonthOfYear()).append("月").append(beginDate.getDayOfMonth()).append("日 至 ");
        subscriptionPeriod.append(endDate.getYear()).append("年").append(endDate.getMonthOfYear()).append("月").append(endDate.getDayOfMonth()).append("日");
        subscriptionItem.periodText = subscriptionPeriod.toString();
    }
}
