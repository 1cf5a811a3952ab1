package com.dalletra.dailybread.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypeWriter extends TextView {
	private CharSequence mText;
	private int mIndex;
	private long mDelay = 500;

	
	private Handler mHandler = new Handler();
	
	/**
	 * Adds one character every mDelay, so "abc" shows "", "a", "ab", "abc". The full text then
	 * stays for 2000 ms and the loop restarts from empty, running while the view is attached.
	 */
	private Runnable characterAdder = new Runnable() {
		@Override
		public void run() {
			
			if(mIndex==0)
			{
				setText("");
			}
			if(mText == null)
				return;
			setText(mText.subSequence(0, mIndex++));
			
			if(mIndex <= mText.length()){
				mHandler.postDelayed(characterAdder, mDelay);
			}
			else if(mIndex > mText.length()) {
				mIndex = 0;
				mHandler.postDelayed(characterAdder, 2000);

			}
		}
	};

	public TypeWriter(Context context) {
		super(context);
	}

	public TypeWriter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void animateText(CharSequence text) {
		mText = text;
		mIndex = 0;

		setText("");
		// Dropping pending posts keeps two loops from running at once.
		mHandler.removeCallbacks(characterAdder);
		mHandler.postDelayed(characterAdder, mDelay);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Resumes the loop that onDetachedFromWindow stopped.
		if(mText != null) {
			mHandler.removeCallbacks(characterAdder);
			mHandler.postDelayed(characterAdder, mDelay);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A view off the window stops posting, so a closed screen is not kept alive.
		mHandler.removeCallbacks(characterAdder);
		super.onDetachedFromWindow();
	}

	public void setCharacterDelay(long millis) {
		mDelay = millis;
	}
}
