package com.landeza.stmdfublue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

// Calls to API-level specific methods, kept apart from the activities
public final class ApiModelOutlineHelper {
    /**
     * Forwarders for API-level specific calls. Registering with a flag needs API 26, and
     * requesting permissions needs API 23, so callers must stay behind matching SDK checks.
     */
    public static Intent registerReceiver(DeviceListActivity deviceListActivity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return deviceListActivity.registerReceiver(receiver, filter, flag);
    }

    public static Intent registerReceiver(MainActivity mainActivity, BroadcastReceiver receiver, IntentFilter filter, int flag) {
        return mainActivity.registerReceiver(receiver, filter, flag);
    }

    public static void requestPermissions( DeviceListActivity deviceListActivity, String[] strings, int i) {
        deviceListActivity.requestPermissions(strings, i);
    }

    public static void requestPermissions( DownloadSettingsActivity downloadSettingsActivity, String[] strings, int i) {
        downloadSettingsActivity.requestPermissions(strings, i);
    }

    public static void requestPermissions( MainActivity mainActivity, String[] strings, int i) {
        mainActivity.requestPermissions(strings, i);
    }
}
