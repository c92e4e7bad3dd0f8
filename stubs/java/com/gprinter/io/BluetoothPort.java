// Stand-in for the printer maker's port library: a Bluetooth serial (RFCOMM) connection.
package com.gprinter.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPort extends PortManager {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final String mac;
    private BluetoothSocket socket;

    public BluetoothPort(String mac) {
        this.mac = mac;
    }

    @Override
    public boolean openPort() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            adapter.cancelDiscovery();
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            return true;
        } catch (Exception e) {
            closePort();
            return false;
        }
    }

    @Override
    public boolean closePort() {
        inputStream = null;
        outputStream = null;
        try {
            if (socket != null) {
                socket.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            socket = null;
        }
    }
}
