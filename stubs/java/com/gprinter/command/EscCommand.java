// Stand-in for the printer maker's command library: builds ESC/POS receipt commands.
package com.gprinter.command;

import android.graphics.Bitmap;

import com.gprinter.utils.PrinterTool;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Each add method turns its arguments into ESC/POS bytes and appends them, in call order, to the
 * one command Vector. getCommand returns that same Vector, so bytes added after the call still
 * show up in what it returned. Enum arguments are sent as their ordinal, so the order of the
 * constants in each enum fixes the byte that goes out.
 */
public class EscCommand {
    private final Vector<Byte> command = new Vector<>();

    public enum ENABLE { OFF, ON }

    public enum UNDERLINE_MODE { OFF, UNDERLINE_1DOT, UNDERLINE_2DOT }

    /** ESC R international character sets, in the order of their n (USA 0 ... CHINA 15). */
    public enum CHARACTER_SET {
        USA, FRANCE, GERMANY, UK, DENMARK_I, SWEDEN, ITALY, SPAIN_I, JAPAN, NORWAY, DENMARK_II,
        SPAIN_II, LATIN_AMERICA, KOREA, SLOVENIA, CHINA
    }

    public enum FONT { FONTA, FONTB }

    public enum WIDTH_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    public enum HEIGHT_ZOOM { MUL_1, MUL_2, MUL_3, MUL_4, MUL_5, MUL_6, MUL_7, MUL_8 }

    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum HRI_POSITION { NO_PRINT, ABOVE, BELOW, ABOVE_AND_BELOW }

    private void add(int... bytes) {
        for (int b : bytes) {
            command.add((byte) b);
        }
    }

    private void addBytes(byte[] bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    /** ESC p m t1 t2: a pulse on drawer pin 2 (F2) or pin 5 (F5). */
    public void addGeneratePlus(LabelCommand.FOOT foot, byte t1, byte t2) {
        add(0x1B, 0x70, foot.ordinal(), t1, t2);
    }

    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        add(0x1B, 0x56, enable.ordinal());
    }

    public void addTurnUnderlineModeOnOrOff(UNDERLINE_MODE mode) {
        add(0x1B, 0x2D, mode.ordinal());
    }

    public void addSelectInternationalCharacterSet(CHARACTER_SET set) {
        add(0x1B, 0x52, set.ordinal());
    }

    public void addTurnReverseModeOnOrOff(ENABLE enable) {
        add(0x1D, 0x42, enable.ordinal());
    }

    public void addSetRightSideCharacterSpacing(byte n) {
        add(0x1B, 0x20, n);
    }

    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight,
                                    ENABLE doubleWidth, ENABLE underline) {
        add(0x1B, 0x21, font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
    }

    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.ordinal() << 4 | height.ordinal());
    }

    public void addUserCommand(byte[] bytes) {
        addBytes(bytes);
    }

    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.ordinal());
    }

    public void addText(String text) {
        addText(text, "GB18030");
    }

    public void addText(String text, String charsetName) {
        addBytes(text.getBytes(Charset.forName(charsetName)));
    }

    public void drawImage(Bitmap bitmap, int width) {
        addRastBitImage(bitmap, width, 0);
    }

    public void drawJpgImage(Bitmap bitmap, int width) {
        addRastBitImage(bitmap, width, 0);
    }

    /** GS v 0 m xL xH yL yH data, the bitmap scaled to width dots. */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        Bitmap scaled = PrinterTool.scaleBitmap(bitmap, width);
        int rowBytes = (scaled.getWidth() + 7) / 8;
        int height = scaled.getHeight();
        add(0x1D, 0x76, 0x30, mode, rowBytes, rowBytes >> 8, height, height >> 8);
        addBytes(PrinterTool.bitmapToRaster(scaled));
    }

    public void addSetHorAndVerMotionUnits(byte x, byte y) {
        add(0x1D, 0x50, x, y);
    }

    public void addSetAbsolutePrintPosition(short n) {
        add(0x1B, 0x24, n, n >> 8);
    }

    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.ordinal());
    }

    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    public String genCodeB(String data) {
        return "{B" + data;
    }

    /** Code set C (a char 0..99 per digit pair) for an even run of digits, else code set B. */
    public String genCode128(String data) {
        if (!data.matches("(\\d\\d)+")) {
            return genCodeB(data);
        }
        StringBuilder code = new StringBuilder("{C");
        for (int i = 0; i < data.length(); i += 2) {
            code.append((char) Integer.parseInt(data.substring(i, i + 2)));
        }
        return code.toString();
    }

    /** GS k m n data, each char sent as one byte. */
    private void addBarcode(int m, String data) {
        add(0x1D, 0x6B, m, data.length());
        for (int i = 0; i < data.length(); i++) {
            add(data.charAt(i));
        }
    }

    /** Only CODE128 takes a code-set prefix, so the others drop the one genCodeB adds. */
    private void addPlainBarcode(int m, String data) {
        addBarcode(m, data.startsWith("{B") ? data.substring(2) : data);
    }

    public void addCODE128(String data) {
        addBarcode(73, data);
    }

    public void addUPCA(String data) {
        addPlainBarcode(65, data);
    }

    public void addUPCE(String data) {
        addPlainBarcode(66, data);
    }

    public void addEAN13(String data) {
        addPlainBarcode(67, data);
    }

    public void addEAN8(String data) {
        addPlainBarcode(68, data);
    }

    public void addCODE39(String data) {
        addPlainBarcode(69, data);
    }

    public void addITF(String data) {
        addPlainBarcode(70, data);
    }

    public void addCODABAR(String data) {
        addPlainBarcode(71, data);
    }

    public void addCODE93(String data) {
        addPlainBarcode(72, data);
    }

    public void addSelectErrorCorrectionLevelForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 69, n);
    }

    public void addSelectSizeOfModuleForQRCode(byte n) {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 67, n);
    }

    public void addStoreQRCodeData(String data) {
        byte[] bytes = data.getBytes(Charset.forName("UTF-8"));
        int len = bytes.length + 3;
        add(0x1D, 0x28, 0x6B, len, len >> 8, 49, 80, 48);
        addBytes(bytes);
    }

    public void addPrintQRCode() {
        add(0x1D, 0x28, 0x6B, 3, 0, 49, 81, 48);
    }

    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    public void addCutAndFeedPaper(byte n) {
        add(0x1D, 0x56, 66, n);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
