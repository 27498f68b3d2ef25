// Stand-in (tests only): the phone's Bluetooth side for the STM32 board of Stm32BootloaderStandIn.
// Puts the board in reach through Robolectric's shadows: adapter on with LE, Classic discovery and
// LE scan find it, RFCOMM sockets and GATT connections (CC254x serial service) carry its bytes.
// Register the three shadows below with @Config(shadows = {BoardStandIn.ShadowBoardSocket.class,
// BoardStandIn.ShadowBoardAdapter.class, BoardStandIn.ShadowBoardClock.class}); Robolectric has no
// hook for socket streams, discovery results or how a worker thread's SystemClock.sleep runs.
package com.landeza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.landeza.stmdfublue.CDfuUartLoader;
import com.landeza.stmdfublue.CGeneral;
import com.landeza.stmdfublue.DeviceListActivity;
import com.landeza.stmdfublue.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public final class BoardStandIn {
    public static final String NAME = "STM32 board";
    public static final String ADDRESS = "98:D3:31:F5:00:01";
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static Stm32BootloaderStandIn sBoard;
    private static BluetoothDevice sDevice;
    private static final ArrayDeque<Intent> sFinishedTasks = new ArrayDeque<>();
    private static BroadcastReceiver sFinishListener;
    private static volatile long sNextConfirmDelay = 1;
    // delivers GATT write confirmations a moment after the write, as the radio would
    private static final ScheduledExecutorService sRadio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "board-radio");
        thread.setDaemon(true);
        return thread;
    });

    private BoardStandIn() {
    }

    /**
     * The user's yes to every permission the manifest asks for.
     */
    public static void grantManifestPermissions() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Turns the phone's Bluetooth (and location, for LE scans) on and puts a fresh board in reach,
     * paired. Call before starting an activity; returns the board for memory checks.
     */
    public static Stm32BootloaderStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        sBoard = new Stm32BootloaderStandIn();
        sDevice = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice device = shadowOf(sDevice);
        device.setName(NAME);
        device.setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        device.setBondState(BluetoothDevice.BOND_BONDED);
        device.setGattConnectionInterceptor(BoardStandIn::offerSerialService);
        shadowOf(adapter).setBondedDevices(Collections.singleton(sDevice));

        sFinishedTasks.clear();
        sFinishListener = null;
        sNextConfirmDelay = 1;
        listenForFinishedTasks();
        return sBoard;
    }

    /**
     * (Re)registers the ACTION_FINISH listener. Registered after MainActivity's receiver, it hears
     * each finish after MainActivity has handled it: a broadcast reaches receivers in that order.
     */
    private static void listenForFinishedTasks() {
        Application app = RuntimeEnvironment.getApplication();
        if (sFinishListener != null) {
            app.unregisterReceiver(sFinishListener);
        }
        sFinishListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sFinishedTasks.add(intent);
            }
        };
        app.registerReceiver(sFinishListener, new IntentFilter(CDfuUartLoader.ACTION_FINISH), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Connects MainActivity to the board in the given mode (CGeneral.BLUETOOTH_MODE_CLASSIC or
     * _BLE) the short way: its Bluetooth button, then the device list's answer for the board.
     */
    public static void connect(Activity main, int mode) {
        listenForFinishedTasks();
        CGeneral.setCurrentBluetoothMode(mode);
        main.findViewById(R.id.btBluetooth).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent picked = new Intent()
                .putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, NAME);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
        String connected = main.getString(R.string.txt_bluetooth_state_connected) + " " + NAME;
        TextView status = main.findViewById(R.id.tvBluetoothStatus);
        waitUntil(() -> status.getText().toString().equals(connected));
    }

    /**
     * Runs the main looper until done holds, moving the clock about as fast as real time, so the
     * loader's timeouts still pass but never before a reply in flight; fails after 60 s.
     */
    public static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            LockSupport.parkNanos(1000000);
        }
    }

    /**
     * Waits for the next loader task to finish; returns its ACTION_FINISH intent (EXTRA_RESULT 0
     * is success).
     */
    public static Intent waitForTask() {
        waitUntil(() -> !sFinishedTasks.isEmpty());
        return sFinishedTasks.poll();
    }

    /**
     * The radio confirms the next GATT write only after 150 ms, later than the app waits for it.
     */
    public static void confirmNextWriteLate() {
        sNextConfirmDelay = 150;
    }

    private static void offerSerialService(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        shadow.setGattCallback(new SerialGattCallback(shadow.getGattCallback()));
        // the link comes up after connectGatt has returned
        new Handler(Looper.getMainLooper()).post(gatt::connect);
    }

    /**
     * Passes the GATT events to the program's callback; each characteristic write goes to the
     * board, and its reply comes back as a characteristic change once the program has enabled
     * notifications in the client configuration descriptor. Until a write is confirmed the next
     * one is refused, as the phone's stack is busy.
     */
    private static class SerialGattCallback extends BluetoothGattCallback {
        private final BluetoothGattCallback mApp;
        private volatile boolean mNotifying;

        SerialGattCallback(BluetoothGattCallback app) {
            mApp = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mApp.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mApp.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mApp.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = descriptor.getUuid().equals(NOTIFY_DESCRIPTOR)
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mApp.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] sent = characteristic.getValue();
            byte[] reply = sBoard.feed(sent, 0, sent.length);
            if (reply.length > 0 && mNotifying) {
                characteristic.setValue(reply);
                mApp.onCharacteristicChanged(gatt, characteristic, reply);
            }
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
            long delay = sNextConfirmDelay;
            sNextConfirmDelay = 1;
            sRadio.schedule(() -> {
                shadow.setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
                mApp.onCharacteristicWrite(gatt, characteristic, status);
            }, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * RFCOMM socket whose streams reach the board: each write is answered at once, and the reply
     * waits in the input stream. It can connect again after close.
     */
    @Implements(BluetoothSocket.class)
    public static class ShadowBoardSocket extends ShadowBluetoothSocket {
        private final ArrayDeque<Byte> mReceived = new ArrayDeque<>();
        private volatile boolean mConnected;

        private final InputStream mInput = new InputStream() {
            @Override
            public int read() {
                synchronized (mReceived) {
                    return mReceived.isEmpty() ? -1 : mReceived.poll() & 0xFF;
                }
            }

            @Override
            public int available() {
                synchronized (mReceived) {
                    return mReceived.size();
                }
            }
        };

        private final OutputStream mOutput = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buf, int offset, int length) {
                byte[] reply = sBoard.feed(buf, offset, length);
                synchronized (mReceived) {
                    for (byte b : reply) {
                        mReceived.add(b);
                    }
                }
            }
        };

        @Implementation
        protected void connect() {
            synchronized (mReceived) {
                mReceived.clear();
            }
            mConnected = true;
        }

        @Implementation
        protected void close() {
            mConnected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return mConnected;
        }

        @Implementation
        protected InputStream getInputStream() {
            return mInput;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return mOutput;
        }
    }

    /**
     * Adapter whose Classic discovery and LE scan find the board.
     */
    @Implements(BluetoothAdapter.class)
    public static class ShadowBoardAdapter extends ShadowBluetoothAdapter {
        /**
         * As on Android 12 and later, a scan without BLUETOOTH_SCAN throws.
         */
        private static void requireScanPermission() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need android.permission.BLUETOOTH_SCAN permission");
            }
        }

        @Implementation
        protected boolean startDiscovery() {
            requireScanPermission();
            new Handler(Looper.getMainLooper()).post(() -> {
                Application app = RuntimeEnvironment.getApplication();
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, sDevice)
                        .putExtra(BluetoothDevice.EXTRA_NAME, NAME));
                cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            });
            return super.startDiscovery();
        }

        @Implementation
        protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
            requireScanPermission();
            new Handler(Looper.getMainLooper()).post(() -> callback.onLeScan(sDevice, -60, new byte[0]));
            return super.startLeScan(callback);
        }
    }

    /**
     * SystemClock.sleep on a worker thread waits in real time, as on a phone, instead of pushing
     * Robolectric's clock ahead; on the main thread it still moves the clock. Without it a worker
     * polling with sleep (the BLE writer) races the clock past the loader's reply timeouts.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class ShadowBoardClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.getMainLooper().isCurrentThread()) {
                ShadowPausedSystemClock.sleep(millis);
            } else {
                LockSupport.parkNanos(millis * 1000000);
            }
        }
    }
}
