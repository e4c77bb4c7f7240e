/*
 * Shows the new-folder name dialog in an activity that records each name the dialog passes to its
 * listener. It enters a blank name and then a real one, and checks that only the non-blank name
 * arrives.
 */
package com.lanvilor.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.lanvilor.app.testing.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DownloadDestinationNewDirDialogFragmentTest {

    /**
     * Implements the dialog's listener interface and keeps the names in the order they arrive.
     */
    public static class HostActivity extends FragmentActivity
            implements DownloadDestinationNewDirDialogFragment.OnNewDirNameInputListener {
        final List<String> names = new ArrayList<String>();

        @Override
        public void onNewDirNameInputed(String inputText) {
            names.add(inputText);
        }
    }

    @Test
    public void blankNameIsNotPassedOn() {
        HostActivity activity = Robolectric.setupActivity(HostActivity.class);

        enterName(activity, "   ");
        enterName(activity, "Photos");

        assertEquals(Arrays.asList("Photos"), activity.names);
    }

    private static void enterName(HostActivity activity, String name) {
        DownloadDestinationNewDirDialogFragment dialog = new DownloadDestinationNewDirDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "new_dir");
        // Runs the show transaction now so that getDialog returns the created AlertDialog and not
        // null.
        activity.getSupportFragmentManager().executePendingTransactions();
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((EditText) shadowOf(alert).getView()).setText(name);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking OK may post work to the main looper, so it is idled to deliver any callback
        // before the next name is entered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
