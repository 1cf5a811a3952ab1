/*
 * Shows the account help as a swipeable series of step images in a ViewFlipper, with a caption
 * kept in step with the image on screen. onCreate builds one ImageView per step and routes the
 * flipper's touches through onTouch into a GestureDetector. A left fling moves forward and a right
 * fling moves back, stopping at either end instead of wrapping. After each move the caption is
 * reloaded from texts, using the flipper's new child index.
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

public class HelpAccountKitActivity extends BaseTabActivity implements View.OnTouchListener {

    private ViewFlipper flipperView;
    private GestureDetector gestureDetector = null;
    private TextView instructionText;

    /**
     * Traditional Chinese artwork, one per step, indexed by flipper position. Its length sets how
     * many pages are built and the last index, so images_sc and texts need at least as many
     * entries.
     */
    private final int[] images_tc = {
            R.mipmap.account_step1_tc,
            R.mipmap.account_step2_tc,
            R.mipmap.account_step3_tc,
            R.mipmap.account_step4_tc,
            R.mipmap.account_step5_tc,
            R.mipmap.account_step6_tc
    };
    private final int[] images_sc = {
            R.mipmap.account_step1_sc,
            R.mipmap.account_step2_sc,
            R.mipmap.account_step3_sc,
            R.mipmap.account_step4_sc,
            R.mipmap.account_step5_sc,
            R.mipmap.account_step6_sc
    };
    /**
     * Caption resources indexed by the displayed child, so entry n describes image n.
     */
    private final int[] texts = {
            R.string.help_account_step1,
            R.string.help_account_step2,
            R.string.help_account_step3,
            R.string.help_account_step4,
            R.string.help_account_step5,
            R.string.help_account_step6
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if window features are requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.help_account_title));

        flipperView = findViewById(R.id.viewflipper);
        flipperView.setOnTouchListener(this);

        instructionText = findViewById(R.id.help_instruction);
        // The flipper starts on its first child, so the caption starts at step 0.
        instructionText.setText(TranslationManager.translate(texts[0]));

        // image
        for(int i=0; i<images_tc.length; i++) {
            ImageView view = new ImageView(this);
            view.setPadding(20, 20, 20, 20);
            // The language is checked once per page at creation, so a later language switch leaves
            // the images already added unchanged.
            if(TranslationManager.isSimplifiedChinese()) {
                view.setImageResource(images_sc[i]);
            } else {
                view.setImageResource(images_tc[i]);
            }
            // Scales each screenshot down to fit inside the padded view without cropping, keeping
            // its aspect ratio.
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            flipperView.addView(view);
        }

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            private final int SWIPE_MIN_DISTANCE = 5;
            private final int SWIPE_THRESHOLD_VELOCITY = 300;

            // Six images give 5, the index of the final page.
            private final int LAST_FLIPPER_INDEX = images_tc.length-1;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                try {
                    // Finger moved left: e1 at x=400 and e2 at x=200 give 200 > 5, and a velocityX
                    // of -1200 gives 1200 > 300, so this branch advances.
                    if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        // Left empty on the last page, because ViewFlipper.showNext would
                        // otherwise wrap back to the first child.
                        if(flipperView.getDisplayedChild()==LAST_FLIPPER_INDEX) {

                        } else {

                            Log.d("DEBUG", "showNext: " + flipperView.getDisplayedChild());

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpAccountKitActivity.this, R.anim.left_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpAccountKitActivity.this, R.anim.left_out));
// Show The Next Screen
                            flipperView.showNext();

                            // The index is read after showNext, so the caption matches the page
                            // now shown.
                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        if(flipperView.getDisplayedChild()==0) {

                        } else {

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpAccountKitActivity.this, R.anim.right_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpAccountKitActivity.this, R.anim.right_out));
// Show The Previous Screen
                            flipperView.showPrevious();

                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    }
                } catch (Exception e) {
                    // Any exception is logged and the fling is still treated as consumed, leaving
                    // the current page as it is.
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                }
                return true;
            }

        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Inverts the detector's result. A down event that the default listener does not handle
        // makes this return true, so the flipper keeps receiving the move and up events the
        // detector needs to detect a fling.
        if (gestureDetector.onTouchEvent(event))
            return false;
        else
            return true;
    }

    /**
     * Empty. This screen's content changes only in onCreate and on swipes.
     */
    @Override
    void notifiedUIUpdated() {

    }

    @Override
    void updateUI(String messageType) {

    }
}
