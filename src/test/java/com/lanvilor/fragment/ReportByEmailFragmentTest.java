/*
 * Drives the problem report screen. Sending with no text raises an error alert that also comes
 * back after the activity is recreated, and nothing is started. Sending text with a saved account
 * starts a chooser around an ACTION_SEND email to the app's report address that carries the text.
 */
package com.lanvilor.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.widget.EditText;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.pribetro.Account;
import com.pribetro.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ReportByEmailFragmentTest {

    /**
     * Builds the activity through its full lifecycle and idles the main looper so that work posted
     * during setup has run before a test acts.
     */
    private ReportByEmailFragment.ReportByEmailActivity start() {
        ReportByEmailFragment.ReportByEmailActivity activity =
                Robolectric.buildActivity(ReportByEmailFragment.ReportByEmailActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void send(ReportByEmailFragment.ReportByEmailActivity activity) {
        // Performs the options menu item with id 0 as if it were picked from the menu, and the
        // tests treat it as the send action.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusesEmptyText() {
        ReportByEmailFragment.ReportByEmailActivity activity = start();
        send(activity);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.report_problem_form_error_empty_text),
                shadowOf(alert).getMessage().toString());
        // No activity is started when the text is empty, so no email goes out.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyTextAlertComesBackAfterRotation() {
        ActivityController<ReportByEmailFragment.ReportByEmailActivity> controller =
                Robolectric.buildActivity(ReportByEmailFragment.ReportByEmailActivity.class).setup();
        send(controller.get());
        // recreate destroys and rebuilds the activity as a configuration change does, and the
        // alert must come back as the restored fragment tagged alert_dialog.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment alert = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals(controller.get().getString(R.string.report_problem_form_error_empty_text),
                shadowOf((AlertDialog) alert.getDialog()).getMessage().toString());
    }

    @Test
    public void sendsReportByEmail() {
        ReportByEmailFragment.ReportByEmailActivity activity = start();
        // Saves an account in the preferences before sending, as a signed-in user would have.
        new Account(activity, "user@example.com", "secret").save(Preferences.getPreferences(activity));
        ((EditText) activity.findViewById(R.id.editText1)).setText("The list does not refresh");
        send(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real email intent in EXTRA_INTENT, so it is unwrapped before its
        // action and extras are checked.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {activity.getString(R.string.app_report_email)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("The list does not refresh"));
    }
}
