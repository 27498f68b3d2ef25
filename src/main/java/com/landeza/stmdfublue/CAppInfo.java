/*
 * Holds the app's licence state (unlimited flag, remaining permitted uploads, total uploads and a
 * random app id) in one lazily created singleton backed by SharedPreferences. init must be called
 * with the preferences before any mutator, because it is the only place mPref is assigned; it
 * loads saved values or keeps the defaults of 25 left and not unlimited. Each mutator updates the
 * field first and then writes it with apply, so readers see the new value at once while the disk
 * write completes in the background. The static helpers build device and version strings.
 */
package com.landeza.stmdfublue;

import android.content.SharedPreferences;
import android.os.Build;

import java.security.MessageDigest;
import java.util.UUID;

public class CAppInfo {

    private static CAppInfo sAppInfo;

    private static final boolean DEFAULT_UNLIMITED = false;
    private static final int DEFAULT_PERMITTED_LEFT = 25;
    private static final int PERMITTED_LEFT_LOW_LEVEL = 5;
    public static final String APP_PREF_UNLIMITED = "app_unlimited";
    public static final String APP_PREF_PERMITTED_LEFT = "app_permitted_left";
    public static final String APP_PREF_LOAD_COUNT = "app_load_count";
    public static final String APP_PREF_APP_ID = "app_app_id";
    private static final int APP_CODE = 2;

    private boolean mUnlimited;
    private int mPermittedUploadLeft;
    private int mUploadCount;
    private int mAppId;
    private SharedPreferences mPref;

    private CAppInfo() {
        mUnlimited = DEFAULT_UNLIMITED;
        mPermittedUploadLeft = DEFAULT_PERMITTED_LEFT;
        mUploadCount = 0;
        mAppId = 0;
    }

    public static CAppInfo getInstance() {
        if (sAppInfo == null)
            sAppInfo = new CAppInfo();
        return sAppInfo;
    }

    public void init(SharedPreferences pref) {
        mPref = pref;
        mUnlimited = mPref.getBoolean(APP_PREF_UNLIMITED, DEFAULT_UNLIMITED);
        mUploadCount = mPref.getInt(APP_PREF_LOAD_COUNT, 0);
        mPermittedUploadLeft = mPref.getInt(APP_PREF_PERMITTED_LEFT, DEFAULT_PERMITTED_LEFT);
        // The default here is never used because the key is known to exist; on a first run an id
        // is generated and persisted instead, so the same id survives later launches.
        if (mPref.contains(APP_PREF_APP_ID)) {
            mAppId = mPref.getInt(APP_PREF_APP_ID, 0xBEDA00);
        } else {
            setAppId(generateAppId());
        }
    }

    public boolean isUnlimited() {
        return mUnlimited;
    }

    /**
     * Unlimited users are never low; otherwise the comparison is strict, e.g. 4 left is low and 5
     * is not.
     */
    public boolean isPermittedUploadLeftLow() {
        if (isUnlimited()) return false;
        return mPermittedUploadLeft < PERMITTED_LEFT_LOW_LEVEL;
    }

    public int getUploadCount() {
        return mUploadCount;
    }

    public int getPermittedUploadLeft() {
        return mPermittedUploadLeft;
    }

    /**
     * Pre-increment and pre-decrement store the new values, e.g. 0 uploads and 25 left become 1
     * and 24; when unlimited, only the upload count changes.
     */
    public void incUploadCount() {
        SharedPreferences.Editor edit = mPref.edit();
        edit.putInt(APP_PREF_LOAD_COUNT, ++mUploadCount);
        if (!isUnlimited()) {
            edit.putInt(APP_PREF_PERMITTED_LEFT, --mPermittedUploadLeft);
        }
        edit.apply();
    }

    private void addUploading(int value) {
        SharedPreferences.Editor edit = mPref.edit();
        mPermittedUploadLeft += value;
        edit.putInt(APP_PREF_PERMITTED_LEFT, mPermittedUploadLeft);
        edit.apply();
    }

    /**
     * Adds the negative of the current count, e.g. 7 + (-7) leaves 0.
     */
    public void zeroPermittedUploadLeft() {
        addUploading(-mPermittedUploadLeft);
    }

    public void add100Uploading() {
        addUploading(100);
    }

    /**
     * Grants the low-level threshold amount, 5 uploads.
     */
    public void addFreeUploading() {
        addUploading(PERMITTED_LEFT_LOW_LEVEL);
    }

    public void setUnlimited() {
        SharedPreferences.Editor edit = mPref.edit();
        mUnlimited = true;
        edit.putBoolean(APP_PREF_UNLIMITED, mUnlimited);
        edit.apply();
    }

    public int getAppId() {
        return mAppId;
    }

    public void setAppId(int v) {
        mAppId = v;
        SharedPreferences.Editor edit = mPref.edit();
        edit.putInt(APP_PREF_APP_ID, mAppId);
        edit.apply();
    }

    /**
     * Hashes a random UUID string with SHA-256 and packs the first four digest bytes into an int
     * through CTools.getDWORDFromBytes; if the digest cannot be built, the fixed starting value is
     * returned.
     */
    private static int generateAppId() {
        int res = 0x10BEDA01;
        String code = UUID.randomUUID().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(code.getBytes());
            if (hash.length >= 4) {
                res = CTools.getDWORDFromBytes(hash, 0);
            }
        } catch (Exception ex) {
        }
        return res;
    }

    public static String getModelName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        String name;
        // Avoids naming the maker twice: manufacturer Acme with model Acme X1 gives Acme X1, and
        // with model X1 it also gives Acme X1. The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            name = model;
        } else {
            name = manufacturer + " " + model;
        }
        return "Device name: " + name;
    }

    public static String getAndroidVersion() {
        final String release = Build.VERSION.RELEASE;
        final int sdkVersion = Build.VERSION.SDK_INT;
        return "Android version: " + sdkVersion + " (" + release + ")";
    }

    public static String getApplicationVersion() {
        return "Application version: 1.29G";
    }

    public int getAppCode() {
        return APP_CODE;
    }
}
