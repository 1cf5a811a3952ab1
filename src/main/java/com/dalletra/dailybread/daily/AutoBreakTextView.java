/*
 * Declares a TextView subclass that adds no behaviour, only the two-argument constructor that
 * layout inflation calls.
 */
package com.dalletra.dailybread.daily;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for meditation text; TextView already breaks CJK text at any character to fit its
 * width.
 */
public class AutoBreakTextView extends TextView {

    public AutoBreakTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
