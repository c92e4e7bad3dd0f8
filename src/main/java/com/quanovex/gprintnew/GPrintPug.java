/*
 * Exposes a printer connected over Bluetooth, USB or Wi-Fi to JavaScript pages as a module whose
 * @JSMethod entry points answer through JSCallback maps carrying a code and a msg. Every connect
 * path ends in connectDev, which builds a PortManager through DeviceConnectManager and opens it on
 * ThreadPool. On success it sets the static connectState and saves the link details, which
 * AutoConnect and the Bluetooth-on receiver read back. Print methods check printerState and then
 * hand bytes to the shared manager on a worker, while a one-second watchdog thread clears the busy
 * flag on timeout. Permission prompts, pickers and the enable-Bluetooth dialog resume through
 * onRequestPermissionsResult and onActivityResult, and dis resets all connection state.
 */
package com.quanovex.gprintnew;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.io.PortManager;
import com.quanovex.gprintnew.view.BluetoothDeviceList;
import com.quanovex.gprintnew.view.CPCLPrint;
import com.quanovex.gprintnew.view.DeviceConnectManager;
import com.quanovex.gprintnew.view.Hex16String;
import com.quanovex.gprintnew.view.UsbDeviceList;
import com.quanovex.gprintnew.view.WifiParameterConfigDialog;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class GPrintPug extends WXModule {
    /**
     * Action of the broadcast that the USB permission PendingIntent sends back. usbReceiver
     * filters on the same string, so the two must match.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";
    /**
     * Request codes for startActivityForResult and requestPermissions. onActivityResult and
     * onRequestPermissionsResult route on them to resume the step that was waiting on the user.
     */
    private final int BLUETOOTH_REQUEST_CODE=10001;
    private final int REQUEST_ENABLE_BT=10002;
    private final int REQUEST_LOCATION=10003;
    private final int USB_REQUEST_CODE=10004;
    /**
     * Static, like deviceConnectManager and connectState, so every instance of this module in the
     * process shares one open port. printerState needs both manager non-null and connectState
     * true.
     */
    private static PortManager manager;
    /**
     * Callback of the latest connect call. Connect progress and later disconnect events from the
     * receivers are sent to it with invokeAndKeepAlive.
     */
    private  JSCallback bluetoothCallback;
    /**
     * Callback shared by pairedDevices and searchDevices. The discovery receiver keeps sending
     * progress maps to it.
     */
    private  JSCallback searchDevicesCallback;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private static DeviceConnectManager deviceConnectManager;
    /**
     * Per-instance guard. It is set once a port is about to open and cleared by the ThreadPool
     * task on every outcome, so a second connectDev in between only gets code "2".
     */
    private boolean connecting=false;
    private static boolean connectState;
    private BleListenerReceiver bleListenerReceiver;
    private usbReceiver usbreceiver;
    /**
     * Set only after openPort succeeds, so it stays empty until the first connection. The
     * Bluetooth receiver disconnects on adapter-off or ACL loss only while this reads Bluetooth.
     */
    private String connectType="";//Bluetooth 蓝牙 USB WIFI
    /**
     * ispdf is the busy flag shared by writePDFToEsc, writePDFToTsc, writeCPCL and writeTSC, so
     * only one of those jobs runs at a time. isprint is a separate flag used only by printer.
     */
    private boolean ispdf=false;
    private boolean isprint =false;
    /**
     * Set from JavaScript through isNvue. When true, onActivityDestroy leaves the connection open.
     */
    private boolean isNvue=false;
    private StatrThread statrThread;
    /**
     * Details of the link being opened, filled by connectDev per type (mac and deviceName, usb, or
     * ip and port) and saved with its type after a successful open. Keys are only ever added, so
     * AutoConnect relies on type to pick which keys to read.
     */
    private JSONObject savaConnect=new JSONObject();
    @JSMethod(uiThread = false)
    public void connectIP(JSONObject opt, JSCallback bluetoothCallback){
        if (printerState()){
            JSONObject map = new JSONObject();
            map.put("code", "3");
            map.put("msg", "已连接,需要重新连接请先断开");
            bluetoothCallback.invoke(map);
            return;
        }
        // Because this assignment comes after the connected check, a rejected call leaves the
        // previous callback in place for disconnect events.
        this.bluetoothCallback=bluetoothCallback;
        String ip=opt.getString("ip");
        String port=opt.getString("port");
        if (!TextUtils.isEmpty(ip)&&!TextUtils.isEmpty(port)){
            connectDev(ip,port,"WIFI");
        }else {
            WifiParameterConfigDialog configDialog = new WifiParameterConfigDialog((Activity)mWXSDKInstance.getContext(),mHandler);
            configDialog.show();
        }
    }
    //USB连接
    @JSMethod(uiThread = false)
    public void connectUSB(JSONObject opt, JSCallback bluetoothCallback) {
        // Unlike connectIP, the callback is replaced before the connected check. A given
        // deviceName connects directly. Otherwise UsbDeviceList opens with the background color,
        // and its result comes back as USB_REQUEST_CODE in onActivityResult.
        this.bluetoothCallback=bluetoothCallback;
        String setBackgroundColor=opt.getString("setBackgroundColor");
        if (TextUtils.isEmpty(setBackgroundColor)){
            // Default picker background when the caller gives none.
            setBackgroundColor="#2088d2";
        }
        if (printerState()){
            JSONObject map = new JSONObject();
            map.put("code", "3");
            map.put("msg", "已连接,需要重新连接请先断开");
            bluetoothCallback.invoke(map);
            return;
        }
        String deviceName = opt.getString("deviceName");
        // deviceName is the system USB device name, the same value getUsbDeviceList returns under
        // deviceName.
        if (!TextUtils.isEmpty(deviceName)) {
            USBConnect(deviceName);
        } else {
            Intent intent = new Intent(mWXSDKInstance.getContext(), UsbDeviceList.class);
            intent.putExtra("setBackgroundColor", setBackgroundColor);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, USB_REQUEST_CODE);
        }
    }
    /**
     * Lists attached USB devices without asking for permission. It answers code 0 with entries of
     * deviceName and productName, or code 1 when nothing is attached. productName needs API 21; on
     * older levels it stays an empty string.
     */
    @JSMethod(uiThread = false)
    public void getUsbDeviceList(JSCallback bluetoothCallback){
    	UsbManager mUsbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        if (deviceList.size() > 0) {
            JSONObject map = new JSONObject();
            map.put("code",0);
            map.put("msg", "USB设备列表");
            JSONArray deviceLists=new JSONArray();
            while (deviceIterator.hasNext()) {
                UsbDevice usbDevice = deviceIterator.next();
                String deviceName = usbDevice.getDeviceName();
                String productName = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    productName = usbDevice.getProductName();
                }
                JSONObject obj=new JSONObject();
                obj.put("deviceName",deviceName);
                obj.put("productName",productName);
                deviceLists.add(obj);
            }
            map.put("list", deviceLists);
            bluetoothCallback.invoke(map);
        } else {
        	JSONObject map = new JSONObject();
            map.put("code",1);
            map.put("msg", "没有USB设备");
            bluetoothCallback.invoke(map);
        }
    }
    /**
     * USB passes the device name in connectDev's deviceName slot and an empty data string, which
     * the USB branch does not read.
     */
    private void USBConnect(String usb_name) {
        connectDev("", usb_name, "USB");
    }
    //判断蓝牙是否打开
    @JSMethod(uiThread = false)
    public void BluetoothPort(JSONObject opt, JSCallback bluetoothCallback) {
        // Stores opt in BluetoothOpt so the enable-dialog result and permission answers can rerun
        // this path. From API 31 the picker waits on checkPermissions(1001). A prompt resumes in
        // onRequestPermissionsResult, which calls openBluetooth once BLUETOOTH_SCAN is granted.
        this.bluetoothCallback=bluetoothCallback;
        BluetoothOpt=opt;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (checkPermissions(1001)) {
                openBluetooth(BluetoothOpt,this.bluetoothCallback);
            }
        }else {
            openBluetooth(BluetoothOpt,this.bluetoothCallback);
        }
    }
    /**
     * Options of the last BluetoothPort call, reused when the flow resumes after a dialog or
     * prompt.
     */
    private JSONObject BluetoothOpt;
    /**
     * Opens BluetoothDeviceList when the adapter is on and location is allowed. The chosen address
     * and name come back under BLUETOOTH_REQUEST_CODE and go to BluetoothConnect.
     */
    private void openBluetooth(JSONObject opt,JSCallback bluetoothCallback){
        if (printerState()){
            JSONObject map = new JSONObject();
            map.put("code", "3");
            map.put("msg", "已连接,需要重新连接请先断开");
            bluetoothCallback.invoke(map);
            return;
        }
        String setBackgroundColor=opt.getString("setBackgroundColor");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter and a switched-off adapter both take the else branch and ask the user
        // to enable Bluetooth. A RESULT_OK answer reruns BluetoothPort.
        if (adapter != null&&adapter.isEnabled()){
            if (adapter.isEnabled()){//蓝牙是否打开
                // When checkpermission starts a prompt, the picker opens later from
                // onRequestPermissionsResult under REQUEST_LOCATION.
                if (checkpermission()){
                    Intent intent=new Intent(mWXSDKInstance.getContext(), BluetoothDeviceList.class);
                    intent.putExtra("setBackgroundColor",setBackgroundColor);
                    ((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent,BLUETOOTH_REQUEST_CODE);
                }
            }
        }else {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)mWXSDKInstance.getContext()).startActivityForResult(enableIntent,REQUEST_ENABLE_BT);
        }
    }
    //自动连接上次保存的打印机
    @JSMethod(uiThread = false)
    public void AutoConnect(JSCallback bluetoothCallback) {
        // Reconnects with the record that connectDev saves after a successful open. The saved type
        // picks the branch: Bluetooth uses mac and deviceName, USB the device name, and WIFI ip
        // and port. With a live connection it answers code 0, and with no record it answers code
        // 5.
        String details = SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("", "savaConnect");
        // A record whose type is none of the three does nothing and sends no answer.
        if (!TextUtils.isEmpty(details)&&!connectState) {
            this.bluetoothCallback=bluetoothCallback;
            JSONObject record=JSONObject.parseObject(details);
            String type = record.getString("type");
            if (type.equals("Bluetooth")) {
                connectDev(record.getString("mac"), record.getString("deviceName"), "Bluetooth");
            }else if (type.equals("USB")){
                USBConnect(record.getString("usb"));
            }else if (type.equals("WIFI")){
                connectDev(record.getString("ip"), record.getString("port"), "WIFI");
            }
        }else if (connectState) {
            if (bluetoothCallback != null) {
                JSONObject map = new JSONObject();
                map.put("code", 0);
                map.put("msg", "已连接");
                bluetoothCallback.invoke(map);
            }
        } else if (TextUtils.isEmpty(details)){
            if (bluetoothCallback != null) {
                JSONObject map = new JSONObject();
                map.put("code", 5);
                map.put("msg", "不存在历史连接记录");
                bluetoothCallback.invoke(map);
            }
        }

    }
    /**
     * Requested together when WRITE_EXTERNAL_STORAGE is missing; checkPermissions asks for the
     * whole set in one prompt.
     */
    private String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN ,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED ,
            Manifest.permission.BLUETOOTH_ADVERTISE ,
    };
    /**
     * The same list without the storage entries, requested when only BLUETOOTH_SCAN is missing.
     */
    private String[] PERMISSIONS_LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN ,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED ,
            Manifest.permission.BLUETOOTH_ADVERTISE ,
    };
    /**
     * Returns true only when WRITE_EXTERNAL_STORAGE and BLUETOOTH_SCAN are both granted. Otherwise
     * it starts one prompt with the given code and returns false, and the caller stops.
     * onRequestPermissionsResult for 1001, 1003 or 1004 then resumes openBluetooth, getDev or
     * searchDev once BLUETOOTH_SCAN is granted. Storage is checked first, so a device missing both
     * gets the larger list.
     */
    private boolean checkPermissions(int code){
        int permission = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission1 = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请写的权限，会弹出对话框
            ActivityCompat.requestPermissions(((Activity)mWXSDKInstance.getContext()), PERMISSIONS_STORAGE,code);
            return false;
        }else if (permission1 != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(((Activity)mWXSDKInstance.getContext()), PERMISSIONS_LOCATION,code);
            return false;
        }
        return true;
    }
    /**
     * Only API P and above need fine location before the device picker opens. Lower levels always
     * pass. A denied check is resumed through REQUEST_LOCATION in onRequestPermissionsResult.
     */
    private boolean checkpermission(){
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.P){
            if (ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(),Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(((Activity)mWXSDKInstance.getContext()),
                        new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        },REQUEST_LOCATION);
                return false;
            }else {
                return true;
            }
        }
        return true;
    }
    /**
     * Reset by searchDev before each discovery. foundNames holds the names already reported and is
     * used to skip repeats. addDevices holds the deviceName and address maps sent to JavaScript.
     */
    private JSONArray foundNames;
    private JSONArray addDevices;
    //设备名字       MAC地址
    private final  BroadcastReceiver mFindBlueToothReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
                //获得已经搜索到的蓝牙设备
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //判断是否配对过
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Devices are deduplicated by name, not address, so two printers with the same
                    // name appear once. Devices without a name are skipped.
                    if (device.getName()!=null&&!foundNames.contains(device.getName())) {
                        foundNames.add(device.getName());
                        JSONObject obj =new JSONObject();
                        obj.put("deviceName",device.getName());
                        obj.put("address",device.getAddress());
                        addDevices.add(obj);
                        JSONObject map = new JSONObject();
                        map.put("code", "0");
                        map.put("msg", "搜索中");
                        map.put("list",addDevices);
                        searchDevicesCallback.invokeAndKeepAlive(map);
                    }
                }
            }else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                JSONObject map = new JSONObject();
                map.put("code", "2");
                map.put("msg", "搜索结束");
                searchDevicesCallback.invokeAndKeepAlive(map);
            }else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)){
                JSONObject map = new JSONObject();
                map.put("code", "1");
                map.put("msg", "开始搜索");
                searchDevicesCallback.invokeAndKeepAlive(map);
            }
        }
    };
    //蓝牙连接
    private void BluetoothConnect(String Address, String deviceName) {
        connectDev(Address, deviceName, "Bluetooth");
    }
    
    /**
     * Single connect path for all three link types. data is the MAC or IP; deviceName is the
     * device name, USB name or port. It rejects while connecting or connected, registers the state
     * receiver, builds a PortManager for the type, then opens it on ThreadPool. Answers are "2"
     * while connecting, the string "3" for already connected, numeric 3 with type on success, and
     * "4" on failure.
     */
    private  void connectDev(String data, String deviceName, String connectType){
        if (connecting){
            JSONObject map = new JSONObject();
            map.put("code", "2");
            map.put("msg", "连接中,请稍等...");
            if (bluetoothCallback != null) {
                bluetoothCallback.invokeAndKeepAlive(map);
            }
            return;
        }
        if (connectState){
           JSONObject map = new JSONObject();
           map.put("code", "3");
           map.put("msg", "已连接,需要重新连接请先断开");
           if (bluetoothCallback != null) {
               bluetoothCallback.invokeAndKeepAlive(map);
           }
           return;
       }
        // Registers BleListenerReceiver once. It watches adapter state, ACL link loss and the
        // IPConnect action for every link type.
        setConfig();
        // A new DeviceConnectManager is made for each attempt; dis clears the static field again.
        deviceConnectManager=new DeviceConnectManager(mWXSDKInstance.getContext());
        if(connectType.equals("Bluetooth")) {
            savaConnect.put("mac",data);
            savaConnect.put("deviceName",deviceName);
            manager = deviceConnectManager.BluetoothConnect(data);
        }else if (connectType.equals("USB")){
            savaConnect.put("usb",deviceName);
            // USB permission answers and detach events go to usbReceiver, which is registered once
            // here and unregistered by dis.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_STATE);
            if (usbreceiver==null) {
                usbreceiver = new usbReceiver();
                mWXSDKInstance.getContext().registerReceiver(usbreceiver, filter);
            }
            usbDevice = Utils.getUsbDeviceFromName(mWXSDKInstance.getContext(),deviceName);
            usbManager = (UsbManager) mWXSDKInstance.getContext().getSystemService(Context.USB_SERVICE);
            // With no USB service it returns with no answer, and connecting stays false.
            if (usbManager == null)
                return;
            // A name that no attached device has, such as a stored one after a replug, fails the
            // connect.
            if (usbDevice == null) {
                JSONObject map = new JSONObject();
                map.put("code", "4");
                map.put("msg", "打印机连接失败,请检查打印机后再试");
                if (bluetoothCallback != null) {
                    bluetoothCallback.invokeAndKeepAlive(map);
                }
                return;
            }
            // Without USB permission this returns before connecting is set. When the user grants
            // access, usbReceiver calls USBConnect again with the device name, and this path then
            // runs with permission.
            if (!usbManager.hasPermission(usbDevice)) {//获取授权没有授权再进行申请授权
                // The system adds the device and the answer to the intent, so from API 31 on it
                // must be mutable, and it names this package so that API 34 allows that.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mWXSDKInstance.getContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(mWXSDKInstance.getContext().getPackageName()), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(usbDevice, pendingIntent); // 该代码执行后，系统弹出一个对话框
                return ;
            }
            manager = deviceConnectManager.USBConnect(usbDevice,usbManager);
        }else if (connectType.equals("WIFI")) {
            savaConnect.put("ip",data);
            savaConnect.put("port",deviceName);
            // The port arrives as a string and is parsed here. A non-numeric value throws on the
            // caller's thread before connecting is set.
            manager = deviceConnectManager.WIFIConnect(data, Integer.parseInt(deviceName));
        }
        // Reached only when a manager was built. connecting is set here, after every early return
        // above, so those returns leave it false.
        JSONObject map = new JSONObject();
        map.put("code", "2");
        map.put("msg", "连接中,请稍等...");
        connecting = true;
        if (bluetoothCallback != null) {
            bluetoothCallback.invokeAndKeepAlive(map);
        }
        // openPort runs off the caller's thread. manager is read from the static field when the
        // task runs.
        ThreadPool.getInstantiation().addTask(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = new JSONObject();
                try {
                    boolean b = manager.openPort();
                    Log.e("connectDev", "====是否成功="+b);
                    if (b) {//连接成功
                        // connectType and connectState change only on success.
                        GPrintPug.this.connectType=connectType;
                        connectState=true;
                        savaConnect.put("type",connectType);
                        // The saved record is what AutoConnect and the Bluetooth-on receiver read
                        // back.
                        SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).putString(savaConnect.toJSONString(), "savaConnect");
                        answer.put("code", 3);
                        // Only Bluetooth answers echo mac and deviceName, each only when
                        // non-empty.
                        if (connectType.equals("Bluetooth")){
                            if (!TextUtils.isEmpty(data)){
                                answer.put("mac",data);
                            }
                            if (!TextUtils.isEmpty(deviceName)){
                                answer.put("deviceName",deviceName);
                            }
                        }
                        answer.put("msg", "已连接");
                        answer.put("type", GPrintPug.this.connectType);
                        if (bluetoothCallback != null) {
                            bluetoothCallback.invokeAndKeepAlive(answer);
                        }
                        // Wi-Fi ports are also started through IpPort, after the success answer
                        // has been sent.
                        if (connectType.equals("WIFI")) {
                            ((IpPort) manager).start();
                        }
                    }else {
                        // A false from openPort answers "4" and leaves the saved record unchanged,
                        // because putString runs only on success.
                        connectState=false;
                        answer.put("code", "4");
                        answer.put("msg", "打印机连接失败,请检查打印机后再试");
                        if (bluetoothCallback != null) {
                            bluetoothCallback.invokeAndKeepAlive(answer);
                        }
                    }
                    connecting = false;
                } catch (Exception e) {
                    // An exception after a successful open, such as from the save or IpPort.start,
                    // also resets connectState to false and reports failure. Clearing connecting
                    // here lets the user try again.
                    connecting=false;
                    Log.e("connectDev", "====05="+e.getLocalizedMessage() );
                    e.printStackTrace();
                    connectState=false;
                    answer.put("code", "4");
                    answer.put("msg", "打印机连接失败,请检查打印机后再试!");
                    if (bluetoothCallback != null) {
                        bluetoothCallback.invokeAndKeepAlive(answer);
                    }
                }
            }
        });
    }
  
    /**
     * Receives the answer to the USB permission request started in connectDev, plus detach events.
     * A grant for a device reruns USBConnect with its name, which now passes the hasPermission
     * check. A denial does nothing and sends no answer. Any detach closes the link through dis,
     * without checking which device left.
     */
    public class usbReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks on the receiver instance, so two permission answers are handled one after
                // the other.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {//用户是否同意授权USB访问
                        if (device != null) {
                            USBConnect(device.getDeviceName());//开启连接
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                dis(bluetoothCallback);
            }
        }
    };
    private void setConfig(){
        // bleListenerReceiver stays registered until onActivityDestroy, and the null check keeps
        // repeat connects from registering it twice.
        if(bleListenerReceiver==null) {
            IntentFilter listener = new IntentFilter();
            listener.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            listener.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            listener.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            listener.addAction("IPConnect");
            bleListenerReceiver = new BleListenerReceiver();
            mWXSDKInstance.getContext().registerReceiver(bleListenerReceiver, listener);
        }
    }
    //监听蓝牙断开
    public class BleListenerReceiver extends  BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the adapter turns on and a saved Bluetooth record exists with nothing
            // connected, it reconnects to that record. When the adapter turns off or an ACL
            // disconnect arrives, it calls dis only if the current link is Bluetooth; the ACL
            // event is not checked against the printer's device. The IPConnect action always calls
            // dis. ACL_CONNECTED is registered but has no case, so it is ignored.
            String action = intent.getAction();
            if (action!=null){
            switch (action){
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The default 0 matches neither STATE_ON nor STATE_OFF, so an intent without
                    // the extra falls through.
                    int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (bluetoothState) {
                        //蓝牙已经打开
                        case BluetoothAdapter.STATE_ON:
                            String details=SharedPreferencesUtil.getInstantiation(mWXSDKInstance.getContext()).getString("","savaConnect");
                            if (!TextUtils.isEmpty(details)&&!connectState) {
                                JSONObject record=JSONObject.parseObject(details);
                                if (record.getString("type").equals("Bluetooth")) {
                                    String mac=record.getString("mac");
                                    String deviceName=record.getString("deviceName");
                                    connectDev(mac, deviceName, "Bluetooth");
                                }
                            }
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            if (connectType.equals("Bluetooth")) {
                                dis(bluetoothCallback);
                            }
                            break;
                    }
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    Log.e("PrinterReader", "=已断开=vvvvv");
                    if (connectType.equals("Bluetooth")) {
                        dis(bluetoothCallback);
                    }
                    break;
                }
                case "IPConnect": {
                    dis(bluetoothCallback);
                    break;
                }
            }
            }
            }
    }
    /**
     * Receives the result of the WifiParameterConfigDialog opened by connectIP. Only what 9 is
     * handled: it reads Ip and Port from the message bundle and starts a WIFI connect.
     */
    private  Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==9){
                String ip=msg.getData().getString("Ip");
                String port=msg.getData().getString("Port");
                connectDev(ip,port,"WIFI");
            }
        }
    };
    @JSMethod(uiThread = false)
    public void writePDFToEsc(JSONObject opt, JSCallback bluetoothCallback){
        // Sends a PDF file to the printer as ESC data of the given width through
        // manager.writePDFToEsc. An empty filePath or a width of 0 returns with no answer at all.
        // Answers are 3 when submitted, 2 when another ispdf job is running, 0 on success, -1 on
        // failure or timeout, and "1" when no printer is connected.
        if (printerState()) {
            String filePath = opt.getString("filePath");
            int width = opt.getIntValue("width");
            if (TextUtils.isEmpty(filePath) || width==0) {
                return;
            }
            filePath = filePath.replace("file://", "");
            JSONObject map = new JSONObject();
            if (ispdf) {
                map.put("code", 2);
                map.put("msg", "已有打印任务在进行中...");
                bluetoothCallback.invokeAndKeepAlive(map);
                return;
            }
            ispdf = true;
            map.put("code", 3);
            map.put("msg", "打印数据提交中..");
            bluetoothCallback.invokeAndKeepAlive(map);
            final String finalfilePath = filePath;
            // Watchdog that checks ispdf once a second. The counter reaches 15 on the pass after
            // about 14 seconds of sleep; it then clears ispdf and reports -1, so a hung write
            // frees the module for a new job. If the write finishes later, its own answer is still
            // sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    while (ispdf) {
                        i++;
                        if (i >= 15) {
                        	ispdf = false;
                            JSONObject map = new JSONObject();
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            // Worker thread. Whichever of it and the watchdog clears ispdf first ends the watchdog
            // loop at its next pass.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File pdf = new File(finalfilePath);
                    // A missing file shows a toast on the UI thread and sends no callback answer,
                    // unlike writePDFToTsc, which answers code 4.
                    if (!pdf.exists()) {
                        Activity activity = (Activity)mWXSDKInstance.getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mWXSDKInstance.getContext(), "pdf文档不存在!",Toast.LENGTH_LONG).show();
                            }
                        });
                        ispdf  = false;
                        return;
                    }
                    JSONObject map = new JSONObject();
                    try {
                            boolean b = manager.writePDFToEsc(pdf, width);
                            if (b) {
                                map.put("code", 0);
                                map.put("msg", "提交打印成功");
                                bluetoothCallback.invokeAndKeepAlive(map);
                            } else {
                                map.put("code", -1);
                                map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                bluetoothCallback.invokeAndKeepAlive(map);
                            }

                    } catch (Exception e) {
                        e.printStackTrace();
                        map.put("code", -1);
                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        bluetoothCallback.invokeAndKeepAlive(map);
                    }
                    // Reached after success and after a caught failure. Clearing ispdf also stops
                    // the watchdog.
                    ispdf  = false;
                }
            }).start();
        }
        else {
            JSONObject map = new JSONObject();
            map.put("code", "1");
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
        }
    }
    @JSMethod(uiThread = false)
    public void writePDFToTsc(JSONObject opt, JSCallback bluetoothCallback){
    	// Same flow as writePDFToEsc, but through manager.writePDFToTsc. A missing file answers
    	// code 4, and the disconnected answer uses numeric 1.
    	if (printerState()) {
            String filePath = opt.getString("filePath");
            int width = opt.getIntValue("width");
            if (TextUtils.isEmpty(filePath) || width==0) {
                return;
            }
            filePath = filePath.replace("file://", "");
            JSONObject map = new JSONObject();
            if (ispdf) {
                map.put("code", 2);
                map.put("msg", "已有打印任务在进行中...");
                bluetoothCallback.invokeAndKeepAlive(map);
                return;
            }
            ispdf = true;
            map.put("code", 3);
            map.put("msg", "打印数据提交中..");
            bluetoothCallback.invokeAndKeepAlive(map);
            final String finalfilePath = filePath;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    while (ispdf) {
                        i++;
                        if (i >= 15) {
                            ispdf = false;
                            JSONObject map = new JSONObject();
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject map = new JSONObject();
                    File pdf = new File(finalfilePath);
                    if (!pdf.exists()) {
                        map.put("code", 4);
                        map.put("msg", "pdf文档不存在!");
                        bluetoothCallback.invokeAndKeepAlive(map);
                        ispdf  = false;
                        return;
                    }
                    try {
                            boolean b = manager.writePDFToTsc(pdf, width);
                            if (b) {
                                map.put("code", 0);
                                map.put("msg", "提交打印成功");
                                bluetoothCallback.invokeAndKeepAlive(map);
                            } else {
                                map.put("code", -1);
                                map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                bluetoothCallback.invokeAndKeepAlive(map);
                            }
                    } catch (Exception e) {
                        e.printStackTrace();
                        map.put("code", -1);
                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        bluetoothCallback.invokeAndKeepAlive(map);
                    }
                    ispdf  = false;
                }
            }).start();
        }
        else {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
        }
    }
    @JSMethod(uiThread = false)
    public void writeCPCL(JSONObject opt,JSCallback bluetoothCallback){
    	// Converts the cpcl string to bytes with CPCLPrint.writeCPCL and writes them immediately
    	// on ThreadPool. It shares ispdf with the PDF methods. Its watchdog gives up on the pass
    	// when the counter reaches 8, about 7 seconds in. An empty cpcl returns with no answer.
    	if (printerState()) {
            String cpcl = opt.getString("cpcl");
            if (TextUtils.isEmpty(cpcl)) {
                return;
            }
            JSONObject map = new JSONObject();
            if (ispdf) {
                map.put("code", 2);
                map.put("msg", "已有打印任务在进行中...");
                bluetoothCallback.invokeAndKeepAlive(map);
                return;
            }
            ispdf = true;
            map.put("code", 3);
            map.put("msg", "打印数据提交中..");
            bluetoothCallback.invokeAndKeepAlive(map);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    while (ispdf) {
                        i++;
                        if (i >= 8) {
                            ispdf = false;
                            JSONObject map = new JSONObject();
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            ThreadPool.getInstantiation().addTask(new Runnable() {
                public void run() {
                	// Only an IOException from the write is caught; ispdf is cleared after both
                	// outcomes.
                	Vector<Byte> datas = CPCLPrint.writeCPCL(cpcl);
                    JSONObject map = new JSONObject();
                    try {
                        boolean b = manager.writeDataImmediately(datas);
                        if (b){
                            map.put("code", 0);
                            map.put("msg", "打印成功");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }else {
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        map.put("code", -1);
                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        bluetoothCallback.invokeAndKeepAlive(map);
                    }
                    ispdf  = false;
                }
            });
        } else {
            JSONObject map = new JSONObject();
            map.put("code", "1");
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
        }
    }
    @JSMethod(uiThread = false)
    public void writeTSC(JSONObject opt,JSCallback bluetoothCallback){
        // Same flow as writeCPCL, with TSCPrint.writeTSC building the bytes from the tsc string.
        if (printerState()) {
            String tsc = opt.getString("tsc");
            if (TextUtils.isEmpty(tsc)) {
                return;
            }
            JSONObject map = new JSONObject();
            if (ispdf) {
                map.put("code", 2);
                map.put("msg", "已有打印任务在进行中...");
                bluetoothCallback.invokeAndKeepAlive(map);
                return;
            }
            ispdf = true;
            map.put("code", 3);
            map.put("msg", "打印数据提交中..");
            bluetoothCallback.invokeAndKeepAlive(map);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;
                    while (ispdf) {
                        i++;
                        if (i >= 8) {
                            ispdf = false;
                            JSONObject map = new JSONObject();
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
            ThreadPool.getInstantiation().addTask(new Runnable() {
                public void run() {
                	Vector<Byte> datas = TSCPrint.writeTSC(tsc);
                    JSONObject map = new JSONObject();
                    try {
                        boolean b = manager.writeDataImmediately(datas);
                        if (b){
                            map.put("code", 0);
                            map.put("msg", "打印成功");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }else {
                            map.put("code", -1);
                            map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                            bluetoothCallback.invokeAndKeepAlive(map);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        map.put("code", -1);
                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                        bluetoothCallback.invokeAndKeepAlive(map);
                    }
                    ispdf  = false;
                }
            });
        } else {
            JSONObject map = new JSONObject();
            map.put("code", "1");
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
        }
    }

    @JSMethod(uiThread = false)
    public void getHexString(JSONObject opt,JSCallback bluetoothCallback){
        // Converts an image file to a hex string through Hex16String, with no printer needed. The
        // result array is read as data at index 0, width at 1 and height at 2, and null means
        // failure with code -2. A missing file gives -1, and an empty imagePath returns without an
        // answer.
        int width=opt.getIntValue("width");
        String imagePath = opt.getString("imagePath");
        if (TextUtils.isEmpty(imagePath)){
            return ;
        }
        File image = new File(imagePath);
        JSONObject map = new JSONObject();
        if(!image.exists()){
        	map.put("code",-1);
            map.put("msg","图片不存在");
            bluetoothCallback.invoke(map);
            return ;
        }
        String [] sdata=Hex16String.getHexString(imagePath,width);
        if(sdata!=null){
        	map.put("code",0);
            map.put("msg","图片生成16进制字符成功");
            map.put("data",sdata[0]);
            map.put("width",sdata[1]);
            map.put("height",sdata[2]);
            bluetoothCallback.invoke(map);
            return ;
        }else{
        	map.put("code",-2);
            map.put("msg","图片处理失败");
            bluetoothCallback.invoke(map);
            return ;
        }
    }
    @JSMethod(uiThread = false)
    public void state(JSONObject opt,JSCallback bluetoothCallback){
        // Answers code 3 when printerState holds and 1 otherwise; both end the callback with
        // invoke.
        if (printerState()) {
            JSONObject map = new JSONObject();
            map.put("code",3);
            map.put("msg", "已连接");
            bluetoothCallback.invoke(map);
            return;
        }else{
        	JSONObject map = new JSONObject();
            map.put("code",1);
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
            return;
        }
    }

    //获取已配对的蓝牙设备
    private BluetoothServer bluetoothServer;
    @JSMethod(uiThread = false)
    public void pairedDevices(JSCallback searchDevicesCallback) {
        // Lists bonded devices through BluetoothServer. From API 31 it waits on
        // checkPermissions(1003), which resumes in onRequestPermissionsResult.
        this.searchDevicesCallback=searchDevicesCallback;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (checkPermissions(1003)) {
                getDev();
            }
        }else {
            getDev();
        }

    }
    private void getDev(){
        // bluetoothServer is created once and reused by searchDev and cancelSearch.
        if (bluetoothServer==null)
            bluetoothServer = new BluetoothServer();
        Log.e("","获取已配对的蓝牙设备");
        JSONArray dev_list = bluetoothServer.getBluetoothList(mWXSDKInstance.getContext());
        JSONObject map = new JSONObject();
        // A list whose first item is "no" means no bonded device and answers code 1. Any other
        // non-empty list answers code 0 with the list. A null list returns without an answer.
        if (dev_list != null) {
            if (dev_list.size()>0 && !dev_list.get(0).equals("no")) {
                map.put("code",0);
                map.put("msg", "已配对的蓝牙设备");
                map.put("list", dev_list);
                searchDevicesCallback.invoke(map);
            } else if (dev_list.get(0).equals("no")) {
            	map.put("code",1);
                map.put("msg", "未有已配对的设备");
                searchDevicesCallback.invoke(map);
            }
        }else {
            return ;
        }
    }

    @JSMethod(uiThread = true)
    public void searchDevices(JSCallback searchDevicesCallback) {
        // Runs on the UI thread and starts discovery; progress arrives on searchDevicesCallback
        // through mFindBlueToothReceiver. API 31 and up need checkPermissions(1004) first.
        this.searchDevicesCallback=searchDevicesCallback;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            if (checkPermissions(1004)) {
                searchDev();
            }
        }else {
            searchDev();
        }
    }
    private void searchDev(){
        // Fresh lists are made for each search, so each search reports only devices found since it
        // began.
        foundNames = new JSONArray();
        foundNames.add("a");
        addDevices = new JSONArray();
        if (bluetoothServer==null)
            bluetoothServer = new BluetoothServer();
        bluetoothServer.searchDevicesList(mWXSDKInstance.getContext(), mFindBlueToothReceiver);
    }
    //蓝牙连接
    @JSMethod(uiThread = false)
    public void connectDevices(JSONObject opt, JSCallback bluetoothCallback) {
        // Connects to a Bluetooth printer by MAC address. An empty address answers code "-1". An
        // open link answers code "0" without reconnecting. Discovery is cancelled before
        // connecting, and a missing deviceName is replaced by an empty string before connectDev
        // stores it.
        this.bluetoothCallback = bluetoothCallback;
        String address = opt.getString("address");
        String deviceName = opt.getString("deviceName");
        if (TextUtils.isEmpty(address)) {
            JSONObject map = new JSONObject();
            map.put("code", "-1");
            map.put("msg", "蓝牙设备 MAC 地址不能为空");
            this.bluetoothCallback.invoke(map);
            return;
        }
        if (printerState()) {
            JSONObject map = new JSONObject();
            map.put("code", "0");
            map.put("msg", "已连接打印机,重新选择,请先断开打印机");
            bluetoothCallback.invokeAndKeepAlive(map);
            return;
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "";
        }
        cancelSearch();
        BluetoothConnect(address, deviceName);
    }
    @JSMethod(uiThread = true)
    public void cancelSearch(){
        // Stops discovery and has BluetoothServer unregister its receiver. Does nothing when no
        // search or paired list was ever requested.
        if (bluetoothServer!=null){
            bluetoothServer.cancelSearch();
            bluetoothServer.unregisterReceiver();
        }
    }

    //判断打印机是否连接
    private boolean printerState() {
        // Both must hold, because a manager can exist with connectState false during an open or
        // after a failed one.
        if (manager == null || !connectState) {
            return false;
        } else {
            return true;
        }
    }
    
   //打印格式
    @JSMethod(uiThread = false)
    public void printer(JSONObject opt, JSCallback bluetoothCallback) {
        // Prints structured ESC or TSC data; ESC wins when both keys are set. ESCPrint.setPrinter
        // turns opt into a list of byte vectors, each written in order. Code 2 follows every
        // successful write, and the first false ends the loop with code 3. It uses isprint,
        // separate from ispdf, so it can run beside a PDF or CPCL job.
        if (manager == null) {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
            return;
        }
        // A manager left by a failed open, with connectState false, gets code 1 here.
        if (connectState) {
            String ESCData = opt.getString("ESC");
            String TSCData = opt.getString("TSC");
                    if (isprint){
                        JSONObject map = new JSONObject();
                        map.put("code", 5);
                        map.put("msg", "等待打印机应响中,请稍等...");
                        bluetoothCallback.invokeAndKeepAlive(map);
                        return ;
                    }
                    isprint=true;
                    JSONObject map = new JSONObject();
                    map.put("code", 4);
                    map.put("msg", "数据提交打中,请稍等...");
                    bluetoothCallback.invokeAndKeepAlive(map);
                    // Watchdog for isprint. When the counter reaches 8, about 7 seconds in, it
                    // clears isprint and reports code 3. When neither ESC nor TSC is given, no
                    // worker starts, and this watchdog is what clears isprint.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int i = 0;
                            while (isprint) {
                                i++;
                                if (i >= 8) {
                                    isprint = false;
                                    JSONObject map = new JSONObject();
                                    map.put("code", 3);
                                    map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                    bluetoothCallback.invokeAndKeepAlive(map);
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                    if (!TextUtils.isEmpty(ESCData)) {
                        ThreadPool.getInstantiation().addTask(new Runnable() {
                            public void run() {
                                if (opt == null) {
                                    return ;
                                }
                                JSONArray datas_vector = ESCPrint.setPrinter(opt);
                                for (int i = 0; i < datas_vector.size(); i++) {
                                    JSONObject map = new JSONObject();
                                    try {
                                        if (manager != null) {
                                            // Each array item is cast to the byte vector that
                                            // writeDataImmediately takes.
                                            boolean status = manager.writeDataImmediately((Vector)datas_vector.get(i));
                                            if (status) {
                                                // isprint is cleared after the first successful
                                                // vector, so with several vectors a new printer call
                                                // can start before the rest are written.
                                                isprint=false;
                                                map.put("code", 2);
                                                map.put("msg", "打印完成");
                                                bluetoothCallback.invokeAndKeepAlive(map);
                                            }else {
                                                isprint=false;
                                                map.put("code", 3);
                                                map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                                bluetoothCallback.invokeAndKeepAlive(map);
                                                return ;
                                            }
                                        }
                                    } catch (IOException e) {
                                        // An IOException reports code 3, but the loop goes on with
                                        // the next vector.
                                        isprint=false;
                                        map.put("code", 3);
                                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                        bluetoothCallback.invokeAndKeepAlive(map);
                                    }
                                }

                            }
                        });
                    }else if (!TextUtils.isEmpty(TSCData)) {
                        // Used only when ESC is empty; TSCPrint.setPrinter builds the vectors from
                        // the same opt.
                        ThreadPool.getInstantiation().addTask(new Runnable() {
                            public void run() {
                                if (opt == null) {
                                    return ;
                                }
                                JSONArray datas_vector= TSCPrint.setPrinter(opt);
                                for (int i = 0; i < datas_vector.size(); i++) {
                                    JSONObject map = new JSONObject();
                                    try {
                                        if (manager != null) {
                                            boolean status = manager.writeDataImmediately((Vector)datas_vector.get(i));
                                            if (status) {
                                                isprint=false;
                                                map.put("code", 2);
                                                map.put("msg", "打印完成");
                                                bluetoothCallback.invokeAndKeepAlive(map);
                                            }else {
                                                isprint=false;
                                                map.put("code", 3);
                                                map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                                bluetoothCallback.invokeAndKeepAlive(map);
                                                return ;
                                            }
                                        }
                                    } catch (IOException e) {
                                        isprint=false;
                                        map.put("code", 3);
                                        map.put("msg", "打印机无应响,检查打印机是否开盖/卡纸、无纸,断开的情况");
                                        bluetoothCallback.invokeAndKeepAlive(map);
                                    }
                                }
                            }
                        });
                    }
        } else {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "打印机已断开");
            bluetoothCallback.invoke(map);
        }
    }

    //断开连接
    @JSMethod(uiThread = false)
    public void disconnect(Object data,JSCallback bluetoothCallback) {
       // data is ignored. The answer is always code 1, whether or not a port was open.
       dis(bluetoothCallback);
    }

    @JSMethod(uiThread = false)
    public void isNvue(boolean nvue){
        // onActivityDestroy reads this to decide whether the connection closes with the page.
        isNvue=nvue;
    }
    
    /**
     * Closes the current port and resets all connection state. The state is reset even when no
     * manager exists, so a stuck connecting is cleared too. bluetoothCallback may be null, as from
     * onActivityDestroy.
     */
    private void dis( JSCallback bluetoothCallback){
        if (manager != null) {
        	if(statrThread!=null)
        		statrThread.cancel();
        	manager.closePort();
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "打印机已断开");
            if (bluetoothCallback != null)
                bluetoothCallback.invoke(map);
            // When a different callback triggered the disconnect, the stored callback is told as
            // well, with keep-alive, so the page that connected learns of it.
            if (this.bluetoothCallback!=null&& bluetoothCallback!=this.bluetoothCallback){
                this.bluetoothCallback.invokeAndKeepAlive(map);
            }
            // Clearing the static manager makes printerState false for every module instance.
            manager = null;
        } else {
            JSONObject map = new JSONObject();
            map.put("code", 1);
            map.put("msg", "打印机已断开");
            if (bluetoothCallback != null)
                bluetoothCallback.invoke(map);
        }
        if (statrThread!=null)
            statrThread.cancel();

        usbManager = null;
        usbDevice = null;
        connecting = false;
        connectState = false;
        deviceConnectManager = null;
        // Unregistered here so the next USB connect registers a fresh receiver.
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
            usbreceiver = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,Intent data) {
    	// Resumes flows after a started activity. A picker choice connects over Bluetooth, an
    	// enabled adapter reruns BluetoothPort, and a USB pick connects by usb_name. Codes 10015
    	// and 10016 rerun pairedDevices and searchDevices.
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.e("onActivityResult","==requestCode="+requestCode+"===="+resultCode);
    	if (requestCode==BLUETOOTH_REQUEST_CODE&&resultCode==Activity.RESULT_OK){
            String Address=data.getStringExtra("address");
            String deviceName=data.getStringExtra("deviceName");
    		BluetoothConnect(Address,deviceName);
    	}else if (requestCode==REQUEST_ENABLE_BT&&resultCode==Activity.RESULT_OK){
            BluetoothPort(BluetoothOpt,this.bluetoothCallback);
        }else if (requestCode==USB_REQUEST_CODE&&data!=null){
            String usb_name=data.getStringExtra("usb_name");
            USBConnect(usb_name);
        }else if (requestCode==10015&&resultCode==Activity.RESULT_OK){
        	pairedDevices(searchDevicesCallback);
        }else if (requestCode==10016&&resultCode==Activity.RESULT_OK){
        	searchDevices(searchDevicesCallback);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For REQUEST_LOCATION and 10017 it counts granted results and reruns the flow once two
        // are granted. For 1001, 1003 and 1004 it rechecks BLUETOOTH_SCAN alone instead of reading
        // grantResults, then resumes openBluetooth, getDev or searchDev.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("PermissionsResult","权限回调=="+requestCode);
        int index=0;
        if (requestCode==REQUEST_LOCATION) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    index++;
                }
            }
            // checkpermission asks for two location permissions under REQUEST_LOCATION, so both must be
            // granted before BluetoothPort reruns.
            if (index >= 2) {
                BluetoothPort(BluetoothOpt,this.bluetoothCallback);
            }
        }else if (requestCode==10017) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    index++;
                }
            }
            if (index >= 2) {
               searchDevices(searchDevicesCallback);
            }
        }else if (requestCode==1001||requestCode==1003||requestCode==1004){
        	int permission1=ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.BLUETOOTH_SCAN);
            if (permission1 == PackageManager.PERMISSION_GRANTED) {
                if (requestCode==1001){
                    openBluetooth(BluetoothOpt,this.bluetoothCallback);
                }else if (requestCode==1003){
                    getDev();
                }else if (requestCode==1004){
                    searchDev();
                }
            }
        }
    }
    @Override
    public void onActivityDestroy(){
    	// Closes the link unless isNvue is set, then unregisters the receivers. After dis,
    	// usbreceiver is already null, so the USB unregister below is skipped.
    	if (!isNvue)
    		dis(null);
        if (usbreceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(usbreceiver);
        }
        if (bleListenerReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(bleListenerReceiver);
        }
    	if (statrThread!=null)
            statrThread.cancel();
    }

    /**
     * Reads into one 256-byte buffer from the shared manager in a loop until cancel. dis and
     * onActivityDestroy call cancel whenever statrThread is set.
     */
    public class StatrThread extends Thread{
        private boolean isrun=true;
        @Override
        public void run() {
            super.run();
            byte[] buffer = new byte[256];
            while (isrun) {
                try {
                    // While manager is null, the loop keeps spinning and skips the read on each
                    // pass.
                    if (manager!=null) {
                        manager.readData(buffer);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        public void cancel() {
            isrun = false;
        }
    }
}
