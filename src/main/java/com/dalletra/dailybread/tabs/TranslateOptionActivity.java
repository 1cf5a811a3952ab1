/*
 * Shows a screen for choosing between traditional and simplified Chinese display text. onCreate
 * checks the radio button that matches the stored language type. Tapping the other button opens a
 * confirmation dialog. Confirming stores and applies the new type, shows a waiting dialog, and
 * calls restart. restart schedules SplashActivity to launch shortly through AlarmManager and then
 * finishes this screen. Declining re-checks the button that matches the stored type.
 */
package com.dalletra.dailybread.tabs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.SplashActivity;
import com.dalletra.dailybread.util.TranslationManager;

public class TranslateOptionActivity extends BaseTabActivity {
	private static final String LOAD_INFO = "load_info";
	private DailyBreadPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.dalletra.dailybread.R.layout.activity_translation);
		Toolbar toolbar = (Toolbar) findViewById(com.dalletra.dailybread.R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		pref = DailyBreadApplication.getInstance().getPreferences();

		((TextView)findViewById(R.id.about)).setText(TranslationManager.translate(this, R.string.trans_header));
		// Any stored type other than traditional checks the simplified button, so exactly one
		// button starts selected.
		if(TranslationManager.getLanguageTypeFromPref() == TranslationManager.TRADITIONAL_CHINESE) {
			((RadioButton) findViewById(R.id.radio_tc)).setChecked(true);
		}
		else {
			((RadioButton) findViewById(R.id.radio_sc)).setChecked(true);
		}
	}

	@Override
	void notifiedUIUpdated() {

	}

	@Override
	void updateUI(String message) {

	}

	/**
	 * Tapping the button that already matches the stored type does nothing; only a change asks for
	 * confirmation.
	 */
	public void onRadioButtonClicked(View view) {
		int id = view.getId();
		// Check which radio button was clicked
		switch(id) {
			case R.id.radio_tc:
				if(TranslationManager.getLanguageTypeFromPref() != TranslationManager.TRADITIONAL_CHINESE) {
					showDialog();
				}
				break;
			case R.id.radio_sc:
				if(TranslationManager.getLanguageTypeFromPref() != TranslationManager.SIMPLIFIED_CHINESE) {
					showDialog();
				}
				break;
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setMessage(TranslationManager.translate(R.string.trans_confirm_msg))
				.setTitle("")
				.setPositiveButton(TranslationManager.translate("是"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// This sets the other of the two types rather than reading the
								// tapped button. If simplified is stored, it sets traditional; in
								// every other case it sets simplified. For example, with
								// simplified stored, tapping radio_tc opens the dialog and this
								// branch stores and applies traditional. Both the stored
								// preference and the current type are updated.
								if(TranslationManager.getLanguageTypeFromPref() == TranslationManager.SIMPLIFIED_CHINESE) {
									TranslationManager.setLanguageTypeToPref(TranslationManager.TRADITIONAL_CHINESE);
									TranslationManager.setLanguageType(TranslationManager.TRADITIONAL_CHINESE);
								}
								else {
									TranslationManager.setLanguageTypeToPref(TranslationManager.SIMPLIFIED_CHINESE);
									TranslationManager.setLanguageType(TranslationManager.SIMPLIFIED_CHINESE);
								}

								// The waiting dialog stays on screen until restart finishes the
								// activity.
								ProgressDialog.show(TranslateOptionActivity.this, "", TranslationManager.translate(R.string.waiting));
								restart();
							}
						})
				.setNegativeButton(TranslationManager.translate("否"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// By this point the radio group has already moved to the tapped
								// button, so this re-checks the button that matches the unchanged
								// stored type.
								if(TranslationManager.getLanguageTypeFromPref() == TranslationManager.TRADITIONAL_CHINESE) {
									((RadioButton) findViewById(R.id.radio_tc)).setChecked(true);
								}
							else {
									((RadioButton) findViewById(R.id.radio_sc)).setChecked(true);
								}
							}
						})
				.show();
	}

	/**
	 * Registers a one-shot alarm that launches SplashActivity 100 ms later. FLAG_CANCEL_CURRENT
	 * replaces any pending launch that uses the same request code. The activity is closed only
	 * once the alarm is registered.
	 */
	private void restart() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Intent mStartActivity = new Intent(TranslateOptionActivity.this, SplashActivity.class);
				int mPendingIntentId = 123456;
				PendingIntent mPendingIntent = PendingIntent.getActivity(TranslateOptionActivity.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager) getSystemService(TranslateOptionActivity.ALARM_SERVICE);
				// RTC is wall-clock time, so the launch fires even after this activity has
				// finished.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				// onPostExecute runs on the main thread after doInBackground has returned, so the
				// alarm is set before the screen closes.
				finish();
				super.onPostExecute(aVoid);
			}
		}.execute();
	}

}
