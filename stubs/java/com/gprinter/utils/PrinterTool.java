// Stand-in for the printer maker's utilities: byte conversion and the shared bitmap raster.
package com.gprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Vector;

public class PrinterTool {

    public static byte[] convertVectorByteToBytes(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    /**
     * Scales to width dots, keeping the aspect ratio. A width <= 0 or equal to the bitmap's own
     * keeps the bitmap as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        if (width <= 0 || width == bitmap.getWidth()) {
            return bitmap;
        }
        int height = Math.max(1,
                Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Packs the bitmap into rows of (width + 7) / 8 bytes, MSB first, a dark pixel as 1 and the
     * row padding as 0. A pixel is dark when its alpha is at least 128 and its luminance below 128.
     */
    public static byte[] bitmapToRaster(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowBytes = (w + 7) / 8;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] raster = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                int luminance =
                        (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luminance < 128) {
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }
}
