// Stand-in for the printer maker's logging helper.
package com.gprinter.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "PrinterLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
