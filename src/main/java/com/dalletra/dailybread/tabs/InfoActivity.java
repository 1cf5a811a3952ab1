/*
 * Builds the info screen from two lists and a checkbox. infoList holds navigation rows that open
 * other screens by position, and its sixth row opens a feedback link. aboutList holds external
 * links and the app version, and a tap opens whatever text is in the row's link view. onCreate
 * sets up both adapters and listeners, then calls updateUI once to fill them. The checkbox is read
 * from the "load_info" preference, and onToggleClicked writes it back.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalletra.dailybread.DailyBreadApplication;
import com.dalletra.dailybread.DailyBreadPreferences;
import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class InfoActivity extends BaseTabActivity {

    /**
     * Application preferences, used to read and write the checkbox state.
     */
    private DailyBreadPreferences pref;
    /**
     * Navigation rows; their order in updateUI defines the positions handled by the infoList click
     * listener.
     */
    private InfoAdapter infoAdapter;
    /**
     * External-link and version rows shown in the second list.
     */
    private AboutAdapter aboutAdapter;

    /**
     * Same key string as the literal used in onToggleClicked, so the read and the write refer to
     * one preference.
     */
    private static final String LOAD_INFO = "load_info";

    private Tracker mTracker;

    /**
     * The checkbox and about labels are set to their translated text on every resume, not only on
     * creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((CheckBox) findViewById(R.id.togglebutton)).setText(TranslationManager.translate(R.string.load_info));
        ((TextView) findViewById(R.id.about)).setText(TranslationManager.translate(R.string.about));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        final ListView infoList = (ListView) findViewById(R.id.list);
        final ListView aboutList = (ListView) findViewById(R.id.list2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(R.string.app_title));
        pref = DailyBreadApplication.getInstance().getPreferences();
        // A missing key defaults to 1, so the box starts checked. Any stored value other than 1
        // leaves it unchecked.
        boolean recurringLoad = (pref.getInt(LOAD_INFO, 1) == 1) ? true : false;
        ((CheckBox) findViewById(R.id.togglebutton)).setChecked(recurringLoad);

        infoAdapter = new InfoAdapter(this);
        infoList.setTextFilterEnabled(true);

        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow updateUI's order: about (0), news (1), audio mode (2),
                // five-year plan (3), help index (4), feedback link (5).
                if (position == 0) {
                    Intent intent = new Intent(InfoActivity.this, AboutAppActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(InfoActivity.this, LatestNewsWebActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(InfoActivity.this, AudioModeInfoActivity.class);
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(InfoActivity.this, FiveYearPlanActivity.class);
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(InfoActivity.this, HelpIndexActivity.class);
                    startActivity(intent);
                } else if (position == 5) {
                    // The URL opened is the text shown in the row, which getView set from the
                    // item's link after passing it through translate.
                    TextView tv = (TextView) view.findViewById(R.id.link);
                    String currentText = tv.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentText));
                    startActivity(intent);
                }

            }
        });


        infoList.setAdapter(infoAdapter);

        aboutAdapter = new AboutAdapter(InfoActivity.this);
        aboutList.setTextFilterEnabled(true);
        // Disabled transcript mode keeps the list from scrolling to the bottom as rows are added.
        aboutList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view.findViewById(R.id.link);
                String currentText = tv.getText().toString();
                // A row whose link view is blank or only whitespace opens nothing.
                if (currentText.trim().length() == 0) return;
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(currentText));
                startActivity(intent);
            }
        });
        aboutList.setAdapter(aboutAdapter);
        // Runs after both adapters are attached, so added rows show up at once. The argument is
        // not read.
        updateUI("dummy");

        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.about));
        // The screen name comes from the untranslated about resource, not the toolbar title.
        mTracker.setScreenName(getString(R.string.about));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    void notifiedUIUpdated() {
    }

    /**
     * Row model with heading, secondary line and link. The two-argument constructor leaves link
     * null, and getView then skips the link view.
     */
    private class AboutItem {
        public String line1;
        public String line2;
        public String link;

        public AboutItem(String part1, String part2) {
            this.line1 = part1;
            this.line2 = part2;
        }

        public AboutItem(String part1, String part2, String link) {
            this.line1 = part1;
            this.line2 = part2;
            this.link = link;
        }
    }


    /**
     * Adds six rows to infoList in position order, then five rows to aboutList: website, page,
     * video, privacy policy and version.
     */
    @Override
    void updateUI(String json) {

        AboutItem info = new AboutItem(TranslationManager.translate("介紹及編語"), "", "");
        infoAdapter.add(info);

        AboutItem news = new AboutItem(TranslationManager.translate("最新消息"), "", "");
        infoAdapter.add(news);

        AboutItem audioMode = new AboutItem(TranslationManager.translate(R.string.audio_mode_info_title), "", "");
        infoAdapter.add(audioMode);

        AboutItem fiveYearPlan = new AboutItem(TranslationManager.translate("五年讀經計劃"), "", "");
        infoAdapter.add(fiveYearPlan);

        AboutItem help = new AboutItem(TranslationManager.translate(R.string.help), "", "");
        infoAdapter.add(help);

        // The feedback link depends on script: one address for simplified Chinese and another for
        // every other case.
        AboutItem feedback = new AboutItem(TranslationManager.translate("各抒己見"), "",
                TranslationManager.isSimplifiedChinese() ?
                        "http://goo.gl/avwGfv"
                        :
                        "http://goo.gl/forms/Yjs4kW7L8k");
        infoAdapter.add(feedback);

        AboutItem website = new AboutItem(TranslationManager.translate("香港讀經會"),
                TranslationManager.translate("按此查詢更多資訊"),
                "http://www.bible-reading.example/");
        aboutAdapter.add(website);

        AboutItem facebook = new AboutItem(TranslationManager.translate("香港讀經會Facebook專頁"),
                TranslationManager.translate("按此前往專頁"),
                "http://www.facebook.com/bible-reading.page");
        aboutAdapter.add(facebook);

        AboutItem videoGuide = new AboutItem(TranslationManager.translate("每日靈修七式(短片)"),
                TranslationManager.translate("按此播放"),
                "http://youtu.be/20U-O_HOrgY");
        aboutAdapter.add(videoGuide);

        // The privacy policy link is chosen by script in the same way as the feedback link.
        AboutItem privacyGuideline = new AboutItem(TranslationManager.translate("私隱政策"),
                TranslationManager.translate("按此前往"),
                TranslationManager.isSimplifiedChinese() ?
                        "https://bible-reading.example/policy/zh-CN/privacy_policy_app_zh-cn.htm"
                        :
                        "https://bible-reading.example/policy/privacy_policy_app.htm");
        aboutAdapter.add(privacyGuideline);

        AboutItem version = null;
        // The version is this package's versionName, queried with flags 0. The item has no link,
        // so tapping it does nothing.
        try {
            version = new AboutItem(TranslationManager.translate("版本"),
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, the row shows " - ". Its heading is untranslated here,
            // but getView translates line1 when the row is shown.
            version = new AboutItem("版本", " - ");
        }


        // Added last, so the version is always the bottom row of the about list.
        aboutAdapter.add(version);

    }

    /**
     * Stores 1 when checked and 0 otherwise, under the key read in onCreate. The clicked view must
     * be a CheckBox, or the cast throws.
     */
    public void onToggleClicked(View view) {
        // Is the toggle on?
        boolean on = ((CheckBox) view).isChecked();

        if (on) {
            pref.setInt("load_info", 1);
        } else {
            pref.setInt("load_info", 0);
        }
    }


    /**
     * Uses the same row layout as InfoAdapter, but these rows hide the arrow button.
     */
    private class AboutAdapter extends ArrayAdapter<AboutItem> {
        public AboutAdapter(Context context) {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_info_list, null);
            final TextView heading = ((TextView) view.findViewById(R.id.heading));
            heading.setText(TranslationManager.translate(getItem(position).line1));
            final TextView date = ((TextView) view.findViewById(R.id.dateText));
            date.setText(TranslationManager.translate(getItem(position).line2));
            final TextView linkTV = ((TextView) view.findViewById(R.id.link));
            if (getItem(position).link != null && getItem(position).link.length() != 0) {
                linkTV.setText(TranslationManager.translate(getItem(position).link));
            }
            final ImageView button = ((ImageView) view.findViewById(R.id.purchaseButton));
            // GONE also removes the button's space from the row layout, unlike INVISIBLE.
            button.setVisibility(View.GONE);

            return view;
        }

    }


    /**
     * Resource id 0 is enough because getView inflates the row layout itself.
     */
    private class InfoAdapter extends ArrayAdapter<AboutItem> {
        public InfoAdapter(Context context) {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_info_list, null);
            final TextView heading = ((TextView) view.findViewById(R.id.heading));
            heading.setText(TranslationManager.translate(getItem(position).line1));
            final TextView date = ((TextView) view.findViewById(R.id.dateText));
            date.setText(TranslationManager.translate(getItem(position).line2));
            final TextView linkTV = ((TextView) view.findViewById(R.id.link));
            // The link text is set only for non-empty links; the feedback row's URL is stored here
            // for the click listener to read.
            if (getItem(position).link != null && getItem(position).link.length() != 0) {
                linkTV.setText(TranslationManager.translate(getItem(position).link));
            }
            final ImageView button = ((ImageView) view.findViewById(R.id.purchaseButton));
            // Navigation rows show the arrow icon as a hint that they open another screen.
            button.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_action_into));
            return view;
        }

    }


}
