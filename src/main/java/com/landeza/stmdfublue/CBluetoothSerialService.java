/*
 * Base for serial links to a Bluetooth device: subclasses open and close the link and fill the
 * protected stream fields, while this class holds the connection state and reports it to the
 * handler given to the constructor. State changes, toast text and accept events all reach the UI
 * as handler messages. getState, setState and breakConnecting synchronize on the instance, so
 * state changes from callback threads and from callers do not interleave.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CBluetoothSerialService implements ISerialService {

    private static final String TAG = "SerialService";

    // Connection states
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    protected BluetoothDevice mCurrentDevice;
    /**
     * Default adapter, read when the object is created; Android returns null when the device has
     * no Bluetooth.
     */
    protected BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    protected Handler mHandler;
    protected Context mContext;
    protected int mState = STATE_NONE;
    protected OutputStream mOutStream;
    protected InputStream mInStream;

    public CBluetoothSerialService(Context context, Handler handler){
        mHandler = handler;
        mContext = context;
    }

    public abstract void start();
    public abstract boolean isConnected();
    public abstract void disconnect();
    public abstract void connect(BluetoothDevice device);

    /**
     * The base class always reports ready; the BLE subclass overrides this with its own readiness
     * flag.
     */
    public boolean isServiceReady(){
        return true;
    }

    /**
     * Repeated states are not reported: the handler gets MESSAGE_STATE_CHANGE with the state in arg1 only
     * when it actually changes.
     */
    protected synchronized void setState(int state){
        Log.d(TAG, "setState() " + mState + " -> " + state);
        if(mState != state){
            mState = state;
            mHandler.obtainMessage(CGeneral.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    /**
     * MESSAGE_TOAST carries the text under the TOAST key.
     */
    protected void sendToastMessage(String text){
        Message msg = mHandler.obtainMessage(CGeneral.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(CGeneral.TOAST, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * MESSAGE_ACCEPT carries no data.
     */
    protected void sendAcceptMessage(){
        mHandler.sendMessage(mHandler.obtainMessage(CGeneral.MESSAGE_ACCEPT));
    }


    public synchronized int getState(){
        return mState;
    }

    public BluetoothDevice getCurrentDevice(){
        return mCurrentDevice;
    }

    public InputStream getInputStream(){
        return mInStream;
    }

    public OutputStream getOutputStream(){
        return mOutStream;
    }

    /**
     * Cancels only a pending attempt by moving the state to STATE_NONE, which notifies the
     * handler; other states are left unchanged and no link is closed here.
     */
    public synchronized void breakConnecting(){
        if(mState == STATE_CONNECTING){
            setState(STATE_NONE);
        }
    }

}
