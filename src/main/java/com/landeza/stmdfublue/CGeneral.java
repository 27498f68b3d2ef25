/*
 * Holds app-wide static state and constants: message and key identifiers, file format and
 * Bluetooth mode codes, and the shared Context and Resources. The resources and context fields
 * must be assigned before getResString is called or the first BLE check runs, because both read
 * them. The BLE check runs once and its result is cached. setCurrentBluetoothMode consults it, so
 * the stored mode falls back to Classic on devices without BLE. A counter tracks how many non-main
 * activities are running.
 */
package com.landeza.stmdfublue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

public class CGeneral {
    public static final String APP_TAG = "StmDfuBlue";

    // Message types
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_ACCEPT = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Message data keys
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // bluetooth modes
    public static final int BLUETOOTH_MODE_NONE = 0;
    public static final int BLUETOOTH_MODE_CLASSIC = 1;
    public static final int BLUETOOTH_MODE_BLE = 2;

    public static String lastConnectedBluetoothDeviceString;

    public static final boolean FREE_COUPONS_ENABLE = true;

    public static final String APP_NAME = "StmDfuBlue";

    private static boolean mIsBleSupported;
    private static boolean mIsBleChecked;
    private static int mCurrentBluetoothMode = BLUETOOTH_MODE_CLASSIC;

    private static int mNonMainActivityCount;

    public static Resources resources;
    public static Context context;

    public static final int FILE_FORMAT_HEX = 0;
    public static final int FILE_FORMAT_SREC = 1;
    public static final int FILE_FORMAT_BIN = 2;
    public static final int FILE_FORMAT_DFUSE = 3;

    /**
     * Set to true by checkSafUse on Android 11 (API level 30) and later; nothing here resets it to
     * false.
     */
    public static boolean isSafUse;

    public static void checkSafUse() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            isSafUse = true;
        }
    }

    public static String getResString(int id) {
        return resources.getString(id);
    }

    public static int  getCurrentBluetoothMode() {
        return mCurrentBluetoothMode;
    }

    /**
     * Example: requesting BLUETOOTH_MODE_BLE on a device without BLE stores BLUETOOTH_MODE_CLASSIC
     * instead.
     */
    public static void setCurrentBluetoothMode(int mode) {
        if (isBleSupported()) {
            mCurrentBluetoothMode = mode;
        } else {
            mCurrentBluetoothMode = BLUETOOTH_MODE_CLASSIC;
        }
    }

    /**
     * Marks the check as done before querying the package manager, so the result is computed only
     * once per process.
     */
    private static void checkBle() {
        mIsBleChecked = true;

        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && !PERMANENT_DISABLE_BLE) {
            // Android BLE is available on this device.
            mIsBleSupported  = true;
        } else {
            // Android BLE is unavailable on this device.
            mIsBleSupported  = false;
        }

    }

    public static boolean isBleSupported() {
        if (!mIsBleChecked) {
            checkBle();
        }

        return mIsBleSupported;
    }

    /**
     * Any value other than Classic or BLE, including BLUETOOTH_MODE_NONE, yields Unknown.
     */
    public static String getBluetoothModeString(int mode) {
        String str;
        switch (mode) {
            case BLUETOOTH_MODE_CLASSIC:
                str = "Classic";
                break;

            case BLUETOOTH_MODE_BLE:
                str = "Low Energy";
                break;

            default:
                str = "Unknown";
                break;
        }

        return str;
    }

    public static String getCurrentBluetoothModeString() {
        return getBluetoothModeString(mCurrentBluetoothMode);
    }

    /**
     * Start and stop calls must be paired; isNonMainActivityStarted is true while more starts than
     * stops have been registered.
     */
    public static void regNonMainActivityStart() {
        mNonMainActivityCount++;
    }

    public static void regNonMainActivityStop() {
        mNonMainActivityCount--;
    }

    public static boolean isNonMainActivityStarted() {
        return (mNonMainActivityCount > 0);
    }


    private final static boolean PERMANENT_DISABLE_BLE = false;

}
