/*
 * Drives the three share flows end to end with Robolectric: composing a post from a day's
 * devotion, connecting and disconnecting Facebook, and posting. Every test starts from
 * devotionShared, which opens a free day in DailyActivity, moves to step 2, writes a note and taps
 * share, and then builds FBShareActivity from the intent that was recorded. Robolectric records
 * activities started for a result without running them, so each child screen (ClipboardActivity,
 * FacebookActivity) is built by hand and its result fed back with receiveResult. Posts are written
 * as files into an outbox inside a per-test temporary folder named by a system property, and the
 * main looper is idled after each step so queued UI work has run before anything is asserted.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.dalletra.dailybread.daily.ClipboardActivity;
import com.dalletra.dailybread.daily.ClipboardTextView;
import com.dalletra.dailybread.daily.DailyActivity;
import com.dalletra.dailybread.daily.FBShareActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The share jobs of the daily devotion: compose, connect and disconnect Facebook, post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest
{
    /**
     * A fresh folder for each test, removed afterwards; its outbox subfolder collects the posts
     * that postToFacebook reads back.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp()
    {
        Phone.nameNetworks();
        // Logging out first makes every test start disconnected, which
        // connectAndDisconnectFacebook checks through the Connect label.
        LoginManager.getInstance().logOut();
        // Names the folder that posts are written to, the same outbox path under tmp that
        // postToFacebook lists; it is set before any activity is built.
        System.setProperty("stubs.facebook.outbox", tmp.getRoot().getPath() + "/outbox");
    }

    private static void idle()
    {
        // In Robolectric's paused looper mode, tasks posted to the main thread wait until the
        // looper is idled, so this runs everything queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The free day 2 October 2023 at step 2, as the calendar opens it, with a note; its share button was tapped. */
    private static ActivityController<DailyActivity> devotionShared()
    {
        // DISPLAY_DAY uses the same unpadded day-month-year form as the calendar cell tags.
        Intent day = new Intent(DailyBreadApplication.getInstance(), DailyActivity.class).putExtra("DISPLAY_DAY", "2-10-2023");
        ActivityController<DailyActivity> daily = Robolectric.buildActivity(DailyActivity.class, day).setup();
        // Idling before and after the step button lets the screen finish setting up, and then
        // finish the step change, before the note is typed into the step 6 field.
        idle();
        daily.get().findViewById(R.id.buttonLayout).performClick();
        idle();
        ((EditText) daily.get().findViewById(R.id.step6EditText)).setText("今天的筆記");
        // The share tap only records the FBShareActivity intent; shareIntent reads it and the
        // caller builds the activity itself.
        daily.get().findViewById(R.id.facebookButtonLayout).performClick();
        return daily;
    }

    private static Intent shareIntent(ActivityController<DailyActivity> daily)
    {
        // getNextStartedActivity removes the intent it returns, so each DailyActivity yields its
        // share intent once.
        Intent share = shadowOf(daily.get()).getNextStartedActivity();
        assertEquals(FBShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    /** Job 1: notes shown, the verse picked in ClipboardActivity and shown with its footer, Back returns the notes. */
    @Test
    public void composeFromTheDevotion()
    {
        ActivityController<DailyActivity> daily = devotionShared();
        Intent share = shareIntent(daily);
        // Pausing and stopping DailyActivity here, as a real switch of screens would, lets
        // composeFromTheDevotion bring it back later through restart, result and resume in the
        // usual lifecycle order.
        daily.pause().stop();
        FBShareActivity fb = Robolectric.buildActivity(FBShareActivity.class, share).setup().get();
        idle();
        EditText notes = fb.findViewById(R.id.user_notes);
        assertEquals("今天的筆記", notes.getText().toString());

        fb.findViewById(R.id.share_bible_verse).performClick();
        // The verse box starts ClipboardActivity for a result, so the intent can be handed back to
        // receiveResult to match the request.
        Intent pick = shadowOf(fb).getNextStartedActivityForResult().intent;
        assertEquals(ClipboardActivity.class.getName(), pick.getComponent().getClassName());
        ClipboardActivity clip = Robolectric.buildActivity(ClipboardActivity.class, pick).setup().get();
        idle();
        assertEquals(fb.getString(R.string.clipboard_title_bible_verse), clip.getSupportActionBar().getTitle().toString());
        ClipboardTextView text = clip.findViewById(R.id.clipboard_text);
        TextView count = clip.findViewById(R.id.clipboard_wordcount);
        // The counter reads selected characters over the 150 limit, so it shows 0 before anything
        // is selected.
        assertEquals("0/150", count.getText().toString());
        String verse = text.getText().toString();
        assertTrue(verse.length() > 20);

        text.requestFocus();
        // Selecting offsets 3 to 13 covers ten characters, which moves the counter to 10/150.
        Selection.setSelection((Spannable) text.getText(), 3, 13);
        assertEquals("10/150", count.getText().toString());
        ActionMode mode = text.startActionMode(text.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
        // Copy is the first item in the menu of the view's own selection callback; pressing it
        // finishes ClipboardActivity with the selection as its result.
        MenuItem copy = mode.getMenu().getItem(0);
        assertEquals(fb.getString(R.string.copy), copy.getTitle().toString());
        text.getCustomSelectionActionModeCallback().onActionItemClicked(mode, copy);
        assertTrue(clip.isFinishing());
        Intent picked = shadowOf(clip).getResultIntent();
        assertEquals(verse.substring(3, 13), picked.getStringExtra("INTENT_RESULT_TEXT"));

        // The clipboard result is passed back with the same intent FBShareActivity started, so it
        // reaches the handler for the verse request.
        shadowOf(fb).receiveResult(pick, shadowOf(clip).getResultCode(), picked);
        idle();
        TextView shown = fb.findViewById(R.id.share_bible_verse);
        String footer = fb.getString(R.string.footer_share_bible_verse) + " " + share.getStringExtra("INTENT_DATA_BIBLE_VERSE_TAG")
                + fb.getString(R.string.bible_verse_part);
        assertEquals(verse.substring(3, 13) + "\n" + footer, shown.getText().toString());
        // The font size FBShareActivity stored in preferences after laying out the verse box must
        // be positive, and the picked verse is shown at exactly that size.
        int size = DailyBreadApplication.getInstance().getPreferences().getInt("com.dalletra.dailybread.fb_font_size", 0);
        assertTrue(size > 0);
        assertEquals(size, shown.getTextSize(), 0.01);

        notes.setText("改過的筆記");
        // Back ends FBShareActivity with the edited notes as its result; DailyActivity gets that
        // result after restart and before resume, the order the platform uses, and the note field
        // then holds the new text.
        fb.onBackPressed();
        daily.restart();
        shadowOf(daily.get()).receiveResult(share, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
        daily.resume();
        idle();
        assertEquals("改過的筆記", ((EditText) daily.get().findViewById(R.id.step6EditText)).getText().toString());
    }

    /** Job 2: Connect signs in through the login screen and shows the name and picture; Disconnect asks first, then signs out; a login before the profile loads shows no name yet. */
    @Test
    public void connectAndDisconnectFacebook()
    {
        FBShareActivity fb = Robolectric.buildActivity(FBShareActivity.class, shareIntent(devotionShared())).setup().get();
        idle();
        TextView button = fb.findViewById(R.id.fbCancel);
        TextView name = fb.findViewById(R.id.fbUsername);
        ProfilePictureView picture = fb.findViewById(R.id.fbImageView);
        assertEquals(fb.getString(R.string.facebook_connect), button.getText().toString());

        button.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(fb).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // FacebookActivity is already finishing once set up, so its result is ready to be passed
        // straight back to the share screen.
        Activity loginScreen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        assertTrue(loginScreen.isFinishing());
        shadowOf(fb).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        idle();
        // After login, the name and picture come from the FacebookActivity constants, and the
        // button switches to Disconnect.
        assertEquals(FacebookActivity.LOCAL_USER_NAME, name.getText().toString());
        assertEquals(FacebookActivity.LOCAL_USER_ID, picture.getProfileId());
        assertEquals(fb.getString(R.string.facebook_disconnect), button.getText().toString());

        button.performClick();
        // Disconnect first asks with a dialog, and only its positive button clears the token, the
        // name, the picture and the label.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(fb.getString(R.string.facebook_logout), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("", name.getText().toString());
        assertNull(picture.getProfileId());
        assertEquals(fb.getString(R.string.facebook_connect), button.getText().toString());

        // a fresh login whose profile is still loading shows no name yet
        button.performClick();
        login = shadowOf(fb).getNextStartedActivityForResult();
        loginScreen = Robolectric.buildActivity(FacebookActivity.class, login.intent).setup().get();
        // Clearing the current profile after the login screen has run makes the result arrive with
        // no profile loaded; the name stays empty while the button still switches to Disconnect.
        Profile.setCurrentProfile(null);
        shadowOf(fb).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        idle();
        assertEquals("", name.getText().toString());
        assertEquals(fb.getString(R.string.facebook_disconnect), button.getText().toString());
    }

    /** Job 3: the notes alone go to me/feed; with a picked daily text the share layout is posted as an 800 px PNG to me/photos. */
    @Test
    public void postToFacebook() throws Exception
    {
        Intent share = shareIntent(devotionShared());
        FBShareActivity fb = Robolectric.buildActivity(FBShareActivity.class, share).setup().get();
        idle();
        fb.findViewById(R.id.fbCancel).performClick();
        Intent login = shadowOf(fb).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(FacebookActivity.class, login).setup();
        // Here the login result is delivered as a plain RESULT_OK with no data, after the login
        // screen has been set up.
        shadowOf(fb).receiveResult(login, Activity.RESULT_OK, null);
        idle();
        File outbox = new File(tmp.getRoot(), "outbox");
        // The phone's external storage: the folder was fixed when the app's preferences class loaded, maybe in an earlier test.
        File storage = new File(DailyBreadPreferences.DEFAULT_CACHE_DIR);
        // mkdirs makes sure the folder exists, so list() returns an array and the count taken
        // before posting can be compared at the end.
        storage.mkdirs();
        int storedBefore = storage.list().length;

        // Share opens a confirmation dialog, and its positive button sends the post.
        shadowOf(fb).clickMenuItem(R.id.action_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(fb.getString(R.string.facebook_success), ShadowToast.getTextOfLatestToast());
        File[] posts = outbox.listFiles();
        assertEquals(1, posts.length);
        // A post file holds the graph path on its first line and the message on the next; with no
        // daily text picked, the notes alone go to me/feed.
        assertEquals("me/feed\n今天的筆記\n", new String(Files.readAllBytes(posts[0].toPath()), StandardCharsets.UTF_8));
        // Deleting the first post leaves the outbox holding only what the photo post writes.
        posts[0].delete();

        fb.findViewById(R.id.share_daily_content).performClick();
        Intent pick = shadowOf(fb).getNextStartedActivityForResult().intent;
        assertEquals(fb.getString(R.string.clipboard_title_daily_content), pick.getStringExtra("INTENT_TITLE_TEXT"));
        // A clipboard result is fed in directly, without running ClipboardActivity, and is shown
        // followed by the daily-text footer and its tag.
        shadowOf(fb).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_RESULT_TEXT", "默想"));
        idle();
        assertEquals("默想\n" + fb.getString(R.string.footer_share_daily_content) + " " + share.getStringExtra("INTENT_DATA_DAILY_TEXT_TAG"),
                ((TextView) fb.findViewById(R.id.share_daily_content)).getText().toString());
        shadowOf(fb).clickMenuItem(R.id.action_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(fb.getString(R.string.facebook_success), ShadowToast.getTextOfLatestToast());
        posts = outbox.listFiles();
        // File sorts by path name, so the PNG comes first, as the asserts below expect.
        Arrays.sort(posts);
        assertEquals(2, posts.length);
        assertTrue(posts[0].getName().endsWith(".png"));
        assertEquals("me/photos\n今天的筆記\n", new String(Files.readAllBytes(posts[1].toPath()), StandardCharsets.UTF_8));
        RandomAccessFile png = new RandomAccessFile(posts[0], "r");
        // A PNG begins with an 8-byte signature followed by the IHDR chunk's 4-byte length and
        // 4-byte type, so the image width is the big-endian int at byte 16, which readInt reads.
        png.seek(16);
        assertEquals(800, png.readInt());
        png.close();
        // storedBefore was counted before both posts, so exactly one new file in external storage
        // means the photo post saved one image and the feed post saved none.
        assertEquals(storedBefore + 1, storage.list().length);
    }
}
