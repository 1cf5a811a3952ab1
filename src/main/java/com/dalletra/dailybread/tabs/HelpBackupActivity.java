/*
 * Presents the backup guide as five swipeable screenshots in a ViewFlipper, with an instruction
 * line under them. onCreate fills the flipper with one ImageView per step and sends its touches
 * through onTouch to a GestureDetector, whose onFling moves one page left or right. Moves are
 * refused at the first and last page. Every move sets the instruction from texts at the flipper's
 * new child index, so the three arrays must stay the same length and in the same order.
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

public class HelpBackupActivity extends BaseTabActivity implements View.OnTouchListener {

    private ViewFlipper flipperView;
    private GestureDetector gestureDetector = null;
    private TextView instructionText;

    /**
     * Step images for traditional Chinese. The build loop and LAST_FLIPPER_INDEX both use this
     * array's length.
     */
    private final int[] images_tc = {
            R.mipmap.guide_step1_tc,
            R.mipmap.guide_step2_tc,
            R.mipmap.guide_step3_tc,
            R.mipmap.guide_step4_tc,
            R.mipmap.guide_step5_tc
    };
    /**
     * Simplified Chinese counterparts, read with the same index as images_tc, so each position
     * must show the same step.
     */
    private final int[] images_sc = {
            R.mipmap.guide_step1_sc,
            R.mipmap.guide_step2_sc,
            R.mipmap.guide_step3_sc,
            R.mipmap.guide_step4_sc,
            R.mipmap.guide_step5_sc
    };
    /**
     * One instruction string per page, looked up by the flipper's displayed child index.
     */
    private final int[] texts = {
            R.string.help_backup_step1,
            R.string.help_backup_step2,
            R.string.help_backup_step3,
            R.string.help_backup_step4,
            R.string.help_backup_step5
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.help_backup_title));

        flipperView = findViewById(R.id.viewflipper);
        flipperView.setOnTouchListener(this);

        instructionText = findViewById(R.id.help_instruction);
        // Matches the flipper's initial page, child 0.
        instructionText.setText(TranslationManager.translate(texts[0]));

        // image
        for(int i=0; i<images_tc.length; i++) {
            ImageView view = new ImageView(this);
            view.setPadding(20, 20, 20, 20);
            // The script is decided per page, once, when the pages are built.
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

            // Five images give 4.
            private final int LAST_FLIPPER_INDEX = images_tc.length-1;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                try {
                    // A right-to-left swipe of more than 5 px that is faster than 300 px/s. Slower
                    // or shorter movements fall through both branches and change nothing.
                    if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        // No-op on the last page, which prevents showNext wrapping to the first
                        // page.
                        if(flipperView.getDisplayedChild()==LAST_FLIPPER_INDEX) {

                        } else {

                            Log.d("DEBUG", "showNext: " + flipperView.getDisplayedChild());

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpBackupActivity.this, R.anim.left_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpBackupActivity.this, R.anim.left_out));
// Show The Next Screen
                            flipperView.showNext();

                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        // Nothing happens on the first page, since showPrevious would wrap to the
                        // last one.
                        if(flipperView.getDisplayedChild()==0) {

                        } else {

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpBackupActivity.this, R.anim.right_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpBackupActivity.this, R.anim.right_out));
// Show The Previous Screen
                            flipperView.showPrevious();

                            // Reads the index after showPrevious so the text follows the new page.
                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    }
                } catch (Exception e) {
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                }
                // The fling is reported as handled even when nothing moved or an exception was
                // caught.
                return true;
            }

        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True from the detector, for example on a recognised fling, becomes false here, and false
        // becomes true. Returning true on the down event keeps the rest of the gesture coming to
        // this listener.
        if (gestureDetector.onTouchEvent(event))
            return false;
        else
            return true;
    }

    @Override
    void notifiedUIUpdated() {

    }

    @Override
    void updateUI(String messageType) {

    }
}
