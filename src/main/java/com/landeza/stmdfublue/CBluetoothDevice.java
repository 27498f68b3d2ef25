/*
 * Small holder for a Bluetooth device's name, address, numeric id and active flag, built either
 * from a platform BluetoothDevice or from stored values.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothDevice;

public class CBluetoothDevice {

    private String mName;
    private String mAddress;
    private int mId;
    private boolean mIsActive;

    /**
     * Devices built from the platform object get id -1 and start inactive.
     */
    public CBluetoothDevice(BluetoothDevice device) {
        mIsActive = false;
        mName = device.getName();
        mAddress = device.getAddress();
        mId = -1;
    }

    public CBluetoothDevice(int id, String name, String address) {
        mId = id;
        mName = name;
        mAddress = address;
        mIsActive = false;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getId() {
        return mId;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }
}
