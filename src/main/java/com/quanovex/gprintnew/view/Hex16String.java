package com.quanovex.gprintnew.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

/**
 * Turns an image file into the hex string of its dots, as CPCL's EG and TSPL's BITMAP take them.
 */
public class Hex16String {

    /**
     * The image is scaled to width dots, one bit a dot with dark as 1, each row padded to whole
     * bytes. Returns {hex data, bytes per row, height in dots}, or null when the file cannot be
     * read as an image.
     */
    public static String[] getHexString(String imagePath, int width) {
        Bitmap image = BitmapFactory.decodeFile(imagePath);
        if (image == null || width <= 0) {
            return null;
        }
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        Bitmap bitmap = Bitmap.createScaledBitmap(image, width, height, true);
        int rowBytes = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = b * 8 + bit;
                    if (x < width && isDark(bitmap.getPixel(x, y))) {
                        value |= 0x80 >> bit;
                    }
                }
                hex.append(String.format("%02X", value));
            }
        }
        return new String[]{hex.toString(), String.valueOf(rowBytes), String.valueOf(height)};
    }

    private static boolean isDark(int pixel) {
        int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
        return Color.alpha(pixel) >= 128 && gray < 128;
    }
}
