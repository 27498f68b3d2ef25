/*
 * An activity that lets the user pick a Bluetooth device and returns its address and name to the
 * caller in a result intent. It shows two lists: devices stored by CBluetoothDeviceManager for the
 * current mode (Classic or BLE), and devices newly found by a scan. The Scan button checks a
 * runtime permission and then calls doDiscovery. In Classic mode, discovery results arrive through
 * the broadcast receiver. In BLE mode, a timed scan reports through CLeScanCallback. Found devices
 * already in the stored list are marked active; all others go to the new list. setIsScanning is
 * the only place the scanning flag and its controls change, and when a scan ends it records
 * mLastScannedMode, which decides whether the new list stays visible after a mode switch.
 */
package com.landeza.stmdfublue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity ends on the first row click with RESULT_OK; otherwise it ends with the
 * RESULT_CANCELED set in onCreate.
 */
public class DeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = true;

    // Return Intent extras
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Extra keys under which mDeviceClickListener puts the chosen device's address and name in the
     * result intent.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";

    /**
     * Request code passed to requestPermissions in onScanClick and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_SCAN_PERMISSION = 100;
    /**
     * Request code passed to startResolutionForResult in copeWithFailure and matched in
     * onActivityResult.
     */
    public static final int REQUEST_RESOLUTION = 101;

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private BluetoothLeScanner mBleScanner;

    /**
     * Shared manager that holds the stored Classic and BLE device lists; onStart reloads them from
     * the database.
     */
    private CBluetoothDeviceManager mBluetoothDeviceManager;

    // Newly discovered devices and previously known devices
    private CDeviceListAdapterWrapper mNewDevicesArrayAdapter;
    /**
     * Each onCreate makes both adapters, bound to that instance's list views; the broadcast
     * receiver and scan callbacks reach them as members of the same instance.
     */
    private CDeviceListAdapterWrapper mPrevDevicesArrayAdapter;

    private TextView mTvNewDevices;
    private TextView mTvNewDevicesNotFound;
    private Button mBtScan;
    private RadioGroup mRgBluetoothMode;
    private ViewGroup mGbBluetoothMode;

    private RadioButton mRbBluetoothModeClassic;
    private RadioButton mRbBluetoothModeBle;

    private ViewGroup mGbNewDevices;
    private ViewGroup mGbPairDevices;
    /**
     * Container of both list groups; setScanListViewVisible changes its weight sum.
     */
    private LinearLayout mGbAllList;


    /**
     * Runs the delayed task that ends a BLE scan; scanLeDevices clears it before each new scan.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs the delayed task that turns the scan button into an enabled Stop button one second
     * after a scan starts.
     */
    private Handler mHandlerEnableStop = new Handler();

    /**
     * Created on the first BLE scan and then reused, so stopLeScan always receives the same object
     * that startLeScan registered.
     */
    CLeScanCallback mScanCallback = null;

    /**
     * Used on API 28 and later to check that location is enabled before a BLE scan.
     */
    private LocationManager mLocMan;

    /**
     * Changed only through setIsScanning, which ignores a value equal to the current one.
     */
    private boolean mIsScanning = false;

    /**
     * BLE scan length in milliseconds: the stop task posted in scanLeDevices runs 3.5 seconds
     * after the scan starts.
     */
    private static final long BLE_SCAN_PERIOD = 3500;

    /**
     * BLUETOOTH_MODE_NONE after a scan with no new devices or while a scan is starting; otherwise
     * the mode (Classic or BLE) of the last scan that found new devices.
     */
    private int mLastScannedMode = CGeneral.BLUETOOTH_MODE_NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; it enables the title progress indicator that doDiscovery
        // and updateControlsAfterFinishScan turn on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Setup the window
        setContentView(R.layout.activity_device_list);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // Singleton, so the stored lists and removals are shared with the rest of the app.
        mBluetoothDeviceManager = CBluetoothDeviceManager.getInstance();

        // Initialize the button to perform device discovery
        mBtScan = findViewById(R.id.btScan);
        mBtScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onScanClick();
            }
        });

        mGbAllList = findViewById(R.id.gbAllLists);
        mGbNewDevices = findViewById(R.id.gbNewDevices);
        mGbPairDevices = findViewById(R.id.gbPairedDevices);

        mGbBluetoothMode = findViewById(R.id.gbBluetoothMode);
        mRgBluetoothMode = findViewById(R.id.rgBluetoothMode);

        // RadioGroup.check in onStart also triggers this listener when the selection changes, so
        // the stored list is refreshed for the mode shown.
        mRgBluetoothMode.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // An id that matches neither button, such as -1 after the selection is cleared,
                // leaves the mode unchanged.
                switch(checkedId){
                    case R.id.rbBluetoothModeClassic:
                        setBluetoothMode(CGeneral.BLUETOOTH_MODE_CLASSIC);
                        break;
                    case R.id.rbBluetoothModeBle:
                        setBluetoothMode(CGeneral.BLUETOOTH_MODE_BLE);
                        break;
                    default:
                        break;
                }
                // update currently being paired devices list.
                updatePrevDeviceList();
                mPrevDevicesArrayAdapter.notifyDataSetChanged();
                // The new-devices list is shown only when the last scan that found devices used
                // the mode now selected; BLUETOOTH_MODE_NONE never matches, so it is hidden.
                setScanListViewVisible(mLastScannedMode == CGeneral.getCurrentBluetoothMode());
            }
        });

        mRbBluetoothModeClassic = findViewById(R.id.rbBluetoothModeClassic);
        mRbBluetoothModeBle = findViewById(R.id.rbBluetoothModeBle);

        mTvNewDevicesNotFound = findViewById(R.id.tvNewDevicesNotFound);

        // Without BLE support the mode selector is hidden, and the mode stays whatever CGeneral
        // currently holds.
        if(!CGeneral.isBleSupported()) {
            mGbBluetoothMode.setVisibility(View.GONE);
        }
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPrevDevicesArrayAdapter = new CDeviceListAdapterWrapper(true);
        // Passing true gives the stored list its remove buttons; in the new list the remove
        // container is hidden.
        mNewDevicesArrayAdapter = new CDeviceListAdapterWrapper(false);

        ListView lstPreviousDevices = findViewById(R.id.paired_devices);
        lstPreviousDevices.setAdapter(mPrevDevicesArrayAdapter.getAdapter());
        // Both lists share one click listener; each row item is a CBluetoothDevice.
        lstPreviousDevices.setOnItemClickListener(mDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView lstNewDevices  = findViewById(R.id.new_devices);
        lstNewDevices.setAdapter(mNewDevicesArrayAdapter.getAdapter());
        lstNewDevices.setOnItemClickListener(mDeviceClickListener);

        // Register for broadcasts when a device is discovered or discovery has finished
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // On API 33 and later a runtime receiver must state whether it is exported; the Bluetooth
        // actions are system broadcasts, so it is registered as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The LE scanner is fetched only when BLE is supported.
        if(CGeneral.isBleSupported())
            mBleScanner = mBtAdapter.getBluetoothLeScanner();

        mLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Cancels any running Classic discovery and undoes the receiver registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Syncs the radio buttons with the mode stored in CGeneral, which may have changed since
        // the activity was created.
        int mode = CGeneral.getCurrentBluetoothMode();
        switch(mode){
            case CGeneral.BLUETOOTH_MODE_CLASSIC:
                mRgBluetoothMode.check(R.id.rbBluetoothModeClassic);
                break;
            case CGeneral.BLUETOOTH_MODE_BLE:
                mRgBluetoothMode.check(R.id.rbBluetoothModeBle);
                break;
        }

        // Must come before updatePrevDeviceList so that the copied list reflects the database.
        mBluetoothDeviceManager.loadDeviceListsFromDatabase();

        updatePrevDeviceList();

        // In Classic mode with an empty stored list, show the last connected device if it is bonded.
        if(CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_CLASSIC && mPrevDevicesArrayAdapter.getCount() == 0 && CGeneral.lastConnectedBluetoothDeviceString != null) {
            // Matches bonded devices by CBluetoothMisc's device string, adds only the first match,
            // and stops the loop.
            for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
                if(CBluetoothMisc.getBluetoothDeviceString(device).equals(CGeneral.lastConnectedBluetoothDeviceString)) {
                    mPrevDevicesArrayAdapter.addDevice(device);
                    mPrevDevicesArrayAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops a running discovery or BLE scan once the activity is no longer visible;
        // stopScanning also resets the controls.
        if(mIsScanning) {
            stopScanning();
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays and starts nothing.
        if(requestCode == REQUEST_SCAN_PERMISSION && grantResults.length > 0) {
            // Only the first result is read, because onScanClick checks one permission per
            // request.
            int grant = grantResults[0];
            if(grant == PackageManager.PERMISSION_GRANTED) {
                doDiscovery();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_RESOLUTION) {
            // After the user turns location on, Classic discovery is started here, and its success
            // sets the scanning state. In other modes, nothing starts until the next Scan click.
            if(resultCode == RESULT_OK) {
                if(CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_CLASSIC) {
                    setIsScanning(mBtAdapter.startDiscovery());
                }
            } else {
                // A declined resolution shows an error asking the user to turn on location.
                miscGUI.showMsgError(this, CGeneral.getResString(R.string.bt_msg_need_location_turn_on));
            }
        }
    }


    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            if (mBtAdapter.isDiscovering()) {
                // A running discovery is cancelled before the result is returned.
                mBtAdapter.cancelDiscovery();
            }

            // Both adapters are ArrayAdapter<CBluetoothDevice>, so the cast holds for either list.
            CBluetoothDevice device = (CBluetoothDevice)av.getAdapter().getItem(position);

            // The result is delivered by intent
            if(device != null) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
                intent.putExtra(EXTRA_DEVICE_NAME, device.getName());

                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    };

    /**
     * Pairs a device list with an ArrayAdapter built on that same list. Adds made through the
     * adapter are therefore seen by the find methods, which iterate mList directly.
     */
    private class CDeviceListAdapterWrapper {
        private ArrayList<CBluetoothDevice> mList;
        private CDeviceListAdapter mAdapter;
        protected boolean mIsRemoveEnabled = false;
        public CDeviceListAdapterWrapper(boolean isForDevicePrev) {
            mList = new ArrayList<CBluetoothDevice>();
            mAdapter = new CDeviceListAdapter(mList);
            mIsRemoveEnabled = isForDevicePrev;
        }

        public CDeviceListAdapter getAdapter() {
            return mAdapter;
        }

        /**
         * A device matches only if both its address and its name equal those of the stored entry.
         * A nameless device, or one whose name changed, is not found even when its address
         * matches.
         */
        public CBluetoothDevice findDevice(BluetoothDevice device) {
            for(CBluetoothDevice d : mList) {
                if(d.getAddress().equals(device.getAddress())
                    && d.getName().equals(device.getName())){
                    return d;
                }
            }
            return null;
        }
        public CBluetoothDevice findDeviceByMAC(String address) {
            for(CBluetoothDevice d : mList) {
                if(d.getAddress().equals(address)){
                    return d;
                }
            }
            return null;
        }
        public CBluetoothDevice findDeviceById(int id) {
            for(CBluetoothDevice d : mList) {
                if(d.getId() == id){
                    return d;
                }
            }
            return null;
        }
        /**
         * Nameless devices are skipped, and duplicates are dropped by MAC address. A BLE device
         * that advertises repeatedly therefore adds one row, on its first report. The caller must
         * notify the adapter afterwards.
         */
        public void addDevice(BluetoothDevice btDev) {
            if(btDev.getName() == null) return;
            if(findDeviceByMAC(btDev.getAddress()) == null){
                CBluetoothDevice newDevice = new CBluetoothDevice(btDev);
                mAdapter.add(newDevice);
            }
        }


        /**
         * Removes the entry from the backing list and refreshes the view; an unknown id does
         * nothing.
         */
        public void removeDevice(int id) {
            CBluetoothDevice device = findDeviceById(id);
            if(device != null) {
                mList.remove(device);
                mAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Replaces the whole content with the given list and refreshes the view.
         */
        public void copyList(ArrayList<CBluetoothDevice> list){
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Matches by name only, so every entry sharing that name gets the flag.
         */
        public void setActiveDevice(BluetoothDevice device, boolean isActive) {
            if(device.getName() == null) return;
            String deviceName = device.getName();
            for(CBluetoothDevice d : mList) {
                if(d.getName().equals(deviceName)){
                    d.setActive(isActive);
                }
            }
        }
        public void clear(){
            mAdapter.clear();
        }
        /**
         * doDiscovery calls this before each scan, so "<available>" reflects only the current
         * scan.
         */
        public void clearAllActiveMark(){
            for(CBluetoothDevice d : mList) {
                d.setActive(false);
            }
        }

        public int getCount() {return mAdapter.getCount(); };
        public void notifyDataSetChanged() {mAdapter.notifyDataSetChanged();}

        private class CDeviceListAdapter extends ArrayAdapter<CBluetoothDevice> {
            /**
             * The button's tag is set in getView to the device of the row it currently shows, so a
             * recycled row reports the right device.
             */
            private View.OnClickListener mRemoveButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CBluetoothDevice deviceForBtn = (CBluetoothDevice) view.getTag();
                    requestRemoveDevice(deviceForBtn);
                }
            };

            // Consumes touches on the remove container so they don't reach the list item
            private View.OnTouchListener mRemoveContainerTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            };



            public CDeviceListAdapter(ArrayList<CBluetoothDevice> list) {
                super(DeviceListActivity.this, R.layout.device_name, list);
            }

            /**
             * Recycles convertView when one is given and inflates the row layout only when it is
             * not.
             */
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(convertView == null) {
                    LayoutInflater inflater = DeviceListActivity.this.getLayoutInflater();

                    convertView = inflater.inflate(R.layout.device_name, null);
                }
                CBluetoothDevice device = getItem(position);

                TextView tvName = convertView.findViewById(R.id.tvHeader);
                TextView tvMac = convertView.findViewById(R.id.tvMac);
                Button btRemoveDevice = convertView.findViewById(R.id.btRemoveDevice);
                ViewGroup containerRemoveDevice = convertView.findViewById(R.id.containerRemoveDevice);
                // Each adapter has a fixed mIsRemoveEnabled, and a ListView recycles rows only
                // within itself, so a recycled row never needs to switch between these two
                // branches.
                if (mIsRemoveEnabled == true) {
                    btRemoveDevice.setTag(device);
                    btRemoveDevice.setOnClickListener(mRemoveButtonClickListener);
                    containerRemoveDevice.setOnTouchListener(mRemoveContainerTouchListener);
                } else {
                    containerRemoveDevice.setVisibility(View.GONE);
                }


                tvName.setText(device.getName());
                int color;
                // A device becomes active when a scan finds it in the stored list; active rows are
                // drawn green with " <available>" after the address.
                if (device.isActive() == true) {
                    color = getResources().getColor(android.R.color.holo_green_light);
                } else {
                    color = getResources().getColor(android.R.color.white);
                }
                tvName.setTextColor(color);
                tvMac.setTextColor(color);
                if (device.isActive() == true) {
                    tvMac.setText(device.getAddress() + " <available>");
                } else {
                    tvMac.setText(device.getAddress());
                }

                return convertView;
            }
        }
    }

    /**
     * The mode is kept in CGeneral, which every scan, stop and list method here reads.
     */
    private void setBluetoothMode(int mode) {
        CGeneral.setCurrentBluetoothMode(mode);
    }
    private void setIsScanning(boolean isScanning) {
        // The early return stops a repeated false, such as ACTION_DISCOVERY_FINISHED arriving
        // after stopScanning, from running updateControlsAfterFinishScan twice.
        if(isScanning == mIsScanning) return;

        mIsScanning = isScanning;
        mBtScan.setEnabled(!mIsScanning);

        // The mode radios are locked during a scan, so stopScanning reads the same mode the scan
        // started in.
        mRbBluetoothModeClassic.setEnabled(!mIsScanning);
        mRbBluetoothModeBle.setEnabled(!mIsScanning);

        if(mIsScanning == true) {
            // Allow stopping the scan only after a short delay
            mHandlerEnableStop.postDelayed(new Runnable(){
                public void run(){
                    // This check is repeated because the scan may have ended within the one-second
                    // delay, for example through onStop.
                    if(mIsScanning == true) {
                        mBtScan.setText(R.string.cap_bt_stop_scan);
                        mBtScan.setEnabled(true);
                    }
                }
            }, 1000);
        } else {
            // The disable line above has already re-enabled the button; here it gets its Start
            // caption back.
            mBtScan.setText(R.string.cap_bt_start_scan);
            updateControlsAfterFinishScan();
        }
    }

    /**
     * Start or stop device discovery with the BluetoothAdapter
     */
    private void onScanClick()
    {
        // While a permission request is pending doDiscovery waits; a grant runs it through
        // onRequestPermissionsResult.
        if(mIsScanning == false) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CPermissionChecker perChecker = CPermissionChecker.getInstance();
                // Clearing first means the denied list holds only the result of this check.
                perChecker.clearDeniedList();
                // Android 12 and later need BLUETOOTH_SCAN; earlier versions need coarse location
                // to report scan results.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    perChecker.checkPermission(Manifest.permission.BLUETOOTH_SCAN, true);
                else
                    perChecker.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, true);

                ArrayList<String> deniedList = perChecker.getDeniedList();
                if(deniedList.isEmpty() == false){
                    Log.d(CGeneral.APP_TAG, "Request permissions");
                    requestPermissions(deniedList.toArray(new String[0]), REQUEST_SCAN_PERMISSION);
                    return;
                }
            }
            doDiscovery();

        } else {
            stopScanning();
        }
    }

    /**
     *  Stop scanning ...
     */
    private void stopScanning()
    {
        // The mode decides what to stop: Classic discovery is cancelled, while the BLE scan is
        // stopped with the shared callback.
        int mode = CGeneral.getCurrentBluetoothMode();
        switch(mode) {
            case CGeneral.BLUETOOTH_MODE_CLASSIC:
                // Make sure we're not doing discovery anymore
                if (mBtAdapter.isDiscovering()) {
                    mBtAdapter.cancelDiscovery();
                }
                break;
            case CGeneral.BLUETOOTH_MODE_BLE:
                mBtAdapter.stopLeScan(mScanCallback);
                break;
        }

        // The BLE stop task still pending in mHandler will later call setIsScanning(false) again,
        // and that call is ignored.
        setIsScanning(false);

    }

    private boolean scanLeDevices() {
        // The BLE scan needs the device's location service to be enabled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if(mLocMan.isLocationEnabled() == false){
                return false;
            }
        } else {
            try {
                // Before API 28, location state is read from the LOCATION_MODE secure setting; if
                // reading it throws, the message is logged and the scan goes ahead.
                if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                    return false;
                }
            }catch(Exception e){
                Log.d(CGeneral.APP_TAG, e.getMessage());
            }
        }

        if (mScanCallback == null) {
            mScanCallback = new CLeScanCallback();
        }

        // Stops scanning after a pre-defined scan period; an earlier scan's stop task is dropped
        // so it cannot end this scan early.
        mHandler.removeCallbacksAndMessages(null);
        // When the period ends, the task stops the scan and clears the scanning state, which
        // updates the controls and records the mode.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBtAdapter.stopLeScan(mScanCallback);
                setIsScanning(false);
            }
        }, BLE_SCAN_PERIOD);

        // The result becomes isActionPassed in doDiscovery; the stop task is posted either way.
        return mBtAdapter.startLeScan( mScanCallback );
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        // Resets the view from the previous scan: hides the not-found text, shows the new list,
        // clears the active marks and empties the new list.
        mTvNewDevicesNotFound.setVisibility(View.GONE);
        // Turn on sub-title for new devices

        setScanListViewVisible(true);

        mPrevDevicesArrayAdapter.clearAllActiveMark();
        mPrevDevicesArrayAdapter.notifyDataSetChanged();
        mNewDevicesArrayAdapter.clear();
        mNewDevicesArrayAdapter.notifyDataSetChanged();
        boolean isActionPassed = false;

        // Stays NONE until updateControlsAfterFinishScan records the outcome of this scan.
        mLastScannedMode = CGeneral.BLUETOOTH_MODE_NONE;
        // With a mode other than Classic or BLE, isActionPassed stays false and the location check runs.
        if(CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_CLASSIC) {
            isActionPassed = mBtAdapter.startDiscovery();
        } else if (CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_BLE) {
            isActionPassed = scanLeDevices();
        }

        // True locks the controls and schedules the Stop button; false leaves them as they are.
        setIsScanning(isActionPassed);
        if(isActionPassed == true) {
            setProgressBarIndeterminateVisibility(true);
            setTitle(R.string.scanning);
        } else {
            // Scan could not start: check the location settings and ask to resolve them
            LocationRequest locRequest = LocationRequest.create();
            LocationSettingsRequest locSetRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locRequest)
                    .build();

            SettingsClient locSetClient = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = locSetClient.checkLocationSettings(locSetRequest);
            task.addOnCompleteListener( this::handleLocationSettingsResponse);
        }
    }

    private void handleLocationSettingsResponse(Task<LocationSettingsResponse> task) {
        try {
            // getResult rethrows a failed check as an ApiException, which moves control to the
            // catch block.
            LocationSettingsResponse response = task.getResult(ApiException.class);
            LocationSettingsStates locStates = response.getLocationSettingsStates();
            if(locStates != null) {
                boolean present = locStates.isLocationPresent(); // 위치 서비스가 존재하는지 확인
                boolean useable = locStates.isLocationUsable(); // 위치 설정을 이용할 수 있는지 확인
                Log.d(CGeneral.APP_TAG, "present: " + Boolean.toString(present) + ", usable: " + Boolean.toString(useable));
            }
        } catch (ApiException e) {
            copeWithFailure(e);
        }
    }
    
    /**
     * Only a resolvable failure opens the system resolution dialog, whose answer returns to
     * onActivityResult under REQUEST_RESOLUTION; other exceptions cause no action.
     */
    private void copeWithFailure(Exception e) {
        if(e instanceof  ResolvableApiException) {
            try {
                ResolvableApiException resolutionApi = (ResolvableApiException)e;
                resolutionApi.startResolutionForResult(this, REQUEST_RESOLUTION);
            } catch(Exception startException) {
                Log.d(CGeneral.APP_TAG, startException.getMessage());
            }
        }
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the adapters can be changed directly here.
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The lookup uses both address and name, so a stored device with a changed name
                // shows up as new.
                CBluetoothDevice prevDevice = mPrevDevicesArrayAdapter.findDevice(device);
                // Unknown devices go to the new list, known ones are marked as active
                if( prevDevice == null ) {
                    mNewDevicesArrayAdapter.addDevice(device);
                    mNewDevicesArrayAdapter.notifyDataSetChanged();
                } else {
                    Log.d(CGeneral.APP_TAG, "Found active device: " + device.getName());
                    prevDevice.setActive(true);
                    mPrevDevicesArrayAdapter.notifyDataSetChanged();
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This broadcast also follows cancelDiscovery; if scanning was already cleared,
                // setIsScanning ignores it.
                setIsScanning(false);
            }
        }
    };

    /**
     * Each callback only writes a log line.
     */
    protected ScanCallback mScanCallbackBleEx = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(CGeneral.APP_TAG, "onScanResult");
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d(CGeneral.APP_TAG, "onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(CGeneral.APP_TAG, "onScanFailed: ErrCode " + Integer.toString(errorCode));
        }
    };

    /**
     * Callback for the legacy startLeScan/stopLeScan API; one instance is kept in mScanCallback.
     */
    private class CLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Nameless devices are dropped before any work is posted to the UI thread.
            if(bluetoothDevice.getName() == null) return;

            Log.d(CGeneral.APP_TAG, "device found: " + bluetoothDevice.getName());
            // The adapters and their views are changed only inside runOnUiThread, because ListView
            // adapters must be updated on the UI thread.
            DeviceListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CBluetoothDevice prevDevice = mPrevDevicesArrayAdapter.findDevice(bluetoothDevice);
                    // Unknown devices go to the new list, known ones are marked as active
                    if( prevDevice == null) {
                        mNewDevicesArrayAdapter.addDevice(bluetoothDevice);
                        mNewDevicesArrayAdapter.notifyDataSetChanged();
                    } else {
                        prevDevice.setActive(true);
                        mPrevDevicesArrayAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
    }

    protected void requestRemoveDevice(CBluetoothDevice deviceForBtn) {
        // The id and mode are captured when the dialog is built, so removal uses the mode shown at
        // that moment.
        final int id = deviceForBtn.getId();
        final int deviceType = CGeneral.getCurrentBluetoothMode();
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceListActivity.this);
        builder.setTitle(R.string.alert_dialog_warning_title);
        builder.setMessage(deviceForBtn.getName() + "\n" + CGeneral.getResString(R.string.str_question_remove_device_confirm));
        builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Removes the stored record through the manager, then the row from the displayed
                // list; Cancel does neither.
                mBluetoothDeviceManager.removeDevice(id, deviceType);
                mPrevDevicesArrayAdapter.removeDevice(id);
            }
        });
        builder.setNegativeButton(R.string.cap_bt_cancel, null);
        builder.show();
    }

    /**
     * Copies the manager's list for the current mode into the stored adapter, replacing what it
     * held.
     */
    public void updatePrevDeviceList() {
        ArrayList<CBluetoothDevice> list = null;
        switch(CGeneral.getCurrentBluetoothMode()) {
            case CGeneral.BLUETOOTH_MODE_CLASSIC:
                list = mBluetoothDeviceManager.getDeviceListClassic();
                break;
            case CGeneral.BLUETOOTH_MODE_BLE:
                list = mBluetoothDeviceManager.getDeviceListBle();
                break;
        }
        mPrevDevicesArrayAdapter.copyList(list);
    }

    private void setScanListViewVisible(boolean isVisible) {
        if(isVisible) {
            // Switches the container's weight sum between 180 and 100 along with the new-devices
            // group, so the space is redistributed; the child weights come from the layout.
            mGbAllList.setWeightSum(180);
            mGbNewDevices.setVisibility(View.VISIBLE);
        } else {
            mGbAllList.setWeightSum(100);
            mGbNewDevices.setVisibility(View.GONE);
        }
    }


    /**
     * Called only when setIsScanning switches to false.
     */
    public void updateControlsAfterFinishScan()
    {


        setProgressBarIndeterminateVisibility(false);
        setTitle(R.string.select_device);
        // Example: a BLE scan that finds two new devices sets mLastScannedMode to BLE. Switching
        // to Classic then hides the new list, and switching back shows the same two devices again,
        // because a mode switch never clears that list.
        if (mNewDevicesArrayAdapter.getCount() == 0) {
            mTvNewDevicesNotFound.setVisibility(View.VISIBLE);
            mLastScannedMode = CGeneral.BLUETOOTH_MODE_NONE;
        } else {
            mLastScannedMode = CGeneral.getCurrentBluetoothMode();
        }
    }



}
