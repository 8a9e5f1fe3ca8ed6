/*
 * Shows text passed in the starting intent: EXTRA_TITLE becomes the toolbar title and
 * EXTRA_MESSAGE the body, in an EditText. The toolbar's up arrow finishes the activity and returns
 * to whichever screen started it.
 */
package com.cylara.mobiaudit.common;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.NEWmobiAudit.R;

public class ShowTextActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_text);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // Set only when the support action bar exists, which setSupportActionBar provides from
            // the layout's toolbar.
            actionBar.setTitle(getIntent().getStringExtra("EXTRA_TITLE"));
        }
        String message = getIntent().getStringExtra("EXTRA_MESSAGE");
        EditText text = findViewById(R.id.textView);
        text.setText(message);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // After finish(), the default handling still runs and its result is returned.
        return super.onOptionsItemSelected(item);
    }



}
