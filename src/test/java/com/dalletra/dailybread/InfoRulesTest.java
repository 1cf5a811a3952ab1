/*
 * Checks two rules. The first is that TranslationManager leaves text alone in the default
 * language. Once switched to simplified Chinese, it converts text in a fixed order and rewrites
 * -TC resource names to -SC. The second is that each help walkthrough's ViewFlipper stops at its
 * first and last pages instead of wrapping around. Swipes go through InfoJobsTest.swipe, and the
 * caption on the last page shows which page the flipper really reached.
 */
package com.dalletra.dailybread;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalletra.dailybread.tabs.HelpAccountKitActivity;
import com.dalletra.dailybread.tabs.HelpBackupActivity;
import com.dalletra.dailybread.tabs.HelpChineseActivity;
import com.dalletra.dailybread.tabs.HelpFacebookActivity;
import com.dalletra.dailybread.tabs.HelpLayoutActivity;
import com.dalletra.dailybread.util.TranslationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TranslationManager's conversion and the help walkthroughs' page bounds. */
@RunWith(RobolectricTestRunner.class)
public class InfoRulesTest
{
    @Test
    public void phrasesBeforeSingleCharactersBeforeTheTable()
    {
        // After initialize, the default language returns the text unchanged. That is the baseline
        // the simplified result is compared against.
        DailyBreadApplication.getInstance().initialize();
        String text = "甚麼鍛鍊慰藉藉鍊讀經 A1\uD83D\uDE4F";
        assertEquals(text, TranslationManager.translate(text));

        // Both the stored preference and the live type are set here. The next test sets only the
        // live type and still gets converted output, so translate follows the live type.
        TranslationManager.setLanguageTypeToPref(TranslationManager.SIMPLIFIED_CHINESE);
        TranslationManager.setLanguageType(TranslationManager.SIMPLIFIED_CHINESE);
        // phrases 甚麼, 鍛鍊 and 慰藉; the single 藉 and 鍊 overrides; 讀經 from T2S.txt; the rest, an emoji too, copied
        assertEquals("什么锻炼慰藉借链读经 A1\uD83D\uDE4F", TranslationManager.translate(text));
        // For plain text the CharSequence overload gives the same result. Only the file-name
        // rewrite below tells the two overloads apart.
        assertEquals("什么锻炼慰藉借链读经 A1\uD83D\uDE4F", TranslationManager.translate((CharSequence) text));
    }

    @Test
    public void traditionalFileNamesBecomeSimplifiedOnlyInSimplified()
    {
        DailyBreadApplication.getInstance().initialize();
        // In the default language neither a resource name nor an image reference inside markup has
        // its -TC suffix changed.
        assertEquals("Mark_Ref-TC.html", TranslationManager.translateResourceFile("Mark_Ref-TC.html"));
        assertEquals("<img src=\"表-TC.png\"/>", TranslationManager.translate("<img src=\"表-TC.png\"/>"));

        TranslationManager.setLanguageType(TranslationManager.SIMPLIFIED_CHINESE);
        assertEquals("Mark_Ref-SC.html", TranslationManager.translateResourceFile("Mark_Ref-TC.html"));
        assertEquals("<img src=\"表-SC.png\"/>", TranslationManager.translate("<img src=\"表-TC.png\"/>"));
        // the CharSequence form converts the text only
        assertEquals("<img src=\"表-TC.png\"/>", TranslationManager.translate((CharSequence) "<img src=\"表-TC.png\"/>"));
    }

    @Test
    public void walkthroughsStopAtTheirFirstAndLastPages()
    {
        Class<?>[] screens = {HelpAccountKitActivity.class, HelpBackupActivity.class, HelpLayoutActivity.class,
                HelpChineseActivity.class, HelpFacebookActivity.class};
        // Entries in pages and lastCaptions line up by index with screens, so a new walkthrough
        // needs an entry in all three arrays.
        int[] pages = {6, 5, 5, 3, 5};
        int[] lastCaptions = {R.string.help_account_step6, R.string.help_backup_step5, R.string.help_layout_step5,
                R.string.help_chinese_step3, R.string.help_fb_step5};
        for (int i = 0; i < screens.length; i++) {
            Activity help = Robolectric.buildActivity(screens[i].asSubclass(Activity.class)).setup().get();
            ViewFlipper flipper = help.findViewById(R.id.viewflipper);
            assertEquals(pages[i], flipper.getChildCount());
            // A backward swipe on the first page must leave it there rather than wrap to the last
            // page.
            InfoJobsTest.swipe(flipper, false);
            assertEquals(0, flipper.getDisplayedChild());
            // Reaching the last page takes pages-1 forward swipes, and the loop makes pages+1. For
            // six pages that is seven swipes, which must still end on index 5, so the surplus
            // swipes test the stop.
            for (int p = 0; p < pages[i] + 1; p++) {
                InfoJobsTest.swipe(flipper, true);
            }
            assertEquals(pages[i] - 1, flipper.getDisplayedChild());
            // The caption has to follow the page, so the last page's string must be showing.
            assertEquals(help.getString(lastCaptions[i]), ((TextView) help.findViewById(R.id.help_instruction)).getText().toString());
        }
    }
}
