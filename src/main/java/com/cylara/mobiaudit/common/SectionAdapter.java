/*
 * Base list adapter for sectioned lists with paging. Subclasses supply the section positions, item
 * views and page loading. getView creates each row, asks for the next page when the last row is
 * drawn and more pages exist, and binds the section header. While the list scrolls, the header of
 * an AmazingListView is kept in step with the first visible row.
 */
package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

public abstract class SectionAdapter extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener
{

	/**
	 * Returns 0 for a negative position or an empty list, 2 for the last row of a section, and 1
	 * otherwise. With sections starting at 0 and 5, position 4 equals 5 minus 1 and gives 2.
	 */
	public int getRowType(int position) {
		int rval = 0;
		if (position < 0 || getCount() == 0)
		{
			// do nothing
		}
		else if (position == getPositionForSection(getSectionForPosition(position) + 1) - 1)
		{ // footer row
			rval = 2;
		}
		else
		{
			rval = 1;
		}
		return rval;
	}

	public interface SectionListener {
	}

	protected abstract void bindHeaderView(View header, int position, boolean isSectionStart);

	void setSectionListener(SectionListener sectionListener) {}

    public abstract View createItemView(int position, View convertView, ViewGroup parent);

    public abstract void bindItemView(View view, int position, int type);

    protected abstract void loadNextPage(int page);
    
    /**
     * Page number that the next request builds on: getView asks for page+1.
     */
    int page = 1;
    boolean hasMorePages = false;
    
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		convertView = createItemView(position, convertView, parent);
		// page and hasMorePages are not changed here, so each draw of the last row repeats the
		// same request until they are updated.
		if (position == getCount() - 1 && hasMorePages) 
			loadNextPage(page+1);
		// the first row of a section shows the section header
		bindHeaderView(convertView, position, getPositionForSection(getSectionForPosition(position)) == position);
		return convertView;
	}
    
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view instanceof AmazingListView) {
			((AmazingListView)view).updateHeaderView(firstVisibleItem);
		}
	}
    
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

    
    @Override
    abstract public int getPositionForSection(int section);

    @Override
    abstract public int getSectionForPosition(int position);
}
