/*
 * Provides the serial service over a BLE GATT link. connect opens a GATT client; the callback then
 * discovers one of two recognised services, picks its read and write characteristics, requests a
 * larger MTU and, once the MTU reply arrives, enables notifications and marks the service ready.
 * Notifications are queued by CBleReader and drained through its InputStream, while bytes written
 * to CBleWriter's OutputStream are sent by a background thread in chunks of at most mMtu bytes,
 * each waiting up to 100 ms for the write acknowledgement. The writer thread starts at
 * construction and keeps running regardless of connection state.
 */
package com.landeza.stmdfublue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

public class CBluetoothSerialServiceBLE extends CBluetoothSerialService {

    private static final String TAG = "SerialServiceBLE";

    private static final UUID BLUETOOTH_LE_CC254X_SERVICE =
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID BLUETOOTH_LE_CC254X_CHAR_RW =
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // Microchip transparent UART service
    private static final UUID BLUETOOTH_LE_MICROCHIP_SERVICE =
            UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    // Note that RX is used as both a read and write.
    private static final UUID BLUETOOTH_LE_MICROCHIP_CHAR_RW =
            UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    // TX is exclusively a write.
    private static final UUID BLUETOOTH_LE_MICROCHIP_CHAR_W =
            UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");

    // Client characteristic configuration descriptor: enables notifications on the device side
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int SERVICE_TYPE_UNKNOWN = 0;
    private static final int SERVICE_TYPE_CC254X = 1;
    private static final int SERVICE_TYPE_MICROCHIP = 2;

    /**
     * Set on GATT callback threads and read by callers and the writer thread, so these flags are
     * volatile.
     */
    private volatile boolean mConnected = false;
    private volatile boolean mIsServiceReady = false;
    /**
     * Largest payload per write: 20 until onMtuChanged, then the reported MTU minus the 3-byte ATT
     * header, e.g. 512 gives 509.
     */
    private volatile int mMtu = 20;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Both stay null until a recognised service is found; for CC254X they refer to the same
     * characteristic.
     */
    private BluetoothGattCharacteristic mReadChar;
    private BluetoothGattCharacteristic mWriteChar;
    private CBleWriter mWriter = new CBleWriter();
    private CBleReader mReader;
    private int mServiceType = SERVICE_TYPE_UNKNOWN;


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        private void logInfo(String msg){
            Log.d(TAG, msg);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            logInfo("onConnectionStateChange. " + "Status = " + Integer.toString(status) +
                    ", State = " + Integer.toString(newState));
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // A report of the state already held is ignored, so service discovery starts once
                // per new link.
                if (((newState == BluetoothProfile.STATE_CONNECTED) == mConnected)) {
                    return;
                }
                mConnected = (newState == BluetoothProfile.STATE_CONNECTED);
                logInfo(mConnected? " Connected": " Disconnected");
                if(mConnected){ //if connected, discover services
                    gatt.discoverServices();
                }
                // Profile states map onto the service states; disconnected and disconnecting both
                // become STATE_NONE.
                switch(newState){
                    case BluetoothGatt.STATE_CONNECTING:
                        setState(STATE_CONNECTING);
                        break;
                    case BluetoothGatt.STATE_CONNECTED:
                        setState(STATE_CONNECTED);
                        break;
                    default:
                        setState(STATE_NONE);
                        break;
                }
            }else{
                // A failed status leaves no link, so the next connect discovers services again.
                mConnected = false;
                mIsServiceReady = false;
                // A failed attempt is always reported; on a live link only a failure that ends
                // disconnected is reported, and in other states nothing is posted.
                if(mState == STATE_CONNECTING){
                    setState(STATE_NONE);
                    sendToastMessage("connecting failed. status = " + Integer.toString(status));
                }else if(mState == STATE_CONNECTED) {
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        setState(STATE_NONE);
                        sendToastMessage("Bluetooth connection has lost");
                    }
                }
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            String logString = "onServicesDiscovered";
            // Services are checked in the order the stack lists them and the first recognised one
            // is used; the log holds the UUIDs up to that match.
            List<BluetoothGattService> serviceList = gatt.getServices();
            boolean foundService = false;
            int serviceType = SERVICE_TYPE_UNKNOWN;
            for (BluetoothGattService service : serviceList) {
                UUID uuid = service.getUuid();
                logString += "\n" + uuid;
                if(uuid.equals(BLUETOOTH_LE_CC254X_SERVICE)) {
                    serviceType = SERVICE_TYPE_CC254X;
                }else if(uuid.equals(BLUETOOTH_LE_MICROCHIP_SERVICE)){
                    serviceType = SERVICE_TYPE_MICROCHIP;
                }
                if (serviceType != SERVICE_TYPE_UNKNOWN) {
                    foundService = true;
                    setSerialService(service, serviceType);
                    break;
                }
            }
            logInfo(logString);
            // With no recognised service there is nothing to read or write, so the link is
            // dropped.
            if(!foundService){
                sendToastMessage(CGeneral.getResString(R.string.toast_service_not_found));
                disconnect();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            logInfo(String.format("onMtuChanged mtu=%d", mtu));
            // The remaining setup runs only after the MTU exchange, so readiness comes with the
            // final chunk size already in mMtu.
            mMtu = mtu - 3;
            setSerialServiceEnd();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Identity compare: only notifications from the chosen read characteristic are queued,
            // with the value taken inside the callback.
            if(characteristic == mReadChar){
                mReader.pushData(mReadChar.getValue());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // An acknowledgement wakes the writer thread early instead of leaving it in its
                // 100 ms wait; the status is not examined.
                if (characteristic == mWriteChar) {
                    mWriter.notifyDataIsSend();
                }
        }
    };



    /**
     * Both streams exist from construction, so callers can keep them across reconnects; the writer
     * thread is already running because the field initializer built CBleWriter.
     */
    public CBluetoothSerialServiceBLE(Context context, Handler handler){
        super(context, handler);
        mOutStream = mWriter.getOutputStream();
        mReader = new CBleReader();
        mInStream = mReader.getInputStream();
    }

    @Override
    public boolean isConnected(){
        return mConnected;
    }

    @Override
    public void disconnect(){
        disconnectDevice();
    }

    /**
     * Clearing readiness first makes sendData skip further chunks; requires connect to have
     * created mBluetoothGatt.
     */
    public void disconnectDevice(){
        mIsServiceReady = false;
        mBluetoothGatt.disconnect();
        setState(STATE_NONE);
    }

    @Override
    public boolean isServiceReady(){
        return mIsServiceReady;
    }

    @Override
    public void connect(BluetoothDevice device){
        connectDevice(device);
        setState(STATE_CONNECTING);
    }

    /**
     * autoConnect is false, so a single direct connection attempt is made. The previous client is
     * closed first, so each connection holds only one.
     */
    private void connectDevice(BluetoothDevice device){
        // Readiness is cleared so nothing is written until the new link finishes setup.
        mIsServiceReady = false;
        mCurrentDevice = device;
        if(mBluetoothGatt != null){
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(
                mContext, false, mGattCallback);
    }

    @Override
    public void start(){

    }


    /**
     * CC254X reads and writes one characteristic, while the other service prefers its dedicated
     * write characteristic and falls back to the read one. The MTU request that follows triggers
     * onMtuChanged, which finishes setup.
     */
    private void setSerialService(BluetoothGattService service, int serviceType){
        mServiceType = serviceType;
        switch(serviceType){
            case SERVICE_TYPE_CC254X:
                mReadChar = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW);
                mWriteChar = service.getCharacteristic(BLUETOOTH_LE_CC254X_CHAR_RW);
                break;
            case SERVICE_TYPE_MICROCHIP:
                mReadChar = service.getCharacteristic(BLUETOOTH_LE_MICROCHIP_CHAR_RW);
                mWriteChar = service.getCharacteristic(BLUETOOTH_LE_MICROCHIP_CHAR_W);
                if(mWriteChar == null){
                    mWriteChar = service.getCharacteristic(BLUETOOTH_LE_MICROCHIP_CHAR_RW);
                }
                break;
        }
        boolean success = mBluetoothGatt.requestMtu(512);
        if(success){
            Log.d(TAG, "MTU is requested");
        }else{
            Log.d(TAG, "MTU requesting is failed");
        }
    }

    /**
     * The service becomes ready only once notifications on the read characteristic are enabled,
     * locally and in the device's client configuration descriptor; otherwise it stays not ready.
     */
    private void setSerialServiceEnd(){
        if(mBluetoothGatt.setCharacteristicNotification(mReadChar, true)){
            BluetoothGattDescriptor config = mReadChar.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(config);
            // The accept message goes out right after the descriptor write is queued, without
            // waiting for that write to complete.
            sendAcceptMessage();
            mIsServiceReady = true;
        }else{
            Log.d(TAG, "no notification for read characteristic");
        }
    }

    /**
     * Writes nothing unless the service is ready; the writer thread passes at most mMtu bytes per
     * call. Returns false only when the link refuses the write (a previous one is still pending),
     * so the chunk is sent again.
     */
    protected boolean sendData(byte[] data){
        // When not ready, returning true makes the writer thread treat the chunk as sent and drop
        // it.
        if(mIsServiceReady){
            mWriteChar.setValue(data);
            return mBluetoothGatt.writeCharacteristic(mWriteChar);
        }
        return true;
    }

    /**
     * Holds notification payloads: pushData adds them on the GATT callback thread and the stream's
     * read takes them on the caller's thread, with mDataIsReadSignal waking a waiting reader.
     */
    private class CBleReader{
        private class CBleInputStream extends InputStream{

            /**
             * Copies up to length bytes from queued blocks, splitting a block larger than what is
             * still needed. When the queue runs dry it waits up to 100 ms and returns once a wait
             * ends with the queue still empty, so it may return fewer bytes than asked, or 0.
             * Example: blocks of 8 and 12 bytes with length 10 give 8 bytes, then 2 cut from the
             * second block, leaving 10 queued.
             */
            @Override
            public int read(byte[] b, int offset, int length) throws
                    IOException {
                int remaining = length;
                byte[] addData = null;
                int copyLen = 0;
                int bytesReaded = 0;

                while(remaining > 0){

                    synchronized (mReadQueue) {
                        while (!mReadQueue.isEmpty()) {
                            CDataBlock foundReadBlock = mReadQueue.getFirst();
                            int readBlockSize = foundReadBlock.getSize();
                            // A block that fits is taken whole and removed; otherwise its front is
                            // cut off and the rest stays at the head for the next read.
                            if (readBlockSize <= remaining) {
                                addData = foundReadBlock.getData();
                                copyLen = readBlockSize;
                                mReadQueue.poll();
                            } else {
                                addData = foundReadBlock.extractData(remaining);
                                copyLen = remaining;
                            }
                            System.arraycopy(addData, 0, b, offset, copyLen);
                            remaining -= copyLen;
                            offset += copyLen;
                            bytesReaded += copyLen;
                            if(remaining <= 0){
                                break;
                            }
                        }
                    }

                    if(remaining > 0){ // still need read more

                        try{
                            synchronized (mDataIsReadSignal){
                                mDataIsReadSignal.wait(100);
                            }
                        }catch(Exception e){
                            // The interrupt flag is restored and the queue is checked as after a
                            // timeout.
                            Thread.currentThread().interrupt();
                        }

                        synchronized(mReadQueue){ // if queue is empty nothing to read. exit loop
                            if(mReadQueue.isEmpty()){
                                break;
                            }
                        }
                    }
                }

                return bytesReaded;
            }

            @Override
            public int available() throws IOException {
                int result = 0;
                synchronized(mReadQueue){
                    for(CDataBlock data: mReadQueue){
                        result += data.getSize();
                    }
                }
                return result;
            }

            @Override
            public int read() throws IOException{
                return 0; // do nothing
            }
        }

        private CBleInputStream mStream = new CBleInputStream();
        protected ArrayDeque<CDataBlock> mReadQueue = new ArrayDeque<>();
        protected Object mDataIsReadSignal = new Object();

        public CBleReader(){

        }

        public InputStream getInputStream(){
            return mStream;
        }

        /**
         * Queues the array reference as given, then wakes one reader waiting on the signal.
         */
        public void pushData(byte[] data){
            synchronized(mReadQueue){
                mReadQueue.add(new CDataBlock(data));
            }
            synchronized (mDataIsReadSignal){
                mDataIsReadSignal.notify();
            }
        }
    }

    /**
     * Queues outgoing blocks from the stream and sends them from its own thread, one chunk per
     * write.
     */
    private class CBleWriter {

        private class CBleOutputStream extends OutputStream{

            @Override
            public void write(byte[] buf, int off, int len) throws IOException {
                // Copies the slice, so the caller may reuse buf once write returns.
                CDataBlock block = new CDataBlock(buf, off, len);
                synchronized(mWriteQueue){
                    mWriteQueue.add(block);
                }
            }

            @Override
            public void write(byte[] buf) throws IOException{
                synchronized (mWriteQueue){
                    mWriteQueue.add(new CDataBlock(buf));
                }
            }

            @Override
            public void write(int b) throws IOException{
                // do_nothing
            }
        }

        private class CThread extends Thread {
            private boolean mIsActive;
            public void finish(){
                mIsActive = false;
            }
            @Override
            public void run(){
                byte[] toWrite;
                mIsActive = true;
                // Each pass takes at most mMtu bytes from the head block or, with an empty queue,
                // sleeps 10 ms; with mMtu 20 a 50-byte block goes out as 20, 20 and 10 bytes.
                while(mIsActive) {
                    boolean sleep = true;
                    synchronized (mWriteQueue) {
                        toWrite = null;
                        if (!mWriteQueue.isEmpty()) {
                            CDataBlock block = mWriteQueue.getFirst();
                            if (block.getSize() <= mMtu) {
                                toWrite = block.getData();
                                mWriteQueue.poll();
                            } else {
                                toWrite = block.extractData(mMtu);
                            }
                            sleep = false;
                        }
                    }
                    if (!sleep) {
                        // A refused chunk goes back to the head so it is retried before later data
                        // and byte order holds.
                        if (!sendData(toWrite)) {
                            synchronized (mWriteQueue) {
                                mWriteQueue.addFirst(new CDataBlock(toWrite));
                            }
                        }
                        // After 100 ms without onCharacteristicWrite the next chunk (or the
                        // refused one again) is sent anyway.
                        try{
                            synchronized (mDataIsSendSignal){
                                mDataIsSendSignal.wait(100);
                            }
                        }catch(Exception e){
                            Log.d(TAG, e.getMessage());
                        }
                    } else {
                        SystemClock.sleep(10);
                    }
                }
            }
        }
        protected Object mDataIsSendSignal = new Object();
        private CBleOutputStream mStream = new CBleOutputStream();
        private CThread mThread = new CThread();
        protected ArrayDeque<CDataBlock> mWriteQueue = new ArrayDeque<>();

        public CBleWriter(){
            mThread.start();
        }

        /**
         * The loop ends at its next check, after any current send and wait.
         */
        public void stop(){
            mThread.finish();
        }

        public OutputStream getOutputStream(){
            return mStream;
        }

        public void notifyDataIsSend(){
            synchronized(mDataIsSendSignal){
                mDataIsSendSignal.notify();
            }

        }
    }


    /**
     * Byte buffer consumed from the front; the three-argument constructor copies, the one-argument
     * one keeps the caller's array.
     */
    public class CDataBlock{
        private byte[] mData;

        public CDataBlock(byte[] source){
            mData = source;
        }

        public CDataBlock(byte[] source, int off, int len){
            mData = new byte[len];
            System.arraycopy(source, off, mData, 0, len);
        }

        public int getSize(){
            return mData.length;
        }

        public byte[] getData(){
            return mData;
        }

        /**
         * Splits off the first length bytes and keeps the rest in a new array; both callers pass a
         * length below the current size, e.g. 50 bytes with length 20 return 20 and keep 30.
         */
        public byte[] extractData(int length){
            byte[] result = new byte[length];
            byte[] rest = new byte[mData.length - length];
            System.arraycopy(mData, 0, result, 0, length);
            System.arraycopy(mData, length, rest, 0, rest.length);
            mData = rest;
            return result;
        }

    }

}
