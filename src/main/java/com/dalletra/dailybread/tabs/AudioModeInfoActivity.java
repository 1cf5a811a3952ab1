/*
 * Shows an audio mode info page in a WebView, choosing the simplified or traditional Chinese asset
 * page from the saved translation option, and reports a screen view to the analytics tracker. The
 * inner WebChromeClient subclass drives a progress bar that is hidden once loading reaches 100.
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
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class AudioModeInfoActivity extends BaseTabActivity {
    private ProgressBar progress;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_latest_news_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        //Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(TranslationManager.translate(R.string.audio_mode_info_title));

        // The range 0 to 100 matches the percentages WebView reports to onProgressChanged.
        progress = (ProgressBar) findViewById(R.id.progressBar);
        progress.setMax(100);
        progress.setProgress(0);

        WebView browser = (WebView) findViewById(R.id.webView);
        // Registers the inner WebChromeClient subclass declared below as the chrome client so it
        // receives progress callbacks.
        browser.setWebChromeClient(new WebViewClient());

        DailyBreadPreferences pref = DailyBreadApplication.getInstance().getPreferences();
        
        // simplified Chinese page for option 2012, traditional otherwise
        if(pref == null) {
            browser.loadUrl("file:///android_asset/Intro/AudibleIntro_tc.html");
        } else if (pref.getInt(TranslationManager.TRANS_OPTION, TranslationManager.TRADITIONAL_CHINESE) == TranslationManager.SIMPLIFIED_CHINESE) {
            browser.loadUrl("file:///android_asset/Intro/AudibleIntro_sc.html");
        } else {
            browser.loadUrl("file:///android_asset/Intro/AudibleIntro_tc.html");
        }
        
        // Overview mode with a wide viewport fits the page to the screen width; zoom controls and
        // JavaScript are also enabled.
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setUseWideViewPort(true);
        browser.getSettings().setBuiltInZoomControls(true);
        browser.getSettings().setJavaScriptEnabled(true);

        // get the shared Tracker instance
        mTracker = ((DailyBreadApplication) getApplication()).getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.audio_mode_info_title));
        mTracker.setScreenName(getString(R.string.audio_mode_info_title));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    void notifiedUIUpdated() {

    }

    @Override
    void updateUI(String data) {

    }

    /**
     * Updates the progress bar while the page loads
     */
    private class WebViewClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // update the progressbar
            progress.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progress.setVisibility(View.GONE);
            }
        }
    }


}
