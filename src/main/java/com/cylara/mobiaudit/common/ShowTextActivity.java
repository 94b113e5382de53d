/*
 * Displays a title and a block of text passed in the launching intent. onCreate puts the
 * "EXTRA_TITLE" extra in the toolbar and the "EXTRA_MESSAGE" extra in an EditText, and the
 * toolbar's up arrow closes the screen.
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

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The title is applied only when the toolbar was installed as the action bar; a missing
        // extra gives a null title.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            String title = getIntent().getStringExtra("EXTRA_TITLE");
            actionBar.setTitle(title);
        }

        String message = getIntent().getStringExtra("EXTRA_MESSAGE");
        EditText editText = findViewById(R.id.textView);
        editText.setText(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // finish runs first, then the item is still passed to the superclass and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
