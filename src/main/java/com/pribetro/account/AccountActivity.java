/*
 * Login screen that collects a user name and password and runs authentication on a background
 * AsyncTask. The auth button is enabled only while both fields are non-empty. Prefill values come
 * from saved state and then from the launching intent, which overrides them whenever the intent
 * exists. AuthAsyncTask logs in through Client, stores the root folder id, fetches account info
 * and can apply a plan by device id, retrying while ConnectionToast says to. On success it saves
 * an Account to Preferences and finishes with RESULT_OK. Errors are raised on the worker thread,
 * so they are posted to mMainThreadHandler as toasts or dialogs.
 */
package com.pribetro.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvilor.lib.account.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pribetro.Account;
import com.pribetro.AccountInfo;
import com.pribetro.AdsHandler;
import com.pribetro.Client;
import com.pribetro.Config;
import com.pribetro.ConnectionToast;
import com.pribetro.ConnectionToastController;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;

public class AccountActivity extends AdsHandler.AdsActivity implements View.OnClickListener {

    private Button mButtonLaunch;

    private boolean mRegistered;

    private String mRegisteredUser = "";

    private String mRegisteredPassword = "";

    /**
     * Set in onDestroy and checked before any UI work, so late task results do not touch a
     * destroyed activity.
     */
    private boolean mDestroyed;

    private AuthAsyncTask mAsyncTask;

    private ProgressDialog mProgress;

    private Handler mMainThreadHandler = new Handler();

    private ConnectionToastController mConnectionToastController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account);
        mConnectionToastController = new ConnectionToastController(this);

        final EditText loginView = (EditText) findViewById(R.id.editTextLogin);
        final EditText passwordView = (EditText) findViewById(R.id.editTextPassword);

        assert loginView != null;
        assert passwordView != null;

        passwordView.setTypeface(Typeface.DEFAULT);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());

        // Tapping the right-hand drawable of the password field opens the forgot-password URL.
        // Returning false lets the touch go on to the field's normal handling.
        passwordView.setOnTouchListener(new RightDrawableOnTouchListener(passwordView) {
            public boolean onDrawableTouch(final MotionEvent event) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AccountActivity.this
                        .getString(R.string.app_forgot_password_url)));
                startActivity(i);
                return false;
            }
        });
        
        // A single watcher is shared by both fields, so an edit to either one re-checks both
        // before the button state changes.
        TextWatcher tw = new TextWatcher() {

            public void afterTextChanged(android.text.Editable editable) {
                Editable login = loginView.getText();
                Editable password = passwordView.getText();
                
                if (login != null && password != null) {
                    boolean valid = validateFields(login.toString(), password
                            .toString());
                    mButtonLaunch.setEnabled(valid);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

        };

        loginView.addTextChangedListener(tw);
        passwordView.addTextChangedListener(tw);

        mButtonLaunch = (Button) findViewById(R.id.buttonAuth);
        // Starts disabled; prefilled text set later through setText passes through the watcher and
        // can enable it.
        mButtonLaunch.setEnabled(false);
        mButtonLaunch.setOnClickListener(this);

        passwordView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done key starts login when both fields are valid and otherwise only hides the
        // keyboard. It reports the action as handled whenever both texts exist.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Editable loginViewText = loginView.getText();
                    Editable passwordViewText = passwordView.getText();
                    
                    if (loginViewText != null && passwordViewText != null) {
                        res = true;
                        String login = loginViewText.toString();
                        String password = passwordViewText.toString();
                        boolean valid = validateFields(login, password);
                        if (valid) {
                            startLogin(login, password);
                        } else {
                            // Hide soft keyboard after done
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                return res;
            }
        });

        if (savedInstanceState != null) {
            mRegistered = savedInstanceState.getBoolean("registered");
            mRegisteredUser = savedInstanceState.getString("registered_user");
            mRegisteredPassword = savedInstanceState.getString("registered_password");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // When an intent exists, its extras replace the saved-state values, and missing extras
            // become false or null.
            mRegistered = intent.getBooleanExtra("registered", false);
            mRegisteredUser = intent.getStringExtra("user");
            mRegisteredPassword = intent.getStringExtra("password");
        }

        // With only the user name known, focus goes to the password field.
        if( !TextUtils.isEmpty(mRegisteredUser) ) { 
            loginView.setText(mRegisteredUser);
            if( TextUtils.isEmpty(mRegisteredPassword) ) {
                passwordView.requestFocus();
            }
        }

        // With a password supplied, the keyboard is kept hidden and the button gets focus, so one
        // tap signs in.
        if( !TextUtils.isEmpty(mRegisteredPassword) ) {
            passwordView.setText(mRegisteredPassword);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mButtonLaunch.requestFocus();
        }

        // A registered flag, set from the intent or from saved state, shows the email confirmation
        // notice.
        if (mRegistered) {
            showEmailConfirmationAlert();
        }

        WelcomeActivity.setupAppUrlLink(this);
        adjustToScreen(loginView, passwordView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Any stored account closes this screen, so it is never shown to a user who is already
        // signed in.
        Preferences prefs = Preferences.getPreferences(this);
        Account acc = prefs.getAccount();
        if (acc != null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConnectionToastController.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        mConnectionToastController.unRegisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // cancel(true) interrupts the running task, and a cancelled AsyncTask does not deliver
        // onPostExecute, so its progress dialog is dismissed here.
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        if (mProgress != null)
            mProgress.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("registered", mRegistered);
        outState.putString("registered_user", mRegisteredUser);
        // The password is saved into the instance state alongside the user name.
        outState.putString("registered_password", mRegisteredPassword);
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonLaunch) {
            EditText loginView = (EditText) findViewById(R.id.editTextLogin);
            EditText passwordView = (EditText) findViewById(R.id.editTextPassword);

            Editable login = loginView.getText();
            Editable password = passwordView.getText();

            if (login != null && password != null) {
                startLogin(login.toString(), password.toString());
            }
        }
    }

    private void startLogin(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(this);
        String host = Config.getSoapRootUrl(getApplication());
        runLoginTask(host, user, password);
    }

    /**
     * Each call replaces mAsyncTask, so onDestroy cancels only the most recently started task.
     */
    private void runLoginTask(String host, String user, String password) {
        mAsyncTask = new AuthAsyncTask(host, user, password);
        mAsyncTask.execute();
    }

    private void showEmailConfirmationAlert() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(
                        getString(R.string.account_warning_verify,
                                getString(R.string.app_base_name))).setPositiveButton(
                        R.string.button_close, null);

        builder.show();
    }

    /**
     * Called from doInBackground, so the toast is posted to the main thread, and it is skipped
     * once the activity is destroyed.
     */
    private void showAlert(final String message) {
        if (!mDestroyed) {
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(AccountActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showExpiredAccountDialog() {
        // Posted to the main thread for the same reason as showAlert, since the worker thread
        // raises this case; skipped once the activity is destroyed.
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                if (mDestroyed)
                    return;
                final AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this)
                .setMessage(R.string.account_plan_trial_expired)
                .setPositiveButton(android.R.string.ok, null);
                
                builder.show();
            }
        });
    }

    private void adjustToScreen(View login, View password) {
        // Large screens get a fixed recommended field width and keep free rotation; other screens
        // fill the parent width and are locked to portrait.
        int fieldWidth = ViewGroup.LayoutParams.FILL_PARENT;
        if (Utils.isScreenSizeLarge()) {
            fieldWidth = WelcomeActivity.LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The button width is changed only for two specific package names; elsewhere the button
        // keeps its layout width.
        if (this.getPackageName().equals("com.lanvilor") 
                || this.getPackageName().equals("com.lanvilor.pro")) {
            ViewGroup.LayoutParams layoutParams = mButtonLaunch.getLayoutParams();
            assert layoutParams != null;
            layoutParams.width = fieldWidth;
        }
        ViewGroup.LayoutParams loginParams = login.getLayoutParams();
        ViewGroup.LayoutParams passwordParams = password.getLayoutParams();

        assert loginParams != null;
        assert passwordParams != null;

        loginParams.width = fieldWidth;
        passwordParams.width = fieldWidth;
    }
    
    protected boolean validateFields(String login, String password) {
        return (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password));
    }
    
    /**
     * Sends a touch to onDrawableTouch when it lands on the view's right compound drawable.
     * getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is the
     * right one.
     */
    public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;
        /**
         * Tolerance in pixels added around the drawable, so slightly missed taps still count.
         */
        private int fuzz = 10;

        public RightDrawableOnTouchListener(TextView view) {
            super();
            final Drawable[] drawables = view.getCompoundDrawables();
            if (drawables != null && drawables.length == 4)
                this.drawable = drawables[2];
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Only ACTION_DOWN is checked, and a field without a right drawable never triggers the
            // callback.
            if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                final Rect bounds = drawable.getBounds();
                // Coordinates are relative to the view. For example, with width 300, right padding
                // 8 and a 40-pixel drawable, x must fall between 242 and 310, while y may span the
                // padded height plus or minus 10.
                if (x >= (v.getRight() - v.getLeft() - v.getPaddingRight()
                        - bounds.width() - fuzz)
                        && x <= (v.getRight() - v.getLeft() - v
                                .getPaddingRight()) + fuzz
                        && y >= v.getPaddingTop() - fuzz
                        && y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {
                    return onDrawableTouch(event);
                }
            }
            return false;
        }

        public abstract boolean onDrawableTouch(final MotionEvent event);

    }
    
    @SuppressWarnings("deprecation")
    private class AuthAsyncTask extends AsyncTask<Object, Object, Boolean> {

        private String mHost;

        private String mUser;

        private String mPassword;

        private String mPlanByImeiMessage;

        private AccountInfo mAccountInfo;

        private Context mContext = AccountActivity.this;

        public AuthAsyncTask(String host, String user, String password) {
            mHost = host;
            mUser = user;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            // Reuses a dialog that is still showing, for example during a retry; otherwise it
            // shows a new indeterminate dialog that cannot be cancelled.
            if (mProgress == null || !mProgress.isShowing()) {
                mProgress = ProgressDialog.show(mContext, "",
                        getString(R.string.account_progress), true, false);
            }
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            
            // The app id is passed only when the encode_password resource is true; otherwise null
            // is passed.
            Client client = Client.getClient(mContext, mHost, mUser, mPassword,
                getResources().getBoolean(R.bool.encode_password) ? Account
                    .getAppId(mContext) : null);

            boolean repeat = true;

            // The whole login sequence runs again only after a ConnectToastException for which
            // waitToast returned true.
            while (repeat) {
                repeat = false;

                try {
                    client.login();

                    Tracker tracker = EasyTracker.getTracker();
                    tracker.sendEvent("auth_action", "login", mUser, null);
                    
                    final RemoteFile root = client.getRoot();
                    Preferences prefs = Preferences
                            .getPreferences(getApplicationContext());
                    prefs.setRoot(root.getId());

                    mAccountInfo = client.getAccountInfo();

                    // A ServerException from the plan call is ignored, so login still succeeds. A
                    // returned message is kept for onPostExecute to show.
                    if (getResources().getBoolean(R.bool.apply_plan_by_imei)) {
                        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            try {
                                mPlanByImeiMessage = client.applyPlanByIMEI(telephonyManager
                                        .getDeviceId());
                            } catch (ServerException e) {
                            }
                        }
                    }

                } catch (ServerException e) {
                    // Code 14007 gets a dedicated dialog; every other server message is translated
                    // and shown as a toast.
                    switch( e.getCode() ) {
                    case 14007: // an expired account
                        showExpiredAccountDialog();
                        break;
                    default:
                        showAlert(Utils.translateMessage(mContext, e.getMessage()));
                        break;
                    }
                    return false;
                } catch (Client.ClientException e) {
                    showAlert(Utils.getClientExceptionMessage(mContext, e));
                    return false;
                } catch (Client.ConnectToastException e) {
                    repeat = ConnectionToast.waitToast(mMainThreadHandler, mContext);
                    if(!repeat) {
                        showAlert("No internet connection detected. Try again later.");
                        return false;
                    }
                }
            }

            // Reached only after login, root lookup and account info have all completed without a
            // caught exception.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean res) {

            if (!mDestroyed) {
                // On failure the screen stays open with the typed credentials. On success with a
                // plan message, a dialog that cannot be cancelled is shown and its OK button
                // finishes; otherwise the screen finishes at once.
                mProgress.dismiss();

                if (res) {
                    saveAccount();

                    if (!TextUtils.isEmpty(mPlanByImeiMessage)) {
                        showAuthSuccessMessage(mPlanByImeiMessage);
                    } else {
                        finishAuth();
                    }
                }
            }

        }

        private void saveAccount() {

            // The account is built from the credentials the user typed, then given the fetched
            // info before it is saved.
            Account acc = new Account(mContext, mUser, mPassword);
            acc.setSyncUserSeparationSignaled();

            acc.setInfo(mAccountInfo);
            Preferences prefs = Preferences.getPreferences(mContext);
            acc.save(prefs);

        }

        private void finishAuth() {
            // finish auth
            Intent i = new Intent().putExtra("user", mUser);
            setResult(RESULT_OK, i);
            AccountActivity.this.finish();
        }

        private void showAuthSuccessMessage(String message) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(
                    AccountActivity.this).setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAuth();
                        }
                    }).setCancelable(false);

            builder.show();
        }
    }

}
