/*
 * Shows a fixed news web page in a WebView, with a progress bar that tracks loading. onCreate sets
 * up the toolbar and puts the bar on a 0 to 100 scale. It attaches a chrome client whose progress
 * callback advances the bar and hides it at 100. It then starts the load, turns on overview mode,
 * wide viewport, built-in zoom and JavaScript, and sends one analytics screen-view hit.
 */
package com.dalletra.dailybread.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class LatestNewsWebActivity extends BaseTabActivity {

    /**
     * Shared by onCreate and the inner chrome client, which updates it as the page loads.
     */
    private ProgressBar progress;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_news_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(R.string.latest_news));

        progress = (ProgressBar) findViewById(R.id.progressBar);
        // A maximum of 100 matches the 0 to 100 range that onProgressChanged reports, so values
        // pass straight through.
        progress.setMax(100);
        progress.setProgress(0);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Despite its name, the inner class extends WebChromeClient, which is why it goes to
        // setWebChromeClient.
        webView.setWebChromeClient(new WebViewClient());
        webView.loadUrl("https://www.bible-reading.example/news/");
        //allow webview to zoom out if the web page is too big
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        //allow pinch to zooming
        webView.getSettings().setBuiltInZoomControls(true);
        // enable javascript
        webView.getSettings().setJavaScriptEnabled(true);

        DailyBreadApplication application = (DailyBreadApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.latest_news));
        mTracker.setScreenName(getString(R.string.latest_news));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Receives load progress from the WebView and mirrors it onto the progress bar.
     */
    private class WebViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
            // The bar is hidden once loading reaches 100, and nothing in this activity shows it
            // again.
            if (newProgress == 100) {
                progress.setVisibility(View.GONE);
            }
        }

    }

    @Override
    void notifiedUIUpdated() {
    }

    @Override
    void updateUI(String json) {
    }


}
