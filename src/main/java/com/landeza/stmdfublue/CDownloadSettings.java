/*
 * Holds the download options: the full-memory flag, a file path, an optional document Uri, the
 * file format and an address range. They are read from the default SharedPreferences once, when
 * getInstance first builds the single instance. Setters change only the in-memory values, and save
 * writes them back.
 */
package com.landeza.stmdfublue;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class CDownloadSettings {

    private static  final String KEY_PREF_IS_FULL_MEMORY = "DownloadSettings.IsFullMemory";
    private static  final String KEY_PREF_FILE_PATH =       "DownloadSettings.FilePath";
    private static  final String KEY_PREF_FILE_URI  =       "DownloadSettings.FileUri";
    private static  final String KEY_PREF_FILE_FORMAT =     "DownloadSettings.FileFormat";
    /**
     * These strings are the stored key names. If one changes, load can no longer find the saved
     * value and falls back to the default.
     */
    private static  final String KEY_PREF_ADDRESS_FROM =    "DownloadSettings.AdrdessFrom";
    private static  final String KEY_PREF_ADDRESS_TO =      "DownloadSettings.AdrdessTo";

    private static  final String DEF_FILE_PATH = "/sdcard/stmdfublue/downloads/1.hex";

    private boolean mIsFullMemory = true;
    private String  mFilePath;
    private Uri     mFileUri;
    private int     mFileFormat;
    private long    mAddressFrom;
    private long    mAddressTo;

    private static  CDownloadSettings   sDownloadSettings;

//-------------------------------------------------------------------------------------------------

    private CDownloadSettings () {
        // load runs only here, so the values reflect the preferences at the first getInstance
        // call.
        load ();
    }

//-------------------------------------------------------------------------------------------------
// instance of singleton

    public static CDownloadSettings getInstance () {
        if (sDownloadSettings == null)
            sDownloadSettings = new CDownloadSettings();

        return sDownloadSettings;
    }

//-------------------------------------------------------------------------------------------------

    private void load () {
        SharedPreferences   sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CGeneral.context);

        // With nothing stored yet, the defaults are full memory true, format FILE_FORMAT_HEX and
        // the range 0x08000000 to 0x08001000.
        mIsFullMemory =     sharedPreferences.getBoolean(KEY_PREF_IS_FULL_MEMORY, true);
        mFilePath =         sharedPreferences.getString(KEY_PREF_FILE_PATH,DEF_FILE_PATH);
        mFileFormat =       sharedPreferences.getInt(KEY_PREF_FILE_FORMAT,CGeneral.FILE_FORMAT_HEX);
        mAddressFrom =      sharedPreferences.getLong(KEY_PREF_ADDRESS_FROM,0x08000000);
        mAddressTo =        sharedPreferences.getLong(KEY_PREF_ADDRESS_TO,0x08001000);

        // The Uri is restored only when CGeneral.isSafUse is true and the key exists. Otherwise,
        // or when parsing throws, mFileUri stays null.
        if (CGeneral.isSafUse && sharedPreferences.contains(KEY_PREF_FILE_URI)) {
            final String uriString = sharedPreferences.getString(KEY_PREF_FILE_URI, null);
            if (uriString != null) {
                try {
                    mFileUri = Uri.parse(uriString);
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    }

//-------------------------------------------------------------------------------------------------
// saving

    public  void save () {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CGeneral.context).edit();

        editor.putBoolean(KEY_PREF_IS_FULL_MEMORY, mIsFullMemory);
        editor.putString(KEY_PREF_FILE_PATH, mFilePath);
        editor.putInt(KEY_PREF_FILE_FORMAT, mFileFormat);
        editor.putLong(KEY_PREF_ADDRESS_FROM, mAddressFrom);
        editor.putLong(KEY_PREF_ADDRESS_TO, mAddressTo);
        // A null Uri is not written, so any Uri saved earlier stays in the preferences, and load
        // brings it back when SAF use is on.
        if (mFileUri != null)
            editor.putString(KEY_PREF_FILE_URI, mFileUri.toString());
        // commit writes synchronously before returning.
        editor.commit();
   }

//-------------------------------------------------------------------------------------------------
// parameters

        public void setIsFullMemory (boolean IsFullMemory){
        // Like every setter here, this changes only the in-memory value. save must be called for
        // the change to persist.
        mIsFullMemory = IsFullMemory;
    }
    public boolean isFullMemory () {
        return mIsFullMemory;
    }

    public void setFilePath (String FilePath){
        mFilePath = FilePath;
    }

    public String getFilePath () {
        return mFilePath;
    }

    public void setFileUri (Uri FileUri){
        mFileUri = FileUri;
    }

    public Uri getFileUri () {
        return mFileUri;
    }

    public void setFileFormat (int FileFormat) {
            mFileFormat = FileFormat;
    }

    public int getFileFormat () {
            return mFileFormat;
    }

    public long getAddressFrom () {
        return mAddressFrom;
    }

    public long getAddressTo () {
        return mAddressTo;
    }

    public void setAddressFrom (long Address) {
        mAddressFrom = Address;
    }

    public void setAddressTo (long Address) {
        mAddressTo = Address;
    }
}
