package com.pribetro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.lanvilor.libclient.R;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Utility methods.
 */
public class CommonUtils {

    private static Logger sLogger = null;
    private static Logger sTrackingLogger = null;
    private static FileHandler sLoggerFileHandler = null;

    /**
     * Calculates message digest.
     *
     * @param md message digest object.
     * @return hex representation of the message digest.
     */
    public static String digestToHexString(final MessageDigest md) {
        final byte messageDigest[] = md.digest();
        final StringBuilder hexString = new StringBuilder();
        for (final byte messageDigestByte : messageDigest) {
            if ((messageDigestByte & 0xff) <= 0x0F) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString(0xFF & messageDigestByte));
        }
        return hexString.toString();
    }

    /**
     * Checks by file extension whether the file might have a preview.
     *
     * @param name Remote file name
     * @return true if file might have a preview, false otherwise.
     */
    public static boolean itemMightHavePreview(final String name) {
        final String n = name.toLowerCase();
        return    n.endsWith(".3gp")  || n.endsWith(".mov")  || n.endsWith(".avi")
               || n.endsWith(".mp4")  || n.endsWith(".mpeg") || n.endsWith(".mpg")
               || n.endsWith(".flv")  || n.endsWith(".m2ts") || n.endsWith(".webm")
               || n.endsWith(".asf")  || n.endsWith(".wmv")  || n.endsWith(".mkv")
               || n.endsWith(".bmp")  || n.endsWith(".dwg")  || n.endsWith(".gif")
               || n.endsWith(".jpg")  || n.endsWith(".jpeg") || n.endsWith(".png")
               || n.endsWith(".psd")  || n.endsWith(".tif")  || n.endsWith(".tiff");
    }

    /**
     * Returns version name of the application.
     *
     * @param ctx Context used to get PackageManager.
     * @return Version name if no exception is thrown, empty string otherwise.
     */
    public static String getVersionNumber(final Context ctx) {
        String result = "";
        final PackageManager packageManager = ctx.getPackageManager();
        if (packageManager != null) {
            try {
                final PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
                result = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing.
            }
        }
        return result;
    }

    /**
     * Returns application ID followed by the version name.
     *
     * @param ctx Context used to get PackageManager.
     * @return Application ID.
     */
    public static String getAppId(final Context ctx) {
        return ctx.getString(R.string.app_id) + getVersionNumber(ctx);
    }

    /**
     * Returns logger object.
     *
     * @param context Context used to get external file directory.
     * @return Logger object.
     */
    public static Logger getLogger(final Context context) {
        if (sLogger == null || sLoggerFileHandler == null) {
            sLogger = Logger.getLogger(getAppId(context));
            try {
                sLoggerFileHandler = new FileHandler(getLogFilePath(context), 2 * 1024 * 1024, 1, true);
                sLogger.addHandler(sLoggerFileHandler);
            } catch (IOException e) {
                // Ignore.
            }
        }
        return sLogger;
    }

    /**
     * Returns tracking logger object.
     *
     * @param context Context used to get external file directory.
     * @return Tracking logger object.
     */
    public static Logger getTrackingLogger(final Context context) {
        if (sTrackingLogger == null || sTrackingLogger.getHandlers().length == 0) {
            sTrackingLogger = Logger.getAnonymousLogger();

            try {
                final FileHandler trackingFileHandler = new FileHandler(getTrackingLogFilePath(context), 60 * 1024, 1, true);
                trackingFileHandler.setFormatter(new TrackingFormatter());
                sTrackingLogger.addHandler(trackingFileHandler);
            } catch (IOException e) {
                // Ignore.
            }
        }
        return sTrackingLogger;
    }

    /**
     * Returns path to regular log file.
     */
    public static String getLogFilePath(final Context context) throws IOException {
        return getLogFileDirPath(context) + File.separator + "log.txt";
    }

    /**
     * Returns path to tracker log file.
     */
    public static String getTrackingLogFilePath(final Context context) throws IOException {
        return getLogFileDirPath(context) + File.separator + "tracker_log.txt";
    }

    /**
     * Returns directory where log file resides.
     */
    public static String getLogFileDirPath(final Context context) throws IOException {
        File logDirFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            logDirFile = context.getExternalFilesDir(null);
        } else {
            logDirFile = getExternalFilesDir(context);
        }
        if (logDirFile == null) {
            throw new IOException("Storage directory not accessible.");
        }
        return logDirFile.getAbsolutePath();
    }

    private static File getExternalFilesDir(final Context context) {
        final String packageName = context.getPackageName();
        final File externalPath = Environment.getExternalStorageDirectory();
        return new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
    }

    /**
     * Shifts the given date by the default time zone offset and formats it with the given format.
     * Returns an empty string on failure.
     */
    public static String getDateCurrentTimeZone(Date utcDate, DateFormat dateFormat) {
        String result = "";
        try {
            final Calendar calendar = Calendar.getInstance();
            final TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(utcDate.getTime());
            calendar.add(Calendar.MILLISECOND,
                         tz.getOffset(calendar.getTimeInMillis()));

            result = dateFormat.format(calendar.getTime());
        } catch (Exception e) {
            // Do nothing.
        }

        return result;
    }

    /**
     * Formatter for tracking log. Prefixes each message with the current UTC time as "yyyy-MM-dd HH:mm:ss".
     */
    private static class TrackingFormatter extends Formatter {
        @Override
        public String format(LogRecord record) {
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(utc);
            final String dateString = dateFormat.format(new Date(System.currentTimeMillis()));
            return dateString + " - " + record.getMessage() + "\n";
        }
    }
}
