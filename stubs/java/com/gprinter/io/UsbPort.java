// Stand-in for the printer maker's port library: a USB connection over bulk endpoints.
package com.gprinter.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbPort extends PortManager {
    private static final int TIMEOUT = 1000;
    // Older Android versions cap one bulk transfer at 16 KB.
    private static final int CHUNK = 16384;
    private final UsbDevice device;
    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;

    public UsbPort(Context context, UsbDevice device, UsbManager usbManager) {
        this.device = device;
        this.usbManager = usbManager;
    }

    @Override
    public boolean openPort() {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint out = null;
            UsbEndpoint in = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint endpoint = intf.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
            }
            if (out != null) {
                return open(intf, out, in);
            }
        }
        return false;
    }

    private boolean open(UsbInterface intf, final UsbEndpoint out, final UsbEndpoint in) {
        connection = usbManager.openDevice(device);
        if (connection == null || !connection.claimInterface(intf, true)) {
            closePort();
            return false;
        }
        usbInterface = intf;
        final UsbDeviceConnection conn = connection;
        outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (int sent = 0; sent < len; sent += CHUNK) {
                    int n = Math.min(CHUNK, len - sent);
                    if (conn.bulkTransfer(out, b, off + sent, n, TIMEOUT) < 0) {
                        throw new IOException("USB write failed");
                    }
                }
            }
        };
        if (in != null) {
            inputStream = new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) > 0 ? b[0] & 0xFF : -1;
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return conn.bulkTransfer(in, b, off, len, TIMEOUT);
                }
            };
        }
        return true;
    }

    @Override
    public boolean closePort() {
        inputStream = null;
        outputStream = null;
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        return true;
    }
}
