/*
 * Shows the five-year reading plan as a single zoomable image in a WebView, choosing the
 * simplified-Chinese image when that language is active.
 */
package com.dalletra.dailybread.tabs;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class FiveYearPlanActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_five_year_plan);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(R.string.five_year_plan));
        WebView webview = (WebView)findViewById(R.id.webView);
        if (TranslationManager.isSimplifiedChinese()) {
            // The asset base URL lets the relative img src resolve to a file in the app's assets
            // folder.
            webview.loadDataWithBaseURL("file:///android_asset/", "<img src='five_year_plan2020_sc.jpg' />",
                    "text/html", "utf-8", null);
        } else {
            webview.loadDataWithBaseURL("file:///android_asset/", "<img src='five_year_plan2020.jpg' />",
                    "text/html", "utf-8", null);
        }
        // Overview mode with a wide viewport starts the image fitted to the screen width, and the
        // built-in controls let the user zoom in.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title is set again on resume so it follows the current language.
        getSupportActionBar().setTitle(TranslationManager.translate(R.string.five_year_plan));
    }

    /**
     * Has no effect here; the image is loaded once in onCreate.
     */
    @Override
    void updateUI(String filterWord) {

    }

    @Override
    void notifiedUIUpdated() {

    }
}
