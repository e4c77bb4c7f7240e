/*
 * Offers to resume camera upload; it is visible only when camera upload is off and the upload
 * manager reports pending camera uploads. Visibility is computed in the constructor and again on
 * each "camera_upload_upload" preference change. The resume button first opens an account
 * verification dialog when a resource flag requires verification and the account is unverified.
 * Otherwise it asks the controller to resume and hides the view. The layout and button exist only
 * when an account is present.
 */
package com.lanvilor.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.dialog.AccountGetInfoProgressDialogFragment;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.app.UploadManager;

public class CameraUploadResumeView extends LinearLayout {

    /**
     * Null when no account exists; in that case no layout or button is created.
     */
    private Account mAccount;
    /**
     * Null when the context is not a FragmentActivity, so the verification dialog cannot be shown.
     */
    private FragmentActivity mActivity;
    private PreferenceListener mPreferenceListener = new PreferenceListener();

    public CameraUploadResumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean resumeHidden;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if(prefs !=null) {
            prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);

            try {
                // the resume view is hidden unless camera upload is off and uploads are pending
                resumeHidden = !(!AppPreferenceActivity.getCameraUploadState(getContext())
                        && UploadManager.getInstance(getContext()).getCamCount() > 0);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // Fallback on a NullPointerException: the view is shown whenever camera upload is
                // off, regardless of the pending count.
                resumeHidden = AppPreferenceActivity.getCameraUploadState(getContext());
            }
            // For example, with upload off and a count of 3, resumeHidden is false and the view is
            // VISIBLE.
            setVisibility(resumeHidden?GONE:VISIBLE);
        }

        // The account is read once here; the click handler uses this stored value.
        mAccount = Preferences.getPreferences(context).getAccount();

        if (mAccount!=null) {
            LayoutInflater.from(context).inflate(R.layout.widget_camera_upload_resume, this, true);
            setupCameraUploadViews();
            try {
                mActivity = (FragmentActivity) context;
            } catch (ClassCastException e) {
                //ignored
            }
        }
    }

    private void setupCameraUploadViews() {
        final Button buttonResumeCameraUpload = (Button) findViewById(R.id.buttonResumeUpload);
        buttonResumeCameraUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean verificationRequired = getResources().getBoolean(R.bool.camera_upload_account_verification_required);
                // mAccount is non-null here, because the button is only inflated when an account
                // exists.
                if(verificationRequired && !mAccount.isVerified()){
                    checkAccountIsVerified();
                }
                else {
                    resumeUpload();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        super.onDetachedFromWindow();
    }

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if("camera_upload_upload".equals(key)){
                boolean resumeHidden;
                try{
                    // Uses mActivity as the UploadManager context, which is null when the cast in
                    // the constructor failed.
                    resumeHidden = !(!AppPreferenceActivity.getCameraUploadState(getContext())
                            && UploadManager.getInstance(mActivity).getCamCount() > 0);
                }catch (NullPointerException e){
                    e.printStackTrace();
                    // Unlike in the constructor, the exception is rethrown here rather than
                    // falling back.
                    throw e;
                }
                setVisibility(resumeHidden?GONE:VISIBLE);
            }
        }
    }

    private void checkAccountIsVerified() {
        // Without an activity, the click does nothing.
        if (mActivity != null) {
            final AccountGetInfoProgressDialogFragment dialog = AccountGetInfoProgressDialogFragment.newInstance(R.string.upload_verification_progress);
            dialog.show(mActivity.getSupportFragmentManager(), "account_verification_progress_dialog");
        }
    }

    private void resumeUpload() {
        Controller.getInstance(getContext()).resumeUpload(getContext());
        // Hides immediately instead of waiting for a preference change.
        setVisibility(GONE);
    }

}
