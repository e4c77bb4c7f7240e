/*
 * Helpers that build a server client from the stored account and find the id of the device camera
 * upload folder through that client.
 */
package com.pribetro.providers.uploads;

import android.content.Context;

import com.lanvilor.lib.upload.R;
import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;

public class UploadUtils {

	public static Client getClient(Context context) {
		Preferences preferences = Preferences.getPreferences(context);
		Account account = preferences.getAccount();
		// Returns null when no account is stored; the app id is passed only when the
		// encode_password resource is true.
		return account == null ? null : Client.getClient(context, account.getConnectionUrl(),
				account.getLogin(), account.getPassword(),
				context.getResources().getBoolean(R.bool.encode_password) ? Account.getAppId(context) : null);
	}

	public static long getDirectoryCameraUpload(Client client) throws ServerException, Client.ClientException, Client.ConnectToastException {
		long result = 0;

		if(client == null)
			return 0;

		RemoteFile[] files = client.getAllFolders();

		for(RemoteFile folder : files) {
			// Matches the camera folder name whose parent is the first listed folder; the last
			// match wins, and 0 means none was found or the client was null.
			if(folder.getName().equals(Client.getDeviceCameraUploadDirName())
					&& folder.getParentId() == files[0].getId()) {
				result = folder.getId();
			}
		}

		return result;
	}
}
