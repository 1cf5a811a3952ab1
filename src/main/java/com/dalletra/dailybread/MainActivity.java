/*
 * Hosts the main screen: a toolbar and five tabs bound to a ViewPager, with an options menu that
 * changes with the selected tab. Selecting a tab records its index in currentTab, moves the pager,
 * tints the tab's icon and rebuilds the menu. Swiping the pager selects the matching tab, so both
 * routes end in the same listener. Menu actions open other screens or reach the store fragment,
 * which is always taken from adapter position 2. On creation, stored flags decide whether the help
 * screen or the info screen opens.
 */
package com.dalletra.dailybread;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalletra.dailybread.tabs.AccountKitLoginActivity;
import com.dalletra.dailybread.tabs.HelpAccountKitActivity;
import com.dalletra.dailybread.tabs.InfoActivity;
import com.dalletra.dailybread.tabs.NewBookStoreFragment;
import com.dalletra.dailybread.tabs.SyncLoginActivity;
import com.dalletra.dailybread.tabs.TranslateOptionActivity;
import com.dalletra.dailybread.util.TranslationManager;

public class MainActivity extends AppCompatActivity
{
    /**
     * Preference key for the selected tab index. Unlike the keys in DailyBreadPreferences, it has
     * no package prefix.
     */
    private static String CURRENT_TAB = "current_tab";
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private DailyBreadPreferences prefs;

    /**
     * Index of the selected tab, 0 to 4. onCreateOptionsMenu reads it to pick which menu items are
     * visible.
     */
    private int currentTab;
    /**
     * Starts false on each new instance, and onCreate runs once per instance. So the info screen
     * opens on every creation while LOAD_INFO is 1 and help is not being shown.
     */
    private boolean isInfoShownOnce = false;

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("Trace", "mainActivity onResume");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("Trace", "mainActivity onPause");
        // Saves the tab index on every pause, so the stored value tracks the last selection.
        prefs = DailyBreadApplication.getInstance().getPreferences();
        prefs.setInt(CURRENT_TAB, currentTab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Log.d("Trace", "mainActivity onCreate");
        prefs = DailyBreadApplication.getInstance().getPreferences();
        // Resets the saved tab to 0 on every creation, overwriting any value stored by an earlier
        // onPause, since tab 0 is selected below.
        currentTab = 0;
        prefs.setInt(CURRENT_TAB, currentTab);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.mipmap.actionbar_icon);
        ab.setTitle("" + TranslationManager.translate(R.string.app_title));

        // Tabs
        tabLayout = (TabLayout) findViewById(R.id.tabNavigation);
        // Tab order fixes positions used elsewhere: 0 read, 1 sort, 2 store, 3 bookmarks and
        // notes, 4 talk. The menu logic and the store lookups at index 2 rely on this order.
        tabLayout.addTab(tabLayout.newTab().setText(TranslationManager.translate(R.string.tab_read)));
        tabLayout.addTab(tabLayout.newTab().setText(TranslationManager.translate(R.string.tab_sort)));
        tabLayout.addTab(tabLayout.newTab().setText(TranslationManager.translate(R.string.tab_store)));
        tabLayout.addTab(tabLayout.newTab().setText(TranslationManager.translate(R.string.tab_bookmark_note)));
        tabLayout.addTab(tabLayout.newTab().setText(TranslationManager.translate(R.string.tab_talk)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // tab icons
        tabLayout.getTabAt(0).setIcon(R.mipmap.read);
        tabLayout.getTabAt(1).setIcon(R.mipmap.sort);
        tabLayout.getTabAt(2).setIcon(R.mipmap.store);
        tabLayout.getTabAt(3).setIcon(R.mipmap.note);
        tabLayout.getTabAt(4).setIcon(R.mipmap.talk);

        viewPager = (ViewPager) findViewById(R.id.mainContent);
        // Created after all five tabs are added, so getTabCount() passes 5.
        adapter = new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Page swipes select the matching tab, which fires onTabSelected below. The menu and icon
        // tint therefore update the same way as for a tap.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                currentTab = tab.getPosition();
                viewPager.setCurrentItem(currentTab);

                // change icon color
                int selectedColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimary);
                tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                // Forces onCreateOptionsMenu to run again so that the visible items match the new
                // currentTab.
                invalidateOptionsMenu();
            }

            // Only the tint is cleared here; onTabSelected applies it to the newly selected tab.
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // clear the icon color
                tab.getIcon().clearColorFilter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        // first tab selected
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        // addTab already selected the first tab before the listener was attached, so select() here
        // reaches onTabReselected, which does nothing. The tint is therefore applied by hand.
        tab.select();
        int selectedColor = ContextCompat.getColor(this, R.color.colorPrimary);
        tab.getIcon().setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);

        // Help takes priority. It opens once, then LOAD_HELP is set to 0 so later creations fall
        // through to the info check. Because of the else, info does not open on the same creation
        // as help.
        if (prefs.getInt(DailyBreadConstant.LOAD_HELP, DailyBreadPreferences.DEFAULT_LOAD_HELP) == 1)
        {
            Intent myIntent = new Intent(this, HelpAccountKitActivity.class);
            startActivity(myIntent);
            prefs.setInt(DailyBreadConstant.LOAD_HELP, 0);        // turn it off
        }
        else if (this.isInfoShownOnce == false && prefs.getInt(DailyBreadConstant.LOAD_INFO, DailyBreadPreferences.DEFAULT_LOAD_INFO) == 1)
        {
            isInfoShownOnce = true;
            Intent myIntent = new Intent(this, InfoActivity.class);
            startActivity(myIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // inflate and set menu visibility based on current tab
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Visible items by tab: 0 shows info and language, 2 shows restore and account login, 3
        // shows sync, and 1 and 4 show none.
        if (currentTab == 0)
        {
            menu.findItem(R.id.action_info).setVisible(true);
            menu.findItem(R.id.action_lang).setVisible(true);
            menu.findItem(R.id.action_sync).setVisible(false);
            menu.findItem(R.id.action_renew).setVisible(false);
            menu.findItem(R.id.action_accountkit).setVisible(false);
        }
        else if (currentTab == 2)
        {
            menu.findItem(R.id.action_info).setVisible(false);
            menu.findItem(R.id.action_lang).setVisible(false);
            menu.findItem(R.id.action_sync).setVisible(false);
            menu.findItem(R.id.action_renew).setVisible(true);
            menu.findItem(R.id.action_accountkit).setVisible(true);
        }
        else if (currentTab == 3)
        {
            menu.findItem(R.id.action_info).setVisible(false);
            menu.findItem(R.id.action_lang).setVisible(false);
            menu.findItem(R.id.action_sync).setVisible(true);
            menu.findItem(R.id.action_renew).setVisible(false);
            menu.findItem(R.id.action_accountkit).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.action_info).setVisible(false);
            menu.findItem(R.id.action_lang).setVisible(false);
            menu.findItem(R.id.action_sync).setVisible(false);
            menu.findItem(R.id.action_renew).setVisible(false);
            menu.findItem(R.id.action_accountkit).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_accountkit:
                // Started from the store fragment rather than the activity, so the login result
                // with request code AK_LOGIN goes to that fragment's onActivityResult.
                NewBookStoreFragment bsf = (NewBookStoreFragment) adapter.getItem(2);
                Intent myIntent = new Intent(bsf.getActivity(), AccountKitLoginActivity.class);
                bsf.startActivityForResult(myIntent, AccountKitLoginActivity.AK_LOGIN);
                return true;

            case R.id.action_info:
                myIntent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(myIntent);
                return true;

            case R.id.action_lang:
                myIntent = new Intent(MainActivity.this, TranslateOptionActivity.class);
                startActivity(myIntent);
                return true;

            case R.id.action_renew:
                final NewBookStoreFragment store_fragment = (NewBookStoreFragment) adapter.getItem(2);
                store_fragment.restorePurchases();
                return true;

            case R.id.action_sync:
                myIntent = new Intent(MainActivity.this, SyncLoginActivity.class);
                startActivity(myIntent);
                return true;

            default:
                // Anything else, including the home icon enabled in onCreate, goes to the default
                // handling.
                return super.onOptionsItemSelected(item);
        }
    }

    public void goToStoreTab()
    {
        // Selecting tab 2 runs onTabSelected, which moves the pager and updates the menu.
        tabLayout.getTabAt(2).select();
    }

    public NewBookStoreFragment getStoreFrag()
    {
        // The cast holds only if the adapter returns a NewBookStoreFragment for position 2.
        return (NewBookStoreFragment) adapter.getItem(2);
    }

    /**
     * Called when Activity launched by Activity.startActivityForResult(Intent, RequestCode)
     * is returned (finished)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Trace", "MainActivity onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The super call passes results on to fragments, including the store fragment's AK_LOGIN
        // request.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
