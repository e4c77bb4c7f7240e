/*
 * Shows the sign-in welcome screen: a swiping four-page feature tour with a row of indicator dots,
 * plus buttons that open the login and registration screens for a result. onCreate builds the
 * pager and the dots in code and wires up the buttons. onStart skips the screen when an account is
 * already stored. Results from the two child screens arrive in onActivityResult, which records a
 * fresh registration in three fields that survive recreation through the saved-instance bundle.
 * launchMainScreen then starts notification work and hands off to a share screen or to the app's
 * main action before finishing.
 */
package com.pribetro.account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilor.lib.account.R;
import com.lanvilor.sync.SyncServiceHelper;
import com.pribetro.Account;
import com.pribetro.AdsHandler;
import com.pribetro.Preferences;
import com.pribetro.account.testing.TestingSettings;

public class WelcomeActivity extends FragmentActivity{
    
    /**
     * Request codes that tell the two child screens' results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_LOGIN_SUCCEEDED = 0;
    private static final int REQUEST_CODE_REGISTRATION_SUCCEEDED = 1;
    /**
     * Used as a raw pixel width, since LayoutParams.width is in pixels, for the login button on
     * large screens in adjustToScreen.
     */
    public static int LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH = 400;
    protected MyPagerAdapter mPagerAdapter;
    /**
     * Set when registration returns RESULT_OK and cleared when either child screen is cancelled;
     * it decides whether launchLoginScreen prefills the new credentials.
     */
    private boolean mRegistered;
    /**
     * Starts empty, so in launchMainScreen a normal login with a non-empty name does not match it
     * and is not flagged as a new account.
     */
    private String mRegisteredUser = "";
    private String mRegisteredPassword = "";
    private AdsHandler mAdsHandler = new AdsHandler();

    /**
     * Shared by the dots row and the adapter's getCount; each page index also reads the
     * welcome_features and welcome_feature_drawables arrays, so those arrays need at least this
     * many entries.
     */
    private static final int PAGES_COUNT = 4;
    
    /**
     * Makes the powered-by text a black link to the app URL when the boolean resource enables it;
     * does nothing when the activity's layout has no textViewPowered view.
     */
    static void setupAppUrlLink(final Activity activity) {
        if (activity.getResources().getBoolean(R.bool.show_app_url_as_link)) {
            SpannableString ssPowered = new SpannableString(activity.getResources().getString(R.string.app_url));
            ssPowered.setSpan(new URLSpan(activity.getString(R.string.app_url)), 0, ssPowered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssPowered.setSpan(new ForegroundColorSpan(activity.getResources().getColor(android.R.color.black)), 0, ssPowered.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView textViewUrl = (TextView)activity.findViewById(R.id.textViewPowered);
            if (textViewUrl != null) {
                textViewUrl.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://" + activity.getString(R.string.app_url)));
                        activity.startActivity(i);
                    }
                });
                textViewUrl.setText(ssPowered);
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdsHandler.onCreate(this);
        
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        // Restores the pending registration after recreation, so the login screen can still be
        // prefilled with the new credentials.
        if (savedInstanceState != null) {
            mRegistered = savedInstanceState.getBoolean("registered");
            mRegisteredUser = savedInstanceState.getString("registered_user");
            mRegisteredPassword = savedInstanceState.getString("registered_password");
        }

        // The pager gets a fixed id because FragmentPagerAdapter tags its fragments with the
        // container id; this lets restored fragments be found again after recreation.
        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(R.id.welcome_view_pager);
        ViewGroup viewPagerContainer = (ViewGroup)findViewById(R.id.viewPagerContainer);
        viewPagerContainer.addView(viewPager);
        
        // The adapter's constructor attaches itself to the pager as both adapter and page-change
        // listener.
        mPagerAdapter  = new MyPagerAdapter(this, viewPager);
        // The dots start on page 0, matching the pager, and get an id so the adapter can find them
        // with findViewById.
        WelcomeDotsLayout dotsLayout = new WelcomeDotsLayout(this, PAGES_COUNT, 0);
        dotsLayout.setId(R.id.welcome_dots_layout);
        ViewGroup dotsFrame = (ViewGroup)findViewById(R.id.dotsLayout);
        dotsFrame.addView(dotsLayout);
        View buttonLaunch = findViewById(R.id.buttonAuth);
        buttonLaunch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLoginScreen();
            }
        });
        View buttonRegister = findViewById(R.id.buttonRegisterMode);
        buttonRegister.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchRegistrationScreen();
            }
        });
        // Gives the register button link styling; the empty URLSpan only styles the text, because
        // clicks go through the button's OnClickListener.
        SpannableString ss = new SpannableString(getResources().getString(R.string.account_new));
        ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new URLSpan(""), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = Color.BLACK;
        // One specific package name gets its own link colour; every other package keeps black.
        if (getApplication().getPackageName().equals("com.forsync")) color = 0xFF0089B7;
        ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)buttonRegister).setText(ss);
        setupAppUrlLink(this);
        adjustToScreen(buttonLaunch);
        setupDebugMode();
        
        // commit() writes the removal synchronously before onCreate returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.contains("logout_reason")) {
            prefs.edit().remove("logout_reason").commit();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // launchMainScreen reads getIntent() to detect a share action, so a share that arrives
        // while this activity is alive must replace the stored intent.
        setIntent(intent);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // A stored account means the user is already signed in, so the screen forwards to Welcome
        // and finishes; ads start only when the welcome screen stays.
        Account account = Preferences.getPreferences(this).getAccount();
        if (account != null) {
            final Intent intent = new Intent(this, Welcome.class);
            startActivity(intent);
            finish();
        } else
            mAdsHandler.onStart();
     }
    @Override
    public void onStop() {
        super.onStop();
        mAdsHandler.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdsHandler.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The pending credentials are saved so that a recreated activity can still prefill the
        // login screen.
        outState.putBoolean("registered", mRegistered);
        outState.putString("registered_user", mRegisteredUser);
        outState.putString("registered_password", mRegisteredPassword);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_LOGIN_SUCCEEDED:
                switch (resultCode) {
                case RESULT_OK:
                    final String name = data.getStringExtra("user");
                    launchMainScreen(name);
                    break;
                case RESULT_CANCELED:
                    // A cancelled login forgets the pending registration, so the next login screen
                    // falls back to the stored previous username.
                    mRegistered = false;
                    break;
                }
                break;
            case REQUEST_CODE_REGISTRATION_SUCCEEDED:
                switch (resultCode) {
                case RESULT_OK:
                    mRegistered = true;
                    mRegisteredUser = data.getStringExtra("user");
                    mRegisteredPassword = data.getStringExtra("password");
                    // The name passed here equals mRegisteredUser, so the main screen is told the
                    // account is new.
                    launchMainScreen(mRegisteredUser);
                    break;
                case RESULT_CANCELED:
                    mRegistered = false;
                    break;
                }
                break;
        }
    }

    private void launchRegistrationScreen() {
        final Intent intent = new Intent(this, NewAccountActivity.class);
        startActivityForResult(intent, REQUEST_CODE_REGISTRATION_SUCCEEDED);
    }

    private void launchLoginScreen() {
        final Intent intent = new Intent(this, AccountActivity.class);
        // After a registration, the login screen receives the new name and password; otherwise it
        // receives only the last username, which may be null if none is stored.
        if (mRegistered) {
            intent.putExtra("registered", true).putExtra("user", mRegisteredUser).putExtra("password", mRegisteredPassword);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String previousUser = prefs.getString("prev_username", null);
            intent.putExtra("user", previousUser);
        }
        startActivityForResult(intent, REQUEST_CODE_LOGIN_SUCCEEDED);
    }

    private void launchMainScreen(String user) {
        // Below API level 8 an alarm is scheduled through Utils; on newer levels notifications are
        // fetched from the server right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            Utils.setupGcmAlarm(this);    
        else SyncServiceHelper.getNewNotificationsFromServer(this);
        
        // When this screen was opened by a single or multiple share, the original intent and its
        // data are forwarded to the share screen with login=true, and the main screen is not
        // started.
        Intent origIntent = getIntent();
        if (origIntent != null) {
        	final String action = origIntent.getAction();
        	if (action != null && (
        				action.equals(Intent.ACTION_SEND) 
				        || action.equals(Intent.ACTION_SEND_MULTIPLE)
				        
            ))try {
                finish();
            	// The share screen is looked up by class name at run time, so a missing class
            	// surfaces as a RuntimeException.
            	startActivity(new Intent(origIntent).setClass(this, Class.forName("com.lanvilor.SendActivity"))
            			.putExtra("login", true)
            			);
                
                return;
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            } 
        }
        // The main screen is reached by an implicit action restricted to this app's package, so no
        // other app declaring the same action receives it.
        final Intent intent = new Intent("com.lanvilor.intent.action.MAIN");   
        intent.setPackage(getPackageName());
        if (user.equals(mRegisteredUser)) 
            intent.putExtra("com.lanvilor.intent.extra.ACCOUNT_IS_NEW", true);
        startActivity(intent);
        finish();
    }
    
    /**
     * Long-pressing the login button opens the testing settings screen; returning false leaves the
     * long press unconsumed.
     */
    private void setupDebugMode() {
        View buttonLaunch = findViewById(R.id.buttonAuth);
        if (buttonLaunch != null) {
            final Activity activity = this;
            buttonLaunch.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActivity(new Intent(activity, TestingSettings.class));
                    
                    return false;
                }
            });
        }
    }
    
    /**
     * On large screens, two specific package names get a fixed-width login button. On other
     * screens those packages get a full-width button, and every package is locked to portrait.
     */
    private void adjustToScreen(View buttonLaunch) {
        final LayoutParams layoutParams = buttonLaunch.getLayoutParams();
        assert layoutParams != null;
        if (Utils.isScreenSizeLarge()) {
            if (getPackageName().equals("com.lanvilor") || getPackageName().equals("com.lanvilor.pro"))
                layoutParams.width = LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
        } else {
            if (getPackageName().equals("com.lanvilor") || getPackageName().equals("com.lanvilor.pro"))
                layoutParams.width = LayoutParams.MATCH_PARENT;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    /**
     * One tour page: it inflates welcome_page and fills its image and text from the entry at
     * pager_index in two resource arrays.
     */
    public static class MyPagerFragment extends Fragment {
        @Override
        public View onCreateView (LayoutInflater inflater,
                ViewGroup container,
                Bundle savedInstanceState) {
            final Bundle args = getArguments();
            View view = inflater.inflate(R.layout.welcome_page, container, false);
            assert view != null;
            if (args != null) {
                int pagerIndex = args.getInt("pager_index");
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView1);
                Resources resources = getResources();
                TypedArray featureDrawables = resources.obtainTypedArray(R.array.welcome_feature_drawables);
                if (featureDrawables != null) {
                    // getResourceId yields -1 when the slot has no resource; the TypedArray is
                    // recycled immediately after this single read.
                    int drawableId = featureDrawables.getResourceId(pagerIndex, -1);
                    featureDrawables.recycle();
                    imageView.setImageResource(drawableId);
                }
                TextView textView = (TextView)view.findViewById(R.id.textView1);
                String text = resources.getStringArray(R.array.welcome_features)[pagerIndex];
                // Each feature string is a format pattern whose placeholder takes the app name;
                // for example, "Sync with %s" becomes "Sync with " followed by the app name.
                text = String.format(text, getString(R.string.app_name));
                textView.setText(text);
            } 
            
            return view;
        }
    }
    
    /**
     * Supplies the tour fragments and moves the dot highlight as the pager scrolls.
     */
    public static class MyPagerAdapter
    extends FragmentPagerAdapter 
    implements ViewPager.OnPageChangeListener {
        private final FragmentActivity mActivity;
        private final ViewPager mViewPager;
    
        public MyPagerAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mViewPager = pager;
            // Binding in the constructor means creating the adapter is enough to populate the
            // pager and receive its scroll callbacks.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }
        
        @Override
        public Fragment getItem(int index) {
            final Bundle args = new Bundle();
            args.putInt("pager_index", index);
            
            // Created through Fragment.instantiate with an arguments bundle, so the framework can
            // rebuild each page with the same pager_index.
            return Fragment.instantiate(mActivity, MyPagerFragment.class.getName(), args);
        }
    
        @Override
        public int getCount() {
            return PAGES_COUNT;
        }
    
        @Override
        public void onPageScrollStateChanged(int state) {
    
        }
    
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            WelcomeDotsLayout dotsLayout = (WelcomeDotsLayout)mActivity.findViewById(R.id.welcome_dots_layout);
            // position is the page whose left edge is visible, so the highlight follows that page
            // during a drag rather than waiting for onPageSelected.
            dotsLayout.setActiveDot(position);
        }
    
        @Override
        public void onPageSelected(int position) {
    
        }
    }
}
