package com.cylara.mobiaudit.util.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Html.ImageGetter that returns the same empty drawable for every image source.
 */
public class EmptyImageGetter implements Html.ImageGetter {
    /**
     * One shared, fully transparent drawable is returned for every image source.
     */
    private static final Drawable PLACEHOLDER_DRAWABLE = new ColorDrawable(0);

    @Override
    public Drawable getDrawable(String s) {
        return PLACEHOLDER_DRAWABLE;
    }
}
