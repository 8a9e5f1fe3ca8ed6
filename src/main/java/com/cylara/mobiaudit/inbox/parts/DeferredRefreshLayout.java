/*
 * A SwipeRefreshLayout that holds back setRefreshing calls made before its first measure pass. It
 * keeps only the last requested value, applies it once onMeasure first runs, and passes every
 * later call straight to the base class.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DeferredRefreshLayout extends SwipeRefreshLayout {
	
	private boolean measured = false;
	private boolean pendingRefreshing = false;

	public DeferredRefreshLayout(Context context) {
		super(context);
	}
	
	public DeferredRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (!measured) {
			// The flag is set before the replay so that the overridden setRefreshing below
			// forwards to the superclass instead of storing the value again.
			measured = true;
			setRefreshing(pendingRefreshing);
		}		
	}
	
	// refreshing requested before the first measure is applied once measured
	@Override
	public void setRefreshing(boolean refreshing) {
		if (measured) {
			super.setRefreshing(refreshing);			
		} else {
			pendingRefreshing = refreshing;
		}
	}
	
}
