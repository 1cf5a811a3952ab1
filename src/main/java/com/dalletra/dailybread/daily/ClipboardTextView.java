/*
 * A TextView that remembers its current selection bounds, reports the selection length through a
 * listener, and holds selections to maxWordAllowed characters. onSelectionChanged updates the
 * stored bounds and notifies the listener only when the bounds move, then cuts any longer range
 * back from its start. getSelectedText reads those stored bounds rather than querying the view.
 */
package com.dalletra.dailybread.daily;

import android.content.Context;
import android.text.Selection;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.TextView;

public class ClipboardTextView extends TextView {
    // Custom listener
    public interface SelectionChangedListener {
        void onWordCountChanged(int wordCount);
    }

    // Members that are responsible for overriding default behavior
    // as well as allowing the emission of a custom Event
    private int mSelectStart;
    private int mSelectEnd;
    private SelectionChangedListener mSelectWordCountListener;
    /**
     * Default limit of 100 characters, used until setMaxWordAllowed is called.
     */
    private int maxWordAllowed = 100;

// constructors

    public ClipboardTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ClipboardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClipboardTextView(Context context) {
        super(context);
        init();
    }

// custom event length listener

    public void setOnSelectionChangedListener(SelectionChangedListener listener) {
        mSelectWordCountListener = listener;
    }

    public void setMaxWordAllowed(int max) {
        maxWordAllowed = max;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Calls that repeat the stored bounds do not notify the listener again.
        if (mSelectStart != selStart || mSelectEnd != selEnd) {
            mSelectStart = selStart;
            mSelectEnd = selEnd;
            if (mSelectWordCountListener != null) {
                // Passes the character length of the selection, regardless of direction.
                mSelectWordCountListener.onWordCountChanged(Math.abs(selEnd - selStart));
            }
        }
        super.onSelectionChanged(selStart, selEnd);
        // Limit the selection to maxWordAllowed characters
        int len = Math.abs(selEnd - selStart);
        if (len > maxWordAllowed) {
            if (selEnd > selStart) {
                selEnd = selStart + maxWordAllowed;
            } else {
                selEnd = selStart - maxWordAllowed;
            }
            Selection.setSelection((SpannableString) getText(), selStart, selEnd);
        }
        if (selEnd > selStart + maxWordAllowed) {
            selEnd = selStart + maxWordAllowed;
            Selection.setSelection((SpannableString) getText(), selStart, selEnd);
        }
    }

    public String getSelectedText() {
        // Orders the stored ends and clamps them at 0, so a reversed or unset selection still
        // yields a valid range, or an empty string when the ends are equal.
        int min = Math.max(0, Math.min(mSelectStart, mSelectEnd));
        int max = Math.max(0, Math.max(mSelectStart, mSelectEnd));

        if (min != max)
            return getText().subSequence(min, max).toString();
        else
            return new String();
    }

    /**
     * Every constructor calls this, so the stored bounds start as an empty selection at 0.
     */
    private void init() {
        mSelectStart = 0;
        mSelectEnd = 0;
    }
}
