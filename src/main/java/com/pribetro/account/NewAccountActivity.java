/*
 * Registers a new account by collecting an email login, a password with its confirmation, and
 * first and last names, then signing up on the server from a background task. Edits to any field
 * re-check emptiness to enable the launch button, while the button and the Done key run the full
 * validation in inputFieldsValid before runRegistrationTask starts an AuthAsyncTask. The task
 * signs up, stores the root folder id, fetches account info and may apply a plan by device ID,
 * then onPostExecute saves the account and finishes with the credentials as the result. The
 * mDestroyed flag is shared between the lifecycle and the task's callbacks, so results that arrive
 * after onDestroy leave the UI alone.
 */
package com.pribetro.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.pribetro.EmailAddressValidator;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;

public class NewAccountActivity extends AdsHandler.AdsActivity implements View.OnClickListener {
    
    /**
     * Created on the main thread along with the activity, so showAlert and
     * ConnectionToast.waitToast can use it to reach the UI thread from the background task.
     */
    private Handler mMainThreadHandler = new Handler();

    /**
     * Its receiver is registered in onResume and unregistered in onPause, so it listens only while
     * the activity is in the foreground.
     */
    private ConnectionToastController mConnectionToastController;
    
      
    EditText mLoginView;

    EditText mPasswordView;
    
    EditText mConfirmPasswordView;
    
    EditText mFirstNameView;
    
    EditText mLastNameView;
    
    private Button mButtonLaunch;
    
    /**
     * Kept so that onDestroy can cancel the running registration and dismiss its progress dialog.
     */
    private AuthAsyncTask mAsyncTask;
    
    /**
     * Set in onDestroy and read by onPostExecute and by posted toasts, so late results neither
     * dismiss dialogs nor show toasts on a destroyed activity.
     */
    private boolean mDestroyed;
    
    /**
     * Written on the background thread when the plan-by-device-ID call returns and read in
     * onPostExecute; if it is null or empty, no toast is shown.
     */
    private String mPlanByImeiMessage;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_account);
        mConnectionToastController = new ConnectionToastController(this);
            
        mLoginView = (EditText) findViewById(R.id.editTextLogin);
        mPasswordView = (EditText) findViewById(R.id.editTextPassword);
        mConfirmPasswordView = (EditText) findViewById(R.id.editTextPasswordConfirm);
        mFirstNameView = (EditText) findViewById(R.id.editTextFirstName);
        mLastNameView = (EditText) findViewById(R.id.editTextLastName);
        
        // One watcher is shared by all five fields, so after an edit to any of them the button is
        // enabled only while none of the fields is empty.
        TextWatcher tw = new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void afterTextChanged(Editable s) {
                mButtonLaunch.setEnabled(inputFieldsNotEmpty());              
            }
        };
        
        mLoginView.addTextChangedListener(tw);
        mPasswordView.addTextChangedListener(tw);
        mConfirmPasswordView.addTextChangedListener(tw);
        mFirstNameView.addTextChangedListener(tw);
        mLastNameView.addTextChangedListener(tw);
        
        mButtonLaunch = (Button) findViewById(R.id.buttonAuth);
        mButtonLaunch.setVisibility(View.VISIBLE);
        // Starts disabled because every field starts empty, and only the watcher above enables it.
        mButtonLaunch.setEnabled(false);
        mButtonLaunch.setOnClickListener(this);
        
        mLoginView.setHint(R.string.account_email);
        mPasswordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        mPasswordView.setTypeface(Typeface.DEFAULT);
        mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        
        mConfirmPasswordView.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordView.setTransformationMethod(new PasswordTransformationMethod());
        mConfirmPasswordView.setVisibility(View.VISIBLE);
        
        mFirstNameView.setVisibility(View.VISIBLE);
        mLastNameView.setVisibility(View.VISIBLE);
        
        // Pressing Done on the last field submits the form just as the button does, and it returns
        // true only when validation passes and the task starts.
        mLastNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (inputFieldsValid(mLoginView.getText().toString(),
                            mPasswordView.getText().toString(),
                            mConfirmPasswordView.getText().toString(),
                            mFirstNameView.getText().toString(),
                            mLastNameView.getText().toString()))
                    {
                        runRegistrationTask();
                        res = true;
                    }
                }
                return res;
            }
        });
        
        // The button label depends on the package name, and any other package keeps the label from
        // the layout.
        if (getPackageName().equals("com.lanvilor") || getPackageName().equals("com.lanvilor.pro"))
            mButtonLaunch.setText(R.string.account_sign_up);
        else if (getApplication().getPackageName().equals("com.forsync"))
        {
            mButtonLaunch.setText(R.string.account_register);
        }
        
        // These sections are hidden on this screen, and the null checks let a layout without them
        // still work.
        View loginShelf = findViewById(R.id.layout_login_shelf);
        if (loginShelf != null)
            loginShelf.setVisibility(View.GONE);
        
        View loginChoice = findViewById(R.id.layout_login_choice);
        if (loginChoice != null)
            loginChoice.setVisibility(View.GONE);
       
        
        WelcomeActivity.setupAppUrlLink(this);
        
        adjustToScreen(mLoginView, mPasswordView, mConfirmPasswordView, mFirstNameView, mLastNameView);
    }
    
    /**
     * The check runs on every start, not only on create, so returning to this screen once an
     * account is stored closes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        Account account = Preferences.getPreferences(this).getAccount();
        if (account != null)
            finish();
        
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


    /**
     * cancel(true) means onPostExecute will not run, so the progress dialog is dismissed here
     * instead; mProgress is already set, because execute runs onPreExecute synchronously.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask.mProgress.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if (v == mButtonLaunch)
        {
            if (inputFieldsValid(mLoginView.getText().toString(),
                    mPasswordView.getText().toString(),
                    mConfirmPasswordView.getText().toString(),
                    mFirstNameView.getText().toString(),
                    mLastNameView.getText().toString()))
                runRegistrationTask();
        }
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure, which shows a toast and focuses
     * that field. For example, a valid email with password "abc" and confirmation "abd" fails the
     * equality check, focuses the confirmation field and returns false without checking the names;
     * an empty confirmation also fails there.
     */
    private boolean inputFieldsValid(String user, String password, String confirmPassword, String firstName, String lastName)
    {
        boolean res = true;
        
        if (!EmailAddressValidator.isValidAddress(user))
        {
            Toast.makeText(this, R.string.account_warning_email_not_valid, Toast.LENGTH_LONG).show();
            mLoginView.requestFocus();
            res = false;
        }
        else if (TextUtils.isEmpty(password))
        {
            Toast.makeText(this, R.string.account_message_password_empty, Toast.LENGTH_LONG).show();
            mPasswordView.requestFocus();
            res = false;
        }
        else if (!password.equals(confirmPassword))
        {
            Toast.makeText(this, R.string.account_incorrect_password_confirmation, Toast.LENGTH_LONG).show();
            mConfirmPasswordView.requestFocus();
            res = false;
        }
        else if (TextUtils.isEmpty(firstName))
        {
            Toast.makeText(this, R.string.account_message_first_name_empty, Toast.LENGTH_LONG).show();
            mFirstNameView.requestFocus();
            res = false;
        }
        else if (TextUtils.isEmpty(lastName))
        {
            Toast.makeText(this, R.string.account_message_last_name_empty, Toast.LENGTH_LONG).show();
            mLastNameView.requestFocus();
            res = false;
        }
        
        return res;
    }
    
    /**
     * Reads the fields again at launch, and they hold the same text that validation just accepted.
     */
    private void runRegistrationTask()
    {
        String user = mLoginView.getText().toString();
        String password = mPasswordView.getText().toString();
        String firstName = mFirstNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String host;
        PreferenceManager.getDefaultSharedPreferences(this);
        // The server root URL comes from Config and is handed to the task as its host.
        host = Config.getSoapRootUrl(getBaseContext());
        mAsyncTask = new AuthAsyncTask(host, user, password, firstName, lastName);
        mAsyncTask.execute();
    }
    
    /**
     * Runs the registration off the UI thread, and its result is true only when signup and every
     * follow-up call succeed.
     */
    private class AuthAsyncTask extends AsyncTask<Object, Object, Boolean> {

        private String mHost;

        private String mUser;

        private String mPassword;
        private String mFirstName;
        private String mLastName;

        private ProgressDialog mProgress;

        private Context mContext;

        private AccountInfo mAccountInfo;
        
        public AuthAsyncTask(String host, String user, String password, String firstName, String lastName) {
            mContext = NewAccountActivity.this;
            mHost = host;
            mUser = user;
            mPassword = password;
            mFirstName = firstName;
            mLastName = lastName;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cannot be cancelled, so the user cannot dismiss it
            // while the request is in flight; it closes in onPostExecute or onDestroy.
            mProgress = ProgressDialog.show(mContext, "", getString(R.string.account_progress), true, false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // appId stays null unless the encode_password resource is true.
            String appId = null;
            if (getResources().getBoolean(R.bool.encode_password))
                appId = Account.getAppId(mContext);
            Client client = Client.getClient(mContext, mHost, mUser, mPassword, appId);

            // The whole sequence repeats from signup only after a ConnectToastException when
            // waitToast returns true. repeat is reset to false at the top of each pass, so a
            // successful pass exits the loop and any other exception returns false.
            boolean repeat = true;
            while (repeat) {
                try {
                    repeat = false;                   
                    // The nameless signup runs only when both names are empty. Both entry points
                    // validate that the names are non-empty, so this screen always takes the
                    // signupWithName path.
                    if (TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName))
                        client.signup();
                    else
                        client.signupWithName(mFirstName, mLastName);
                    
                    Tracker tracker = EasyTracker.getTracker();
                    tracker.sendEvent("auth_action", "register", mUser, null);
                    // Prefetch root
                    RemoteFile root = client.getRoot();
                    // The root id is stored in preferences here on the worker thread, while the
                    // account itself is saved later on the UI thread in onPostExecute.
                    Preferences prefs = Preferences.getPreferences(getApplicationContext());
                    prefs.setRoot(root.getId());
                    mAccountInfo = client.getAccountInfo();
                    
                    // A ServerException from the plan call is swallowed so it cannot fail an
                    // otherwise successful registration, and mPlanByImeiMessage then keeps its
                    // previous value.
                    if (getResources().getBoolean(R.bool.apply_plan_by_imei))
                    {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null)
                            try {
                                mPlanByImeiMessage = client.applyPlanByIMEI(telephonyManager.getDeviceId());
                            } catch (ServerException e) {
                                // Do not show error message
                            }
                    }
                } catch (ServerException e) {
                    // showAlert posts the message to the main thread, because this code runs on
                    // the task's worker thread.
                    showAlert(Utils.translateMessage(mContext, e.getMessage()));
                    return false;
                } catch (Client.ClientException e) {
                    showAlert(Utils.getClientExceptionMessage(mContext, e));
                    return false;
                } catch (Client.ConnectToastException e) {
                    // No need to show message, just wait user action
                    repeat = ConnectionToast.waitToast(mMainThreadHandler, mContext);
                    if (!repeat)
                        return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Skipped entirely once the activity is destroyed. On failure the dialog closes and
            // the screen stays open, because the error toast was already posted from the
            // background.
            if (!mDestroyed) {
                mProgress.dismiss();
                if (success) {
                    // The account is saved before finishing, so onStart of a later instance finds
                    // it and closes that screen.
                    saveAccount();
                    if (!TextUtils.isEmpty(mPlanByImeiMessage))
                        showAuthSuccessMessage(mPlanByImeiMessage);
                    finishAuth();
                }
            }
        }

        private void saveAccount() {
            // The account is built from the credentials the user typed, plus the info fetched in
            // the background.
            Account account = new Account(mContext, mUser, mPassword);
            account.setInfo(mAccountInfo);
            Preferences prefs = Preferences.getPreferences(mContext);
            account.save(prefs);
        }

        private void finishAuth() {
            // The caller receives the login and password as the "user" and "password" extras.
            setResult(RESULT_OK, new Intent().putExtra("user", mUser).putExtra("password", mPassword));
            finish();
        }

        private void showAuthSuccessMessage(String message) {
            Toast.makeText(NewAccountActivity.this, message, Toast.LENGTH_SHORT).show();
        }

    }
    
    /**
     * Can be called from any thread: the toast is posted to the main thread, and mDestroyed is
     * checked when the toast is about to run rather than when it is posted.
     */
    private void showAlert(final String message) {
        mMainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                if (!mDestroyed)
                    Toast.makeText(NewAccountActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Large screens get the fixed recommended field width. Other screens keep FILL_PARENT and are
     * locked to portrait, and the button width is changed only for certain package names.
     */
    private void adjustToScreen(View loginView,
            View passwordView,
            View confirmPasswordView,
            View firstNameView,
            View lastNameView)
    {
        int fieldWidth = LinearLayout.LayoutParams.FILL_PARENT;
        
        if (Utils.isScreenSizeLarge())
        {
            fieldWidth = WelcomeActivity.LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
        }
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        if (getPackageName().equals("com.lanvilor") || getPackageName().equals("com.lanvilor.pro"))
            mButtonLaunch.getLayoutParams().width = fieldWidth;
        
        loginView.getLayoutParams().width = fieldWidth;
        passwordView.getLayoutParams().width = fieldWidth;
        confirmPasswordView.getLayoutParams().width = fieldWidth;
        firstNameView.getLayoutParams().width = fieldWidth;
        lastNameView.getLayoutParams().width = fieldWidth;
    }
    
    /**
     * Checks emptiness only, cheaply enough to run on every edit, and leaves format and match
     * checks to inputFieldsValid.
     */
    private boolean inputFieldsNotEmpty ()
    {
        return !TextUtils.isEmpty(mLoginView.getText()) && 
                !TextUtils.isEmpty(mPasswordView.getText()) &&
                !TextUtils.isEmpty(mConfirmPasswordView.getText()) &&
                !TextUtils.isEmpty(mFirstNameView.getText()) &&
                !TextUtils.isEmpty(mLastNameView.getText());
    }
}
