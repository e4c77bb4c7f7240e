/*
 * Shows one message whose title and body arrive as string extras on the launching intent, filling
 * two text views once in onCreate. The action bar's up button just finishes the activity, which
 * returns to whatever started it.
 */
package com.lanvilor.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.app.R;

public class CloudMessageActivity extends SherlockFragmentActivity {
    /**
     * Intent extra keys read in onCreate; the notification list's message button sends its title
     * and body under these same constants.
     */
    public static final String EXTRA_MESSAGE_TITLE = "message_title";
    public static final String EXTRA_MESSAGE_BODY = "message_body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // A missing extra gives null, and TextView.setText treats null as empty text, so the
        // screen still opens.
        String title = getIntent().getStringExtra(EXTRA_MESSAGE_TITLE);
        String body = getIntent().getStringExtra(EXTRA_MESSAGE_BODY);

        TextView titleView = (TextView) findViewById(R.id.textViewMessageTitle);
        TextView bodyView = (TextView) findViewById(R.id.textViewMessageBody);

        titleView.setText(title);
        bodyView.setText(body);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled here; returning false leaves any other menu item to
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
