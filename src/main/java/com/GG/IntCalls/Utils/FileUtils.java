/*
 * Builds file paths under external storage. It creates a sanitized subfolder and returns either
 * the recorder log path or a timestamped .wav name. When external storage is not writable, the
 * folder is null and both name builders return an empty string, so callers must check for "".
 */
package com.GG.IntCalls.Utils;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class FileUtils {
  private static final String TAG = "FileUtils";

  public FileUtils() {
  }

  public static File getRecordFile(String filepath) {
    File out = new File(filepath);

    Log.d(TAG, "Out dir " + out.getAbsolutePath());
    return out;

  }

  public static String getLogFileName() {
      // Uses the same folder as the recordings only when callers pass "CallRecorder" as subDir.
      File folder = getStorageSubFolder("CallRecorder");

      String file_name = "";
      if (folder != null) {
          file_name = folder.getAbsoluteFile() + File.separator + "log.txt";
      }
      return file_name;
  }

  public static String getRecordFileName(String subDir, String from) {
    File dir = getStorageSubFolder(subDir);
    String file_name = "";
    if (dir != null) {
      Date date = new Date();
      // The name is the sanitized caller id, an underscore, then month-day-year and
      // hour-minute-second, so "a.b c" becomes "a_b_c_" followed by the timestamp and ".wav".
      file_name = dir.getAbsoluteFile() + File.separator + sanitizeForFile(from) + "_" + DateFormat.format("MM-dd-yy_kkmmss", date) + ".wav";
    }

    return file_name;
  }
  
  /**
   * Returns null when the storage root is not writable; the else branch only logs the storage
   * state and leaves out as null.
   */
  public static File getStorageSubFolder(String subDir) {
    File out = null;
    File dir = Environment.getExternalStorageDirectory();

    if (dir.canWrite()) {

      out = new File(dir.getAbsolutePath() + File.separator + sanitizeForFile(subDir));
      if (!out.exists()) {
        out.mkdirs();
        Log.d(TAG, "Create directory " + out.getAbsolutePath());
      }

    } else {
      String mExternalStorageState;
      mExternalStorageState = Environment.getExternalStorageState();

      Log.d(TAG, "getExternalStorageState state is " + mExternalStorageState);

      if (Environment.MEDIA_MOUNTED.equals(mExternalStorageState)) {
        // We can read and write the media
      } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(mExternalStorageState)) {
        // We can only read the media
      } else {
        // Something else is wrong. It may be one of many other states, but all we need
        // to know is we can neither read nor write
      }

    }

    return out;

  }

  /**
   * Replaces each dot, backslash, angle bracket, colon, semicolon, space, double quote, apostrophe
   * and asterisk with an underscore, one for one.
   */
  public static String sanitizeForFile(String arg) {
    return arg.replaceAll("[\\.\\\\<>:; \"'\\*]", "_");
  }

}
