/*
 * Lists the phone's bonded Bluetooth devices as JSON and starts a device scan whose results reach
 * a BroadcastReceiver passed in by the caller. searchDevicesList stores the context and receiver,
 * and unregisterReceiver later uses that stored context, so it only has work to do after a search
 * has registered a receiver. cancelSearch stops a scan and drops the adapter reference, which list
 * and search both fetch again on each call.
 */
package com.quanovex.gprintnew;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

public class BluetoothServer {
    private static String TAG="getBluetoothList";
    private BluetoothAdapter mBluetoothAdapter;
    private BroadcastReceiver mfindBlueToothReceiver;
    private JSONArray names;
    private Context mContext;
      /**
       * Set on registration and cleared by unregisterReceiver; while it is true, a later search
       * keeps the first receiver and ignores the one passed in.
       */
      private boolean isreg=false;
    public JSONArray  getBluetoothList(Context mContext){
        names =new JSONArray();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Seeding the name list with "a" leaves out a bonded device with that exact name, and any
        // device whose name repeats an earlier one is skipped, so each entry has a distinct name.
        names.add("a");
        JSONArray objects =new JSONArray();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)mContext).startActivityForResult(enableBtIntent, 10015);
            // While the system enable prompt is shown, no list is built: the answer comes back
            // under request code 10015 and the caller gets null.
            return null;
        }
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        Log.i(TAG,"蓝牙==01==="+pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if(!names.contains(device.getName())){
                    JSONObject object = new JSONObject();
                    names.add(device.getName());
                    object.put("deviceName",device.getName());
                    object.put("address",device.getAddress());
                    objects.add(object);
                }
            }
        }else{
            // With no bonded devices the array holds the string "no" instead of device objects, so
            // callers must check the element type.
            objects.add("no");
        }
        return objects;
    }

    public void cancelSearch(){
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter=null;
        }
    }
    public void unregisterReceiver(){
        if (mfindBlueToothReceiver!=null){
            isreg=false;
            mContext.unregisterReceiver(mfindBlueToothReceiver);
            mfindBlueToothReceiver=null;
        }
    }
    public void searchDevicesList(Context mContext,BroadcastReceiver mfindBlueToothReceiver) {
        this.mContext=mContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity)mContext,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION},
                        10017);
                // Without fine location permission it only requests both location permissions and
                // returns, so nothing is registered or scanned until the search is called again.
                return;
            }
        }
        if (!isreg){
            this.mfindBlueToothReceiver=mfindBlueToothReceiver;
            // 注册Receiver来获取蓝牙设备相关的结果
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            mContext.registerReceiver(mfindBlueToothReceiver, filter);
            isreg=true;
        }
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity)mContext).startActivityForResult(enableBtIntent, 10016);
        } else {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            // A running scan is cancelled first so startDiscovery begins a fresh one; found
            // devices and the start and finish events go to the registered receiver.
            mBluetoothAdapter.startDiscovery();
            mBluetoothAdapter.enable();

        }

    }
}
