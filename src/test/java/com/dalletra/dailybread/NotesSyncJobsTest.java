/*
 * Drives MainActivity's bookmarks/notes tab, the SyncLoginActivity backup screen and DailyActivity
 * through Robolectric activity controllers. It checks what the lists show, which day a row opens
 * and what arrives in the Dropbox folder. Each test points the Dropbox client at a fresh temporary
 * folder through a system property, so uploaded files can be read straight from disk. One screen
 * covering another is acted out by pausing and stopping the lower controller by hand before
 * building the next. Sync work finishes later, so settle and await run the main looper in timed
 * rounds until the expected state shows.
 */
package com.dalletra.dailybread;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.NoteItem;
import com.dalletra.dailybread.tabs.SyncLoginActivity;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.XMLNotesManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The bookmarks/notes tab, the Dropbox backup screen and the sync, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncJobsTest
{
    /**
     * A new folder per test, removed afterwards, so remote files from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DailyBreadApplication app;
    private DailyBreadUserDatabase db;
    /**
     * The folder the Dropbox client writes into; the tests read uploaded files such as notes.html
     * from it directly.
     */
    private File dropbox;

    @Before
    public void start() throws Exception
    {
        dropbox = tmp.newFolder("dropbox");
        // Set before the application initializes and cleared in forgetFolder, so the path does not
        // outlive this test class.
        System.setProperty("stubs.dropbox.dir", dropbox.getPath());
        Phone.nameNetworks();
        app = DailyBreadApplication.getInstance();
        app.initialize();
        // The same user database the screens read, so rows saved through it show up in the lists.
        db = DailyBreadApplication.getUserData();
    }

    @After
    public void forgetFolder()
    {
        System.clearProperty("stubs.dropbox.dir");
    }

    /** Bookmarks by default, notes by the toggle; a row opens its day or the store prompt; a long press deletes a note only. */
    @Test
    public void tabListsBookmarksAndNotesAndOpensDays() throws Exception
    {
        // 1 Oct gets both a bookmark and a note, so the long press on its bookmark row can be
        // checked against that note surviving.
        db.saveBookmarkItem(bookmark("20231001", "福音的起頭"));
        db.saveBookmarkItem(bookmark("20231004", "帶着權柄的教導"));
        db.saveNote(note("20231001", "第一天"));
        db.saveNote(note("20231005", "第五天"));
        ActivityController<MainActivity> main = openTab();
        ListView bookmarks = main.get().findViewById(R.id.bookmark_list);
        ListView notes = main.get().findViewById(R.id.note_list);
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        assertEquals(View.GONE, notes.getVisibility());
        // Bookmarks are listed newest first as dd-MM-yyyy, while notes further down are listed
        // oldest first.
        assertEquals(Arrays.asList("04-10-2023", "01-10-2023"), texts(bookmarks, R.id.link));
        assertTrue(texts(bookmarks, R.id.line2).get(0).startsWith("2023年10月04日"));

        // Row 1 is 1 Oct; a bookmark row opens its day without asking for the note.
        assertOpens(main, bookmarks, 1, "01-10-2023", false);
        ShadowAlertDialog.reset();
        // A long press on a bookmark row is not consumed and opens no dialog, and the note for the
        // same day is left intact.
        assertFalse(row(bookmarks, 1).performLongClick());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("第一天", db.getNoteText(date("20231001")));

        // Row 0, 4 Oct, shows the store prompt instead of starting an activity.
        tap(bookmarks, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.store_prompt_title), shadowOf(prompt).getTitle().toString());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        // Accepting the prompt moves the tab bar to tab 2.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TabLayout tabs = main.get().findViewById(R.id.tabNavigation);
        assertEquals(2, tabs.getSelectedTabPosition());

        // Goes back to tab 3, the one openTab selects, before using the notes toggle.
        tabs.getTabAt(3).select();
        settle();
        main.get().findViewById(R.id.browse_note_selection).performClick();
        settle();
        assertEquals(View.GONE, bookmarks.getVisibility());
        assertEquals(View.VISIBLE, notes.getVisibility());
        assertEquals(Arrays.asList("01-10-2023", "05-10-2023"), texts(notes, R.id.link));
        assertEquals("第一天", texts(notes, R.id.line2).get(0));
        // A note row opens its day with RESUME_TO_NOTE set to true.
        assertOpens(main, notes, 0, "01-10-2023", true);
        // The 5 Oct note gets the same store prompt as the 4 Oct bookmark.
        tap(notes, 1);
        assertEquals(app.getString(R.string.store_prompt_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Unlike a bookmark row, a note row consumes the long press and asks for confirmation.
        // Confirming empties the day's note text to "" and drops the row.
        assertTrue(row(notes, 0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("", db.getNoteText(date("20231001")));
        assertEquals(Arrays.asList("05-10-2023"), texts(notes, R.id.link));

        // a note written meanwhile in a day shows when the tab comes back
        main.pause().stop();
        // Saved while the tab is stopped; the list only has to show it after the restart.
        db.saveNote(note("20231003", "第三天"));
        main.restart().start().resume();
        settle();
        assertEquals(Arrays.asList("03-10-2023", "05-10-2023"), texts(notes, R.id.link));
    }

    /** Link from the tab's menu: the account and the last sync show; unlink after a confirmation clears the token and the revs. */
    @Test
    public void backupScreenLinksAndUnlinks() throws Exception
    {
        ActivityController<MainActivity> main = openTab();
        ActivityController<SyncLoginActivity> screen = openBackupScreen(main);
        TextView user = screen.get().findViewById(R.id.username);
        TextView login = screen.get().findViewById(R.id.login);
        assertEquals(app.getString(R.string.dropbox_no_user), user.getText().toString());
        assertEquals(app.getString(R.string.dropbox_login_instruction), login.getText().toString());

        // Links through the sign-in flow in link, after which the screen shows the account name.
        link(screen);
        assertEquals(DbxClientV2.ACCOUNT_NAME, user.getText().toString());
        assertEquals(app.getString(R.string.dropbox_logout_instruction), login.getText().toString());
        String lastSync = ((TextView) screen.get().findViewById(R.id.lastSync)).getText().toString();
        // The last-sync line must contain more than its label, so a time has actually been filled
        // in.
        assertTrue(lastSync, lastSync.startsWith(app.getString(R.string.last_sync_time))
                && lastSync.length() > app.getString(R.string.last_sync_time).length());

        // back on the tab, the first sync stores a rev for each file
        screen.pause().stop().destroy();
        // Resuming the tab starts the first sync. The test waits until all three revs are stored
        // rather than for any toast.
        main.restart().start().resume();
        await(() -> !rev(SyncManager.LOCAL_NOTES_REV).isEmpty() && !rev(SyncManager.LOCAL_BOOKMARK_REV).isEmpty()
                && !rev(SyncManager.LOCAL_PROGRESS_REV).isEmpty());
        assertTrue(new File(dropbox, "notes.html").isFile());

        screen = openBackupScreen(main);
        user = screen.get().findViewById(R.id.username);
        // Tapping the same row while linked asks for confirmation instead of signing in again.
        screen.get().findViewById(R.id.login_click).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dropbox_logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // user was reassigned above, so it cannot be captured by the lambda; this final copy can.
        TextView shownUser = user;
        await(() -> shownUser.getText().toString().equals(app.getString(R.string.dropbox_no_user)));
        // Unlinking leaves SYNC_LINK at 0 and the token as an empty string rather than removing
        // the key, and all three revs are emptied.
        assertEquals(0, app.getPreferences().getInt(SyncManager.SYNC_LINK, -1));
        assertEquals("", app.getPreferences().getString(SyncManager.SYNC_TOKEN, null));
        assertEquals("", rev(SyncManager.LOCAL_NOTES_REV) + rev(SyncManager.LOCAL_BOOKMARK_REV) + rev(SyncManager.LOCAL_PROGRESS_REV));
        assertFalse(app.getSyncMan().isTokenExisted());
    }

    /** A note written in a day is listed and uploaded; a newer file from another device is merged when the day is left again. */
    @Test
    public void noteIsListedSyncedAndNewerRemoteMerged() throws Exception
    {
        ActivityController<MainActivity> main = openTab();
        // Linked first so that leaving the day uploads its note.
        link(openBackupScreen(main));

        // The extra is given unpadded here, while list rows pass "01-10-2023"; the day screen is
        // expected to accept both.
        ActivityController<DailyActivity> day = Robolectric.buildActivity(DailyActivity.class,
                new Intent(app, DailyActivity.class).putExtra("DISPLAY_DAY", "1-10-2023")).setup();
        ((EditText) day.get().findViewById(R.id.step6EditText)).setText("第一行\n第二行");
        // Destroying the day is what saves and uploads the note. await then polls the remote file
        // for up to about 6 s.
        day.pause().stop().destroy();
        await(() -> read(new File(dropbox, "notes.html")).contains("第一行\n第二行"));

        main.restart().start().resume();
        settle();
        main.get().findViewById(R.id.browse_note_selection).performClick();
        settle();
        ListView notes = main.get().findViewById(R.id.note_list);
        assertEquals(Arrays.asList("01-10-2023"), texts(notes, R.id.link));
        assertEquals("第一行\n第二行", texts(notes, R.id.line2).get(0));

        // another device uploads the same note and one of its own
        File other = tmp.newFile("notes.html");
        // Written with XMLNotesManager so the file has the app's own format. The other client
        // uploads with OVERWRITE, which gives the remote file a new rev.
        XMLNotesManager.write(other.getPath(), Arrays.asList(note("20231001", "第一行\n第二行"), note("20231002", "遠端")));
        try (InputStream in = new FileInputStream(other)) {
            new DbxClientV2(new DbxRequestConfig("other"), "other").files().uploadBuilder("/notes.html")
                    .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        }

        ShadowToast.reset();
        // The note row's intent is captured and then built by hand, because Robolectric only
        // records started activities.
        tap(notes, 0);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        day = Robolectric.buildActivity(DailyActivity.class, open).setup();
        // RESUME_TO_NOTE makes the day open on its note section.
        assertEquals(View.VISIBLE, day.get().findViewById(R.id.step6Layout).getVisibility());
        EditText edit = day.get().findViewById(R.id.step6EditText);
        assertEquals("第一行\n第二行", edit.getText().toString());
        edit.append("\n再想");
        day.pause().stop().destroy();
        // The toast with a trailing space is the merge outcome, distinct from the upload and
        // download toasts.
        await(() -> "筆記已同步 ".equals(ShadowToast.getTextOfLatestToast()));

        // The local addition survives the merge, and the 2 Oct note exists only remotely but is
        // added too.
        assertEquals("第一行\n第二行\n再想", db.getNoteText(date("20231001")));
        assertEquals("遠端", db.getNoteText(date("20231002")));
        assertTrue(read(new File(dropbox, "notes.html")).contains("遠端"));
        main.restart().start().resume();
        settle();
        assertEquals(Arrays.asList("01-10-2023", "02-10-2023"), texts(notes, R.id.link));
    }

    /**
     * Builds MainActivity and selects tab 3. Recorded intents are cleared so
     * getNextStartedActivity later sees only intents caused by the test's own taps.
     */
    private ActivityController<MainActivity> openTab() throws Exception
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tabNavigation)).getTabAt(3).select();
        settle();
        shadowOf(main.get()).clearNextStartedActivities();
        return main;
    }

    /** The tab's menu item opens the backup screen, which covers the tab. */
    private ActivityController<SyncLoginActivity> openBackupScreen(ActivityController<MainActivity> main) throws Exception
    {
        // The menu click only records an intent. The screen is then built from that intent, after
        // the tab is paused and stopped as if covered.
        shadowOf(main.get()).clickMenuItem(R.id.action_sync);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SyncLoginActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        ActivityController<SyncLoginActivity> screen = Robolectric.buildActivity(SyncLoginActivity.class, intent).setup();
        settle();
        return screen;
    }

    /** Taps the link row; the sign-in screen opens and closes, and the screen resumes linked. */
    private void link(ActivityController<SyncLoginActivity> screen) throws Exception
    {
        screen.get().findViewById(R.id.login_click).performClick();
        // The sign-in activity is only recorded. Pausing and resuming stands in for returning from
        // it, when the screen picks up the account.
        assertEquals(AuthActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.pause().resume();
        TextView user = screen.get().findViewById(R.id.username);
        await(() -> DbxClientV2.ACCOUNT_NAME.equals(user.getText().toString()));
        assertEquals(1, app.getPreferences().getInt(SyncManager.SYNC_LINK, 0));
    }

    private void assertOpens(ActivityController<MainActivity> main, ListView list, int position, String day, boolean toNote)
    {
        tap(list, position);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DailyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(day, intent.getStringExtra("DISPLAY_DAY"));
        // The default is the opposite of the expected value, so a missing extra fails the check
        // either way.
        assertEquals(toNote, intent.getBooleanExtra("RESUME_TO_NOTE", !toNote));
    }

    /** A finger on a row: the row's own listener if it has one, else the list's item listener. */
    private static void tap(ListView list, int position)
    {
        View row = row(list, position);
        // performClick returns false when the row has no click listener of its own; only then does
        // the list's item listener get the tap.
        if (!row.performClick()) {
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        // Runs the work the tap posted, such as showing a dialog, before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row on screen at a position, as the last layout pass left it. */
    private static View row(ListView list, int position)
    {
        // getChildAt counts from the first visible row, so the offset turns a list position into a
        // child index. A row scrolled off screen yields null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A text of each row on screen. */
    private static List<String> texts(ListView list, int id)
    {
        List<String> out = new ArrayList<>();
        // Only rows laid out on screen are read, so a longer list than fits would be cut short
        // here.
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private String rev(String key)
    {
        // An unset rev and an empty one both read as "", which the revs checks rely on.
        return app.getPreferences().getString(key, "");
    }

    private static void settle() throws Exception
    {
        // Four rounds of 20 ms: real sleep lets background threads progress, and the looper
        // advance runs their posted results on the main thread.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    private static void await(BooleanSupplier done) throws Exception
    {
        // Stops as soon as the condition holds, or after 300 rounds of 20 ms, about 6 s.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue("waited in vain", done.getAsBoolean());
    }

    private static String read(File file)
    {
        try {
            return new String(Files.readAllBytes(file.toPath()), UTF_8);
        } catch (java.io.IOException e) {
            // A file not yet written reads as "", so await keeps polling instead of failing on the
            // exception.
            return "";
        }
    }

    private static java.util.Date date(String day) throws Exception
    {
        // Parsed at local midnight, the same way for saving and for lookups, so getNoteText finds
        // the rows saved with note and bookmark.
        return new SimpleDateFormat("yyyyMMdd").parse(day);
    }

    private static NoteItem note(String day, String text) throws Exception
    {
        NoteItem item = new NoteItem();
        item.date = date(day);
        // Every test note and bookmark carries the same verse, so only date and text tell them
        // apart.
        item.verse = "馬可福音1：1~8";
        item.text = text;
        return item;
    }

    private static BookmarkItem bookmark(String day, String title) throws Exception
    {
        BookmarkItem item = new BookmarkItem();
        item.date = date(day);
        item.book = "馬可福音1：1~8";
        item.title = title;
        return item;
    }
}
