package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a SectionAdapter that keeps the header of the section at the top pinned over the
 * list. The adapter binds the pinned header through bindItemView(header, position, alpha); when the
 * last row of a section reaches the top, the header is pushed up and fades with it.
 */
public class AmazingListView extends ListView {

	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	public AmazingListView(Context context) {
		super(context);
	}

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		// The header is drawn over the rows, so no fading edge is drawn under it.
		if (headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	/**
	 * A SectionAdapter also receives the scroll events, which move the pinned header.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof SectionAdapter) {
			setOnScrollListener((SectionAdapter) adapter);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			updateHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Binds and places the pinned header for the first visible row: hidden for no row, at the top
	 * inside a section, pushed up by the rows below on the last row of a section.
	 */
	public void updateHeaderView(int firstVisibleItem) {
		if (headerView == null || !(getAdapter() instanceof SectionAdapter)) {
			return;
		}
		SectionAdapter adapter = (SectionAdapter) getAdapter();
		int top = 0;
		int alpha = 255;
		switch (adapter.getRowType(firstVisibleItem)) {
			case 0:
				headerVisible = false;
				return;
			case 2:
				View firstView = getChildAt(0);
				if (firstView != null && firstView.getBottom() < headerHeight) {
					top = firstView.getBottom() - headerHeight;
					alpha = 255 * (headerHeight + top) / headerHeight;
				}
				break;
			default:
				break;
		}
		adapter.bindItemView(headerView, firstVisibleItem, alpha);
		if (headerView.getTop() != top) {
			headerView.layout(0, top, headerWidth, headerHeight + top);
		}
		headerVisible = true;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
