/*
 * Walks the user through Chinese-language help in three swipeable pages, each an image in a
 * ViewFlipper with a matching instruction line. onCreate builds the pages from the traditional or
 * simplified image set and connects the flipper to a GestureDetector through onTouch. Horizontal
 * flings move one page at a time, and the ends are clamped rather than wrapped. The instruction
 * text is refreshed from the flipper's child index after each move.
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

public class HelpChineseActivity extends BaseTabActivity implements View.OnTouchListener {

    private ViewFlipper flipperView;
    private GestureDetector gestureDetector = null;
    private TextView instructionText;

    /**
     * Three traditional Chinese pages. Their count drives page creation and LAST_FLIPPER_INDEX, so
     * images_sc and texts must have at least three entries.
     */
    private final int[] images_tc = {
            R.mipmap.chinese_step1_tc,
            R.mipmap.chinese_step2_tc,
            R.mipmap.chinese_step3_tc
    };
    private final int[] images_sc = {
            R.mipmap.chinese_step1_sc,
            R.mipmap.chinese_step2_sc,
            R.mipmap.chinese_step3_sc
    };
    /**
     * Instruction strings in page order. Position n is shown with image n.
     */
    private final int[] texts = {
            R.string.help_chinese_step1,
            R.string.help_chinese_step2,
            R.string.help_chinese_step3
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.help_chinese_title));

        flipperView = findViewById(R.id.viewflipper);
        flipperView.setOnTouchListener(this);

        instructionText = findViewById(R.id.help_instruction);
        // Step 0 first, because the flipper initially shows its first child.
        instructionText.setText(TranslationManager.translate(texts[0]));

        // image
        for(int i=0; i<images_tc.length; i++) {
            ImageView view = new ImageView(this);
            view.setPadding(20, 20, 20, 20);
            // Each page picks its image set at build time, and the choice is not revisited later.
            if(TranslationManager.isSimplifiedChinese()) {
                view.setImageResource(images_sc[i]);
            } else {
                view.setImageResource(images_tc[i]);
            }
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flipperView.addView(view);
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            private final int SWIPE_MIN_DISTANCE = 5;
            private final int SWIPE_THRESHOLD_VELOCITY = 300;

            // Three images give 2.
            private final int LAST_FLIPPER_INDEX = images_tc.length-1;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                try {
                    // Both a leftward distance over 5 px and a speed over 300 px/s are needed. A 4
                    // px flick (x=300 to x=296) fails the distance test even when it is fast, so
                    // nothing changes.
                    if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        // Blocks advancing past page 2, where showNext would wrap to page 0.
                        if(flipperView.getDisplayedChild()==LAST_FLIPPER_INDEX) {

                        } else {

                            Log.d("DEBUG", "showNext: " + flipperView.getDisplayedChild());

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpChineseActivity.this, R.anim.left_in));
                            // Left-moving animations for a forward step. The right-moving pair is
                            // set before going back.
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpChineseActivity.this, R.anim.left_out));
// Show The Next Screen
                            flipperView.showNext();

                            // Taken after showNext, so the caption tracks the new page.
                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        // Stops at page 0 instead of letting showPrevious wrap to the last page.
                        if(flipperView.getDisplayedChild()==0) {

                        } else {

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpChineseActivity.this, R.anim.right_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpChineseActivity.this, R.anim.right_out));
// Show The Previous Screen
                            flipperView.showPrevious();

                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged, and the handler still returns true.
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                }
                return true;
            }

        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer is inverted. An unhandled down event returns true, which keeps the
        // later events of the gesture arriving so a fling can be recognised.
        if (gestureDetector.onTouchEvent(event))
            return false;
        else
            return true;
    }

    /**
     * Empty. Content here is set only in onCreate and on swipes.
     */
    @Override
    void notifiedUIUpdated() {

    }

    @Override
    void updateUI(String messageType) {

    }
}
