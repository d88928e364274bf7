/*
 * Displays the stack trace passed in the errorx extra in the errortext view; started without that
 * extra, the view stays empty.
 */
package com.evtevio.docxread.docxreader;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the error report in the extra errorx under a short heading.
 */
public class CrashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);
        ((TextView) findViewById(R.id.errortext)).setText(getIntent().getStringExtra("errorx"));
    }
}
