/*
 * Lets the user pick an attached USB device, using the same layout and action bar color rule as
 * the Bluetooth list. onCreate fills two lists in step from UsbManager's device map: names holds
 * each device name, and the adapter shows that name over the product name. Because of this, a
 * row's position indexes both lists. A click returns the name at that position with RESULT_OK and
 * finishes.
 */
package com.quanovex.gprintnew.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quanovex.gprintnew.R;

import java.util.ArrayList;

/**
 * Lists the attached USB devices by device name and product name. The picked one is returned
 * with the extra "usb_name", its device name.
 */
public class UsbDeviceList extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothDeviceList.setDeviceListView(this);

        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Kept apart from the adapter text so the returned name never has to be parsed back out of
        // the row.
        final ArrayList<String> names = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            names.add(device.getDeviceName());
            // getProductName can return null, which shows as "null".
            adapter.add(device.getDeviceName() + "\n" + device.getProductName());
        }
        ListView listView = findViewById(R.id.device_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("usb_name", names.get(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
