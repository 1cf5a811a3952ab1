/*
 * Pins down two numeric rules of the share screens with Robolectric: how ClipboardActivity cuts
 * and counts a copied selection against its limit of 150, and which pixel font size
 * FBShareActivity picks and stores for the verse box. copy drives ClipboardActivity with the
 * extras FBShareActivity sends and returns both the on-screen counter and the result text.
 * capacity reproduces the fitting estimate, so the stored size can be checked against a band of
 * 150 to 170 characters. Native graphics mode gives real text measurement, so the laid-out box has
 * a width, a height and a line height to work from.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.view.ActionMode;
import android.widget.TextView;

import com.dalletra.dailybread.daily.ClipboardActivity;
import com.dalletra.dailybread.daily.ClipboardTextView;
import com.dalletra.dailybread.daily.FBShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules of the share screens: ClipboardActivity's cut of the copied text, FBShareActivity's font-size estimate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareRulesTest
{
    /**
     * The preferences key under which FBShareActivity keeps its chosen pixel size; ShareJobsTest
     * reads the same key.
     */
    private static final String FONT = "com.dalletra.dailybread.fb_font_size";

    /** The share screens open from the devotion, after the app's start has initialized it. */
    @Before
    public void setUp()
    {
        DailyBreadApplication.getInstance().initialize();
    }

    /** Opens ClipboardActivity as FBShareActivity does, selects start..end, presses Copy; returns the counter and the result. */
    private static String[] copy(String text, int start, int end)
    {
        Intent pick = new Intent(DailyBreadApplication.getInstance(), ClipboardActivity.class)
                .putExtra("INTENT_DATA_TEXT", text).putExtra("INTENT_TITLE_TEXT", "選取經文").putExtra("INTENT_MAX_WORD_ALLOWED", 150);
        ClipboardActivity clip = Robolectric.buildActivity(ClipboardActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardTextView view = clip.findViewById(R.id.clipboard_text);
        view.requestFocus();
        Selection.setSelection((Spannable) view.getText(), start, end);
        ActionMode.Callback callback = view.getCustomSelectionActionModeCallback();
        ActionMode mode = view.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // Pressing the item must end the screen with RESULT_OK, checked next; the returned array
        // holds the counter at index 0 and the result text at index 1.
        callback.onActionItemClicked(mode, mode.getMenu().findItem(10001));
        assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
        String count = ((TextView) clip.findViewById(R.id.clipboard_wordcount)).getText().toString();
        return new String[] {count, shadowOf(clip).getResultIntent().getStringExtra("INTENT_RESULT_TEXT")};
    }

    /** 149 characters pass whole; 150 or more become the first 149 and "..."; a selection is held to 150; newlines go after the cut. */
    @Test
    public void copyIsCutToTheLimitAndLosesNewlines()
    {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            // Builds 200 distinct characters counting up from '一', with newlines at indices 10,
            // 148 and 149, so a cut can be checked by where the newlines fall.
            b.append(i == 10 || i == 148 || i == 149 ? '\n' : (char) ('一' + i));
        }
        String text = b.toString();
        // Selecting 0 to 149 is under the limit and passes whole; its two newlines (at 10 and 148)
        // are then removed, which leaves 147 characters.
        String[] r = copy(text, 0, 149);
        assertEquals("149/150", r[0]);
        assertEquals(text.substring(0, 149).replace("\n", ""), r[1]);
        assertEquals(147, r[1].length());

        // At exactly 150 characters the text is cut to the first 149, which drops the newline at
        // index 149; the newlines at 10 and 148 are removed next, and "..." is appended.
        r = copy(text, 0, 150);
        assertEquals(text.substring(0, 149).replace("\n", "") + "...", r[1]);

        // A 180-character selection shows the counter held at 150/150, and its first 149
        // characters (indices 20 to 168) lose the newline at 148 before "..." is added, giving 148
        // characters.
        r = copy(text, 20, 200);
        assertEquals("150/150", r[0]);
        assertEquals(text.substring(20, 169).replace("\n", "") + "...", r[1]);
    }

    /** How many characters the estimate fits in a width x height box at a pixel size. */
    private static int capacity(int width, int height, int size, float ratio)
    {
        // Columns are width / size - 1 with integer division; rows are (height - size * (ratio -
        // 1)) / (size * ratio) - 1; the product is truncated. For width 600, height 400, size 30
        // and ratio 1.2: 19 columns times 394 / 36 - 1 ≈ 9.94 rows gives 188.
        return (int) ((width / size - 1) * ((height - size * (ratio - 1)) / (size * ratio) - 1));
    }

    /**
     * On its first layout the verse box gets the smallest pixel size at which 150..170 characters fit; a later
     * start from the stored size lands on the same size, and a picked text is shown at it.
     */
    @Test
    public void fontSizeIsEstimatedFromTheVerseBox()
    {
        Intent share = new Intent(DailyBreadApplication.getInstance(), FBShareActivity.class)
                .putExtra("INTENT_DATA_USER_NOTES", "").putExtra("INTENT_DATA_BIBLE_VERSE", "神愛世人")
                .putExtra("INTENT_DATA_DAILY_TEXT", "每日讀經").putExtra("INTENT_DATA_BIBLE_VERSE_TAG", "約3：16")
                .putExtra("INTENT_DATA_DAILY_TEXT_TAG", "10月2日週一");
        FBShareActivity fb = Robolectric.buildActivity(FBShareActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView box = fb.findViewById(R.id.share_bible_verse);
        // The ratio of line height to text size is measured from the laid-out view, so the
        // estimate uses the spacing actually applied.
        float ratio = box.getLineHeight() / box.getTextSize();
        int size = DailyBreadApplication.getInstance().getPreferences().getInt(FONT, 0);
        int fits = capacity(box.getWidth(), box.getHeight(), size, ratio);
        assertTrue(size + " px fits " + fits, fits >= 150 && fits <= 170);
        // Shrinking the size by one pixel must push the fit above 170, which shows the stored size
        // is the smallest one inside the band.
        assertTrue(capacity(box.getWidth(), box.getHeight(), size - 1, ratio) > 170);

        // A second start reads the stored size as its starting point, and the stored value must
        // come out unchanged.
        fb = Robolectric.buildActivity(FBShareActivity.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(size, DailyBreadApplication.getInstance().getPreferences().getInt(FONT, 0));

        box = fb.findViewById(R.id.share_bible_verse);
        box.performClick();
        Intent pick = shadowOf(fb).getNextStartedActivityForResult().intent;
        shadowOf(fb).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("INTENT_RESULT_TEXT", "神愛世人"));
        shadowOf(Looper.getMainLooper()).idle();
        // A text picked from the clipboard is shown at exactly the stored size.
        assertEquals(size, box.getTextSize(), 0.01);
    }
}
