/*
 * Drives the main screen of a firmware loader: the user picks a Bluetooth device and a firmware
 * file, then starts flash operations that are handed to the CDfuUartLoader singleton. The file is
 * chosen either as a Storage Access Framework URI or as a plain path, depending on
 * CGeneral.isSafUse, and the choice is kept in SharedPreferences. Every operation follows the same
 * order: check the connection with checkBluetooth, set mIsOperationRun through
 * setOperationRunFlag, then call the loader with a CFirmwarePack built by getFirmwareFile or
 * getDownloadFirmwareFile. The loader reports back through broadcasts handled by
 * mLoaderEventReceiver, and the serial service reports connection state through mHandlerBT. Both
 * paths end in updateControls, which derives every button state from the service state and
 * mIsOperationRun. The serial services are held in static fields, so they outlive a single
 * activity instance.
 */
package com.landeza.stmdfublue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landeza.firmwarelib.Misc;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainActivity extends Activity
{
    // Message types sent from the BluetoothSerialService Handler
    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int MESSAGE_TOAST = 5;

    // Debugging
    public static final String LOG_TAG = "StmDfuBlue";
    /**
     * When true, mHandlerBT logs every state change with its numeric state in arg1.
     */
    public static final boolean DEBUG = true;

    /**
     * Name of the private preferences file; the keys below are the entries stored in it.
     */
    public static final String APP_PREFERENCES = "progsettings";
    public static final String APP_PREFERENCE_FILEPATH = "filepath";
    /**
     * The URI entry is only read when CGeneral.isSafUse is true, and the path entry only when it
     * is false; saveLoadFileInfo writes the path always and the URI when one is set.
     */
    public static final String APP_PREFERENCE_FILE_URI = "fileuri";
    public static final String APP_PREFERENCE_FILE_FORMAT = "fileformat";
    /**
     * Restored in onStart and written in saveLastConnectedDevice, so the Bluetooth mode chosen
     * there also picks which serial service getActiveSerialService returns on the next start.
     */
    public static final String APP_PREFERENCE_LAST_CONNECTED_DEVICE = "BluetoothSerialService.lastConnectedDevice";
    public static final String APP_PREFERENCE_LAST_BLUETOOTH_MODE = "BluetoothSerialService.lastBluetoothMode";
    /**
     * Used as a key prefix: the current file path is appended, so each binary file keeps its own
     * load address, e.g. path "/sdcard/a.bin" gives key "binaddress/sdcard/a.bin".
     */
    public static final String APP_PREFERENCE_BIN_ADDRESS = "binaddress";

    // Intent request codes
    private static final int REQUEST_PERMISSION_GENERAL = 100;          // general permission request
    /**
     * Each request code must stay distinct, because onActivityResult dispatches on the code alone;
     * REQUEST_SELECT_FILE is checked before that switch.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_SELECT_FILE = 110;
    private static final int REQUEST_CODE_WRITE_FLASH_SETTINGS = 200;
    private static final int REQUEST_CODE_INPUT_BIN_ADDRESS = 202;
    private static final int REQUEST_CODE_PURCHASE = 203;
    private static final int REQUEST_CODE_ABOUT = 204;
    private static final int REQUEST_CODE_DOWNLOAD_SETTINGS = 210;

    // Bluetooth connecting is broken if it lasts longer than this (ms)
    private static final int CONN_WATCH_DOG_TIMEOUT = 24000;

    /**
     * Filled when the service reports MESSAGE_ACCEPT and used for the "connected to" toast.
     */
    private String mConnectedDeviceName = null;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;

    // Member object for the Bluetooth Connection service
    private static CBluetoothSerialService mSerialService = null;
    /**
     * Exactly one service per Bluetooth mode is created, lazily, by getActiveSerialService;
     * mSerialService always points at the one for the current mode.
     */
    private static CBluetoothSerialServiceClassic mSerialServiceClassic = null;
    private static CBluetoothSerialServiceBLE mSerialServiceBLE = null;

    /**
     * Remembers whether a connection was reached, so a later STATE_NONE can be logged as a
     * disconnect rather than as a failed attempt.
     */
    private boolean mConnected = false;

    /**
     * Set true when an operation starts and false when the user taps the log; logStr scrolls to
     * the bottom only while it is true.
     */
    private boolean mIsAutoscrollLog = false;
    /**
     * Built once on the first break request and reused; the finish broadcast hides it if it is
     * still on screen.
     */
    private AlertDialog mBreakOperationDialog = null;

    /**
     * Set just before the system enable-Bluetooth request is launched and reset in onStart; while
     * true, onResume does not start the serial service.
     */
    private boolean mEnablingBT;

    private TextView mTvLog;

    private TextView mTvStep;
    private TextView mTvStage;
    private ProgressBar mPbStage;
    private RelativeLayout mGbStage;

    private Button mBtBluetooth;
    private Button mBtSelectFile;
    private Button mBtWriteToFlash;
    private Button mBtWriteFlashSettings;
    private Button mBtBreakProcess;

    private TextView mTvBluetoothHeader;
    private TextView mTvBluetoothState;
    private TextView mTvFilePath;

    private ViewGroup mGbMain;
    private ViewGroup mGbBluetooth;

    private SharedPreferences mSettings;
    private ScrollView mSvLog;

    /**
     * Singleton that runs the flash operations; checkBluetooth binds it to the current serial
     * service before each one.
     */
    private CDfuUartLoader mLoader;

    /**
     * Becomes true in setLoadFileUri or setLoadFilePath; writing and comparing refuse to run
     * without it, and setBinStartAddress only persists a per-file address while it holds.
     */
    private boolean mIsFileSet;
    private boolean mAutoConnectBluetoothDevice = true;

    /**
     * True from setOperationRunFlag(true) until the finish broadcast clears it; it disables the
     * connect and write buttons, keeps the screen on and lets a confirmed break reach the loader.
     */
    private boolean mIsOperationRun = false;

    private int mCurrentFileFormat = Misc.FILE_FORMAT_HEX;
    /**
     * In SAF mode this is derived from the URI path plus its display name, so it serves as the
     * text shown, the source for format matching and part of the per-file address key.
     */
    private String mLoadFilePath;
    private Uri mLoadFileUri;
    // default load address of a binary file (flash base)
    private int mBinFileStartAddress = 0x08000000;

    private CWriteFlashSettings mWriteFlashSettings;
    private ListView mLvWriteSettings;
    /**
     * Wraps the list held by the CWriteFlashSettings singleton, so notifyDataSetChanged is enough
     * to show saved changes.
     */
    private CWriteSettingsListAdapter mWriteSettingsListAdapter;

    /**
     * Visible only while the current format is binary; a tap opens the hex address input.
     */
    private ViewGroup mGbLoadAddress;
    private TextView mTvFileFormat;
    private TextView mTvBinLoadAddress;

    /**
     * Null until onCreateOptionsMenu runs, which is why updateMenu checks both before use.
     */
    private MenuItem mMiPurchase;
    private MenuItem mMiCheckUpdate;

    /**
     * Device name returned by the device list, used by getDeviceName when the Bluetooth device
     * reports no name.
     */
    private String mDeviceAlias;

    private CAppInfo mAppInfo;

    /**
     * Advances the stage progress bar once a second while the loader waits on a timeout.
     */
    private CTimeoutUpdateRunnable mTimeoutUpdate = new CTimeoutUpdateRunnable();

    /**
     * Formats that are recognised from the file name; binary is left out because it is the
     * fallback. In setLoadFileUri a later entry that also matches wins, so order matters. The file
     * dialog adds binary separately after these.
     */
    private static final int[] SUPPORTED_FILE_FORMATS = {
        Misc.FILE_FORMAT_HEX,
        Misc.FILE_FORMAT_SREC,
        4
    };

    /**
     * Views and click listeners are bound first, so the screen works even when the device has no
     * Bluetooth adapter; in that case the method returns early, leaving CGeneral, the loader, the
     * file info and the broadcast receiver uninitialised, and unregisterLoadEventReceiver checks
     * the adapter for the same reason.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        setContentView(R.layout.activity_main);

        //get output log object
        mTvLog = findViewById(R.id.tvLog);
        // Tapping the log stops autoscroll so earlier lines can be read; the next operation turns
        // it on again.
        mTvLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsAutoscrollLog = false;
            }
        });

        mSvLog = findViewById(R.id.svLog);

        //get bluetooth button
        mBtBluetooth = findViewById(R.id.btBluetooth);
        mBtBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectBluetoothDevice();
            }
        });

        mBtSelectFile = findViewById(R.id.btSelectFile);
        mBtSelectFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFile();
            }
        });

        mBtWriteToFlash = findViewById(R.id.btWriteToFlash);
        mBtWriteToFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWriteFileToFlash();
            }
        });

        mBtBreakProcess = findViewById(R.id.btBreakProcess);
        mBtBreakProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                breakOperation();
            }
        });

        mBtWriteFlashSettings = findViewById(R.id.btWriteFlashSettings);
        mBtWriteFlashSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWriteFlashSettings();
            }
        });

        //get name of selected bluetooth adapter
        mTvBluetoothHeader = findViewById(R.id.tvBluetoothHeader);
        //get bluetooth status
        mTvBluetoothState = findViewById(R.id.tvBluetoothStatus);
        //get file path
        mTvFilePath = findViewById(R.id.tvFilePath);
        //get step text
        mTvStep = findViewById(R.id.tvStep);
        //get stage text
        mTvStage = findViewById(R.id.tvState);
        //get stage progress
        mPbStage = findViewById(R.id.pbStage);

        mGbStage = findViewById(R.id.gbStage);
        mGbMain = findViewById(R.id.gbMain);
        mGbBluetooth = findViewById(R.id.bluetoothPanel);
        // Hidden until the loader broadcasts ACTION_START and hidden again on the finish
        // broadcast.
        mGbStage.setVisibility(View.GONE);

        mGbLoadAddress = findViewById(R.id.gbStartAddress);
        mTvFileFormat = findViewById(R.id.tvFileFormat);
        mTvBinLoadAddress = findViewById(R.id.tvBinLoadAddress);

        mGbLoadAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBinStartAddressInput();
            }
        });


        //get preferences
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        //get local bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //check for bluetooth adapter
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "No bluetooth adapter", Toast.LENGTH_SHORT).show();
            mBtBluetooth.setEnabled(false);
            return;
        }

        // CGeneral keeps the resources and this activity in static fields; they are set here,
        // before any later step in this method calls into CGeneral.
        CGeneral.resources = getResources();
        CGeneral.context = this;

        // After this call CGeneral.isSafUse selects between URI and path handling in
        // initLoadFileInfo, selectFile and both firmware-pack builders.
        CGeneral.checkSafUse();

        mAppInfo = CAppInfo.getInstance();
        mAppInfo.init(mSettings);

        mWriteFlashSettings = CWriteFlashSettings.getInstance();
        mWriteSettingsListAdapter =
            new CWriteSettingsListAdapter(mWriteFlashSettings.getList());

        mLvWriteSettings = findViewById(R.id.lvWriteSettings);
        mLvWriteSettings.setAdapter(mWriteSettingsListAdapter);

        mLoader = CDfuUartLoader.getInstance();

        // Loader log lines go straight to logStr; lines can also arrive as ACTION_LOG_STR
        // broadcasts handled by mLoaderEventReceiver.
        mLoader.setOnLogStr(new CLogger.IOnLogStr() {
            @Override
            public void onLogStr(String msg) {
                logStr(msg);
            }
        });

        // initLoadFileInfo needs mSettings and the file views bound above. The receiver is
        // registered here and removed in onDestroy, so it stays active while the activity is
        // stopped.
        initLoadFileInfo();
        registerLoadEventReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLoadEventReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The last device and Bluetooth mode are restored before getActiveSerialService runs at
        // the end of this method, because the mode decides which service is returned; classic is
        // the default when nothing is stored.
        CGeneral.lastConnectedBluetoothDeviceString = mSettings.getString(APP_PREFERENCE_LAST_CONNECTED_DEVICE, null);
        CGeneral.setCurrentBluetoothMode(mSettings.getInt(APP_PREFERENCE_LAST_BLUETOOTH_MODE, CGeneral.BLUETOOTH_MODE_CLASSIC));

        // Init permission cheker
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Runtime permissions exist from API 23. The checker's denied list is cleared, filled
            // by the checks for this API level, and then everything denied is requested in a
            // single call.
            CPermissionChecker permissionChecker = CPermissionChecker.getInstance();
            permissionChecker.clearDeniedList();

            // Storage read permission is checked only below API 33, and BLUETOOTH_ADMIN only below
            // API 31, where SCAN and CONNECT are checked instead.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                permissionChecker.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, true);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                permissionChecker.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, true);

            if(CGeneral.isBleSupported())
            {
                permissionChecker.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, true);
                permissionChecker.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                permissionChecker.checkPermission(Manifest.permission.BLUETOOTH_SCAN, true);
                permissionChecker.checkPermission(Manifest.permission.BLUETOOTH_CONNECT, true);
            }

            ArrayList<String> denied = permissionChecker.getDeniedList();

            if(!denied.isEmpty())
            {
                Log.d(LOG_TAG, "Request permissions");
                requestPermissions(denied.toArray(new String[0]), REQUEST_PERMISSION_GENERAL);
            }
        }

    	// The service is fetched again on each start, so a mode change takes effect and the
    	// service's handler is rebound to this instance.
    	mSerialService = getActiveSerialService();
    	mEnablingBT = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!mEnablingBT)
        {
            // Performing this check in onResume() covers the case in which BT was
            // not enabled during onStart(), so we were paused to enable it...
            // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.

            // Only if the state is STATE_NONE, do we know that we haven't started already
            if (mSerialService != null && mSerialService.getState() == CBluetoothSerialService.STATE_NONE)
            {
                // Start the Bluetooth services
                mSerialService.start();
            }
        }

        updateControls();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The OK handler checks mIsOperationRun again, because the operation may finish while the
     * confirmation is open and a late break must not reach the loader.
     */
    private void breakOperation()
    {
        if(mBreakOperationDialog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_dialog_warning_confirmation);
            builder.setMessage(R.string.str_question_break_confirm);
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(mIsOperationRun)
                                mLoader.breakOperation();
                        }
                    }
            );

            builder.setNegativeButton("Cancel", null);

            mBreakOperationDialog = builder.create();
        }

        mBreakOperationDialog.show();
    }

    /**
     * The two checks run in order: not connected is reported before not ready. A failure is logged
     * and shown as a toast. On success the loader is bound to the current service, which may have
     * changed between classic and BLE since the last operation.
     */
    private boolean checkBluetooth()
    {
        boolean bAbort = false;
        String strReason = "";

        if(mSerialService.getState() != CBluetoothSerialService.STATE_CONNECTED)
        {
            bAbort = true;
            strReason = CGeneral.getResString(R.string.msg_bluetooth_device_not_connected);
        }
        else if (!mSerialService.isServiceReady())
        {
            bAbort = true;
            strReason = CGeneral.getResString(R.string.msg_bluetooth_service_not_ready);
        }

        if(bAbort)
        {
            logStr(strReason);
            Toast.makeText(this, strReason, Toast.LENGTH_SHORT).show();
            return false;
        }

        mLoader.init(mSerialService);

        return true;
    }

    /**
     * Modal message with a single OK button that only closes it.
     */
    private void showMsg(String caption, String msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(caption);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", null);

        builder.show();
    }

    /**
     * Write access to external storage must be granted, and it is checked before the connection.
     * The destination comes from CDownloadSettings. This path is reached only after
     * DownloadSettingsActivity returns OK, and its menu item is hidden from API 33.
     */
    private void startDownloadFromFlashToFile()
    {
        clearLog();

        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid() ) != PackageManager.PERMISSION_GRANTED)
        {
            logStr("Failed. No permission WRITE_EXTERNAL_STORAGE");
            return;
        }

        if (!checkBluetooth())
            return;

        setOperationRunFlag(true);
        mLoader.downloadFromFlashToFile(getDownloadFirmwareFile());
    }

    /**
     * fix() runs before the editor opens; when the editor returns, onActivityResult calls save()
     * on OK and reset() otherwise.
     */
    private void showWriteFlashSettings()
    {
        // apply latest settings
        CWriteFlashSettings.getInstance().fix();

        Intent intent = new Intent(this, WriteFlashSettingsActivity.class);
        startActivityForResult(intent, REQUEST_CODE_WRITE_FLASH_SETTINGS);
    }

    /**
     * Opens the hex input with the current address as its start value; the result comes back as a
     * long extra under REQUEST_CODE_INPUT_BIN_ADDRESS.
     */
    private void showBinStartAddressInput()
    {
        InputHexValueActivity.startInputHexValueActivity(
            this,
            REQUEST_CODE_INPUT_BIN_ADDRESS,
            CGeneral.getResString(R.string.cap_load_address),
            mBinFileStartAddress
        );
    }

    private void startCheckBlank()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        setOperationRunFlag(true);
        mLoader.checkForBlank();
    }

    /**
     * The connection is checked before the file, so a missing connection is reported even when no
     * file is set; the comparison uses the current format and, for binary files, the load address.
     */
    private void startComparing()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        if(!mIsFileSet)
        {
            Toast.makeText(this, R.string.txt_msg_no_file_to_compare, Toast.LENGTH_LONG).show();
            return;
        }

        setOperationRunFlag(true);
        mLoader.compare(getFirmwareFile());
    }

    /**
     * The log is cleared and the connection checked at once, but the run flag is set only when the
     * user confirms, so cancelling leaves the controls enabled. The next three operations follow
     * the same pattern.
     */
    private void startRemoveReadoutProtection()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_confirmation);
        builder.setMessage(R.string.str_question_remove_readout_protection_confirm);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setOperationRunFlag(true);
                        mLoader.removeReadoutProtection();
                    }
                }
        );
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void startSetReadoutProtection()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_confirmation);
        builder.setMessage(R.string.str_question_set_readout_protection_confirm);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setOperationRunFlag(true);
                        mLoader.setReadoutProtection();
                    }
                }
        );
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void startRemoveWriteProtection()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_confirmation);
        builder.setMessage(R.string.str_question_remove_write_protection_confirm);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setOperationRunFlag(true);
                        mLoader.removeWriteProtection();
                    }
                }
        );
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void startErasing()
    {
        clearLog();

        if (!checkBluetooth())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_confirmation);
        builder.setMessage(R.string.str_question_erasing_confirm);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setOperationRunFlag(true);
                        mLoader.erase();
                    }
                }
        );
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * One service per mode is created lazily and kept in a static field, so it is reused by later
     * instances of this activity; the latest instance's handler gets its messages.
     */
    private CBluetoothSerialService getActiveSerialService()
    {
        // The handler is reassigned even on an existing service, so its messages reach this
        // instance's mHandlerBT rather than an earlier activity's. A mode that is neither classic
        // nor BLE yields null.
        if(CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_CLASSIC)
        {
            if(mSerialServiceClassic == null)
                mSerialServiceClassic = new CBluetoothSerialServiceClassic(getApplicationContext(), mHandlerBT);
            mSerialServiceClassic.mHandler = mHandlerBT;

            return mSerialServiceClassic;
        }
        else if(CGeneral.getCurrentBluetoothMode() == CGeneral.BLUETOOTH_MODE_BLE)
        {
            if(mSerialServiceBLE == null)
                mSerialServiceBLE = new CBluetoothSerialServiceBLE(getApplicationContext(), mHandlerBT);
            mSerialServiceBLE.mHandler = mHandlerBT;

            return mSerialServiceBLE;
        }

        return null;
    }

    /**
     * Launch the DeviceListActivity to see devices and do scan
     */
    void connectDevice()
    {
        // The chosen device's address and name come back in onActivityResult under
        // REQUEST_CONNECT_DEVICE.
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
    }

    void disconnectDevice()
    {
        // Controls refresh at once; the STATE_NONE message arrives later through mHandlerBT and
        // logs the disconnect.
        mSerialService.disconnect();
        updateControls();
    }

    void showBluetoothRequestDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.alert_dialog_turn_on_bt)
    	       .setIcon(android.R.drawable.ic_dialog_alert)
    	       .setTitle(R.string.alert_dialog_warning_title)
    	       .setCancelable(false)
    	       .setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
                       // Set before the request launches, so the onResume that follows does not
                       // start the service before Bluetooth is on; on RESULT_OK the device list is
                       // opened.
                       mEnablingBT = true;
    	        	   Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                       startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    	           }
    	       })
    	       .setNegativeButton(R.string.alert_dialog_no, null);
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * The one Bluetooth button acts as a toggle: STATE_NONE opens the device list, STATE_CONNECTED
     * disconnects, and any other state is ignored (updateControls also disables the button while
     * connecting).
     */
    void connectBluetoothDevice()
    {
        if (mBluetoothAdapter == null)
            return;

        if (!mBluetoothAdapter.isEnabled())
            showBluetoothRequestDialog();
        else
        {
            switch (mSerialService.getState())
            {
            case CBluetoothSerialService.STATE_NONE:
                connectDevice();
                break;
            case CBluetoothSerialService.STATE_CONNECTED:
                disconnectDevice();
                break;
            default:
                break;
            }
        }
    }

    /**
     * mLoadFilePath must already hold the new file, because a binary file's stored address is
     * looked up under the key prefix plus that path, falling back to the flash base when none is
     * stored. Other formats hide the address row and keep the last address in the field.
     */
    public void setFileFormat(int format)
    {
        mCurrentFileFormat = format;

        if(mCurrentFileFormat == Misc.FILE_FORMAT_BIN)
        {
            mBinFileStartAddress = mSettings.getInt(APP_PREFERENCE_BIN_ADDRESS + mLoadFilePath, 0x08000000);
            mGbLoadAddress.setVisibility(View.VISIBLE);
            mTvBinLoadAddress.setText(String.format("0x%08X", mBinFileStartAddress));
        }
        else
        {
            mGbLoadAddress.setVisibility(View.GONE);
        }

        mTvFileFormat.setText(Misc.getFileFormatString(mCurrentFileFormat));
    }

    /**
     * In SAF mode only the URI is restored and the format is derived again from its name, so the
     * stored format is ignored; without SAF the stored path and format are used. saveInfo is false
     * because the values come from the settings themselves. A URI that fails to parse leaves the
     * "no file" state with hex format.
     */
    private void initLoadFileInfo()
    {
        boolean fileok = false;

        if (CGeneral.isSafUse)
        {
            if(mSettings.contains(APP_PREFERENCE_FILE_URI))
            {
                String uriStr = mSettings.getString(APP_PREFERENCE_FILE_URI, null);
                if(uriStr != null)
                {
                    Uri fileUri;

                    try {
                        fileUri = Uri.parse(uriStr);

                        setLoadFileUri(fileUri, false);
                        fileok = true;
                    }
                    catch(Exception ex) {}
                }
            }
        }
        else
        {
            if(mSettings.contains(APP_PREFERENCE_FILEPATH))
            {
                String filepath = mSettings.getString(APP_PREFERENCE_FILEPATH, "somedef");
                int fileformat = mSettings.getInt(APP_PREFERENCE_FILE_FORMAT, Misc.FILE_FORMAT_HEX);

                setLoadFilePath(filepath, fileformat, false);
                fileok = true;
            }
        }

        if(!fileok)
        {
            mTvFilePath.setText(R.string.txt_no_file_selected);
            setFileFormat(Misc.FILE_FORMAT_HEX);
            mIsFileSet = false;
        }
    }

    /**
     * The URI is written only when set, so in path mode an earlier stored URI stays as it was.
     * apply() writes in the background.
     */
    private void saveLoadFileInfo()
    {
        SharedPreferences.Editor ed = mSettings.edit();
        ed.putString(APP_PREFERENCE_FILEPATH, mLoadFilePath);

        if(mLoadFileUri != null)
            ed.putString(APP_PREFERENCE_FILE_URI, mLoadFileUri.toString());

        ed.putInt(APP_PREFERENCE_FILE_FORMAT, mCurrentFileFormat);
        ed.apply();
    }


    /**
     * Only content URIs are queried for their display name; other schemes, a null cursor or an
     * empty result give null.
     */
    public String getUriDisplayFileName(Uri uri)
    {
        String result = null;

        if (uri.getScheme().equals("content"))
        {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        return result;
    }

    public void setLoadFileUri(Uri fileUri, boolean saveInfo)
    {
        mLoadFileUri = fileUri;
        // The URI path often lacks the file name. When the display name is not already the ending
        // of the path, it is appended after a colon, e.g. path "/document/1234" with name "fw.hex"
        // becomes "/document/1234:fw.hex", and that string is what the format patterns are matched
        // against.
        mLoadFilePath = fileUri.getPath();

        String fileName = getUriDisplayFileName(fileUri);
        if(fileName != null)
        {
            int i = mLoadFilePath.lastIndexOf(fileName);
            if(i < 0 || i != mLoadFilePath.length() - fileName.length())
                mLoadFilePath = mLoadFilePath + ":" + fileName;
        }

        mTvFilePath.setText(mLoadFilePath);

        // binary format unless the name matches a supported format
        int fileFormat = Misc.FILE_FORMAT_BIN;
        for(int f: SUPPORTED_FILE_FORMATS)
        {
            String filePattern = Misc.getFileFormatPattern(f);

            if(mLoadFilePath.matches(filePattern))
                fileFormat = f;
        }

        setFileFormat(fileFormat);
        boolean permGranted = true;

        try
        {
            // here is the hook for reboots
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            // A persistable read grant keeps the URI usable after a restart. If it cannot be
            // taken, the URI is still used now but not saved, so it is not restored later.
            getContentResolver().takePersistableUriPermission(mLoadFileUri, takeFlags);
        }
        catch(Exception ex)
        {
            // in some cases it is possible to lose permissions
            // it is bad permissions and this permission must not saved in settings
            permGranted = false;
        }

        if(saveInfo)
        {
            if(permGranted)
                saveLoadFileInfo();
        }

        mIsFileSet = true;
    }

    public void setLoadFilePath(String selectedFile, int fileFormat, boolean saveInfo)
    {
        int i = selectedFile.indexOf("://");

        if(i != -1)
            selectedFile = selectedFile.substring(i + 3);

        if(!selectedFile.startsWith("/"))
        {
            i = selectedFile.indexOf("/");
            selectedFile = selectedFile.substring(i);
        }

        mLoadFilePath = selectedFile;
        mTvFilePath.setText(mLoadFilePath);

        setFileFormat(fileFormat);

        if(saveInfo)
            saveLoadFileInfo();

        mIsFileSet = true;
    }

    /**
     * Opens the streams for CFirmwarePack in SAF mode through the ContentResolver; a failure is
     * logged and returned as null rather than thrown.
     */
    private CFirmwarePack.IFileFromUriResolver mUriResolver = new CFirmwarePack.IFileFromUriResolver() {
        @Override
        public InputStream getInputStream(Uri fileUri) {
            ContentResolver cr;
            InputStream is = null;

            cr = getContentResolver();

            boolean efail = false;
            try
            {
                is = cr.openInputStream(fileUri);
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, "Opening file is failed. " + ex.getMessage());
                efail = true;
            }

            if(!efail)
                return is;

            return null;
        }

        @Override
        public OutputStream getOutputStream(Uri fileUri) {
            ContentResolver cr;
            OutputStream os = null;

            cr = getContentResolver();

            boolean efail = false;
            try
            {
                os = cr.openOutputStream(fileUri);
            }
            catch (Exception ex)
            {
                Log.d(LOG_TAG, "Opening file is failed. " + ex.getMessage());
                efail = true;
            }

            if(!efail)
                return os;

            return null;
        }
    };

    /**
     * Destination of a flash download: URI or path from CDownloadSettings depending on isSafUse,
     * with its format set from the same settings.
     */
    private CFirmwarePack getDownloadFirmwareFile()
    {
        CFirmwarePack fwPack;
        CDownloadSettings downloadSettings = CDownloadSettings.getInstance();

        if (CGeneral.isSafUse)
            fwPack = new CFirmwarePack(downloadSettings.getFileUri(), mUriResolver);
        else
            fwPack = new CFirmwarePack(downloadSettings.getFilePath());

        fwPack.setFileType(downloadSettings.getFileFormat());

        return fwPack;
    }

    /**
     * Takes the format as an argument so the binary pre-check can try other formats without
     * changing mCurrentFileFormat; only a binary pack gets the start address.
     */
    private CFirmwarePack getFirmwareFile(int fileFormat)
    {
        CFirmwarePack fwPack;

        if (CGeneral.isSafUse)
            fwPack = new CFirmwarePack(mLoadFileUri, mUriResolver);
        else
            fwPack = new CFirmwarePack(mLoadFilePath);

        fwPack.setFileType(fileFormat);

        if(fileFormat == Misc.FILE_FORMAT_BIN)
            fwPack.setStartAddress(mBinFileStartAddress);

        return fwPack;
    }

    private CFirmwarePack getFirmwareFile()
    {
        return getFirmwareFile(mCurrentFileFormat);
    }

    /**
     * Passes when the app is unlimited or uploads remain; otherwise a dialog offers the purchase
     * screen and false is returned. The count is raised in the finish handler after a successful
     * write.
     */
    private boolean checkUploadPermission()
    {
        // check upload permission
        if(mAppInfo.isUnlimited()
            || mAppInfo.getPermittedUploadLeft() > 0)
        {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_warning_title);
        builder.setMessage(R.string.msg_no_upload_permission);
        builder.setPositiveButton(R.string.cap_purchase,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    showPurchaseDialog();
                }
            }
        );

        builder.setNegativeButton("Cancel", null);
        builder.show();

        return false;
    }

    /**
     * Checks run in order: upload allowance, file selected, and then, for a file treated as
     * binary, a format pre-check before writing.
     */
    private void startWriteFileToFlash()
    {
        clearLog();

        if(!checkUploadPermission())
            return;

        if(!mIsFileSet)
        {
            Toast.makeText(this, R.string.msg_no_file_selected, Toast.LENGTH_LONG).show();
            return;
        }

        if(mCurrentFileFormat == Misc.FILE_FORMAT_BIN)
        {
            // pre-check file format

            for(int f: SUPPORTED_FILE_FORMATS)
            {
                String filePattern = Misc.getFileFormatPattern(f);

                if(mLoadFilePath.matches(filePattern))
                {
                    final int newFormat = f;
                    CFirmwarePack fwPack = getFirmwareFile(f);

                    if(fwPack.quickCheck())
                    {
                        fwPack.close();

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        String msg;

                        msg = CGeneral.getResString(R.string.str_question_clarify_firmware_format_1) + " " +
                              Misc.getFileFormatString(f) + "\n";
                        msg += CGeneral.getResString(R.string.str_question_clarify_firmware_format_2);

                        builder.setTitle(R.string.alert_dialog_warning_title);
                        builder.setMessage(msg);
                        builder.setCancelable(false);
                        builder.setPositiveButton(R.string.alert_dialog_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setLoadFilePath(mLoadFilePath, newFormat, true);
                                }
                            }
                        );

                        builder.setNegativeButton(R.string.alert_dialog_no, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                writeFileToFlash();
                            }
                        });

                        builder.show();
                        return;
                    }
                }
            }
        }

        writeFileToFlash();
    }

    /**
     * The connection is checked here, after any format dialog, so the state is current when the
     * write starts.
     */
    private void writeFileToFlash()
    {
        if (!checkBluetooth())
            return;

        setOperationRunFlag(true);
        mLoader.writeFileToFlash(getFirmwareFile());
    }

    private void selectFile()
    {
        if (CGeneral.isSafUse)
            selectFileSaf();
        else
            selectFileOriginal();
    }

    /**
     * Any MIME type is allowed because formats are recognised by name. The result arrives as
     * REQUEST_SELECT_FILE, and a launch failure is shown as a toast and in the log.
     */
    private void selectFileSaf()
    {
        Intent intent = new Intent();

        intent.setType("*/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(intent, REQUEST_SELECT_FILE);
        }
        catch (Exception ex)
        {
            String msg = ex.getMessage();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            Log.d(LOG_TAG, msg);
            logStr(msg);
        }
    }

    private void addFileFormatToOpenFileDialog(OpenFileDialog openFileDialog, int fileFormat)
    {
        openFileDialog.addFileFormat(fileFormat, Misc.getFileFormatString(fileFormat), Misc.getFileFormatPattern(fileFormat));
    }

    /**
     * The dialog starts in the folder of the current file, or with a null start path when there is
     * none. Text formats are listed first and binary last, the current format is preselected, and
     * the selection is normalised and saved by setLoadFilePath.
     */
    private void selectFileOriginal()
    {
        String filePath = null;

        if(mLoadFilePath != null)
        {
            File file = new File(mLoadFilePath);
            filePath = file.getParent();
        }

        OpenFileDialog openFileDialog = new OpenFileDialog(this);
        openFileDialog.setFilter(".*\\.hex");
        openFileDialog.setStartPath(filePath);
        openFileDialog.setFolderIcon(getResources().getDrawable(R.drawable.folder));
        openFileDialog.setFileIcon(getResources().getDrawable(R.drawable.file));

        openFileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {
            @Override
            public void OnSelectedFile(String selectedFile, int fileFormat)
            {
                Log.d(this.getClass().getName(), "selected file " + selectedFile);
                setLoadFilePath(selectedFile, fileFormat, true);
            }
        });

        for(int f: SUPPORTED_FILE_FORMATS)
            addFileFormatToOpenFileDialog(openFileDialog, f);

        addFileFormatToOpenFileDialog(openFileDialog, Misc.FILE_FORMAT_BIN);
        openFileDialog.setActiveFileFormatId(mCurrentFileFormat);
        openFileDialog.show();
    }

    /**
     * The purchase item is hidden once the app is unlimited; the update item follows a flavour
     * constant.
     */
    void updateMenu()
    {
        if(mMiPurchase != null)
            mMiPurchase.setVisible(!mAppInfo.isUnlimited());

        if(mMiCheckUpdate != null)
            mMiCheckUpdate.setVisible(CFlavorConsts.isAppUpdateEnabled);
    }

    /**
     * Recomputes every control from the service state and mIsOperationRun, so callers only change
     * state and then call this. The connect button is disabled while connecting or during an
     * operation, and keeps its previous caption in the connecting state. The screen stays on while
     * an operation runs.
     */
    void updateControls()
    {
        mTvBluetoothHeader.setText("Bluetooth " + CGeneral.getCurrentBluetoothModeString());

        boolean isConnecting = false;

        switch (mSerialService.getState())
        {
            case CBluetoothSerialService.STATE_CONNECTED:
            {
                mTvBluetoothState.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                String str = getResources().getString(R.string.txt_bluetooth_state_connected) + " " + getDeviceName();
                mTvBluetoothState.setText(str);

                mBtBluetooth.setText(R.string.cap_bt_bluetooth_disconnect);

                break;
            }

            case CBluetoothSerialService.STATE_CONNECTING:
            {
                isConnecting = true;
                mTvBluetoothState.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
                String str = getResources().getString(R.string.txt_bluetooth_state_connecting) + " " + getDeviceName();
                mTvBluetoothState.setText(str);

                break;
            }

            case CBluetoothSerialService.STATE_NONE:
            {
                mTvBluetoothState.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                mTvBluetoothState.setText(R.string.txt_bluetooth_state_not_connected);

                mBtBluetooth.setText(R.string.cap_bt_bluetooth_connect);

                break;
            }
        }

        mBtBluetooth.setEnabled(!isConnecting && !mIsOperationRun);
        mBtWriteToFlash.setEnabled(!mIsOperationRun);
        mGbBluetooth.setEnabled(!mIsOperationRun);

        mGbMain.setKeepScreenOn(mIsOperationRun);
    }

    private void clearLog()
    {
        mTvLog.setText("");
    }

    /**
     * Redraws the settings list after the shared list has been saved.
     */
    void updateWriteFlashSettings()
    {
        mWriteSettingsListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(LOG_TAG, "onActivityResult " + resultCode);

        // A file-picker result is handled before the switch because REQUEST_SELECT_FILE is not one
        // of its cases; a picked file is always saved.
        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_FILE)
        {
            Uri uri = data.getData();

            setLoadFileUri(uri, true);
        }

        switch (requestCode)
        {
            case REQUEST_CONNECT_DEVICE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK)
                {
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    mDeviceAlias = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_NAME);

                    Log.d(LOG_TAG, "conect device mac: " + address);
                    // The service is fetched again because the mode may have changed in the device
                    // list. Removing any pending watchdog before posting leaves a single check, 24
                    // s after this connect.
                    BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                    if(device != null) {
                        mSerialService = getActiveSerialService();
                        mSerialService.connect(device);

                        mConnWatchDogHandler.removeCallbacks(mConnWatchDogRunnable);

                        // this watch dog close bluetooth connecting if it last to long
                        mConnWatchDogHandler.postDelayed(mConnWatchDogRunnable, CONN_WATCH_DOG_TIMEOUT);
                    } else {
                        Toast.makeText(this, "bluetooth device is null", Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    connectDevice();
                }
                else
                {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(LOG_TAG, "BT not enabled");
                }

                break;

            case REQUEST_CODE_WRITE_FLASH_SETTINGS:

                // Only OK keeps the edited settings; any other result restores them with reset().
                if(resultCode == RESULT_OK)
                {
                    CWriteFlashSettings.getInstance().save();
                    updateWriteFlashSettings();
                }
                else
                    CWriteFlashSettings.getInstance().reset();

                break;

            case REQUEST_CODE_ABOUT:

                // Pairs with regNonMainActivityStart in showAbout.
                CGeneral.regNonMainActivityStop();
                break;

            case REQUEST_CODE_INPUT_BIN_ADDRESS:

                // A missing extra reads as 0, which is below the flash base and so is rejected by
                // setBinStartAddress.
                if(resultCode == RESULT_OK)
                    setBinStartAddress(data.getLongExtra(InputHexValueActivity.EXTRA_RESULT_VALUE, 0));

                break;

            case REQUEST_CODE_DOWNLOAD_SETTINGS:

                if(resultCode == RESULT_OK)
                    startDownloadFromFlashToFile();

                break;
        }
    }

    /**
     * Addresses below 0x08000000 are rejected with a message showing the rejected value and the
     * minimum. An accepted value is stored as an int and shown in eight hex digits, e.g.
     * 0x08004000 is shown as "0x08004000". It is persisted per file only while a file is set.
     */
    private void setBinStartAddress(final long address)
    {
        // address must not be lower than flash base
        if(address < 0x08000000L)
        {
            String msg;

            msg = CGeneral.getResString(R.string.msg_address_lower_flash_base_1) +
                String.format("\n0x%08X\n", address) +
                CGeneral.getResString(R.string.msg_address_lower_flash_base_2) +
                String.format("\n0x%08X", 0x08000000);

            showMsg(CGeneral.getResString(R.string.title_error), msg);
        }
        else
        {
            mBinFileStartAddress = (int) address;
            mTvBinLoadAddress.setText(String.format("0x%08X", mBinFileStartAddress));

            if(mIsFileSet)
            {
                SharedPreferences.Editor ed = mSettings.edit();
                ed.putInt(APP_PREFERENCE_BIN_ADDRESS + mLoadFilePath, mBinFileStartAddress);
                ed.apply();
            }
        }
    }

    /**
     * The two items are kept for updateMenu, which shows or hides them at once.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);

        mMiPurchase = menu.findItem(R.id.menu_action_purchase);
        mMiCheckUpdate = menu.findItem(R.id.menu_action_check_update);

        updateMenu();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // From API 33 the "download from flash to file" item is hidden on every menu preparation.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // Hide "Download from flash to file"
            menu.findItem(R.id.menu_action_download).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Most items start their operation directly; download first opens DownloadSettingsActivity
        // and starts only when that returns OK.
        switch(item.getItemId()) {
            case R.id.menu_action_erase:
                startErasing();
                break;
            case R.id.menu_action_check_blank:
                startCheckBlank();
                break;
            case R.id.menu_action_check_update:
                checkUpdate();
                break;
            case R.id.menu_action_about:
                showAbout();
                break;
            case R.id.menu_action_set_readout_protect:
                startSetReadoutProtection();
                break;
            case R.id.menu_action_remove_readout_protect:
                startRemoveReadoutProtection();
                break;
            case R.id.menu_action_remove_write_protect:
                startRemoveWriteProtection();
                break;
            case R.id.menu_action_compare:
                startComparing();
                break;
            case R.id.menu_action_download:
                Intent intent = new Intent(this, DownloadSettingsActivity.class);
                startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_SETTINGS);
                break;
            case R.id.menu_action_send_email:
                sendLogViaEmail();
                break;
            case R.id.menu_action_purchase:
                showPurchaseDialog();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * commit() writes synchronously; the device string and the current mode are read back in the
     * next onStart.
     */
    private void saveLastConnectedDevice()
    {
        CGeneral.lastConnectedBluetoothDeviceString = CBluetoothMisc.getBluetoothDeviceString(mSerialService.getCurrentDevice());

        SharedPreferences.Editor spec = mSettings.edit();
        spec.putString(APP_PREFERENCE_LAST_CONNECTED_DEVICE, CGeneral.lastConnectedBluetoothDeviceString);
        spec.putInt(APP_PREFERENCE_LAST_BLUETOOTH_MODE, CGeneral.getCurrentBluetoothMode());
        spec.commit();
    }

    /**
     * The Bluetooth name can be null, for example for a device without one, so the alias from the
     * device list is used instead.
     */
    private String getDeviceName()
    {
        // fall back to the alias for a device without a name
        String deviceName = mSerialService.getCurrentDevice().getName();

        if(deviceName != null)
            return deviceName;
        else
            return mDeviceAlias;
    }

    // The Handler that gets information back from the BluetoothSerialService
    private final Handler mHandlerBT = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if(DEBUG) Log.i(LOG_TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

                    // Only CONNECTED and NONE are logged, with NONE worded by mConnected; every
                    // state change refreshes the controls.
                    if(msg.arg1 == CBluetoothSerialService.STATE_CONNECTED)
                    {
                        logStr("Bluetooth device connected");
                        mConnected = true;
                    }
                    else if(msg.arg1 == CBluetoothSerialService.STATE_NONE)
                    {
                        if (mConnected)
                            logStr("Bluetooth device disconnected");
                        else
                            logStr("Bluetooth device not connected");

                        mConnected = false;
                    }

                    updateControls();

                    break;

                case MESSAGE_TOAST:
                    Toast.makeText(getApplicationContext(), msg.getData().getString(CGeneral.TOAST), Toast.LENGTH_SHORT).show();
                    break;

                //for new connection (device accepted)
                case CGeneral.MESSAGE_ACCEPT:
                    // store the device to singleton so other activities can get info about selected device
                    BluetoothDevice device = mSerialService.getCurrentDevice();
                    CBluetoothDeviceManager.getInstance().acceptDevice(device, CGeneral.getCurrentBluetoothMode());

                    // Get the connected device name
                    mConnectedDeviceName = getDeviceName();
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_connected_to) + " " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();

                    // save this device last connected device
                    saveLastConnectedDevice();
                    break;
            }
        }
    };

    /**
     * Turns loader broadcasts into screen updates, dispatching on the action string; it stays
     * registered from onCreate to onDestroy.
     */
    public BroadcastReceiver mLoaderEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals(CDfuUartLoader.ACTION_LOG_STR))
            {
                if(intent.hasExtra(CDfuUartLoader.EXTRA_LOG_STR))
                {
                    String logstr = intent.getStringExtra(CDfuUartLoader.EXTRA_LOG_STR);
                    logStr(logstr);
                }
            }
            else if(action.equals(CDfuUartLoader.ACTION_SET_STAGE))
            {
                String stageName = intent.getStringExtra(CDfuUartLoader.EXTRA_STAGE_NAME);
                int stageCurrent = intent.getIntExtra(CDfuUartLoader.EXTRA_STAGE_CURRENT, 0);
                int stageNumber = intent.getIntExtra(CDfuUartLoader.EXTRA_STAGE_NUMBER, 0);
                int stageProgressMax = intent.getIntExtra(CDfuUartLoader.EXTRA_STAGE_PROGRESS_MAX, 100);

                // Shows the position among stages, e.g. "Step 2 of 3"; each new stage also resets
                // the bar to 0 with a new maximum, 100 when none is given.
                mTvStep.setText("Step " + stageCurrent + " of " + stageNumber);
                mTvStage.setText(stageName);
                mPbStage.setMax(stageProgressMax);
                mPbStage.setProgress(0);
            }
            else if(action.equals(CDfuUartLoader.ACTION_PROGRESS))
            {
                // Position and maximum are each applied only when present, so a broadcast may
                // carry either or both.
                if (intent.hasExtra(CDfuUartLoader.EXTRA_STAGE_PROGRESS_POS))
                {
                    int pos = intent.getIntExtra(CDfuUartLoader.EXTRA_STAGE_PROGRESS_POS, 0);
                    mPbStage.setProgress(pos);
                }

                if (intent.hasExtra(CDfuUartLoader.EXTRA_STAGE_PROGRESS_MAX))
                {
                    int max = intent.getIntExtra(CDfuUartLoader.EXTRA_STAGE_PROGRESS_MAX, 0);
                    mPbStage.setMax(max);
                }
            }
            else if(action.equals(CDfuUartLoader.ACTION_TIMEOUT))
            {
                // A positive number of seconds becomes the bar's maximum and starts the countdown;
                // zero or less does nothing; a broadcast without the extra stops the countdown.
                if(intent.hasExtra(CDfuUartLoader.EXTRA_SECONDS))
                {
                    int seconds = intent.getIntExtra(CDfuUartLoader.EXTRA_SECONDS, 0);

                    if(seconds > 0)
                    {
                        mPbStage.setMax(seconds);
                        mTimeoutUpdate.activate(seconds);
                    }
                }
                else
                {
                    mTimeoutUpdate.deactivate();
                }
            }
            else if(action.equals(CDfuUartLoader.ACTION_START))
            {
                mGbStage.setVisibility(View.VISIBLE);
                updateControls();
            }
            else if(action.equals("com.landeza.stmdfublue.CADAPTER_FINISH"))
            {
                boolean isSuccessful;
                // The run flag is cleared first so the controls re-enable. A result of 0 means
                // success, and any other value means failure.
                setOperationRunFlag(false);

                int res = intent.getIntExtra("result", 0);
                isSuccessful = (res == 0);
                String resMsg = getResources().getString(R.string.str_operation_complete) + " ";

                if(isSuccessful)
                    resMsg += getResources().getString(R.string.str_result_success);
                else
                    resMsg += getResources().getString(R.string.str_result_failed);

                logStr(resMsg);

                if(mBreakOperationDialog != null && mBreakOperationDialog.isShowing())
                    mBreakOperationDialog.hide();

                mGbStage.setVisibility(View.GONE);
                String strWinFinishedMessage = intent.getStringExtra("finishmsg");
                String strWinErrorMessage = intent.getStringExtra("errormsg");
                String strWinCaption = intent.getStringExtra("taskcaption");
                int taskId = intent.getIntExtra("taskid", 0);

                // An empty finish message keeps the default text, with the error message added on
                // failure; a non-empty one replaces the text entirely.
                if(strWinFinishedMessage.equals(""))
                {
                    if(!isSuccessful && !strWinErrorMessage.equals(""))
                        resMsg += "\n" + strWinErrorMessage;
                }
                else
                    resMsg = strWinFinishedMessage;

                // Only a successful write is counted; while the app is limited the remaining
                // uploads are appended, e.g. a line ending in ": 3".
                if(taskId == CDfuUartLoader.TASK_ID_WRITE
                    && isSuccessful)
                {
                    mAppInfo.incUploadCount();

                    if(!mAppInfo.isUnlimited())
                    {
                        resMsg += "\n";
                        resMsg += CGeneral.getResString(R.string.msg_permitted_upload_left);
                        resMsg += ": ";
                        resMsg += Integer.toString(mAppInfo.getPermittedUploadLeft());
                    }
                }

                miscGUI.showMsg(MainActivity.this, strWinCaption, resMsg);
            }
        }
    };

    /**
     * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
     * not delivered to it.
     */
    private void registerLoadEventReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CDfuUartLoader.ACTION_LOG_STR);
        filter.addAction(CDfuUartLoader.ACTION_TIMEOUT);
        filter.addAction(CDfuUartLoader.ACTION_SET_STAGE);
        filter.addAction(CDfuUartLoader.ACTION_PROGRESS);
        filter.addAction(CDfuUartLoader.ACTION_START);
        filter.addAction("com.landeza.stmdfublue.CADAPTER_FINISH");

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mLoaderEventReceiver, filter, RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mLoaderEventReceiver, filter);
    }

    private void unregisterLoadEventReceiver()
    {
        // Pairs with registerLoadEventReceiver in onCreate, which is skipped without an adapter.
        if (mBluetoothAdapter != null)
            unregisterReceiver(mLoaderEventReceiver);
    }

    /**
     * Starting an operation turns autoscroll back on; the controls refresh in either direction.
     */
    private void setOperationRunFlag(boolean runFlag)
    {
        mIsOperationRun = runFlag;

        if(runFlag)
            mIsAutoscrollLog = true;

        updateControls();
    }

    /**
     * Appends one line; it scrolls to the end only while autoscroll is on.
     */
    private void logStr(String str)
    {
        mTvLog.append(str + "\n");

        if(mIsAutoscrollLog)
            mSvLog.fullScroll(ScrollView.FOCUS_DOWN);
    }

    Handler mConnWatchDogHandler = new Handler();

    /**
     * Acts only if the service is still connecting when it fires; a connection that has completed
     * or dropped is left alone.
     */
    Runnable mConnWatchDogRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSerialService.getState() == CBluetoothSerialService.STATE_CONNECTING)
            {
                mSerialService.breakConnecting();
            }
        }
    };

    /**
     * The body holds the device model, Android version, app version, upload count and the log
     * between start and end markers. ACTION_SENDTO with a mailto: URI targets mail apps; a launch
     * failure, such as no app handling the intent, is shown as a toast and in the log.
     */
    private void sendLogViaEmail()
    {
        final String CRLF = "\n";
        final String targetEmailAddress = "developer@mail.example";

        String[] recipient = new String[]{ targetEmailAddress };
        String msg;
        msg = CAppInfo.getModelName() + CRLF;
        msg += CAppInfo.getAndroidVersion() + CRLF;
        msg += CAppInfo.getApplicationVersion() + CRLF;

        msg += String.format("Load count: %1$d\n", mAppInfo.getUploadCount());

        msg += CRLF + "<log start>" + CRLF;
        msg += mTvLog.getText();
        msg += CRLF + "<log end>";

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, CGeneral.APP_NAME);
        emailIntent.putExtra(Intent.EXTRA_TEXT, msg);

        try
        {
            startActivity(emailIntent);
        }
        catch(Exception ex)
        {
            String msg_error = ex.getMessage();
            Toast.makeText(this, msg_error, Toast.LENGTH_LONG).show();
            logStr(msg_error);
        }
    }

    private void showAbout()
    {
        // Marks the start of a non-main activity; onActivityResult marks its end under
        // REQUEST_CODE_ABOUT.
        CGeneral.regNonMainActivityStart();

        AboutActivity.show(MainActivity.this, REQUEST_CODE_ABOUT);
    }

    private void showPurchaseDialog()
    {
        startActivity(new Intent(this, PurchaseActivity.class));
    }

    private void checkUpdate()
    {
        CUpdateChecker.getInstance().check(this);
    }

    /**
     * Counts seconds on the main thread and moves the progress bar to the elapsed count. For
     * example activate(5) sets progress 1 to 5 at one-second steps and stops reposting after the
     * fifth tick. deactivate only clears the flag, so a pending tick returns without reposting.
     */
    private class CTimeoutUpdateRunnable implements Runnable
    {
        private Handler mHandler = new Handler();
        private boolean mActive;
        private int mTimeout;
        private int mSecond;

        @Override
        public void run()
        {
            if(!mActive)
                return;

            ++mSecond;
            mPbStage.setProgress(mSecond);

            if(mSecond < mTimeout)
                mHandler.postDelayed(this, 1000);
        }

        public void activate(int timeoutSeconds)
        {
            mTimeout = timeoutSeconds;
            mSecond = 0;
            mActive = true;

            // A tick still pending from the last countdown is dropped, so only one chain runs.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 1000);
        }

        public void deactivate()
        {
            mActive = false;
        }
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row; recycled rows are
     * reused, and each row shows the setting's name and a yes or no for its value.
     */
    public class CWriteSettingsListAdapter extends ArrayAdapter<CWriteFlashSettings.CSetting>
    {
        public CWriteSettingsListAdapter(ArrayList<CWriteFlashSettings.CSetting> settings)
        {
            super(MainActivity.this, 0, settings);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CWriteFlashSettings.CSetting setting = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_write_settings, null);
            }
            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.tvName);
            TextView tvState = convertView.findViewById(R.id.tvState);
            // Populate the data into the template view using the data object
            tvName.setText(setting.getName());

            if(setting.getValue())
                tvState.setText(R.string.alert_dialog_yes);
            else
                tvState.setText(R.string.alert_dialog_no);

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
