/*
 * Builds a problem report that the user sends by email, with a description form hosted by an inner
 * activity. The activity puts a ScrollView with a fixed id on screen and adds the fragment into
 * it, and the fragment adds a send item to the action bar. On send, the typed text is checked, the
 * saved account and plan flags are read, and a plain-text body is built from account, app and
 * device details. A non-empty log file is attached when one exists. A matching mail activity is
 * started directly, or else a chooser is shown, and any errors appear in a small dialog fragment.
 */
package com.lanvilor.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.app.R;
import com.pribetro.Account;
import com.pribetro.CommonUtils;
import com.pribetro.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReportByEmailFragment extends SherlockFragment {
	
	/**
	 * Set in onCreateView and read when sending; it stays null if the view was never inflated
	 * because there was no container.
	 */
	private EditText mEditTextDescription;
	
	/**
	 * Applied only on Ice Cream Sandwich and later, where the field starts at one line and grows
	 * up to this many.
	 */
	private static final int MAX_LINES = 10;
	
	private static final int MENU_ITEM_SEND = 0;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container this stays null, so no view is built and no options menu is requested.
		View view = null;
		if(container != null) {
			setHasOptionsMenu(true);
			
			view = inflater.inflate(R.layout.fragment_report_by_email, null);
			mEditTextDescription = (EditText) view.findViewById(R.id.editText1);
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mEditTextDescription.setLines(1);
				mEditTextDescription.setMaxLines(MAX_LINES);
			}
		}
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item id is MENU_ITEM_SEND, which onOptionsItemSelected matches to start sending.
		menu.add(0, MENU_ITEM_SEND, 0, R.string.report_problem_form_button_send)
			.setIcon(R.drawable.menu_6_social_send_now)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_ITEM_SEND:
			onButtonSendClicked();
			return true;

		default:
			break;
		}
		
		// Returning false lets other handlers, such as the hosting activity's home check, take the
		// item.
		return false;
	}
	
	private void onButtonSendClicked() {
		
		String reportText = mEditTextDescription.getText().toString();
		
		// An empty description shows an alert and stops before the account is read.
		if( TextUtils.isEmpty(reportText) ) {
			showAlert(getString(R.string.report_problem_form_error_empty_text));
			return;
		}
		
		Account account = Preferences.getPreferences(getActivity()).getAccount();
		// With no saved account the whole screen is closed and nothing is sent.
		if(account == null) {
			getActivity().finish();
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		String subscription;
		
		// Premium is checked first, so if both flags are true the plan is premium; if neither is
		// set, the simple plan is used.
		if( prefs.getBoolean("account_premium", false) ) {
			subscription = getString(R.string.current_plan_premium);
		} else{
			if ( prefs.getBoolean("account_trial", false) ) {
				subscription = getString(R.string.current_plan_trial);
			} else {
				subscription = getString(R.string.current_plan_simple);
			}			
		}
				
		// Five lines, one per fact; the login appears both here and in the subject.
		final String messageBody = "User's info: " + account.getLogin() + "/" + subscription + "\n" +
							       "User's message: " +  reportText + "\n" +
							       "Information about app: " + Account.getVersionNumber(getActivity()) + "\n" +
							       "Information about device: " + Build.MANUFACTURER + ", " + Build.MODEL + "\n" +
							       "OS version: " + Build.VERSION.RELEASE;
		
		final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_report_email)});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
							 getString(R.string.report_problem_email_subject, 
									   getString(R.string.report_problem_email_title_app_name), 
									   account.getLogin()));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageBody);
		
		// The log goes in only if its file exists and is non-empty; an IOException from finding
		// the path just leaves it out.
		try {
			File file = new File(CommonUtils.getLogFilePath(getActivity()));
			if(file.exists() && file.length() > 0) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
		} catch (IOException e1) {
			// Do nothing
		}
		
		
		ResolveInfo resolveInfo = null;
		List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(emailIntent, 0); 
		// Every match overwrites the previous one, so the last matching activity in the list is
		// used.
		for(ResolveInfo info : resInfos) {
			if(info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
				resolveInfo = info;
			}
		}
		
		// A matched activity is started directly without a catch, while the chooser path turns
		// ActivityNotFoundException into an alert.
		if(resolveInfo != null) {
			emailIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			startActivity(emailIntent);
		} else {
			try {
				startActivity(Intent.createChooser(emailIntent, getString(R.string.report_problem_email_send_with)));
			} catch (android.content.ActivityNotFoundException ex) {
				showAlert(getString(R.string.report_problem_email_error_no_clients));
			}
		}
	}

	private void showAlert(final CharSequence message) {
		// The message travels in the arguments bundle under the "message" key, which
		// onCreateDialog reads back.
		DialogFragment dialog = new AlertDialogFragment();
		Bundle args = new Bundle();
		args.putCharSequence("message", message);
		dialog.setArguments(args);
        
        dialog.show(getFragmentManager(), "alert_dialog");
	}

	/** The alert's message is in its arguments, so the framework can make it again after a restart. */
	public static class AlertDialogFragment extends DialogFragment {
        	@Override
        	public Dialog onCreateDialog(Bundle savedInstanceState) {
        		return new AlertDialog.Builder(getActivity())
        		.setMessage(getArguments().getCharSequence("message"))
        		.setPositiveButton(android.R.string.ok, null)
        		.create();
        	}
	}
	
	/**
	 * Hosts the report fragment full screen and closes on the action bar's up button.
	 */
	public static class ReportByEmailActivity extends SherlockFragmentActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {		
			super.onCreate(savedInstanceState);
	        
			setTitle( getString(R.string.report_problem_form_title, getString(R.string.app_name)) );
			
			ScrollView view = new ScrollView(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
															ViewGroup.LayoutParams.MATCH_PARENT));
			// The id gives the fragment transaction a container to add into.
			view.setId(R.id.activity_report_by_email);
			setContentView(view);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			// Only on first creation; after a restart the fragment manager restores the existing
			// fragment, so adding it again would make a second copy.
			if (savedInstanceState == null) {			
				ReportByEmailFragment fragment = new ReportByEmailFragment();
		        getSupportFragmentManager()
		        	.beginTransaction()
		        	.add(R.id.activity_report_by_email, fragment)
		        	.commit();
			}
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The up button just finishes this activity instead of going to a parent screen.
			if( item.getItemId() == android.R.id.home ) {
				finish();
				return true;
			}
			
			return false;
		}
		
	}
}
