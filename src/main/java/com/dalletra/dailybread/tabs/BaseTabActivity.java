/*
 * Base for tab screens that load content from a query string on a background thread and then
 * report back through a handler. Callers build a string such as "?page=2&x=y" and post
 * MSG_UPDATE_UI. The handler starts a worker thread that runs updateUI and then posts
 * MSG_UPDATE_DONE, so notifiedUIUpdated runs back on the handler's thread once loading has
 * finished. onCreate and onResume both make sure the application database exists before a subclass
 * uses it. Shared dialogs show network errors and offer a way to the store, either by switching
 * the host's tab or by opening a store screen for a given year and quarter.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.MainActivity;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public abstract class BaseTabActivity extends AppCompatActivity {
    protected final String BASE_URL = "";

    protected String filterOption;
    protected String pageValue;

    public static final int MSG_UPDATE_UI = 0;
    public static final int MSG_UPDATE_DONE = 1;
    public static final int MSG_START_IMAGE_DOWNLOAD = 2;
    public static final int MSG_UPDATE_UI_MAIN_THREAD = 3;

    abstract void updateUI(String loadUrl);
    abstract void notifiedUIUpdated();

    /**
     * The Handler is built without an explicit Looper, so it binds to the thread that creates the
     * activity (normally the main thread), and handleMessage runs there.
     */
    Handler mUpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI:
                    // msg.obj carries the query string. It is copied into a final local so the
                    // anonymous thread can capture it.
                    final String load_url = (String)msg.obj;
                    new Thread() {
                        public void run() {
                            // updateUI runs off the main thread, so subclasses must not touch
                            // views directly here. MSG_UPDATE_DONE is posted only after it
                            // returns, which keeps notifiedUIUpdated strictly after the load.
                            updateUI(load_url);
                            Message msg = mUpdateHandler.obtainMessage();
                            msg.what = MSG_UPDATE_DONE;
                            mUpdateHandler.sendMessage(msg);
                        }
                    }.start();
                    break;
                case MSG_UPDATE_DONE:
                    // This runs on the handler's thread, so subclasses can update views here.
                    notifiedUIUpdated();
                    break;
                case MSG_START_IMAGE_DOWNLOAD:
                    Log.d("TabActivity", "execute Async Task");
                    new Thread() {
                        public void run() {
                        }
                    }.start();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Trace", "baseTabActivity onCreate");
        // A null database means the application has not been initialized. The same check in
        // onResume re-initializes it if it is null again when the tab comes back.
        if (DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseTabActivity onCreate initialize");
            DailyBreadApplication.getInstance().initialize();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d("Trace", "baseTabActivity onResume");
        if (DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseTabActivity onResume initialize");
            DailyBreadApplication.getInstance().initialize();
        }
    }

    /**
     * The filter is posted unchanged as the load string, with no null check.
     */
    void sendMessage(String filter) {
        Message msg = mUpdateHandler.obtainMessage();
        msg.what = MSG_UPDATE_UI;
        msg.obj = filter;
        mUpdateHandler.sendMessage(msg);
    }

    void sendMessage(String page, String option) {
        if (page == null) {
            return;
        }
        // For page "3" and option "sort=new" this gives "?page=3&sort=new". A null option gives
        // "?page=3". A null page returns above and sends nothing.
        String load_url = "?page=" + page;
        if (option != null) {
            load_url += "&" + option;
        }
        sendMessage(load_url);
    }

    /**
     * Builds the same string as sendMessage(page, option), but the handler delivers it only after
     * delayTime milliseconds.
     */
    void sendMessageDelayed(String page, String option, long delayTime) {
        if (page == null) {
            return;
        }
        String load_url = "?page=" + page;
        if (option != null) {
            load_url += "&" + option;
        }
        Message msg = mUpdateHandler.obtainMessage();
        msg.what = MSG_UPDATE_UI;
        msg.obj = load_url;
        mUpdateHandler.sendMessageDelayed(msg, delayTime);
    }


    protected void showNetworkErrorDialog() {
        // runOnUiThread lets this be called from the worker thread inside updateUI.
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(BaseTabActivity.this).create();
                alertDialog.setTitle("Connection Failed");
                alertDialog.setMessage("Please check your network connection");
                // The empty listener still lets the button close the dialog, because AlertDialog
                // buttons dismiss it by default.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dailog, int which) {

                    }
                });
                alertDialog.show();

            }
        });
    }

    protected void yesNoAlertToStore(String title, String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(TranslationManager.translate(R.string.store_go),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("DEBUG", "go to store");
                                // This only switches tabs when the activity is hosted inside a
                                // parent. Otherwise switchTabToStore just logs.
                                switchTabToStore();
                            }
                        })
                .setNegativeButton(TranslationManager.translate(R.string.store_not_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void yesNoAlertToStore(String title, String message, final int purchaseYear, final int purchaseQuarter) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(title)
                .setPositiveButton(TranslationManager.translate(R.string.store_go),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("DEBUG", "go to store:" + purchaseYear + "-" + purchaseQuarter);
                                // Opens the store screen directly for the given year and quarter,
                                // so this overload works without a parent activity.
                                Intent intent = new Intent(BaseTabActivity.this, NewBookStoreInnerActivity.class);
                                intent.putExtra("year", purchaseYear);
                                intent.putExtra("quarter", purchaseQuarter);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(TranslationManager.translate(R.string.store_not_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }


    protected void switchTabToStore() {
        // getParent is non-null only when the activity is embedded in a host. The cast assumes
        // that host is MainActivity.
        if (getParent() != null) {
            ((MainActivity)getParent()).goToStoreTab();
        } else {
            Log.e("BaseTabActivity", "getParent reutrn null, please use another yesNoAlertToStore");
        }
    }
}
