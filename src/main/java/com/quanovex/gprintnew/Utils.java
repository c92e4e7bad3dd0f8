/*
 * Android helpers for the print code. They look up an attached USB device by name and rotate
 * bitmaps. They also render styled text to a bitmap by inflating a layout, styling its TextView
 * and drawing the measured view.
 */
package com.quanovex.gprintnew;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

public class Utils {

	/**
	 * 获取 UsbDevice
	 *
	 * @param mContext
	 * @param devicename
	 * @return
	 */
	public static UsbDevice getUsbDeviceFromName(Context mContext,
			String devicename) {
		// Returns null when no attached device has that name as its key in the USB manager's
		// device map.
		UsbManager mUsbManager = (UsbManager) mContext
				.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		return deviceList.get(devicename);
	}
	
	/**
	 * 旋转bitmap
	 * 
	 * @param bitmap
	 * @param angle
	 * @return
	 */
	public static Bitmap setRotationBitmap(Bitmap bitmap, float angle) {
		// createBitmap applies the rotation and sizes the result to the rotated bounds, so 90
		// degrees turns a 100 x 40 bitmap into 40 x 100. The source bitmap is left as it is.
		Matrix matrix = new Matrix();
		matrix.preRotate(angle);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, false);
	}
	
	
	/**
	 * 将自定义的View转换成Bitmap
	 *
	 * @param context
	 * @param font_size
	 * @param strikeLine 中划线
	 * @param underline 下划线
	 * @param bold 加粗
	 * @return
	 */
	public static Bitmap getXmlBitmap(Context context, String imgText, float font_size, String fontPath,
			boolean strikeLine, boolean underline, boolean bold) {
		View layout = View.inflate(context, R.layout.print_texts, null);
		TextView textView = layout.findViewById(R.id.imageText);
		textView.setText(imgText);
		// setTextSize with one argument uses scaled-pixel units.
		textView.setTextSize(font_size);
		TextPaint tp = textView.getPaint();
		if(!TextUtils.isEmpty(fontPath)){
			String family  = fontPath.replace("file://","");
			File file = new File(family);
			if (file.exists()) {
				textView.setTypeface(Typeface.createFromFile(file));
			}
		}
		if(strikeLine){
			tp.setFlags(tp.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		if(underline){
			tp.setFlags(tp.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		if(bold){
			tp.setFlags(tp.getFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		}
		return convertViewToBitmap(layout);
	}




	/**
	 * 将View 转换为 bitmap
	 *
	 * @param view
	 * @return
	 */
	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its natural size. The layout call then
		// applies that size before the drawing cache is built from the view.
		view.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				 .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}
}
