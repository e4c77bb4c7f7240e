package com.lanvilor.core;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lanvilor.app.R;
import com.lanvilor.client.CloudError;
import com.pribetro.CommonUtils;

public class Utils {

	public static final String PREFERENCES_KEY_SYSTEM_NOTIFICATIONS = "system_notifications";

	private static final String[] IMAGE_EXTENSIONS = { "bmp", "gif", "jpg", "jpeg", "png", "psd", "tif", "tiff" };
	private static final String[] MOVIE_EXTENSIONS = { "3gp", "asf", "avi", "flv", "m2ts", "m4v", "mkv", "mov",
			"mp4", "mpeg", "mpg", "webm", "wmv" };

	private static Map<String, Integer> sFileExtToResId;
	private static Map<String, Integer> sFileExtToPreviewResId;

	/**
	 * Order of the items of a folder: the column and direction of its folders and of its files.
	 * Loaders order by the column and then by name.
	 */
	public static class SortOrder {
		public final String dirsColumn;
		public final boolean dirsColumnAsc;
		public final String filesColumn;
		public final boolean filesColumnAsc;

		public SortOrder(String dirsColumn, boolean dirsColumnAsc, String filesColumn, boolean filesColumnAsc) {
			this.dirsColumn = dirsColumn;
			this.dirsColumnAsc = dirsColumnAsc;
			this.filesColumn = filesColumn;
			this.filesColumnAsc = filesColumnAsc;
		}
	}

	/**
	 * @param index the chosen sort order: 0 name A-Z, 1 name Z-A, 2 newest first, 3 oldest first,
	 *              4 largest first, 5 smallest first.
	 * @return the order, or null (the database's order) for an unknown index.
	 */
	public static SortOrder createSortOrder(int index) {
		switch (index) {
		case 0:
			return new SortOrder("name", true, "name", true);
		case 1:
			return new SortOrder("name", false, "name", false);
		case 2:
			return new SortOrder("modified", false, "modified", false);
		case 3:
			return new SortOrder("modified", true, "modified", true);
		case 4:
			return new SortOrder("size", false, "size", false);
		case 5:
			return new SortOrder("size", true, "size", true);
		default:
			return null;
		}
	}

	/**
	 * @return the size with its unit, e.g. "512 B", "1.5 KB", "12.3 MB".
	 */
	public static String formatFileSize(long size) {
		final String[] units = { "B", "KB", "MB", "GB", "TB" };
		if (size < 1024) {
			return size + " " + units[0];
		}
		double value = size;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("0.#").format(value) + " " + units[unit];
	}

	/**
	 * @return the part of the name after its last dot, or null when it has none.
	 */
	public static String fileGetExtension(String fileName) {
		if (fileName == null) {
			return null;
		}
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? null : fileName.substring(dot + 1);
	}

	/**
	 * @param preview true for the large icons of the details screen, false for the list icons.
	 * @return lower case file extension -> drawable id; extensions not in it take the "unknown" icon.
	 */
	public static synchronized Map<String, Integer> fileExtToResId(boolean preview) {
		if (sFileExtToResId == null) {
			sFileExtToResId = new HashMap<String, Integer>();
			sFileExtToPreviewResId = new HashMap<String, Integer>();
			for (String ext : IMAGE_EXTENSIONS) {
				sFileExtToResId.put(ext, R.drawable.scfile_image);
				sFileExtToPreviewResId.put(ext, R.drawable.scfile_preview_image);
			}
			for (String ext : MOVIE_EXTENSIONS) {
				sFileExtToResId.put(ext, R.drawable.scfile_movie);
				sFileExtToPreviewResId.put(ext, R.drawable.scfile_preview_movie);
			}
		}
		return preview ? sFileExtToPreviewResId : sFileExtToResId;
	}

	/**
	 * @return the MIME type for the extension of the file name or URL, the catch-all type when unknown.
	 */
	public static String getFileMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		if (TextUtils.isEmpty(ext)) {
			ext = fileGetExtension(Uri.parse(url).getLastPathSegment());
		}
		String type = ext == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		return type != null ? type : "*/*";
	}

	/**
	 * @return the files of the directory that pass the filter, sorted; an empty list when it can't be read.
	 */
	public static List<File> directoryContents(String dirPath, Comparator<File> comparator, FileFilter filter) {
		File[] files = new File(dirPath).listFiles(filter);
		if (files == null) {
			return new ArrayList<File>();
		}
		List<File> list = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list, comparator);
		return list;
	}

	/**
	 * @return the paths of the mounted external storages: the primary one first, then the secondary
	 *         ones that the system names in SECONDARY_STORAGE.
	 */
	public static String[] getExternalSdMountPoints() {
		List<String> mountPoints = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			mountPoints.add(Environment.getExternalStorageDirectory().getPath());
		}
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondary)) {
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (dir.isDirectory() && dir.canRead() && !mountPoints.contains(dir.getPath())) {
					mountPoints.add(dir.getPath());
				}
			}
		}
		return mountPoints.toArray(new String[mountPoints.size()]);
	}

	/**
	 * @return true when the external storage can be read; else tells the user so and returns false.
	 */
	public static boolean mediaReadable(Context context) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		Toast.makeText(context, R.string.message_media_not_readable, Toast.LENGTH_LONG).show();
		return false;
	}

	public static void setImageResource(ImageView imageView, int resId) {
		// through AQuery, which also drops a thumbnail still loading into a reused view
		new AQuery(imageView).image(resId);
	}

	/**
	 * Shows the icon of the file's type, or its thumbnail when it has one (the icon while it loads or fails).
	 */
	public static void setImageResource(ImageView imageView, String fileName, String thumbnailUrl) {
		String ext = fileGetExtension(fileName);
		Integer resId = ext == null ? null : fileExtToResId(false).get(ext.toLowerCase());
		int icon = resId != null ? resId : R.drawable.scfile_unk;
		AQuery aq = new AQuery(imageView).id(imageView); // id() sets the cache policy image(url) reads
		if (TextUtils.isEmpty(thumbnailUrl)) {
			aq.image(icon);
		} else {
			imageView.setImageResource(icon);
			aq.id(imageView).image(thumbnailUrl, true, true, 0, icon, null, 0); // id() readies AQuery's options
		}
	}

	/**
	 * Sends the link as plain text to the app the user picks.
	 *
	 * @param title   the chooser's title, may be null
	 * @param chooser true to always ask which app, false to let a default app take it
	 */
	public static void shareLink(Context context, String subject, String link, String title, boolean chooser) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, link);
		context.startActivity(chooser ? Intent.createChooser(intent, title) : intent);
	}

	/**
	 * Opens the local file in the app that views its type.
	 */
	public static void showFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), getFileMimeType(file.getName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(context)
					.setTitle(file.getName())
					.setMessage(R.string.file_view_failed)
					.setPositiveButton(R.string.button_close, null)
					.show();
		}
	}

	/**
	 * @return true on large screens, where a list and the details of its item fit side by side.
	 */
	public static boolean supportsTwoPanelsMode(Configuration config) {
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @return true when the list and the details show side by side: a large screen in landscape.
	 */
	public static boolean isInTwoPanelsMode(Configuration config) {
		return supportsTwoPanelsMode(config) && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static long[] toPrimitiveLongArray(Collection<Long> values) {
		long[] result = new long[values.size()];
		int i = 0;
		for (Iterator<Long> it = values.iterator(); it.hasNext(); i++) {
			result[i] = it.next();
		}
		return result;
	}

	public static String[] toPrimitiveStringArray(Collection<String> values) {
		return values.toArray(new String[values.size()]);
	}

	/**
	 * @return the application's version name, empty if unknown.
	 */
	public static String getVersionNumber(Context context) {
		return CommonUtils.getVersionNumber(context);
	}

	/**
	 * @return the version of the ad network's SDK, or null: the ad network is a stand-in without one.
	 */
	public static String getAdclientSdkVersion() {
		return null;
	}

	/**
	 * Hands the custom parameters (e.g. the title of the file shown) to each ad view of the view tree.
	 */
	public static void updateAdClientViewParams(Context context, View view, EpomCustomParams customParams) {
		if (view == null) {
			return;
		}
		if (view instanceof IAdClientView) {
			((IAdClientView) view).updateParams(context, view, customParams);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				updateAdClientViewParams(context, group.getChildAt(i), customParams);
			}
		}
	}

	/**
	 * @return the message of the server's error body ({@link CloudError}); else its status.
	 */
	public static String getStatusCodeExceptionMessage(Context context, HttpStatusCodeException e) {
		String body = e.getResponseBodyAsString();
		if (!TextUtils.isEmpty(body)) {
			try {
				CloudError error = new Gson().fromJson(body, CloudError.class);
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					return error.getMessage();
				}
			} catch (JsonParseException ex) {
				// not an error body of the server
			}
		}
		if (e instanceof HttpServerErrorException) {
			return context.getString(R.string.message_server_is_down);
		}
		return e.getStatusCode().value() + " " + e.getStatusText();
	}

	/**
	 * @return the ConnectivityManager.TYPE_* of the connected network, null when there is none.
	 */
	public static Integer getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : null;
	}

	/**
	 * @return whether the store's notifications may show in the system's notification bar (on unless turned off).
	 */
	public static boolean systemNotificationsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCES_KEY_SYSTEM_NOTIFICATIONS, true);
	}
}
