/*
 * Base activity offering translate lookups and toolbar setup. Every setContentView reapplies the
 * app locale and installs the layout's my_toolbar as the support action bar. getToolbar stays null
 * until setContentView runs, or if the layout has no toolbar.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.localization.LocalizationManager;

public class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    protected String translate(String key) {
        return LocalizationManager.getInstance().lookup(key);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        BaseApplication.getInstance().applyLocaleSetting();
        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

}
