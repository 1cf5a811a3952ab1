/*
 * Drives the app's cold start under Robolectric and checks the hand-off from the launcher to the
 * tab bar. It first resolves which activity answers the launcher intent, then puts that activity
 * through a rotation and a pause/resume. Next it polls the main looper until exactly one follow-on
 * activity is started, and finally builds that activity from the captured intent to check its
 * tabs. Each poll pairs a real sleep with idling the main looper, so work the splash screen hands
 * to other threads or posts with a delay can finish before each check.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** The launcher's SplashActivity initializes the application and hands on to MainActivity, once even if turned or resumed meanwhile. */
    @Test
    public void launcherReachesMainWithFiveTabs() throws Exception
    {
        Phone.nameNetworks();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.dalletra.dailybread");
        // Only the first match is read; because setPackage limits the query to this app, the next
        // assertion fails if the launcher category moves to another activity.
        String launcher = DailyBreadApplication.getInstance().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), launcher);

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Configuration turned = new Configuration(splash.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The rotation and pause/resume happen before any idling. A splash screen that scheduled
        // its hand-off again on each lifecycle pass would start MainActivity twice and fail the
        // quiet period below.
        splash.configurationChange(turned).pause().resume();
        Intent next = null;
        // Up to 200 rounds of 50 ms sleep plus 50 ms of looper time, roughly 10 s of real waiting
        // before giving up.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A further 60 rounds, about 3 s, in which no second start may appear.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            assertNull(shadowOf(splash.get()).getNextStartedActivity());
        }

        // Built from the captured intent, so MainActivity sees exactly the extras the splash
        // screen put on it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabNavigation);
        // Listed in tab position order 0 to 4, so index 2 is the store tab that the store tests
        // select.
        int[] titles = {R.string.tab_read, R.string.tab_sort, R.string.tab_store, R.string.tab_bookmark_note, R.string.tab_talk};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText().toString());
        }
    }
}
