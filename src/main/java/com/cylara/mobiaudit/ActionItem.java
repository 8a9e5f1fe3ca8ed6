/*
 * Plain holder for one menu entry: an id, an optional literal label, a title resource id, and a
 * view that is attached later through setView.
 */
package com.cylara.mobiaudit;

import android.view.View;

public class ActionItem {
    private Integer menuId;
    private Integer titleResId;
    private String label;
    private View view;

    /**
     * Leaves every field null, so isLabelNull is true and the Integer getters return null.
     */
    public ActionItem() {
    }

    public ActionItem(Integer menuId, String label, Integer titleResId) {
        this.menuId = menuId;
        this.label = label;
        this.titleResId = titleResId;
    }

    public Integer getMenuId() {
        return menuId;
    }

    public void setView(View view) {
        this.view = view;
    }

    public Integer getTitleResId() {
        return titleResId;
    }

    public String getLabel() {
        return label;
    }

    public View getView() {
        return view;
    }

    public boolean isLabelNull() {
        return getLabel() == null;
    }
}
