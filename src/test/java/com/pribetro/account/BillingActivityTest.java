/*
 * Opens the billing screen for a saved non-premium account and checks the purchase path when the
 * store doesn't take the payment. The list offers one subscription, and tapping it shows an error
 * dialog. No subscription token or premium flag is saved.
 */
package com.pribetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.lib.account.R;
import com.pribetro.Account;
import com.pribetro.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class BillingActivityTest {

    @Test
    public void offersTheSubscriptionAndAPurchaseEndsUnpaid() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account(context, "user@example.com", "secret");
        // The account is saved as non-premium so the screen offers the subscription and the final
        // check has a known starting value.
        account.setPremium(false);
        account.save(Preferences.getPreferences(context));

        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class).setup();
        // Idling the main looper lets the list fill before its adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        BillingActivity activity = controller.get();

        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(context.getString(R.string.billing_rate_1_year_terrabyte), list.getAdapter().getItem(0));

        // performItemClick needs the row's view, so the adapter builds one for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed to assertTrue so a failure prints the dialog text.
        assertTrue(message, message.startsWith("Error purchasing"));
        assertFalse(activity.isFinishing());
        // The screen stays open, and neither the token key nor the account's premium flag changes.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("subscription_token", null));
        assertFalse(Preferences.getPreferences(context).getAccount().isPremium());
    }
}
