/*
 * Tests the Bluetooth side of GPrintPug with Robolectric's shadow adapter, using the module,
 * answers, activity and helpers from PrinterHost. Before each test, the app is granted storage,
 * scan and location permissions, the adapter is switched on, and one bonded printer is set up. The
 * tests cover picking that printer from BluetoothDeviceList and printing to it, connecting by
 * address, listing bonded devices, discovery reports, and how link and adapter broadcasts drop and
 * restore the connection.
 */
package com.quanovex.gprintnew;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.BluetoothDeviceList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bluetooth connects, device lists and link events, through GPrintPug to Robolectric's RFCOMM socket. */
public class BluetoothJobsTest extends PrinterHost {
    private static final String MAC = "00:11:22:AA:BB:CC";
    private BluetoothAdapter adapter;

    @Before
    public void bondPrinter() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A single bonded device, so it is row 0 of the device list and entry 0 of pairedDevices.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device(MAC, "Printer")));
    }

    private BluetoothDevice device(String mac, String name) {
        // Naming the shadow device gives the "name\nmac" rows and the device answers their name.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    private void connect() throws Exception {
        // Connects to the bonded printer by address; answer 2 comes first, then answer 3 carrying
        // the MAC.
        module.connectDevices(json("{\"address\":\"" + MAC + "\",\"deviceName\":\"Printer\"}"), answers);
        answers.expect(2);
        assertEquals(MAC, answers.expect(3).getString("mac"));
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, which is idled before any answer is
        // checked.
        idleMain();
    }

    @Test
    public void bluetoothPortPicksABondedPrinterAndPrintsToIt() throws Exception {
        module.BluetoothPort(json("{\"setBackgroundColor\":\"#336699\"}"), answers);
        // BluetoothPort must start the list for a result and pass the color through as the
        // setBackgroundColor extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothDeviceList.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("#336699", started.intent.getStringExtra("setBackgroundColor"));
        Activity list = Robolectric.buildActivity(BluetoothDeviceList.class, started.intent).setup().get();
        ((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        // The list's result is handed to onActivityResult by hand, with the same request code the
        // module used to start it.
        module.onActivityResult(started.requestCode, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        answers.expect(2);
        JSONObject connected = answers.expect(3);
        assertEquals(MAC, connected.getString("mac"));
        assertEquals("Printer", connected.getString("deviceName"));
        assertEquals("Bluetooth", connected.getString("type"));
        // Robolectric gives every device the same RFCOMM socket; what the port writes comes out of its sink.
        drain(shadowOf(adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink());
        // The sink was drained just above, so printed reads only this job's output; the job
        // answers 4, then 2.
        module.printer(json("{\"ESC\":[{\"text\":\"Tea\"}]}"), answers);
        answers.expect(4);
        answers.expect(2);
        // ESC @ opens the job's bytes.
        assertTrue(printed("Tea").startsWith("\u001b@"));
    }

    @Test
    public void connectDevicesConnectsByAddressAndRefusesAnEmptyOne() throws Exception {
        // An empty address answers -1 without connecting, and the test then connects normally.
        module.connectDevices(json("{\"address\":\"\"}"), answers);
        answers.expect(-1);
        connect();
    }

    @Test
    public void pairedDevicesListsTheBondedOnes() throws Exception {
        module.pairedDevices(answers);
        // Each bonded device appears in "list" with its address; once the bond set is empty,
        // pairedDevices answers 1 instead.
        assertEquals(MAC, answers.expect(0).getJSONArray("list").getJSONObject(0).getString("address"));
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        module.pairedDevices(answers);
        answers.expect(1);
    }

    @Test
    public void searchDevicesReportsFoundDevicesUntilCancelled() throws Exception {
        module.searchDevices(answers);
        // searchDevices must start discovery on the adapter; the broadcasts that follow are sent
        // by the test.
        assertTrue(adapter.isDiscovering());
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        answers.expect(1);
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Scale"));
        send(found);
        // A found device answers 0, with a one-entry "list" holding its deviceName.
        assertEquals("Scale", answers.expect(0).getJSONArray("list").getJSONObject(0).getString("deviceName"));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        answers.expect(2);
        // After cancelSearch, discovery is off, and a repeated ACTION_FOUND must bring no answer
        // at all.
        module.cancelSearch();
        assertFalse(adapter.isDiscovering());
        send(found);
        answers.expectNone();
    }

    @Test
    public void aclDisconnectAndBluetoothOffDropTheLinkAndBluetoothOnReconnects() throws Exception {
        connect();
        // An ACL disconnect answers 1.
        send(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        answers.expect(1);
        // The one socket Robolectric hands out is closed with the link; a new one stands for the printer back.
        ShadowBluetoothDevice.reset();
        // Turning the adapter on reconnects to the same printer, answering 2 and then 3 with its
        // MAC; turning it off answers 1, and state then answers 1 as well.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        answers.expect(2);
        assertEquals(MAC, answers.expect(3).getString("mac"));
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        answers.expect(1);
        module.state(new JSONObject(), answers);
        answers.expect(1);
    }
}
