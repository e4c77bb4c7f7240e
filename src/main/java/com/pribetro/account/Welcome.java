package com.pribetro.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribetro.Preferences;

/**
 * The launcher: with no saved account it opens WelcomeActivity (handing on what it was started
 * with, such as a send from another app), with one it opens the main screen.
 */
public class Welcome extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent;
        if (Preferences.getPreferences(this).getAccount() == null) {
            intent = new Intent(getIntent()).setClass(this, WelcomeActivity.class);
        } else {
            intent = new Intent("com.lanvilor.intent.action.MAIN");
            intent.setPackage(getPackageName());
        }
        startActivity(intent);
        finish();
    }
}
