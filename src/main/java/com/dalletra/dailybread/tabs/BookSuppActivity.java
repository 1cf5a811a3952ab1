/*
 * Shows a supplementary page bundled in the app's assets in a WebView, with a toolbar whose up
 * arrow goes back. The asset name comes from the launching intent's "filename" extra. After setup,
 * the saved reading font size is applied to every text view and web view under the main layout.
 * The handler callbacks inherited from the base class are left empty because this screen loads
 * nothing through them.
 */
package com.dalletra.dailybread.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class BookSuppActivity extends BaseTabActivity{

    public static final String INTENT_KEY_FILENAME = "filename";
    LinearLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_supp);

        WebView webView = (WebView)findViewById(R.id.suppContent);
        Intent intent = getIntent();
        if (intent != null) {
            String filename = intent.getStringExtra(INTENT_KEY_FILENAME);
            webView.loadUrl("file:///android_asset/" + filename);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(R.string.supplmentory));
        mainLayout = (LinearLayout) findViewById(R.id.book_supp_layout);
        // This must come after mainLayout is assigned, because the font walk starts from it.
        changeFontSize(DailyBreadApplication.getInstance().getDailyContextFontSize());

    }
    private void changeFontSize(int size) {
        changeFontSize(mainLayout, size);
    }
    /**
     * Recurses depth-first, descending only into LinearLayout children; other container types are
     * not searched. Any TextView, including its subclasses, gets the size as sp, while a WebView
     * gets it as its default font size.
     */
    private void changeFontSize(LinearLayout layout, int size) {
        int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView)view).setTextSize(size);
            } else if(view instanceof LinearLayout) {
                changeFontSize((LinearLayout)view, size);
            } else if(view instanceof WebView) {
                WebView webView = (WebView) view;
                webView.getSettings().setDefaultFontSize(size);
            }
        }

    }


    @Override
    void updateUI(String load_url) {

    }

    @Override
    void notifiedUIUpdated() {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // android.R.id.home is the toolbar's up arrow, and it is handled the same as the back
        // button.
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
