/*
 * Shows a list of help topics and opens a separate help screen for the tapped row. onCreate sets
 * up the toolbar and builds an InfoAdapter. It attaches a click listener keyed on row position,
 * then calls updateUI to add five translated topic titles in a fixed order. The titles are added
 * in the same order as the position checks in the listener, so rows 0 to 4 open the account,
 * backup, layout, Chinese and page help screens. One analytics screen-view hit is sent each time
 * the activity is created.
 */
package com.dalletra.dailybread.tabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

public class HelpIndexActivity extends BaseTabActivity {

    private DailyBreadPreferences pref;
    /**
     * Backs the topic list. It is filled only by updateUI, and rows appear in insertion order,
     * which is what the position checks in the click listener rely on.
     */
    private InfoAdapter infoAdapter;

    private static final String LOAD_INFO = "load_info";

    /**
     * Application-wide analytics tracker, assigned in onCreate just before the screen-view hit is
     * sent.
     */
    private Tracker mTracker;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies the list and toolbar views looked up below.
        setContentView(R.layout.activity_help_idex);

        final ListView infoList = (ListView) findViewById(R.id.list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns a bar here because setSupportActionBar has just installed
        // the toolbar as the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(getString(R.string.help)));
        pref = DailyBreadApplication.getInstance().getPreferences();


        // The adapter is created empty; its rows come only from updateUI, which runs after it is
        // attached.
        infoAdapter = new InfoAdapter(HelpIndexActivity.this);
        infoList.setTextFilterEnabled(true);

        infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions map to rows in the order updateUI adds them: account (0), backup (1),
                // layout (2), Chinese (3), page help (4).
                if (position == 0) {
                    Intent intent = new Intent(HelpIndexActivity.this, HelpAccountKitActivity.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(HelpIndexActivity.this, HelpBackupActivity.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(HelpIndexActivity.this, HelpLayoutActivity.class);
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(HelpIndexActivity.this, HelpChineseActivity.class);
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(HelpIndexActivity.this, HelpFacebookActivity.class);
                    startActivity(intent);
                } else if (position == 5) {
                    TextView tv = (TextView) view.findViewById(R.id.link);
                    String currentText = tv.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(currentText));
                    startActivity(intent);
                }

            }
        });

        // ArrayAdapter.add notifies the list by default, so rows added after this point appear
        // without a manual refresh.
        infoList.setAdapter(infoAdapter);
        // updateUI does not read its string argument, so any value works here.
        updateUI("dummy");

        // Obtain the shared Tracker instance.
        DailyBreadApplication application = (DailyBreadApplication) getApplication();
        mTracker = application.getDefaultTracker();
        Log.i("Google Analytics", "Setting screen name: " + getString(R.string.help));
        // The screen name is set before the hit is built, so the hit carries it. It uses the raw
        // resource string, not the translated title shown in the toolbar.
        mTracker.setScreenName(getString(R.string.help));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    void notifiedUIUpdated() {
    }


    /**
     * Row model holding a heading, a secondary line and a link. The two-argument constructor
     * leaves link null, which getView treats the same as an empty link.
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
     * Appends five topic rows, each with an empty second line and an empty link, so getView never
     * sets their link text.
     */
    @Override
    void updateUI(String json) {

        AboutItem help_account = new AboutItem(TranslationManager.translate(R.string.help_account_title), "", "");
        infoAdapter.add(help_account);
        AboutItem help_backup = new AboutItem(TranslationManager.translate(R.string.help_backup_title), "", "");
        infoAdapter.add(help_backup);
        AboutItem help_layout = new AboutItem(TranslationManager.translate(R.string.help_layout_title), "", "");
        infoAdapter.add(help_layout);
        AboutItem help_chinese = new AboutItem(TranslationManager.translate(R.string.help_chinese_title), "", "");
        infoAdapter.add(help_chinese);
        AboutItem help_fb= new AboutItem(TranslationManager.translate(R.string.help_fb_title), "", "");
        infoAdapter.add(help_fb);

    }

    /**
     * Resource id 0 is passed because getView is overridden and inflates its own row layout, so
     * the default single-TextView binding of ArrayAdapter is never used.
     */
    private class InfoAdapter extends ArrayAdapter<AboutItem> {
        public InfoAdapter(Context context) {
            super(context, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_info_list, null);
            final TextView heading = ((TextView) view.findViewById(R.id.heading));
            // The heading goes through translate again here, even though updateUI already
            // translated it.
            heading.setText(TranslationManager.translate(getItem(position).line1));
            final TextView date = ((TextView) view.findViewById(R.id.dateText));
            date.setText(TranslationManager.translate(getItem(position).line2));
            final TextView linkTV = ((TextView) view.findViewById(R.id.link));
            // The link view is written only when the item has a non-empty link; null and "" both
            // leave it as inflated.
            if (getItem(position).link != null && getItem(position).link.length() != 0) {
                linkTV.setText(TranslationManager.translate(getItem(position).link));
            }
            final ImageView button = ((ImageView) view.findViewById(R.id.purchaseButton));
            // Each topic row shows the arrow icon as its button background.
            button.setBackgroundDrawable(getResources().getDrawable(R.mipmap.ic_action_into));
            return view;
        }

    }




}
