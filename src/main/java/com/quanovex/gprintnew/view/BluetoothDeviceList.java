/*
 * Lets the user pick a Bluetooth printer. onCreate shows the bonded devices at once, then
 * registers for ACTION_FOUND and starts discovery, so found devices join the same list. addDevice
 * keys each entry on its address, so a device that is both bonded and found, or found twice,
 * appears only once. A click stops discovery, splits the row back into name and address, and
 * finishes with RESULT_OK. onDestroy stops discovery and unregisters the receiver however the
 * Activity closes.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanovex.gprintnew.R;

import java.util.HashSet;

/**
 * Lists bonded and discovered Bluetooth devices as "name\nmac". The picked one is returned with
 * the extras "address" and "deviceName".
 */
public class BluetoothDeviceList extends Activity {
    private BluetoothAdapter mBluetoothAdapter;
    private ArrayAdapter<String> mAdapter;
    /**
     * Addresses already shown; HashSet.add returns false for a repeat, which addDevice uses to
     * drop it.
     */
    private HashSet<String> mAddresses = new HashSet<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDeviceListView(this);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mBluetoothAdapter.cancelDiscovery();
                String item = mAdapter.getItem(position);
                // Splitting on the last newline keeps the address whole:
                // "Printer\n00:11:22:AA:BB:CC" gives the name "Printer" and the address after the
                // break.
                int split = item.lastIndexOf('\n');
                Intent intent = new Intent();
                intent.putExtra("address", item.substring(split + 1));
                intent.putExtra("deviceName", item.substring(0, split));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Fetched before any row exists, so a click always finds the adapter set.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            addDevice(device);
        }
        // Registered before startDiscovery so that no ACTION_FOUND from this discovery run is
        // missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * Shows the device list layout under an action bar in the "setBackgroundColor" extra, or the
     * default "#2088d2" when none is given.
     */
    static void setDeviceListView(Activity activity) {
        // Shared with UsbDeviceList; both then look up R.id.device_list in this layout.
        // Color.parseColor throws on an extra that is not a valid color string.
        activity.setContentView(R.layout.device_list);
        String color = activity.getIntent().getStringExtra("setBackgroundColor");
        if (TextUtils.isEmpty(color)) {
            color = "#2088d2";
        }
        activity.getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
    }

    private void addDevice(BluetoothDevice device) {
        if (mAddresses.add(device.getAddress())) {
            // A device with no name shows as "null" above its address, because null concatenates
            // as that text.
            mAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Needed for exits by the back button, where no click has cancelled discovery.
        mBluetoothAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
