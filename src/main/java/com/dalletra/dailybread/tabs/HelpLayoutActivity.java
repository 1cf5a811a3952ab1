/*
 * Shows a swipeable, step-by-step layout guide: a ViewFlipper holds one image per step and a text
 * view shows the matching instruction. onCreate fills the flipper from images_sc or images_tc,
 * depending on TranslationManager.isSimplifiedChinese, and builds a GestureDetector. onTouch feeds
 * the flipper's touch events into that detector. A horizontal fling moves one page forward or back
 * and stops at the first and last page. After each move, the instruction is reloaded from texts at
 * the flipper's new child index, so the three arrays must keep matching order and length.
 */
package com.dalletra.dailybread.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.dalletra.dailybread.R;
import com.dalletra.dailybread.util.TranslationManager;

public class HelpLayoutActivity extends BaseTabActivity implements
        View.OnTouchListener {

    /**
     * Children are added in array order, so child index i shows image i and pairs with texts[i].
     */
    private ViewFlipper flipperView;
    private TextView instructionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; once content has been added, the
        // platform throws instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(TranslationManager.translate(R.string.help_layout_title));

        flipperView = (ViewFlipper) findViewById(R.id.viewflipper);
        // The touch listener is on the flipper itself, so only touches on the pictures are turned
        // into swipes.
        flipperView.setOnTouchListener(this);

        instructionText = (TextView) findViewById(R.id.help_instruction);
        // The first instruction matches child 0, which a ViewFlipper shows first.
        instructionText.setText(TranslationManager.translate(texts[0]));

        ImageView tmpIv;
        // The loop is bounded by images_tc for both arrays, so images_sc must be at least as long;
        // both currently hold five entries.
        for (int i = 0; i < images_tc.length; i++) {
            tmpIv = new ImageView(this);
            // 20 pixels of padding on every side of each picture.
            tmpIv.setPadding(20, 20, 20, 20);
            if (TranslationManager.isSimplifiedChinese()) {
                tmpIv.setImageResource(images_sc[i]);
            } else {
                tmpIv.setImageResource(images_tc[i]);
            }
            tmpIv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            flipperView.addView(tmpIv);
        }

        // The detector is created after the flipper is filled, so LAST_FLIPPER_INDEX below is
        // fixed at images_tc.length - 1.
        gestureDetector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Distance is in pixels and velocity in pixels per second, as MotionEvent and
                    // onFling report them.
                    private final int SWIPE_MIN_DISTANCE = 5;
                    private final int SWIPE_THRESHOLD_VELOCITY = 300;
                    // With five images this is 4, the index of the last page.
                    private final int LAST_FLIPPER_INDEX = images_tc.length - 1;


                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2,
                                           float velocityX, float velocityY) {
                        // Example: a fling from x=300 to x=100 at velocityX -800 gives a distance
                        // of 200 > 5 and a speed of 800 > 300, so it advances one page.
                        try {
                            // right to left swipe
                            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // On the last page the fling is consumed without moving, because
                                // showNext would otherwise wrap around to child 0.
                                if (flipperView.getDisplayedChild() == LAST_FLIPPER_INDEX)
                                    return true;

                                Log.d("DEBUG",
                                        "showNext: "
                                                + flipperView.getDisplayedChild());
                                // Animations are set before every move because the direction, and
                                // so the slide animation, differs between next and previous.
                                flipperView.setInAnimation(AnimationUtils.loadAnimation(
                                        HelpLayoutActivity.this, R.anim.left_in));
                                flipperView.setOutAnimation(AnimationUtils.loadAnimation(
                                        HelpLayoutActivity.this, R.anim.left_out));
                                flipperView.showNext();
                                // getDisplayedChild already returns the new index here, so the
                                // text matches the page now shown.
                                instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));
                                return true;
                            }
                            // left to right swipe
                            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                // On the first page the fling is ignored, because showPrevious
                                // would otherwise wrap around to the last child.
                                if (flipperView.getDisplayedChild() == 0)
                                    return true;

                                flipperView.setInAnimation(AnimationUtils.loadAnimation(
                                        HelpLayoutActivity.this, R.anim.right_in));
                                flipperView.setOutAnimation(AnimationUtils.loadAnimation(
                                        HelpLayoutActivity.this, R.anim.right_out));
                                flipperView.showPrevious();
                                instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));
                                return true;
                            }
                        } catch (Exception e) {
                            // Any exception while handling the fling is logged, and the fling is
                            // still reported as handled below.
                            Log.e("Fling",
                                    "There was an error processing the Fling event:"
                                            + e.getMessage());
                        }
                        // Also reached for flings that are too short, too slow or vertical; they
                        // are reported as handled without a page change.
                        return true;
                    }
                });
    }

    /**
     * Stays null until onCreate assigns it; onTouch dereferences it without a check.
     */
    private GestureDetector gestureDetector = null;

    /**
     * The first and last entries use the same picture; the two pages differ only in their step
     * text.
     */
    private final int[] images_tc = {
            R.mipmap.help_layout_tc,
            R.mipmap.help_layout_press_tc,
            R.mipmap.help_layout_book_tc,
            R.mipmap.help_layout_author_tc,
            R.mipmap.help_layout_tc
    };

    private final int[] images_sc = {
            R.mipmap.help_layout_sc,
            R.mipmap.help_layout_press_sc,
            R.mipmap.help_layout_book_sc,
            R.mipmap.help_layout_author_sc,
            R.mipmap.help_layout_sc
    };

    /**
     * Indexed by the flipper's displayed child, so entry i describes image i.
     */
    private final int[] texts = {
            R.string.help_layout_step1,
            R.string.help_layout_step2,
            R.string.help_layout_step3,
            R.string.help_layout_step4,
            R.string.help_layout_step5
    };

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // SimpleOnGestureListener.onDown returns false, so on ACTION_DOWN this returns true and
        // the flipper keeps receiving the rest of the gesture. When onFling reports true, this
        // returns false.
        return !gestureDetector.onTouchEvent(e);
    }


    /**
     * Empty override; this screen has nothing to refresh on notification.
     */
    @Override
    void notifiedUIUpdated() {
    }

    /**
     * Empty override; the pages are built entirely in onCreate.
     */
    @Override
    void updateUI(String json) {
    }

}
