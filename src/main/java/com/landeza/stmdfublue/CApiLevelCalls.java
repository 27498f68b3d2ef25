/*
 * Forwards broadcast-receiver registration and runtime permission requests to the activity passed
 * in, with arguments unchanged; each method is a single call with no checks or state of its own.
 */
package com.landeza.stmdfublue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

// Calls to API-level specific methods, kept apart from the activities
public final class CApiLevelCalls {
    /**
     * The registerReceiver overload that takes flags exists from API 26; the returned Intent is
     * the sticky broadcast matching the filter, if any.
     */
    public static Intent registerReceiver(DeviceListActivity deviceListActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return deviceListActivity.registerReceiver(receiver, filter, flags);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return mainActivity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Activity.requestPermissions exists from API 23; the answer arrives later in the activity's
     * onRequestPermissionsResult with this requestCode.
     */
    public static void requestPermissions( DeviceListActivity deviceListActivity, String[] permissions, int requestCode) {
        deviceListActivity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions( DownloadSettingsActivity downloadSettingsActivity, String[] permissions, int requestCode) {
        downloadSettingsActivity.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions( MainActivity mainActivity, String[] permissions, int requestCode) {
        mainActivity.requestPermissions(permissions, requestCode);
    }
}
