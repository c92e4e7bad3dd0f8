// Stand-in for the printer maker's command library: builds TSPL label commands.
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.PrinterTool;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Most methods write one TSPL line onto the one command Vector that getCommand returns, encoded as
 * GB18030 and ended with "\r\n". addUserCommand adds its text with no line end. drawImage writes
 * the BITMAP header, then the raw raster bytes, then "\r\n". Enum arguments become their ordinal,
 * with rotation as ordinal times 90 and font multipliers as ordinal plus 1. QR levels become the
 * letter after "LEVEL_", and the other enums use the string each constant holds.
 */
public class LabelCommand {
    private static final Charset GB18030 = Charset.forName("GB18030");
    private final Vector<Byte> command = new Vector<>();

    public enum FOOT { F2, F5 }

    public enum DENSITY {
        DNESITY0, DNESITY1, DNESITY2, DNESITY3, DNESITY4, DNESITY5, DNESITY6, DNESITY7, DNESITY8,
        DNESITY9, DNESITY10, DNESITY11, DNESITY12, DNESITY13, DNESITY14, DNESITY15
    }

    public enum DIRECTION { FORWARD, BACKWARD }

    public enum MIRROR { NORMAL, MIRROR }

    public enum RESPONSE_MODE { ON, OFF, BATCH }

    public enum ROTATION { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }

    public enum FONTMUL { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8, MUL_9, MUL_10 }

    public enum FONTTYPE {
        SIMPLIFIED_24_CHINESE("TSS24.BF2");

        private final String value;

        FONTTYPE(String value) {
            this.value = value;
        }
    }

    public enum BARCODETYPE {
        CODE128("128"), CODE93("93"), CODE39("39"), UPCA("UPCA"), UPCE("UPCE"), EAN13("EAN13"),
        EAN8("EAN8"), ITF25("25"), CODABAR("CODA");

        private final String value;

        BARCODETYPE(String value) {
            this.value = value;
        }
    }

    public enum READABEL { DISABLE, EANBEL }

    public enum EEC { LEVEL_L, LEVEL_M, LEVEL_Q, LEVEL_H }

    public enum SPEED {
        SPEED1DIV5("1.5"), SPEED2("2"), SPEED3("3"), SPEED4("4"), SPEED5("5"), SPEED6("6");

        private final String value;

        SPEED(String value) {
            this.value = value;
        }
    }

    private void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    private void addLine(String line) {
        addBytes((line + "\r\n").getBytes(GB18030));
    }

    private static int degrees(ROTATION rotation) {
        return rotation.ordinal() * 90;
    }

    public void addSize(int width, int height) {
        addLine("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        addLine("GAP " + gap + " mm,0 mm");
    }

    public void addDensity(DENSITY density) {
        addLine("DENSITY " + density.ordinal());
    }

    public void addOffset(int offset) {
        addLine("OFFSET " + offset + " mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        addLine("DIRECTION " + direction.ordinal() + "," + mirror.ordinal());
    }

    public void addQueryPrinterStatus(RESPONSE_MODE mode) {
        addLine("SET RESPONSE " + mode.name());
    }

    public void addReference(int x, int y) {
        addLine("REFERENCE " + x + "," + y);
    }

    public void addCls() {
        addLine("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul,
                        String text) {
        addLine("TEXT " + x + "," + y + ",\"" + font.value + "\"," + degrees(rotation) + ","
                + (xMul.ordinal() + 1) + "," + (yMul.ordinal() + 1) + ",\"" + text + "\"");
    }

    public void addBar(int x, int y, int width, int height) {
        addLine("BAR " + x + "," + y + "," + width + "," + height);
    }

    public void addBox(int x, int y, int xEnd, int yEnd, int thickness) {
        addLine("BOX " + x + "," + y + "," + xEnd + "," + yEnd + "," + thickness);
    }

    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable,
                             ROTATION rotation, int narrow, int wide, String content) {
        addLine("BARCODE " + x + "," + y + ",\"" + type.value + "\"," + height + ","
                + readable.ordinal() + "," + degrees(rotation) + "," + narrow + "," + wide + ",\""
                + content + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        addLine("QRCODE " + x + "," + y + "," + level.name().substring(6) + "," + cellWidth + ",A,"
                + degrees(rotation) + ",\"" + data + "\"");
    }

    /**
     * BITMAP x,y,widthBytes,height,0,data with the bitmap scaled to width dots. TSPL prints a 0 bit
     * and leaves a 1 bit blank, the opposite of ESC/POS, so the raster is inverted (padding too).
     */
    public void drawImage(int x, int y, int width, Bitmap bitmap) {
        Bitmap scaled = PrinterTool.scaleBitmap(bitmap, width);
        byte[] raster = PrinterTool.bitmapToRaster(scaled);
        for (int i = 0; i < raster.length; i++) {
            raster[i] = (byte) ~raster[i];
        }
        addBytes(("BITMAP " + x + "," + y + "," + (scaled.getWidth() + 7) / 8 + ","
                + scaled.getHeight() + ",0,").getBytes(GB18030));
        addBytes(raster);
        addBytes("\r\n".getBytes(GB18030));
    }

    public void drawJPGImage(int x, int y, int width, Bitmap bitmap) {
        drawImage(x, y, width, bitmap);
    }

    public void addPrint(int m, int n) {
        addLine("PRINT " + m + "," + n);
    }

    public void addSound(int level, int interval) {
        addLine("SOUND " + level + "," + interval);
    }

    public void addSpeed(SPEED speed) {
        addLine("SPEED " + speed.value);
    }

    public void addCashdrwer(FOOT foot, int t1, int t2) {
        addLine("CASHDRAWER " + foot.ordinal() + "," + t1 + "," + t2);
    }

    public void addUserCommand(String command) {
        addBytes(command.getBytes(GB18030));
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
