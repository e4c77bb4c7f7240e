/*
 * Shows how much of the signed-in account's storage is used, in a settings row with a text line
 * and a progress bar. Each time the row is bound it reads the account's space limit and free
 * space, formats "used of limit" into the text, and scales the bar in whole mebibytes. With no
 * account set, the views are left as the layout made them.
 */
package com.lanvilor.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.pribetro.Account;
import com.pribetro.Preferences;

public class StoragePreference extends Preference {

    private static final int sKilobytes = 1024;
    private static final int sMegabytes = sKilobytes * 1024;
    private static final int sGigabytes = sMegabytes * 1024;

    public StoragePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.storage_preference);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final Account account = Preferences.getPreferences(getContext()).getAccount();
        if (account != null) {
            final TextView textStorageInfo = (TextView) view.findViewById(R.id.textViewStorageInfo);
            final long spaceLimit = account.getSpaceLimit();
            // Used space is derived as limit minus free, because the account exposes those two
            // numbers rather than usage.
            final long spaceUsed = spaceLimit - account.getFreeSpace();

            final String spaceUsedFormatted = Formatter.formatShortFileSize(getContext(), spaceUsed);
            final String spaceLimitFormatted = Formatter.formatShortFileSize(getContext(), spaceLimit);
            textStorageInfo.setText(getContext().getString(R.string.settings_add_storage_info, spaceUsedFormatted, spaceLimitFormatted));

            final ProgressBar progressStorageInfo = (ProgressBar) view.findViewById(R.id.progressBar);

            // Bar units are whole mebibytes, truncated: a 5 GiB limit of 5368709120 bytes gives a
            // max of 5120.
            progressStorageInfo.setMax((int) (spaceLimit / sMegabytes));
            // Usage is rounded rather than truncated, so 1.6 MiB used shows as 2.
            int progress = (int) Math.round((double) spaceUsed / sMegabytes);

            // Clamps when free space exceeds the limit, which makes usage negative, or when
            // rounding overshoots: a 1.5 MiB limit gives max 1 while 1.5 MiB used rounds to 2, so
            // progress becomes 1.
            if (progress < 0 || progress > progressStorageInfo.getMax()) {
                progress = progressStorageInfo.getMax();
            }
            progressStorageInfo.setProgress(progress);
        }
    }
}
