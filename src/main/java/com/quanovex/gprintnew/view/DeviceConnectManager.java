package com.quanovex.gprintnew.view;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.gprinter.io.BluetoothPort;
import com.gprinter.io.PortManager;
import com.gprinter.io.UsbPort;
import com.quanovex.gprintnew.IpPort;

/**
 * Makes the port for each kind of link. The port is not open yet; the caller opens it.
 */
public class DeviceConnectManager {
    private Context mContext;

    public DeviceConnectManager(Context mContext) {
        this.mContext = mContext;
    }

    public PortManager BluetoothConnect(String mac) {
        return new BluetoothPort(mac);
    }

    public PortManager USBConnect(UsbDevice usbDevice, UsbManager usbManager) {
        return new UsbPort(mContext, usbDevice, usbManager);
    }

    public PortManager WIFIConnect(String ip, int port) {
        return new IpPort(mContext, ip, port);
    }
}
