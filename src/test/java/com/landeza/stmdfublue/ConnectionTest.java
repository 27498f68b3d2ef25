/*
 * Drives the Bluetooth connection flow end to end under Robolectric. MainActivity opens
 * DeviceListActivity for a result, and a scan fills that activity's lists. A row click then
 * finishes the list, and its result is fed back to MainActivity. openDeviceList keeps the request
 * intent in mListRequest and pickRow reuses it, so each pickRow must follow an openDeviceList in
 * the same test. Connection state is read from the text of tvBluetoothStatus and polled with
 * BoardStandIn.waitUntil, and stored devices are checked through CBluetoothDeviceManager after
 * reloading it from its database. Every test calls BoardStandIn.install before starting
 * MainActivity.
 */
package com.landeza.stmdfublue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.landeza.stubs.BoardStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class ConnectionTest extends AppTestBase {
    /**
     * Holds the request intent of the latest device-list launch; pickRow answers it, so it stays
     * null until openDeviceList has run.
     */
    private Intent mListRequest;

    /** Play services with location off, as on a phone: the settings check asks for a resolution. */
    @Implements(LocationServices.class)
    public static class ShadowLocationOff {
        /**
         * Every method called on the returned client yields a task that has already failed with a
         * ResolvableApiException. As a result, any settings check reports RESOLUTION_REQUIRED.
         */
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // The resolution that the list activity is asked to start opens the system location
            // source settings.
            PendingIntent resolution = PendingIntent.getActivity(activity, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, resolution);
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(),
                    new Class<?>[]{SettingsClient.class},
                    (proxy, method, args) -> Tasks.forException(new ResolvableApiException(status)));
        }
    }

    private DeviceListActivity openDeviceList(MainActivity main) {
        main.findViewById(R.id.btBluetooth).performClick();
        // Taking the request removes it from the shadow's queue. Its intent both starts the list
        // here and matches the result in pickRow.
        mListRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DeviceListActivity.class, mListRequest).setup().get();
    }

    private void scan(DeviceListActivity list) {
        list.findViewById(R.id.btScan).performClick();
        idle();
    }

    /**
     * Clicks the first row of the given list, which must finish DeviceListActivity. The result
     * code and data are then handed to MainActivity as the answer to mListRequest; a click that
     * does not finish the list sets no result, so the assertion stops the test first.
     */
    private void pickRow(MainActivity main, DeviceListActivity list, int listId) {
        shadowOf((ListView) list.findViewById(listId)).performItemClick(0);
        assertTrue(list.isFinishing());
        shadowOf(main).receiveResult(mListRequest, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Builds row 0 afresh from the adapter rather than reading a laid-out child, so its fields
     * reflect the adapter's data at call time. The list must hold at least one row.
     */
    private static View row(DeviceListActivity list, int listId) {
        ListView view = list.findViewById(listId);
        return view.getAdapter().getView(0, null, view);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Creates the device through the default adapter, names it on the shadow and hands it to
     * acceptDevice. The tests read such devices back with loadDeviceListsFromDatabase, so
     * acceptance must persist them.
     */
    private static BluetoothDevice storeDevice(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        CBluetoothDeviceManager.getInstance().acceptDevice(device, type);
        return device;
    }

    private static void waitForState(MainActivity main, String state) {
        BoardStandIn.waitUntil(() -> text(main, R.id.tvBluetoothStatus).equals(state));
    }

    @Test
    public void classicDeviceFoundByScanConnectsThenDisconnects() {
        BoardStandIn.install();
        MainActivity main = startMain();
        storeDevice("00:11:22:33:44:55", "Old board", CBluetoothDeviceManager.BLUETOOTH_DEVICE_TYPE_CLASSIC);
        DeviceListActivity list = openDeviceList(main);
        // With BLUETOOTH_SCAN denied, pressing Scan has to request permissions instead of
        // scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        scan(list);
        // Grants exactly what the list asked for and replays the grant through
        // onRequestPermissionsResult, because Robolectric only records the request. The grant
        // array has a single entry however many permissions were asked.
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        list.onRequestPermissionsResult(DeviceListActivity.REQUEST_SCAN_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Exactly one new device is found, and row 0 connects to the board, so the stored "Old
        // board" is not among the new devices.
        assertEquals(1, ((ListView) list.findViewById(R.id.new_devices)).getCount());
        pickRow(main, list, R.id.new_devices);
        waitForState(main, main.getString(R.string.txt_bluetooth_state_connected) + " " + BoardStandIn.NAME);
        assertEquals("Bluetooth Classic", text(main, R.id.tvBluetoothHeader));

        CBluetoothDeviceManager devices = CBluetoothDeviceManager.getInstance();
        // The connected board joins the stored one in the classic list; this may happen after the
        // status text changes, so the size is polled.
        BoardStandIn.waitUntil(() -> devices.getDeviceListClassic().size() == 2);
        // After a reload, the most recently accepted device comes first, as this assertion and the
        // one after the re-store both show.
        devices.loadDeviceListsFromDatabase();
        assertEquals(BoardStandIn.ADDRESS, devices.getDeviceListClassic().get(0).getAddress());
        assertEquals("Old board", devices.getDeviceListClassic().get(1).getName());
        storeDevice("00:11:22:33:44:55", "address", CBluetoothDeviceManager.BLUETOOTH_DEVICE_TYPE_CLASSIC);
        devices.loadDeviceListsFromDatabase();
        assertEquals("address", devices.getDeviceListClassic().get(0).getName());

        MainActivity later = startMain();   // a later instance, as after a rotation, gets the link's messages
        // Pressing the button while connected tears the link down. This instance's status, button
        // caption and log must all follow.
        later.findViewById(R.id.btBluetooth).performClick();
        waitForState(later, later.getString(R.string.txt_bluetooth_state_not_connected));
        assertEquals(later.getString(R.string.cap_bt_bluetooth_connect), text(later, R.id.btBluetooth));
        BoardStandIn.waitUntil(() -> text(later, R.id.tvLog).contains("Bluetooth device"));
    }

    @Test
    public void lowEnergyDeviceFoundByLeScanRunsCheckBlank() {
        BoardStandIn.install();
        MainActivity main = startMain();
        DeviceListActivity list = openDeviceList(main);
        // Selecting BLE before the scan makes the connection header read "Bluetooth Low Energy"
        // later.
        list.findViewById(R.id.rbBluetoothModeBle).performClick();
        scan(list);
        pickRow(main, list, R.id.new_devices);
        waitForState(main, main.getString(R.string.txt_bluetooth_state_connected) + " " + BoardStandIn.NAME);
        assertEquals("Bluetooth Low Energy", text(main, R.id.tvBluetoothHeader));
        ArrayList<CBluetoothDevice> stored = CBluetoothDeviceManager.getInstance().getDeviceListBle();
        // The list reference is taken once and then polled, so the manager must fill that same
        // list object.
        BoardStandIn.waitUntil(() -> stored.size() == 1);

        BoardStandIn.confirmNextWriteLate();
        // Check blank is started from the options menu. waitForTask yields an Intent whose
        // EXTRA_RESULT must be 0; -1 would mean the extra was missing.
        selectMenu(main, R.id.menu_action_check_blank);
        assertEquals(0, BoardStandIn.waitForTask().getIntExtra(CDfuUartLoader.EXTRA_RESULT, -1));
    }

    @Test
    public void lowEnergyLinkLostWithErrorReconnects() {
        BoardStandIn.install();
        MainActivity main = startMain();
        BoardStandIn.connect(main, CGeneral.BLUETOOTH_MODE_BLE);
        ShadowBluetoothDevice board = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BoardStandIn.ADDRESS));
        // A disconnect carrying a nonzero status must drop MainActivity to the not-connected
        // state.
        board.simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED); // supervision timeout
        waitForState(main, main.getString(R.string.txt_bluetooth_state_not_connected));
        // A second connect must succeed and announce itself with a toast naming the board.
        BoardStandIn.connect(main, CGeneral.BLUETOOTH_MODE_BLE);
        assertEquals(main.getString(R.string.toast_connected_to) + " " + BoardStandIn.NAME, ShadowToast.getTextOfLatestToast());
        // The GATT of the lost link, the first one created, must have been closed.
        assertTrue(shadowOf(board.getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    @Config(shadows = ShadowLocationOff.class)
    public void scanMarksStoredDeviceRemoveDeletesItAndLocationOffStopsLeScan() {
        BoardStandIn.install();
        MainActivity main = startMain();
        // Stores a classic device under the board's own address, so the scan finds a device that
        // is already stored.
        storeDevice(BoardStandIn.ADDRESS, BoardStandIn.NAME, CBluetoothDeviceManager.BLUETOOTH_DEVICE_TYPE_CLASSIC);
        DeviceListActivity list = openDeviceList(main);
        scan(list);
        // A stored device that the scan sees again gets " <available>" after its address. With
        // nothing new found, the not-found label is shown.
        TextView mac = row(list, R.id.paired_devices).findViewById(R.id.tvMac);
        assertEquals(BoardStandIn.ADDRESS + " <available>", mac.getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.tvNewDevicesNotFound).getVisibility());

        // Remove asks for confirmation. The row disappears only after the positive button and an
        // idle, and a reload shows it gone from the database too.
        row(list, R.id.paired_devices).findViewById(R.id.btRemoveDevice).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, ((ListView) list.findViewById(R.id.paired_devices)).getCount());
        CBluetoothDeviceManager.getInstance().loadDeviceListsFromDatabase();
        assertTrue(CBluetoothDeviceManager.getInstance().getDeviceListClassic().isEmpty());

        // Location is turned off so that the BLE scan reaches the settings check, which
        // ShadowLocationOff makes ask for a resolution.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        list.findViewById(R.id.rbBluetoothModeBle).performClick();
        scan(list);
        // The scan does not keep running: the caption is back to start, and the resolution was
        // launched with REQUEST_RESOLUTION.
        assertEquals(list.getString(R.string.cap_bt_start_scan), text(list, R.id.btScan));
        assertEquals(DeviceListActivity.REQUEST_RESOLUTION, shadowOf(list).getLastIntentSenderRequest().requestCode);
        // Declining the resolution ends in a dialog asking the user to turn location on.
        list.onActivityResult(DeviceListActivity.REQUEST_RESOLUTION, Activity.RESULT_CANCELED, null);
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.bt_msg_need_location_turn_on),
                shadowOf(message).getMessage().toString());
    }
}
