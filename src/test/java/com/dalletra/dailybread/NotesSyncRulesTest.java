/*
 * Tests the rules under the backup directly, without screens. The notes, bookmarks and progress
 * HTML writers and readers must round-trip their items. SyncManager must decide per file between
 * uploading, doing nothing, downloading and merging, by comparing the remote rev with the one kept
 * in preferences. A second client from otherDevice plays another device and overwrites remote
 * files to give them new revs. Sync calls return at once, so run waits for the finish listener
 * while idling the main looper and returns the last toast as the outcome.
 */
package com.dalletra.dailybread;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalletra.dailybread.database.DailyBreadUserDatabase;
import com.dalletra.dailybread.item.BookmarkItem;
import com.dalletra.dailybread.item.NoteItem;
import com.dalletra.dailybread.util.SyncManager;
import com.dalletra.dailybread.util.XMLBookmarkManager;
import com.dalletra.dailybread.util.XMLNotesManager;
import com.dalletra.dailybread.util.XMLProgressManager;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import org.jsoup.Jsoup;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

/** The rules under the backup: the three HTML files written and read back, and SyncManager's choice by rev and merge. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private DailyBreadApplication app;
    private DailyBreadUserDatabase db;

    /** A linked app: the token is in the preferences when the application initializes, as after an earlier sign-in. */
    @Before
    public void linkedApp() throws Exception
    {
        // The same folder property NotesSyncJobsTest uses, so remote() and the app's client see
        // the same files.
        System.setProperty("stubs.dropbox.dir", tmp.newFolder("dropbox").getPath());
        Phone.nameNetworks();
        app = DailyBreadApplication.getInstance();
        // commit writes the preference synchronously before initialize runs. The app therefore
        // starts with a token, as if signed in earlier.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SyncManager.SYNC_TOKEN, "token").commit();
        app.initialize();
        db = DailyBreadApplication.getUserData();
    }

    @After
    public void forgetFolder()
    {
        System.clearProperty("stubs.dropbox.dir");
    }

    @Test
    public void notesWriteAndReadBack() throws Exception
    {
        File file = tmp.newFile("notes.html");
        // Covers a two-line note with leading spaces, a book without chapters and a whole-chapter
        // reference.
        XMLNotesManager.write(file.getPath(), Arrays.asList(
                note("20231001", "以賽亞書6：1~13", "第一行\n  第二行"),
                note("20231002", "猶大書17~23", "單行"), note("20231003", "詩篇23", "全篇")));

        String html = read(file);
        assertTrue(html, html.contains("href=\"http://rcuv.hkbs.org.hk/RCUV_1/ISA/6/\""));
        // a book without chapters is read as chapter 1, as the daily page reads it
        assertTrue(html, html.contains("href=\"http://rcuv.hkbs.org.hk/RCUV_1/JUD/1/\""));
        // a whole chapter links to that chapter
        assertTrue(html, html.contains("href=\"http://rcuv.hkbs.org.hk/RCUV_1/PSA/23/\""));
        // The 1 Oct heading from the schedule is written into the page, followed by " - ".
        assertTrue(html, html.contains("福音的起頭 - "));

        List<NoteItem> notes = XMLNotesManager.read(file.getPath());
        assertEquals(3, notes.size());
        assertEquals("20231001", day(notes.get(0).date));
        assertEquals("以賽亞書6：1~13", notes.get(0).verse);
        // Line breaks and leading spaces come back exactly as written.
        assertEquals("第一行\n  第二行", notes.get(0).text);
        assertEquals("20231002", day(notes.get(1).date));
        assertEquals("猶大書17~23", notes.get(1).verse);
        assertEquals("單行", notes.get(1).text);
    }

    @Test
    public void bookmarksWriteAndReadBack() throws Exception
    {
        File file = tmp.newFile("bookmarks.html");
        // The second bookmark has a null book, to check that both the writer and the reader cope
        // with it.
        XMLBookmarkManager.write(file.getPath(), Arrays.asList(
                bookmark("20231004", "馬可福音1：21~28"), bookmark("20231005", null)));

        String html = read(file);
        assertTrue(html, html.contains("href=\"http://rcuv.hkbs.org.hk/RCUV_1/MRK/1/\""));
        // The content div holds only the bookmark marker and its label, not the passage.
        assertEquals("\uD83D\uDD16 書籤", Jsoup.parse(html).select("div.content").first().text());

        List<BookmarkItem> items = XMLBookmarkManager.read(file.getPath());
        assertEquals(2, items.size());
        assertEquals("20231004", day(items.get(0).date));
        // the title comes back from the day's heading in the schedule
        assertEquals("帶着權柄的教導", items.get(0).title);
        assertEquals("馬可福音1：21~28", items.get(0).book);
        // The reader fills verse with the same text as book.
        assertEquals("馬可福音1：21~28", items.get(0).verse);
        assertEquals("20231005", day(items.get(1).date));
        // Even without a book the title is recovered from the schedule, and the book comes back as
        // "" rather than null.
        assertEquals("醫治的手", items.get(1).title);
        assertEquals("", items.get(1).book);
    }

    @Test
    public void progressWriteAndReadBack() throws Exception
    {
        File file = tmp.newFile("progress.html");
        // the database lists completed days unpadded, newest first
        db.saveDailyCompelete(date("20231105"));
        db.saveDailyCompelete(date("20231001"));
        XMLProgressManager.write(file.getPath(), db.getAllDailyComplete());

        String html = read(file);
        assertTrue(html, html.contains("安靜作工 - 2023年11月05日"));
        assertTrue(html, html.contains("✓ 已完成"));
        // The file reads back as padded yyyyMMdd, newest first, unlike the database's unpadded day
        // form seen further down.
        assertEquals(Arrays.asList("20231105", "20231001"), XMLProgressManager.read(file.getPath()));
    }

    /** Upload when the remote file is missing or overwrite is asked; nothing when the rev is the stored one; download when it is newer. */
    @Test
    public void syncChoosesUploadOrDownloadByRev() throws Exception
    {
        SyncManager sync = app.getSyncMan();
        db.saveNote(note("20231001", "以賽亞書6：1~13", "本機"));

        // With no remote file the notes are uploaded, and the new remote rev is stored as the
        // local one.
        assertEquals("筆記已上存", run(() -> sync.syncNotesData(false)));
        String rev = remoteRev("notes.html");
        assertEquals(rev, app.getPreferences().getString(SyncManager.LOCAL_NOTES_REV, ""));
        assertTrue(read(remote("notes.html")).contains("本機"));

        // When the remote rev equals the stored one nothing happens, so there is no toast and no
        // new rev.
        assertNull(run(() -> sync.syncNotesData(false)));
        assertEquals(rev, remoteRev("notes.html"));

        db.updateNote(date("20231001"), "本機改");
        // The overwrite flag uploads even though the revs already match.
        assertEquals("筆記已上存", run(() -> sync.syncNotesData(true)));
        assertTrue(read(remote("notes.html")).contains("本機改"));
        assertFalse(rev.equals(remoteRev("notes.html")));

        // another device writes a newer file: without overwrite it replaces the local notes
        File other = tmp.newFile("other.html");
        XMLNotesManager.write(other.getPath(), Arrays.asList(note("20231002", "馬可福音1：9~11", "遠端")));
        upload("notes.html", other);
        // A newer remote rev without overwrite replaces the local notes wholesale, so the 1 Oct
        // note is gone.
        assertEquals("筆記已下載", run(() -> sync.syncNotesData(false)));
        List<NoteItem> notes = db.getAllNotes();
        assertEquals(1, notes.size());
        assertEquals("20231002", day(notes.get(0).date));
        assertEquals("遠端", notes.get(0).text);
        assertEquals(remoteRev("notes.html"), app.getPreferences().getString(SyncManager.LOCAL_NOTES_REV, ""));
    }

    /** With overwrite, a newer remote file is merged into the tables and the union goes back up. */
    @Test
    public void downloadedFilesMergeIntoTables() throws Exception
    {
        SyncManager sync = app.getSyncMan();
        db.saveNote(note("20231001", "馬可福音1：1~8", "第一行\n第二行"));
        db.saveNote(note("20231003", "馬可福音1：16~20", "本機三"));
        db.saveBookmarkItem(bookmark("20231001", "馬可福音1：1~8"));
        db.saveDailyCompelete(date("20231001"));
        // All three files are uploaded first, so each stored rev matches before the other device
        // overwrites them.
        assertEquals("筆記已上存", run(() -> sync.syncNotesData(true)));
        assertEquals("書籤已上存", run(() -> sync.syncBookmarkData(true)));
        assertEquals("進度已上存", run(() -> sync.syncProgressData(true)));

        File other = tmp.newFile("other.html");
        XMLNotesManager.write(other.getPath(), Arrays.asList(
                note("20231001", "馬可福音1：1~8", "第一行\n第二行"),
                note("20231003", "馬可福音1：16~20", "遠端三"),
                note("20231005", "馬可福音1：29~39", "遠端五")));
        upload("notes.html", other);
        XMLBookmarkManager.write(other.getPath(), Arrays.asList(bookmark("20231002", "馬可福音1：9~11")));
        upload("bookmarks.html", other);
        // Progress days are passed to the writer as dd-MM-yyyy strings.
        XMLProgressManager.write(other.getPath(), Arrays.asList("02-10-2023"));
        upload("progress.html", other);

        // A newer remote rev together with overwrite means a merge, reported by toasts ending in a
        // space.
        assertEquals("筆記已同步 ", run(() -> sync.syncNotesData(true)));
        assertEquals("書籤已同步 ", run(() -> sync.syncBookmarkData(true)));
        assertEquals("進度已同步 ", run(() -> sync.syncProgressData(true)));

        // a note already held is kept as it is; a different one goes in front of the local text
        assertEquals("第一行\n第二行", db.getNoteText(date("20231001")));
        // For a differing day the remote text comes first, then a blank line, then the local text.
        assertEquals("遠端三\n\n本機三", db.getNoteText(date("20231003")));
        assertEquals("遠端五", db.getNoteText(date("20231005")));
        assertTrue(db.isBookmark(date("20231001")));
        assertTrue(db.isBookmark(date("20231002")));
        // The merged progress holds both days, newest first and unpadded.
        assertEquals(Arrays.asList("2-10-2023", "1-10-2023"), db.getAllDailyComplete());

        // The merged union is uploaded back: notes for 1, 3 and 5 Oct, two bookmarks and two
        // progress days.
        assertEquals(3, XMLNotesManager.read(remote("notes.html").getPath()).size());
        assertEquals(2, XMLBookmarkManager.read(remote("bookmarks.html").getPath()).size());
        assertEquals(2, XMLProgressManager.read(remote("progress.html").getPath()).size());
        assertEquals(remoteRev("notes.html"), app.getPreferences().getString(SyncManager.LOCAL_NOTES_REV, ""));
    }

    /** Starts a sync and waits for its listeners; returns the toast it showed, or null. */
    private String run(Runnable start) throws Exception
    {
        ShadowToast.reset();
        // An array so the listener lambda can set it.
        boolean[] done = {false};
        SyncManager.OnSyncFinishedListener listener = () -> done[0] = true;
        app.getSyncMan().addOnSyncFinishedListener(listener);
        start.run();
        // Polls up to 200 times 25 ms, about 5 s, running posted work on the main looper each
        // time.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removed before the assertion, so a timed-out wait does not leave a listener on the
        // shared SyncManager.
        app.getSyncMan().removeOnSyncFinishedListener(listener);
        assertTrue("sync finished", done[0]);
        // ShadowToast was reset at the start, so this is the toast from this sync only, or null
        // when it showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    private File remote(String name)
    {
        return new File(System.getProperty("stubs.dropbox.dir"), name);
    }

    private static DbxClientV2 otherDevice()
    {
        // A separate config and token from the app's client, but it reads and writes the same
        // remote folder.
        return new DbxClientV2(new DbxRequestConfig("other"), "other-token");
    }

    private static String remoteRev(String name) throws Exception
    {
        // Reads the rev the remote side now holds, for comparison with the stored preference.
        return otherDevice().files().getMetadata("/" + name).getRev();
    }

    private static void upload(String name, File file) throws Exception
    {
        try (InputStream in = new FileInputStream(file)) {
            otherDevice().files().uploadBuilder("/" + name).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        }
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static java.util.Date date(String day) throws Exception
    {
        return new SimpleDateFormat("yyyyMMdd").parse(day);
    }

    private static String day(java.util.Date date)
    {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    private static NoteItem note(String day, String verse, String text) throws Exception
    {
        NoteItem item = new NoteItem();
        item.date = date(day);
        item.verse = verse;
        item.text = text;
        return item;
    }

    private static BookmarkItem bookmark(String day, String book) throws Exception
    {
        BookmarkItem item = new BookmarkItem();
        item.date = date(day);
        item.book = book;
        item.verse = book;
        // An empty title, so the read-back title can only come from the schedule.
        item.title = "";
        return item;
    }
}
