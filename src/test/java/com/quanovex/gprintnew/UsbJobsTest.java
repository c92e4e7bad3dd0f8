/*
 * Robolectric tests of the USB printer flows through GPrintPug. The OpenedUsbManager shadow
 * records the last connection openDevice returned, so tests can reach that fake connection's
 * outgoing data stream. makePrinter builds a device with one printer-class interface and one bulk
 * OUT endpoint. Each test adds that device to the shadow manager, with or without permission, then
 * drives the module: listing, connecting through the picker and the permission broadcast,
 * connecting by name, detaching, auto-connecting from a saved record, and writes that fail once
 * nothing reads the connection.
 */
package com.quanovex.gprintnew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.view.UsbDeviceList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** USB lists, connects and detaches, through GPrintPug to Robolectric's USB connection. */
@Config(shadows = UsbJobsTest.OpenedUsbManager.class)
public class UsbJobsTest extends PrinterHost {
    private UsbManager usbManager;
    private UsbDevice printer;

    /** Robolectric's USB manager, keeping the connection it opened last. */
    @Implements(UsbManager.class)
    public static class OpenedUsbManager extends ShadowUsbManager {
        /**
         * Static, so it keeps the connection from the last openDevice call until the next call
         * replaces it; tests read it only after a connect in the same test.
         */
        static UsbDeviceConnection opened;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Stores the Robolectric connection so tests can call shadowOf on it and reach its
            // outgoing data stream.
            return opened = super.openDevice(device);
        }
    }

    /** A printer with one interface and a bulk OUT endpoint. */
    @Before
    public void makePrinter() {
        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Interface 0 with alternate setting 0, no name, the printer class, subclass 1 and
        // protocol 2.
        UsbInterface printing = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // Address 0x01 has bit 7 clear, so the endpoint direction is OUT. The endpoint is bulk
        // with 64-byte packets.
        printing.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[]{printing});
        // getDeviceName returns the path given here, which the connect-by-name tests send. The
        // list test checks the product name "Receipt 80".
        printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5720, 0, 0, 0, "Maker", "Receipt 80", "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void getUsbDeviceListNamesTheAttachedDevices() throws Exception {
        module.getUsbDeviceList(answers);
        // With no device attached, the list answers code 1.
        answers.expect(1);
        // The device is added without permission, and listing still names it with code 0.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);
        module.getUsbDeviceList(answers);
        JSONObject device = answers.expect(0).getJSONArray("list").getJSONObject(0);
        assertEquals(printer.getDeviceName(), device.getString("deviceName"));
        assertEquals("Receipt 80", device.getString("productName"));
    }

    @Test
    public void connectUsbPicksTheDeviceWaitsForPermissionAndPrints() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);
        // Empty options, so the module starts the UsbDeviceList picker for a result instead of
        // opening a device.
        module.connectUSB(new JSONObject(), answers);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is built from the intent the module started; clicking row 0 picks the only
        // attached device.
        Activity list = Robolectric.buildActivity(UsbDeviceList.class, started.intent).setup().get();
        ((ListView) list.findViewById(R.id.device_list)).performItemClick(null, 0, 0);
        // Robolectric does not deliver the picker's result on its own, so the test passes the
        // result code and intent to the module directly.
        module.onActivityResult(started.requestCode, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // No answer yet, because the device was added without permission.
        answers.expectNone();
        // The user's yes to the permission dialog.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Runs the module's receiver for the broadcast, which then answers 2 and 3.
        idleMain();
        answers.expect(2);
        answers.expect(3);
        // The connection exists only after the connect, so its outgoing stream can be drained only
        // now.
        drain(shadowOf(OpenedUsbManager.opened).getOutgoingDataStream());
        // Each "\n"-separated CPCL line arrives ending in "\r\n", and the job answers 3 and then
        // 0.
        module.writeCPCL(json("{\"cpcl\":\"! 0 200 200 210 1\\nPRINT\"}"), answers);
        answers.expect(3);
        answers.expect(0);
        assertEquals("! 0 200 200 210 1\r\nPRINT\r\n", printed("PRINT\r\n"));
    }

    @Test
    public void connectUsbByNameConnectsAndDetachDropsTheLink() throws Exception {
        // Added with permission, so connecting by name opens the device without the picker or a
        // permission broadcast.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        module.connectUSB(json("{\"deviceName\":\"" + printer.getDeviceName() + "\"}"), answers);
        answers.expect(2);
        assertEquals("USB", answers.expect(3).getString("type"));
        // The detach broadcast makes the module answer 1, and state() answers 1 afterward.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        idleMain();
        answers.expect(1);
        module.state(new JSONObject(), answers);
        answers.expect(1);
    }

    @Test
    public void autoConnectWithAUsbNameThatIsGoneFails() throws Exception {
        // putString takes the value first and the key "savaConnect" second. The saved path names a
        // device that is not attached.
        SharedPreferencesUtil.getInstantiation(activity).putString("{\"type\":\"USB\",\"usb\":\"/dev/bus/usb/001/009\"}", "savaConnect");
        module.AutoConnect(answers);
        // Auto-connect answers 4 and nothing after it.
        answers.expect(4);
        answers.expectNone();
    }

    @Test
    public void writesThatFailAnswerMinusOne() throws Exception {
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        module.connectUSB(json("{\"deviceName\":\"" + printer.getDeviceName() + "\"}"), answers);
        answers.expect(2);
        answers.expect(3);
        module.writeCPCL(json("{\"cpcl\":\"PRINT\"}"), answers);
        answers.expect(3);
        answers.expect(0);
        // Lets the first job's write finish before the reader takes its single read.
        awaitTasks();
        // The printer reads once and then goes away, so every later write fails.
        Thread reader = new Thread(() -> {
            try {
                shadowOf(OpenedUsbManager.opened).getOutgoingDataStream().read(new byte[64]);
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // Waits until the reading thread has ended, so every later write runs with no reader.
        reader.join();
        module.writeCPCL(json("{\"cpcl\":\"PRINT\"}"), answers);
        answers.expect(3);
        answers.expect(-1);
        awaitTasks();
        module.writeTSC(json("{\"tsc\":\"CLS\"}"), answers);
        answers.expect(3);
        answers.expect(-1);
        awaitTasks();
        String pdf = "{\"filePath\":\"" + WifiJobsTest.pdf() + "\",\"width\":80}";
        module.writePDFToEsc(json(pdf), answers);
        // Each failed job answers 3 and then -1.
        answers.expect(3);
        answers.expect(-1);
        // The PDF job clears its busy flag only after answering, so the next one goes through a
        // second page's module on the same link.
        newModule().writePDFToTsc(json(pdf), answers);
        answers.expect(3);
        answers.expect(-1);
    }
}
