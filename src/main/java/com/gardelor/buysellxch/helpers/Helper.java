/*
 * Groups static utilities: locating and seeding the app's SQLite file from the bundled asset, MD5
 * hex signatures, fixed-pattern number and date formatting, and choosing a storage folder.
 * checkIfDBExists and copyDBFromAssets use the same databases folder and file name, so a caller
 * can check first and copy only when the file is missing.
 */
package com.gardelor.buysellxch.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class to provide common methods
 */
public class Helper {

    private static final String TAG = "SVS";

    public static boolean checkIfDBExists(Context c) {
        // mkdir creates the databases folder under the app's files directory if needed, so
        // checking has that side effect even when the file is absent.
        File folder = new File(c.getFilesDir().getPath(), "databases");
        folder.mkdir();
        File outFileName = new File(folder, "mrudeals_v1.sqlite");

        return outFileName.exists();
    }

    public static void copyDBFromAssets(Context c) throws IOException {
        // Open your local db as the input stream
        InputStream myInput = c.getAssets().open("mrudeals.sqlite");

        // Path to the just created empty db
        File folder = new File(c.getFilesDir().getPath(), "databases");
        folder.mkdir();
        File outFileName = new File(folder, "mrudeals_v1.sqlite");

        // createNewFile does nothing if the file already exists; the FileOutputStream below then
        // truncates it, so an existing database is overwritten.
        outFileName.createNewFile();
        if (!outFileName.exists())
            Log.i(TAG, "mrudeals_v1.sqlite not created ");
        else
            Log.i(TAG, "mrudeals_v1.sqlite created " + outFileName.getPath());

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(
                outFileName.getAbsolutePath());

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[8192];
        int length;
        // read returns -1 at end of stream, which ends the loop; each chunk writes only the length
        // bytes actually read.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }


    /**
     * Method to create the md5 signature for the given string
     *
     * @param s The string
     * @return The generated md5 signature for the string
     */

    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes uses the platform's default charset, so non-ASCII input hashes according to
            // that encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255, and the loop pads single
                // digits, e.g. 0x0A gives "a" then "0a", so 16 digest bytes always yield 32 hex
                // characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then get an empty string, not null.
        return "";
    }

    public static String getFormattedCurrency(final double d) {
        // Always two decimals and no grouping separator, e.g. 5 gives "5.00" and 1234.5 gives
        // "1234.50"; the decimal mark follows the default locale.
        DecimalFormat df = new DecimalFormat("#0.00");
        return df.format(d);
    }

    public static String getFormattedDate(final String format, final Date d) {
        String result = null;
        // A null format or date yields null rather than an exception; formatting uses the default
        // locale and time zone.
        if (format != null && d != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            result = formatter.format(d);
        }
        return result;
    }

    public static String getFormattedDate(final Date d) {
        return getFormattedDate("yyyy-MM-dd HH:mm:ss", d);
    }

    /**
     * longDate is milliseconds since the epoch.
     */
    public static String getFormattedDate(long longDate) {
        return getFormattedDate(new Date(longDate));

    }

    public static Date getDateFromString(final String dateFormat, String strDate) {
        Date newDate = null;

        if (strDate != null && dateFormat != null) {
            SimpleDateFormat df = new SimpleDateFormat(dateFormat);
            try {
                // An unparsable string is swallowed and null returned, so null means either
                // missing input or bad text.
                newDate = df.parse(strDate);
            } catch (ParseException e) {
            }
        }

        return newDate;
    }


    public static Date getDateFromString(String strDate) {
        return getDateFromString("yyyy-MM-dd HH:mm:ss", strDate);
    }

    public static String getStoragePath(Context c) {
        String path = null;
        String foldername = "mru";
        File folder;
        // External storage is used only when it is mounted; otherwise the mru folder goes under
        // internal files. A plain file at that path is deleted and replaced by a folder, and the
        // path is returned even if mkdirs fails.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            folder = new File(Environment.getExternalStorageDirectory(), foldername);
            if (folder.exists()) {
                if (folder.isFile()) {
                    folder.delete();
                    folder.mkdirs();
                }
            } else {
                folder.mkdirs();
            }
            path = folder.getAbsolutePath();
        } else {
            folder = new File(c.getFilesDir(), foldername);
            if (folder.exists()) {
                if (folder.isFile()) {
                    folder.delete();
                    folder.mkdirs();
                }
            } else {
                folder.mkdirs();
            }
            path = folder.getAbsolutePath();
        }
        return path;
    }


}
