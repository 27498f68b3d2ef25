/*
 * Keeps two in-memory lists of remembered Bluetooth devices, one for classic and one for BLE, that
 * mirror rows of a devices table in the helper's writable database. loadDeviceListsFromDatabase
 * rebuilds both lists, most recently used first, and acceptDevice records a device that was just
 * used and appends new ones to the matching list. The access column works as a recency counter:
 * each accepted device gets the current table maximum plus one. The getters hand out the live
 * lists, which reloads clear and refill in place.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class CBluetoothDeviceManager {

    /**
     * Codes stored in the dev_type column; they pick which list and which rows a device belongs
     * to.
     */
    public final static int BLUETOOTH_DEVICE_TYPE_CLASSIC = 1;
    public final static int BLUETOOTH_DEVICE_TYPE_BLE = 2;

    private ArrayList<CBluetoothDevice> mDeviceListClassic = new ArrayList<>();
    private ArrayList<CBluetoothDevice> mDeviceListBle = new ArrayList<>();
    /**
     * Lock held around the write transaction in acceptDevice and the list append that follows it.
     */
    private Object mDatabaseAccessToken = new Object();
    private SQLiteDatabase mDB;
    private static CBluetoothDeviceManager sBluetoothDeviceManager = null;

    private CBluetoothDeviceManager(){
        mDB = CDatabaseHelper.getInstance().getWritableDatabase();
        init();
    }

    public static CBluetoothDeviceManager getInstance(){
        if(sBluetoothDeviceManager == null){
            sBluetoothDeviceManager = new CBluetoothDeviceManager();
        }
        return sBluetoothDeviceManager;
    }

    public ArrayList<CBluetoothDevice> getDeviceListClassic(){
        return mDeviceListClassic;
    }

    public ArrayList<CBluetoothDevice> getDeviceListBle(){
        return mDeviceListBle;
    }

    public void init(){

    }

    /**
     * Empties the list and refills it with rows of one type in descending access order, so index 0
     * is the device accepted last; with no rows the list stays empty. Rows with access 3, 7 and 5
     * are added as 7, 5, 3.
     */
    private void fillListFromDataBase(ArrayList<CBluetoothDevice> list, int devType){
        list.clear();
        String type = Integer.toString(devType);
        String query = "SELECT * FROM devices WHERE dev_type=" + type + " ORDER BY access DESC";
        Cursor cursor = mDB.rawQuery(query, null);
        if(cursor.moveToFirst()){
            int idColIndex = cursor.getColumnIndex("id");
            int nameColIndex = cursor.getColumnIndex("name");
            int addressColIndex = cursor.getColumnIndex("address");
            do{
                int id = cursor.getInt(idColIndex);
                String name = cursor.getString(nameColIndex);
                String address = cursor.getString(addressColIndex);
                CBluetoothDevice device = new CBluetoothDevice(id, name, address);
                list.add(device);
            }while(cursor.moveToNext());
        }
        cursor.close();
    }

    private CBluetoothDevice findDeviceByAddress(ArrayList<CBluetoothDevice> list, String address){
        for(CBluetoothDevice device: list){
            if(device.getAddress().equals(address) ){
                return device;
            }
        }
        return null;
    }

    /**
     * MAX over an empty table yields one NULL row, so the result is 0 and the first device gets
     * access 1.
     */
    private int getLastAccess(){
        int result = 0;
        Cursor cursor = mDB.rawQuery("SELECT MAX(access) FROM devices", null);
        if (cursor.moveToFirst()){
            if (!cursor.isNull(0)) {
                result = cursor.getInt(0);
            }
        }
        cursor.close();
        return result;
    }

    public void loadDeviceListsFromDatabase(){
        fillListFromDataBase(mDeviceListClassic, BLUETOOTH_DEVICE_TYPE_CLASSIC);
        fillListFromDataBase(mDeviceListBle, BLUETOOTH_DEVICE_TYPE_BLE);
    }


    /**
     * Types other than the two constants return before any database access. A device already
     * listed (matched by address) gets an UPDATE on its stored id, otherwise a row is inserted;
     * either way access becomes maximum + 1, e.g. 8 when the highest is 7, so it sorts first on
     * the next load.
     */
    public void acceptDevice(BluetoothDevice deviceNew, int type){
        Log.d(CGeneral.APP_TAG, "CBluetoothDeviceManager. acceptDevice");
        ArrayList<CBluetoothDevice> devicesList;
        if(type == BLUETOOTH_DEVICE_TYPE_CLASSIC){
            devicesList = mDeviceListClassic;
        }else if(type == BLUETOOTH_DEVICE_TYPE_BLE){
            devicesList = mDeviceListBle;
        }else{
            return;
        }
        CBluetoothDevice device = findDeviceByAddress(devicesList, deviceNew.getAddress());

        String query;
        Object[] args;
        int access = getLastAccess() + 1;
        synchronized(mDatabaseAccessToken){
            mDB.beginTransaction();
            if(device == null){
                query = "INSERT INTO devices (name,address,dev_type,access)"
                        + " VALUES (?,?,"
                        + Integer.toString(type) + "," + Integer.toString(access) + ")";
                args = new Object[]{deviceNew.getName(), deviceNew.getAddress()};
            }else{
                query = "UPDATE devices SET ";
                args = new Object[0];
                // With a null name the SET clause holds only access, args stays empty and the
                // stored name is kept.
                if(deviceNew.getName() != null) {
                    query += "name = ?,";
                    args = new Object[]{deviceNew.getName()};
                }
                query += "access = " + Integer.toString(access) + " WHERE id = ";
                query += Integer.toString(device.getId());
            }
            mDB.execSQL(query, args);
            mDB.setTransactionSuccessful();
            mDB.endTransaction();

            // Only a newly inserted device is added in memory, at the end of the list rather than
            // the front where a reload puts it; an existing entry keeps its position and old field
            // values.
            if(device == null){
                devicesList.add(new CBluetoothDevice(deviceNew));
            }
        }
    }

    /**
     * Removes the row matching both id and type; the in-memory lists keep the device until the
     * next loadDeviceListsFromDatabase.
     */
    public void removeDevice(int id, int type){
        String sql = "DELETE FROM devices WHERE id=" + Integer.toString(id) + " AND dev_type=" + Integer.toString(type);
        mDB.beginTransaction();
        mDB.execSQL(sql);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
    }
}
