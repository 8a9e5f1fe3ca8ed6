/*
 * A LinearLayout that, while measuring, compares its current height with the height it is offered
 * and tells a LayoutListener whether it shrank or got room back. TextBoxActivity uses these calls
 * to notice the soft keyboard opening and closing.
 */
package com.cylara.mobiaudit.survey;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	private static final String TAG = MyLinearLayout.class.getName(); 
	
	/**
	 * isVoiceOrKeyboardInput decides whether a non-shrinking measure is passed on as
	 * onLayoutRestored.
	 */
	public interface LayoutListener {
		public abstract void onLayoutShrunk();
		public abstract void onLayoutRestored();
		public abstract boolean isVoiceOrKeyboardInput();
	}
	
	LayoutListener listener;
	
	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LayoutListener getListener() {
		return listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (listener != null) {
			// Example: current height 1800 px with an offered height of 1000 px counts as shrunk;
			// 1000 px offered 1800 px counts as restored.
			final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
			final int actualHeight = getHeight();

			// React to the layout shrinking or growing back, e.g. when the keyboard is shown or hidden.
			if (actualHeight != 0) {
				if (actualHeight > proposedheight) {
					listener.onLayoutShrunk();
				} else {
					// An equal height also lands here, so every measure that is not a shrink calls
					// this unless the input mode is voice or keyboard.
					if (!listener.isVoiceOrKeyboardInput()) {
						listener.onLayoutRestored();
					}
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setListener(LayoutListener listener) {
		this.listener = listener;
	}

}
