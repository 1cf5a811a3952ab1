/*
 * Base for tab fragments: it ensures the application database is initialized on create and on
 * resume, and runs a subclass's updateUI work off the main thread. A request is posted as
 * MSG_UPDATE_UI with a query string; the handler starts a thread that calls updateUI and then
 * posts MSG_UPDATE_DONE, so notifiedUIUpdated runs back on the handler's thread. Dialogs for
 * network errors and for going to the store are also provided.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.MainActivity;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public abstract class BaseFragment extends Fragment {
    protected final String BASE_URL = "";
    protected String pageValue;
    protected String filterOption;

    /**
     * Message codes for mUpdateHandler's what field; any other value is ignored.
     */
    public static final int MSG_UPDATE_UI	= 0;
    public static final int MSG_UPDATE_DONE	= 1;
    public static final int MSG_START_IMAGE_DOWNLOAD = 2;
    public static final int MSG_UPDATE_UI_MAIN_THREAD = 3;


    // initialize the application database if it is not ready yet
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Trace", "baseTabActivity onCreate");

        // Checking on both create and resume means either entry point calls initialize while the
        // database is still null.
        if(DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseTabActivity onCreate initialize");
            DailyBreadApplication.getInstance().initialize();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Trace", "baseTabActivity onResume");
        if(DailyBreadApplication.getInstance().getDatabase() == null) {
            Log.d("Trace", "baseTabActivity onResume initialize");
            DailyBreadApplication.getInstance().initialize();
        }
    }

    abstract void updateUI(String data);
    abstract void notifiedUIUpdated();

    /**
     * Built without a Looper argument, this Handler binds to the looper of the thread that creates
     * the fragment, so handleMessage runs there.
     */
    Handler mUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_UPDATE_UI:
                    final String finalUrl = (String)msg.obj;
                    // updateUI runs on a new worker thread, so view changes belong in
                    // notifiedUIUpdated, which the done message brings back to the handler thread.
                    Thread t = new Thread() {
                        public void run() {
                            updateUI(finalUrl);
							/* update ui is done, send message */
                            Message msg = mUpdateHandler.obtainMessage();
                            msg.what = MSG_UPDATE_DONE;
                            mUpdateHandler.sendMessage(msg);
                        }
                    };
                    t.start();
                    break;
                case MSG_UPDATE_DONE:
                    notifiedUIUpdated();
                    break;
                case MSG_START_IMAGE_DOWNLOAD:
                    Log.d("TabActivity", "execute Async Task");
                    new Thread() {
                        @Override public void run() {
                        }
                    }.start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The string becomes the message object and is handed unchanged to updateUI.
     */
    void sendMessage(String finalUrl) {
        Message msg = mUpdateHandler.obtainMessage();
        msg.what = MSG_UPDATE_UI;
        msg.obj = finalUrl;
        mUpdateHandler.sendMessage(msg);
    }

    void sendMessage(String pageValue, String filterOption) {
        if(pageValue == null) { return; }

        // Page "2" with filter "cat=5" gives "?page=2&cat=5"; a null filter gives just "?page=2",
        // and a null page returns earlier with nothing sent.
        String params = "?page="+pageValue;
        if(filterOption != null) {
            params += "&"+filterOption;
        }
        sendMessage(params);
    }

    /**
     * Builds the same query as sendMessage, but the update is posted after the given delay in
     * milliseconds.
     */
    void sendMessageDelayed(String pageValue, String filterOption, long millisecond) {
        if(pageValue == null) { return; }

        String params = "?page="+pageValue;
        if(filterOption != null) {
            params += "&"+filterOption;
        }
        Message msg = mUpdateHandler.obtainMessage();
        msg.what = MSG_UPDATE_UI;
        msg.obj = params;
        mUpdateHandler.sendMessageDelayed(msg, millisecond);
    }

    /*
     *  Show dialog when connection failed
     */
    protected void showNetworkErrorDialog() {
        // runOnUiThread allows calls from a worker thread such as one running updateUI;
        // getActivity must be non-null at that moment.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle("Connection Failed");
                alertDialog.setMessage("Please check your network connection");
                // The OK handler is empty, so the button just dismisses the dialog.
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * The positive button switches the hosting activity to its store tab; the negative button only
     * closes the dialog.
     */
    protected void yesNoAlertToStore(String header, String body) {
        new AlertDialog.Builder(getActivity())
                .setMessage(body)
                .setTitle(header)
                .setPositiveButton(TranslationManager.translate(R.string.store_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("DEBUG", "go to store");
                        switchTabToStore();
                    }
                })
                .setNegativeButton(TranslationManager.translate(R.string.store_not_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      // do nothing
                    }
                })
                .show();
    }

    /**
     * Instead of switching tabs, this variant opens NewBookStoreInnerActivity with int extras
     * "year" and "quarter".
     */
    protected void yesNoAlertToStore(String header, String body, final int purchaseYear, final int purchaseQuarter) {
        new AlertDialog.Builder(getActivity())
                .setMessage(body)
                .setTitle(header)
                .setPositiveButton(TranslationManager.translate(R.string.store_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("DEBUG", "go to store:"+purchaseYear+"-"+purchaseQuarter);

                        Intent intent = new Intent(getActivity(), NewBookStoreInnerActivity.class);
                        intent.putExtra("year", purchaseYear);
                        intent.putExtra("quarter", purchaseQuarter);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(TranslationManager.translate(R.string.store_not_go), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // do nothing
                    }
                })
                .show();

    }

    protected void switchTabToStore() {
        // With no host activity, the switch is skipped and an error is logged. Otherwise the host
        // must be a MainActivity for the cast to succeed.
        if (getActivity() == null) {
            Log.e("BaseTabActivity", "getParent reutrn null, please use another yesNoAlertToStore");
            return;
        }
        ((MainActivity)getActivity()).goToStoreTab();
    }

}
