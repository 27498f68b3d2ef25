/*
 * Formats a device as its name and address on two separate lines.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothDevice;

public class CBluetoothMisc {

    public static String getBluetoothDeviceString(BluetoothDevice device){
        return device.getName() + "\n" + device.getAddress();
    }
}
