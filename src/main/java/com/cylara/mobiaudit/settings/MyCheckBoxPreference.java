/*
 * A check box preference whose row click stores the flipped boolean directly under its
 * SharedPreferences key, then redraws the inner CheckBox from the stored value. onCreateView must
 * run before syncCheckBox, because it is what finds the CheckBox.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class MyCheckBoxPreference extends CheckBoxPreference {

    private CheckBox checkBox;

    public MyCheckBoxPreference(final Context context) {
        super(context);
    }

    public MyCheckBoxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An unset key reads as false, so the box starts unchecked.
     */
    private void syncCheckBox() {
        checkBox.setChecked(getSharedPreferences().getBoolean(getKey(), false));
    }

    @Override
    protected View onCreateView(final ViewGroup parent) {
        final View view = super.onCreateView(parent);
        checkBox = (CheckBox) view.findViewById(android.R.id.checkbox);
        syncCheckBox();
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final boolean checked =
                        getSharedPreferences().getBoolean(getKey(), false);
                // commit writes synchronously, so syncCheckBox reads the new value right away; for
                // example, a stored true becomes false and the box unchecks.
                getSharedPreferences().edit().putBoolean(getKey(), !checked)
                        .commit();
                syncCheckBox();
            }
        });
        return view;
    }
}
