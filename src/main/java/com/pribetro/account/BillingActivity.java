package com.pribetro.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.lib.account.R;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.billing.IabHelper;
import com.pribetro.billing.IabResult;
import com.pribetro.billing.Inventory;
import com.pribetro.billing.Purchase;

public class BillingActivity extends SherlockFragmentActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_RATE_NUMBER = "rate_number";
    // Debug tag, for logging
    static final String TAG = "TrivialDrive";

    // Does the user have the subscription?
    boolean mSubscribed = false;
    private Account mAccount;

    ListView mListView;

    // The helper object
    IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // SKU of the 1 year subscription and its position in the list
    static final String SKU_1_YEAR_TERRABYTE = "1yearterrabyte";
    private static final int SKU_1_YEAR_TERRABYTE_INDEX = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccount = Preferences.getPreferences(this).getAccount();
        if (mAccount == null)
            finish();
        else {

            setContentView(R.layout.activity_billing);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mListView = (ListView) findViewById(R.id.listView);
            mListView.setOnItemClickListener(this);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            mListView.setAdapter(adapter);
                    
            String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnTTi6BiQJYqLjnVzPvPCrmjAvgMfJF2dG8dFKxyDWmXIFB0FiF1yYIeoLokP9oaBG7gp+PQbUtmjm7WVxozyBqHQ7mfn/EXac0Irw3zktk2qbOq1/d550jocqwJanbjrXzZhHO7cpOZk8MZPyG8FEaRe4XDfDtbkdqQIvVIU3TQcagkSxG6kKX2Gj2je8Pxmsoe3/kFJse1TWqvqhUFpXCTZyZn0MGe1sqMtgHBU/DlJBkjiwKKh2RS677nVK+0RJSebqxD2xkoJpBdHdkVcGkWOxxL2yisf6v1JU2PlBeugleMk79ASLtGAVKC2rDoIyIX/RJdUVg9MFBsp5LLVMwIDAQAB";
    
            // Create the helper, passing it our context and the public key to verify signatures with
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(this, base64EncodedPublicKey);
    
            // enable debug logging (for a production application, you should set this to false).
            mHelper.enableDebugLogging(true);
    
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    Log.d(TAG, "Setup finished.");
    
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }
    
                    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
        if (!mHelper.subscriptionsSupported()) {
            complain("Subscriptions not supported on your device yet. Sorry!");
            return;
        }

        // The account login is used as the developer payload
        String payload = mAccount.getLogin();

        Log.d(TAG, "Launching purchase flow for infinite gas subscription.");
        switch (position) {
        case SKU_1_YEAR_TERRABYTE_INDEX:
            mHelper.launchSubscriptionPurchaseFlow(this, SKU_1_YEAR_TERRABYTE, RC_REQUEST, mPurchaseFinishedListener, payload);
            break;
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            // Check for the 1 year subscription
            Purchase infiniteGasPurchase = inventory.getPurchase(SKU_1_YEAR_TERRABYTE);
            boolean hasSubscription = (infiniteGasPurchase != null && verifyDeveloperPayload(infiniteGasPurchase));
            Log.d(TAG, "User " + (hasSubscription ? "HAS" : "DOES NOT HAVE")
                            + " 1 year subscription.");
            if (hasSubscription) {
                mSubscribed = true;
            }

            updateUi();

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                switch (result.getResponse()) {
                case -1008:
                    complain(getString(R.string.billing_cannot_subscribe_to_canceled_item));
                    break;

                case -1005:
                    break;

                default:
                    complain("Error purchasing: " + result);
                }
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_1_YEAR_TERRABYTE)) {
                // bought the premium upgrade!
                Log.d(TAG, "1 year Premium subscription purchased.");
                alert("Thank you for subscribing to 1 year premium!");
                mSubscribed = true;
                updateUi();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString("subscription_id", purchase.getSku())
                    .putString("subscription_token", purchase.getToken()).commit();
            setResult(RESULT_OK);
            finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /** Verifies the developer payload of a purchase: it must be the account login. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        boolean res = payload.equals(mAccount.getLogin());
        if (!res)
            Log.d(TAG, "Developer payload verification failed.");
        return res;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    // updates UI to reflect model
    public void updateUi() {
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> adapter = (ArrayAdapter<String>)mListView.getAdapter();
        adapter.clear();
 
        if (!mSubscribed) {
            adapter.add(getString(R.string.billing_rate_1_year_terrabyte));
        }
        else
        {
            mAccount.setPremium(true);
            mAccount.save(Preferences.getPreferences(this));
        }
          
    }

    void complain(String message) {
        Log.e(TAG, "**** TrivialDrive Error: " + message);
        alert(message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
