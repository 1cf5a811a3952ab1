/*
 * Drives the info hub, help walkthroughs, script switch, push alerts and analytics through real
 * activities under Robolectric. The app is started as the launcher would start it. start runs
 * SplashActivity until it starts MainActivity, and next builds whatever screen an activity started
 * last. tapRow and swipe stand in for a finger. Preferences persist in the application between
 * starts within a test, which the first-run test relies on.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalletra.dailybread.tabs.AboutAppActivity;
import com.dalletra.dailybread.tabs.AudioModeInfoActivity;
import com.dalletra.dailybread.tabs.BookSuppActivity;
import com.dalletra.dailybread.tabs.FiveYearPlanActivity;
import com.dalletra.dailybread.tabs.HelpAccountKitActivity;
import com.dalletra.dailybread.tabs.HelpBackupActivity;
import com.dalletra.dailybread.tabs.HelpChineseActivity;
import com.dalletra.dailybread.tabs.HelpFacebookActivity;
import com.dalletra.dailybread.tabs.HelpIndexActivity;
import com.dalletra.dailybread.tabs.HelpLayoutActivity;
import com.dalletra.dailybread.tabs.InfoActivity;
import com.dalletra.dailybread.tabs.LatestNewsWebActivity;
import com.dalletra.dailybread.tabs.TranslateOptionActivity;
import com.dalletra.dailybread.util.DailyBreadMessagingService;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceIdReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The info hub, help, script switch, push and analytics jobs, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest
{
    /** The launcher's start: SplashActivity initializes the app and hands on to MainActivity. */
    static MainActivity start(Intent launch) throws Exception
    {
        Phone.nameNetworks();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = null;
        // Up to 200 settle steps, about 10 s of real sleep plus looper time, for the splash to
        // hand on.
        for (int i = 0; i < 200 && next == null; i++) {
            settle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static void settle() throws InterruptedException
    {
        // Sleeps in real time for other threads, then advances the main looper 50 ms.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
    }

    /** Starts the screen that activity started last, with the Intent it put. */
    static <T extends Activity> T next(Activity from, Class<T> expected)
    {
        // Pops the recorded start, so each call consumes one started activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps row i of a list; rows below the screen's edge are made by the list's adapter as scrolling would. */
    static void tapRow(ListView list, int i)
    {
        // The child index is the position minus the first visible position. Example: with row 2
        // first visible, position 5 is child 3.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        if (row == null) {
            // An off-screen row is built by the adapter without being attached, and
            // performItemClick only needs it as the clicked view.
            row = list.getAdapter().getView(i, null, list);
        }
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
    }

    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A finger's quick horizontal swipe across the view; left means towards the left edge. */
    static void swipe(View v, boolean left)
    {
        long t = SystemClock.uptimeMillis();
        // A left swipe runs x from 250 to 50, and a right swipe from 50 to 250, both at y 200 over
        // 50 ms. That is 200 px at 4 px per ms.
        float from = left ? 250 : 50, step = left ? -50 : 50;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 200, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, from + step * 4, 200, 0));
    }

    static Intent launcher()
    {
        // Limited to the app's own package, so only its launcher activity matches.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalletra.dailybread");
    }

    @Test
    public void firstRunShowsAccountHelpThenInfoHubWhileTicked() throws Exception
    {
        // The first launch opens the account help. The second opens the info hub, whose toggle
        // turns load_info off. The third then starts nothing after MainActivity.
        MainActivity first = start(launcher());
        next(first, HelpAccountKitActivity.class);

        MainActivity later = start(launcher());
        InfoActivity info = next(later, InfoActivity.class);
        info.findViewById(R.id.togglebutton).performClick();
        // The default of 1 in getInt means reading 0 proves the toggle wrote the preference.
        assertEquals(0, DailyBreadApplication.getInstance().getPreferences().getInt("load_info", 1));

        assertNull(shadowOf(start(launcher())).getNextStartedActivity());
    }

    @Test
    public void infoHubRowsOpenScreensAndLinks() throws Exception
    {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView rows = info.findViewById(R.id.list);
        Class<?>[] screens = {AboutAppActivity.class, LatestNewsWebActivity.class, AudioModeInfoActivity.class,
                FiveYearPlanActivity.class, HelpIndexActivity.class};
        // Rows 0 to 4 open these screens in order, and row 5 opens a view intent for the feedback
        // form.
        for (int i = 0; i < screens.length; i++) {
            tapRow(rows, i);
            assertEquals(screens[i].getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        }
        tapRow(rows, 5);
        Intent feedback = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("http://goo.gl/forms/Yjs4kW7L8k", feedback.getDataString());

        ListView about = info.findViewById(R.id.list2);
        String[] links = {"http://www.bible-reading.example/", "http://www.facebook.com/bible-reading.page",
                "http://youtu.be/20U-O_HOrgY", "https://bible-reading.example/policy/privacy_policy_app.htm"};
        for (int i = 0; i < links.length; i++) {
            tapRow(about, i);
            assertEquals(links[i], shadowOf(info).getNextStartedActivity().getDataString());
        }
        // Row 4 shows the app version and starts nothing when tapped.
        View version = about.getAdapter().getView(4, null, about);
        assertEquals("5.2.4", ((TextView) version.findViewById(R.id.dateText)).getText().toString());
        tapRow(about, 4);
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void aboutNewsAudioIntroPlanAndSupplementShowTheirContent() throws Exception
    {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertTrue(text(about, R.id.intro_content).startsWith("本應用程式幫助信徒每天安靜讀經"));
        assertTrue(text(about, R.id.editor_content).startsWith("親愛的讀者：\n踏入本年第四季"));
        assertEquals(View.GONE, about.findViewById(R.id.notice_layout).getVisibility());
        WebView table = about.findViewById(R.id.bible_version_table);
        // The table loads inline HTML with the asset folder as its base, so its relative image src
        // resolves to an asset. Opening that asset shows it exists.
        assertEquals("file:///android_asset/", shadowOf(table).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("src=\"bibleVersionTable-TC.png\""));
        about.getAssets().open("bibleVersionTable-TC.png").close();

        LatestNewsWebActivity news = Robolectric.buildActivity(LatestNewsWebActivity.class).setup().get();
        assertEquals("https://www.bible-reading.example/news/", shadowOf((WebView) news.findViewById(R.id.webView)).getLastLoadedUrl());

        AudioModeInfoActivity audio = Robolectric.buildActivity(AudioModeInfoActivity.class).setup().get();
        assertEquals("file:///android_asset/Intro/AudibleIntro_tc.html", shadowOf((WebView) audio.findViewById(R.id.webView)).getLastLoadedUrl());
        // open throws when the asset is missing, so opening and closing it checks that the loaded
        // page exists.
        audio.getAssets().open("Intro/AudibleIntro_tc.html").close();

        FiveYearPlanActivity plan = Robolectric.buildActivity(FiveYearPlanActivity.class).setup().get();
        assertTrue(shadowOf((WebView) plan.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("five_year_plan2020.jpg"));
        plan.getAssets().open("five_year_plan2020.jpg").close();

        // A stored FONT of 3 must give the supplement's web view a default font size of 26.
        DailyBreadApplication.getInstance().getPreferences().setInt("FONT", 3);
        Intent supp = new Intent(about, BookSuppActivity.class).putExtra(BookSuppActivity.INTENT_KEY_FILENAME, "issues/2023Q4/Mark_Ref-TC.html");
        BookSuppActivity book = Robolectric.buildActivity(BookSuppActivity.class, supp).setup().get();
        WebView content = book.findViewById(R.id.suppContent);
        assertEquals("file:///android_asset/issues/2023Q4/Mark_Ref-TC.html", shadowOf(content).getLastLoadedUrl());
        assertEquals(26, content.getSettings().getDefaultFontSize());
    }

    @Test
    public void helpIndexOpensFiveWalkthroughsThatSwipeOnePage() throws Exception
    {
        HelpIndexActivity index = Robolectric.buildActivity(HelpIndexActivity.class).setup().get();
        ListView rows = index.findViewById(R.id.list);
        Class<?>[] screens = {HelpAccountKitActivity.class, HelpBackupActivity.class, HelpLayoutActivity.class,
                HelpChineseActivity.class, HelpFacebookActivity.class};
        int[] captions = {R.string.help_account_step2, R.string.help_backup_step2, R.string.help_layout_step2,
                R.string.help_chinese_step2, R.string.help_fb_step2};
        for (int i = 0; i < screens.length; i++) {
            tapRow(rows, i);
            // asSubclass keeps next's type parameter bound to Activity for a Class taken from the
            // array.
            Activity help = next(index, screens[i].asSubclass(Activity.class));
            ViewFlipper pages = help.findViewById(R.id.viewflipper);
            // A left swipe must move to page 1 with its caption and an in-animation; a right swipe
            // returns to page 0.
            swipe(pages, true);
            assertEquals(1, pages.getDisplayedChild());
            assertEquals(help.getString(captions[i]), text(help, R.id.help_instruction));
            assertNotNull(pages.getInAnimation());
            swipe(pages, false);
            assertEquals(0, pages.getDisplayedChild());
        }
    }

    @Test
    public void scriptSwitchConfirmsThenRestartsInSimplified() throws Exception
    {
        MainActivity main = start(launcher());
        shadowOf(main).clickMenuItem(R.id.action_lang);
        TranslateOptionActivity option = next(main, TranslateOptionActivity.class);
        RadioButton tc = option.findViewById(R.id.radio_tc), sc = option.findViewById(R.id.radio_sc);
        assertTrue(tc.isChecked());

        sc.performClick();
        // Cancelling must recheck the traditional radio and leave the stored option at its
        // starting value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tc.isChecked());
        assertEquals(1978, DailyBreadApplication.getInstance().getPreferences().getInt("TRANSLATION_OPTION", 1978));

        sc.performClick();
        // Confirming stores the new option and finishes the option screen once the restart is
        // arranged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2012, DailyBreadApplication.getInstance().getPreferences().getInt("TRANSLATION_OPTION", 0));
        for (int i = 0; i < 100 && !option.isFinishing(); i++) {
            settle();
        }
        assertTrue(option.isFinishing());

        // the phone fires the alarm when its time comes; the first run's help screen was started before
        ShadowAlarmManager alarms = shadowOf((AlarmManager) option.getSystemService(Context.ALARM_SERVICE));
        // The restart alarm must be RTC and due within 100 ms of now.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertTrue(alarm.type == AlarmManager.RTC && alarm.triggerAtTime <= System.currentTimeMillis() + 100);
        alarms.fireAlarm(alarm);
        Intent restart = shadowOf(DailyBreadApplication.getInstance()).getNextStartedActivity();
        if (restart.getComponent().getClassName().equals(HelpAccountKitActivity.class.getName())) {
            restart = shadowOf(DailyBreadApplication.getInstance()).getNextStartedActivity();
        }
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity again = start(restart);
        TabLayout tabs = again.findViewById(R.id.tabNavigation);
        // After the restart, the tab and about text must appear in simplified characters.
        assertEquals("读经", tabs.getTabAt(0).getText().toString());
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        assertTrue(text(about, R.id.intro_content).startsWith("本应用程式帮助信徒每天安静读经"));
        WebView table = about.findViewById(R.id.bible_version_table);
        assertTrue(shadowOf(table).getLastLoadDataWithBaseURL().data.contains("src=\"bibleVersionTable-SC.png\""));
    }

    @Test
    public void pushMessageShowsAlertWithSenderAndBody() throws Exception
    {
        MainActivity main = start(launcher());
        push();
        AlertDialog dialog = null;
        // Up to 100 settles for the service's alert to reach the open screen.
        for (int i = 0; i < 100 && dialog == null; i++) {
            settle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertEquals("讀經會", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("今日經文"));
        assertTrue(dialog.isShowing());
    }

    /** Delivers a push as a phone does: the library's receiver starts the app's messaging service. */
    static void push()
    {
        Context app = DailyBreadApplication.getInstance();
        // The from extra becomes the dialog title, and the notification body ends the message, as
        // the push test asserts.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "讀經會").putExtra("gcm.notification.body", "今日經文").putExtra("gcm.notification.e", "1")
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        new FirebaseInstanceIdReceiver().onReceive(app, message);
        // The receiver only starts the service, so the test builds that service and hands the
        // started intent to its start command.
        Intent event = shadowOf(DailyBreadApplication.getInstance()).getNextStartedService();
        Robolectric.buildService(DailyBreadMessagingService.class, event).create().startCommand(0, 1);
    }

    @Test
    public void pushWithNoScreenOpenShowsNoAlert() throws Exception
    {
        push();
        // 20 settles, about 1 s, give any alert time to appear before absence is checked.
        for (int i = 0; i < 20; i++) {
            settle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void screensSendTheirScreenViewHits() throws Exception
    {
        List<Class<? extends Activity>> screens = new ArrayList<>();
        screens.add(InfoActivity.class);
        screens.add(HelpIndexActivity.class);
        screens.add(AudioModeInfoActivity.class);
        screens.add(LatestNewsWebActivity.class);
        int[] names = {R.string.about, R.string.help, R.string.audio_mode_info_title, R.string.latest_news};
        for (int i = 0; i < names.length; i++) {
            Activity a = Robolectric.buildActivity(screens.get(i)).setup().get();
            // Hits are read in log order, so screen i must produce the i-th GAv4 message, one per
            // screen.
            String hit = ShadowLog.getLogsForTag("GAv4").get(i).msg;
            assertTrue(hit, hit.contains("screenview") && hit.endsWith("screen=" + a.getString(names[i])));
        }
    }
}
