/*
 * Keeps one RFCOMM connection to a device's Serial Port Profile service, opened on a background
 * thread and published through the inherited input and output streams. The state goes from NONE to
 * CONNECTING, then to CONNECTED, or back to NONE on failure or disconnect. Callers learn the
 * outcome through the inherited accept and toast messages.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Serial link over an RFCOMM socket to the Serial Port Profile. Only outgoing connections are
 * made.
 */
public class CBluetoothSerialServiceClassic extends CBluetoothSerialService {

    private static final String TAG = "SerialServiceClassic";

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket mSocket;

    public CBluetoothSerialServiceClassic(Context context, Handler handler){
        super(context, handler);
    }

    /**
     * Nothing listens for incoming connections, so the state stays as it is.
     */
    @Override
    public void start(){

    }

    @Override
    public boolean isConnected(){
        return getState() == STATE_CONNECTED;
    }

    @Override
    public void disconnect(){
        // mSocket is null before any connection; closeSocket skips null.
        closeSocket(mSocket);
        setState(STATE_NONE);
    }

    /**
     * Returns at once; a thread opens the socket. If breakConnecting ended the attempt
     * meanwhile, the opened socket is closed.
     */
    @Override
    public void connect(final BluetoothDevice device){
        mCurrentDevice = device;
        setState(STATE_CONNECTING);
        new Thread(){
            @Override
            public void run(){
                BluetoothSocket socket = null;
                try{
                    // Discovery is stopped first, since a running scan slows or breaks a connect.
                    mAdapter.cancelDiscovery();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Blocks until the link is up or throws IOException.
                    socket.connect();
                    synchronized (CBluetoothSerialServiceClassic.this){
                        // If the state left CONNECTING while connect blocked, the attempt was
                        // abandoned, so this socket is closed instead of published.
                        if(mState != STATE_CONNECTING){
                            closeSocket(socket);
                            return;
                        }
                        mSocket = socket;
                        mInStream = socket.getInputStream();
                        mOutStream = socket.getOutputStream();
                        setState(STATE_CONNECTED);
                    }
                    // Sent only after the streams and the CONNECTED state are in place.
                    sendAcceptMessage();
                }catch(IOException e){
                    Log.d(TAG, "connect failed: " + e.getMessage());
                    // socket is still null if creating it threw; closeSocket skips null.
                    closeSocket(socket);
                    setState(STATE_NONE);
                    sendToastMessage("Unable to connect device");
                }
            }
        }.start();
    }

    private void closeSocket(BluetoothSocket socket){
        if(socket != null){
            try{
                socket.close();
            }catch(IOException e){
                Log.d(TAG, "close failed: " + e.getMessage());
            }
        }
    }
}
