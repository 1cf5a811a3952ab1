/*
 * Shows the sync account screen. onCreate wires one click area: if the "sync_link" preference is 1
 * it asks to log out, and otherwise it starts authentication through the shared SyncManager. On
 * each onResume a background task calls postAuthentication, then updateUI refreshes the labels on
 * the main thread from the "sync_user", "sync_link" and "sync_mod_time" preferences. The activity
 * also receives onAuthFinished callbacks, and onPause takes it off the SyncManager listener list.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.TranslationManager;

public class SyncLoginActivity extends AppCompatActivity implements SyncManager.OnAuthFinishedListener  {

    private Tracker mTracker;

    /**
     * Both come from the application singleton, so this screen shares them with the rest of the
     * app and only reads or calls them.
     */
    private DailyBreadPreferences pref = null;
    private SyncManager syncMan = null;
    private TextView username;
    private TextView login;
    private TextView instruction;
    private TextView lastSync;
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.dropbox));
        
        pref = DailyBreadApplication.getInstance().getPreferences();
        syncMan = DailyBreadApplication.getInstance().getSyncMan();
        
        username = findViewById(R.id.username);
        login = findViewById(R.id.login);
        instruction = findViewById(R.id.instruction);
        lastSync = findViewById(R.id.lastSync);
        LinearLayout login_click = findViewById(R.id.login_click);
        login_click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only the value 1 counts as linked; any other value, including the default 0 when
            	// the preference is unset, takes the login branch.
            	int sync_link = pref.getInt("sync_link", 0);
            	if (sync_link == 1) {
                    LogoutYesNoAlert(TranslationManager.translate(R.string.logout), TranslationManager.translate(R.string.dropbox_logout_confirm));
            	} else {
                	// The empty name shows that work is pending; updateUI later fills it back from
                	// preferences.
                	username.setText("");  // Signal async task is being run
            		triggerAuthenication();
				}
            }});
        
        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.dropbox));
        mTracker.setScreenName(getString(R.string.dropbox));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
	
	protected void onResume() {
        if (pref == null) pref = DailyBreadApplication.getInstance().getPreferences();
        if (pref == null) syncMan = DailyBreadApplication.getInstance().getSyncMan();

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate("備份"));

        TextView login_desc = findViewById(R.id.login_desc);
        login_desc.setText(TranslationManager.translate(R.string.dropbox_login_desc));

        super.onResume();
        
        // postAuthentication runs off the main thread, which stays responsive meanwhile. The views
        // are touched only in onPostExecute, which runs on the main thread after the background
        // work ends.
        new AsyncTask<Object, Void, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                DailyBreadApplication app = DailyBreadApplication.getInstance();
                syncMan.postAuthentication();
                if (syncMan.isTokenExisted()) {
                	app.getSyncMan();
                	Log.i("SYNC_MAN", "Login dropbox success");
                }
                return null;
            }

            protected void onPostExecute(Object result) {
            	updateUI();
                super.onPostExecute(result);
            };

        }.execute();
    }
	
	@Override
	protected void onPause() {
		// Detaches this activity from the SyncManager's auth listeners, so onAuthFinished is not
		// delivered to a paused screen.
		DailyBreadApplication.getInstance().getSyncMan().removeOnAuthFinishedListener(this);
		super.onPause();
	}
	
	/**
	 * Hands this activity to the SyncManager to begin sign-in; the outcome is read back from
	 * preferences in updateUI, via onAuthFinished or the next onResume.
	 */
	private void triggerAuthenication() {
		syncMan.startAuthentication(this);
	}
	
	/**
	 * The user name falls back to the no-user string when "sync_user" is unset. The action label
	 * picks logout or login text by "sync_link". The last-sync line appends "sync_mod_time" to its
	 * caption before translation, adding nothing when that preference is unset.
	 */
	private void updateUI() {
		String user = pref.getString("sync_user", getString(R.string.dropbox_no_user));
		username.setText(TranslationManager.translate(user));
		int sync_link = pref.getInt("sync_link", 0);
		instruction.setText("");
		login.setText(sync_link == 1? TranslationManager.translate(R.string.dropbox_logout_instruction): TranslationManager.translate(R.string.dropbox_login_instruction));
		lastSync.setText(TranslationManager.translate(getString(R.string.last_sync_time)+pref.getString("sync_mod_time", "")));
	}

	@Override
	public void onAuthFinished() {
		updateUI();
	}
	
    /**
     * Only the positive button does work; both buttons close the dialog, as AlertDialog buttons do
     * by default.
     */
    private void LogoutYesNoAlert(String title, String text) {
		new AlertDialog.Builder(this)
	    	.setMessage(text)
		    .setTitle(title)
		    .setPositiveButton(TranslationManager.translate(R.string.logout), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
	            	new AsyncTask<Object, Void, Object>() {
	                    @Override
	                    protected Object doInBackground(Object... params) {
	                        // Unlinking and resetting the stored user run off the main thread.
	                        // "sync_link" is not written here, so the label updateUI shows
	                        // afterwards depends on what unLink leaves in that preference.
	                        syncMan.unLink();
	                		pref.setString("sync_user", getString(R.string.dropbox_no_user));
	                        return null;
	                    }

	                    protected void onPostExecute(Object result) {
	                    	updateUI();
	                        super.onPostExecute(result);
	                    };

	                }.execute();
	            }
		    })
		    .setNegativeButton(TranslationManager.translate("取消"), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        }
		    })
		.show();
	}
}
