/*
 * Shows the text passed in the launching intent, lets the user select part of it, and returns that
 * selection as this activity's result. onCreate reads the text, title and limit from the intent
 * extras, sets up the toolbar, and wires the ClipboardTextView with a selection action mode that
 * offers only a copy item, plus a listener that keeps a "count/limit" label current. Choosing copy
 * hands the selected range to finishActivity, which shortens it, drops newlines, translates it and
 * finishes with RESULT_OK. Back finishes the same way with an empty string, and opening the screen
 * sends one screen view to the analytics tracker.
 */
package com.dalletra.dailybread.daily;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class ClipboardActivity extends AppCompatActivity {
    public static final String INTENT_DATA_TEXT = "INTENT_DATA_TEXT";
    public static final String INTENT_TITLE_TEXT = "INTENT_TITLE_TEXT";
    public static final String INTENT_MAX_WORD_ALLOWED = "INTENT_MAX_WORD_ALLOWED";
    private static final String TAG = "ClipboardActivity";
    /**
     * Menu item id for the copy action, added in onPrepareActionMode and matched in
     * onActionItemClicked.
     */
    private static final int COPY = 10001;
    private TextView wordCountTv;
    private ClipboardTextView clipboardTextView;
    private int maxWordAllowed;

    private static final String ANA = "Google Analytics";
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, because every read here goes through getExtras()
        // without a null check.
        String txt = getIntent().getExtras().getString(INTENT_DATA_TEXT);
        String title = getIntent().getExtras().getString(INTENT_TITLE_TEXT);
        maxWordAllowed = getIntent().getExtras().getInt(INTENT_MAX_WORD_ALLOWED);

        setContentView(R.layout.activity_clipboard);

        DailyBreadApplication daily = DailyBreadApplication.getInstance();
        int dailyContextFontSize = daily.getDailyContextFontSize();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(title));

        clipboardTextView = (ClipboardTextView) findViewById(R.id.clipboard_text);

        clipboardTextView.setTextSize(dailyContextFontSize);
        clipboardTextView.setMaxWordAllowed(maxWordAllowed);
        // Replaces the platform selection menu so the only action offered is copying into this
        // activity's result.
        clipboardTextView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == COPY) {
                    int min = 0;
                    int max = clipboardTextView.getText().length();
                    // Without focus the whole text is used, since min and max keep their defaults
                    // of 0 and the full length.
                    if (clipboardTextView.isFocused()) {
                        final int selStart = clipboardTextView.getSelectionStart();
                        final int selEnd = clipboardTextView.getSelectionEnd();

                        // Selection ends can be reversed when dragged backwards, so they are
                        // ordered before subSequence; for example, start 40 and end 12 give the
                        // range 12 to 40.
                        min = Math.max(0, Math.min(selStart, selEnd));
                        max = Math.max(0, Math.max(selStart, selEnd));
                    }
                    CharSequence selectedText = clipboardTextView.getText().subSequence(min, max);
                    Log.d(TAG, "Selected text: " + selectedText);

                    // Ends the selection mode before the activity finishes.
                    mode.finish();

                    finishActivity(selectedText);
                }
                Log.d("CaptureView", "Item: " + item.getItemId());
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Drops the default items so copy is the only action shown.
                menu.clear();
                menu.add(
                        0,
                        COPY, 0,
                        getString(R.string.copy))
                        .setIcon(R.mipmap.ic_action_copy);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // The count shown is the selection length in characters as reported by ClipboardTextView,
        // out of maxWordAllowed.
        clipboardTextView.setOnSelectionChangedListener(new ClipboardTextView.SelectionChangedListener() {
            @Override
            public void onWordCountChanged(int wordCount) {
                wordCountTv.setText(wordCount + "/" + maxWordAllowed);
            }
        });
        clipboardTextView.setText(TranslationManager.translate(txt));
        // The label is looked up after setText, so the listener only relies on it once the user
        // changes the selection.
        wordCountTv = (TextView) findViewById(R.id.clipboard_wordcount);
        wordCountTv.setText("0/" + maxWordAllowed);

        // Obtain the shared Tracker instance.
        mTracker = DailyBreadApplication.getInstance().getDefaultTracker();
        Log.i(ANA, "Setting screen name: " + getString(R.string.clipboard_title_bible_verse));
        mTracker.setScreenName(getString(R.string.clipboard_title_bible_verse));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onResume() {
        // Sets the title again from the intent on each resume, using the same translation as
        // onCreate.
        getSupportActionBar().setTitle(TranslationManager.translate(getIntent().getExtras().getString(INTENT_TITLE_TEXT)));
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Sets an empty result before the default back handling runs.
        finishActivity(null);
        super.onBackPressed();
    }

    private void finishActivity(CharSequence selectedText) {
        String res = new String();
        if (selectedText != null) {
            res = selectedText.toString();
            // Text at or over the limit keeps maxWordAllowed - 1 characters plus "..."; with a
            // limit of 10, a 12-character selection becomes its first 9 characters followed by
            // "...".
            if (res.length() >= maxWordAllowed) {
                res = res.substring(0, maxWordAllowed - 1).concat("...");
            }
            // Newlines are removed after shortening, so the result can end up shorter than the
            // limit.
            res = res.replaceAll("\n", "");
        }
        Intent intent = new Intent();
        // The caller reads the returned text under this extra key.
        intent.putExtra("INTENT_RESULT_TEXT", TranslationManager.translate(res));
        setResult(RESULT_OK, intent);
        finish();
    }
}
