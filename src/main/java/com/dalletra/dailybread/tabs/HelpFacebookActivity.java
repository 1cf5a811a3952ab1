/*
 * Shows Facebook help as five step screenshots in a ViewFlipper, with an instruction caption
 * below. onCreate adds one ImageView per step, choosing simplified or traditional Chinese art, and
 * attaches onTouch so that touches reach a GestureDetector. Its onFling moves forward on a left
 * fling and back on a right fling, stopping at the ends. After each move it updates the caption to
 * texts at the flipper's new child index.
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

public class HelpFacebookActivity extends BaseTabActivity implements View.OnTouchListener {

    private ViewFlipper flipperView;
    private GestureDetector gestureDetector = null;
    private TextView instructionText;

    /**
     * Traditional Chinese screenshots. This array's length alone decides the number of pages and
     * the last index.
     */
    private final int[] images_tc = {
            R.mipmap.fb_step1_tc,
            R.mipmap.fb_step2_tc,
            R.mipmap.fb_step3_tc,
            R.mipmap.fb_step4_tc,
            R.mipmap.fb_step5_tc
    };
    /**
     * Simplified Chinese screenshots, read at the same positions as images_tc.
     */
    private final int[] images_sc = {
            R.mipmap.fb_step1_sc,
            R.mipmap.fb_step2_sc,
            R.mipmap.fb_step3_sc,
            R.mipmap.fb_step4_sc,
            R.mipmap.fb_step5_sc
    };
    /**
     * Captions in page order. Each is read by the displayed child's index, so this array must be
     * as long as the image arrays.
     */
    private final int[] texts = {
            R.string.help_fb_step1,
            R.string.help_fb_step2,
            R.string.help_fb_step3,
            R.string.help_fb_step4,
            R.string.help_fb_step5
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(TranslationManager.translate(R.string.help_fb_title));

        flipperView = findViewById(R.id.viewflipper);
        flipperView.setOnTouchListener(this);

        instructionText = findViewById(R.id.help_instruction);
        // Initial caption for child 0, the page the flipper shows first.
        instructionText.setText(TranslationManager.translate(texts[0]));

        // image
        for(int i=0; i<images_tc.length; i++) {
            ImageView view = new ImageView(this);
            view.setPadding(20, 20, 20, 20);
            // The language is chosen once per page while the flipper is filled.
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

            // Five pages give 4.
            private final int LAST_FLIPPER_INDEX = images_tc.length-1;

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2,
                                   float velocityX, float velocityY) {
                try {
                    // Speed matters as well as direction. A leftward drag with a velocityX of -250
                    // has an absolute value of 250, which is not over 300, so it is ignored.
                    if ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {

                        // On page 4 a forward fling is ignored, since showNext would wrap to page
                        // 0.
                        if(flipperView.getDisplayedChild()==LAST_FLIPPER_INDEX) {

                        } else {

                            Log.d("DEBUG", "showNext: " + flipperView.getDisplayedChild());

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpFacebookActivity.this, R.anim.left_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpFacebookActivity.this, R.anim.left_out));
// Show The Next Screen
                            flipperView.showNext();

                            // Index read after the move, so the caption and image agree.
                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }
                    } else if ((e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {

                        // On page 0 a backward fling is ignored rather than wrapping to the last
                        // page.
                        if(flipperView.getDisplayedChild()==0) {

                        } else {

                            // set the required Animation type to ViewFlipper
                            flipperView.setInAnimation(AnimationUtils.loadAnimation(HelpFacebookActivity.this, R.anim.right_in));
                            flipperView.setOutAnimation(AnimationUtils.loadAnimation(HelpFacebookActivity.this, R.anim.right_out));
// Show The Previous Screen
                            flipperView.showPrevious();

                            // Updated after showPrevious so the caption shows the previous step's
                            // text.
                            instructionText.setText(TranslationManager.translate(texts[flipperView.getDisplayedChild()]));

                        }

                    }
                } catch (Exception e) {
                    // Exceptions are logged, and the fling still counts as consumed.
                    Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                }
                return true;
            }

        });

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the opposite of the detector. Returning true for an unhandled down event keeps
        // the gesture's later events flowing to the detector.
        if (gestureDetector.onTouchEvent(event))
            return false;
        else
            return true;
    }

    /**
     * Empty. This screen is updated only in onCreate and by swipes.
     */
    @Override
    void notifiedUIUpdated() {

    }

    @Override
    void updateUI(String messageType) {

    }
}
