package com.quanovex.gprintnew;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.utils.PrinterTool;
import com.taobao.weex.WXEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ESCPrint's receipt bytes and image loading, without a printer. */
@RunWith(RobolectricTestRunner.class)
public class ESCPrintTest {
    private static final String PULSE = "\u001bp\u0000\u00ff\u00ff";

    @Test
    public void setPrinterGivesOneReceiptPerInnerArrayOrOneForObjects() {
        JSONArray receipts = ESCPrint.setPrinter(JSONObject.parseObject(
                "{\"ESC\":[[{\"text\":\"a\"}],null,[{\"text\":\"b\"}]]}"));
        assertEquals(2, receipts.size());
        assertTrue(text(receipts, 0).contains("a") && text(receipts, 1).contains("b"));
        receipts = ESCPrint.setPrinter(JSONObject.parseObject("{\"ESC\":[{\"text\":\"a\"},{\"text\":\"b\"}]}"));
        assertEquals(1, receipts.size());
        assertTrue(text(receipts, 0).contains("a\u001bd\u0000\u001bV\u0000b"));
    }

    @Test
    public void openboxPutsThePulseBeforeOrAfterTheLines() {
        String first = text(ESCPrint.setPrinter(JSONObject.parseObject("{\"openbox\":1,\"ESC\":[{\"text\":\"L\"}]}")), 0);
        assertTrue(first.startsWith("\u001b@" + PULSE + "\u001bV\u0000L"));
        String after = text(ESCPrint.setPrinter(JSONObject.parseObject("{\"openbox\":2,\"ESC\":[{\"text\":\"L\"}]}")), 0);
        assertTrue(after.endsWith("L\u001bd\u0000" + PULSE + "\u001dVB\n"));
        assertEquals(after.indexOf(PULSE), after.lastIndexOf(PULSE));
    }

    @Test
    public void fontStylesAndZoom() {
        String bytes = receipt("{\"font\":\"max\",\"zoom\":3,\"text\":\"M\"},"
                + "{\"font\":\"underline|bold\",\"zoom\":9,\"text\":\"U\"}");
        assertTrue(bytes.contains("\u001b!\u0030\u001d!\u0011\u001d!\u0013M"));
        assertTrue(bytes.contains("\u001b!\u0088\u001d!\u0010U"));
    }

    @Test
    public void pageWidthFillsTheTwoColumnLineWithSpaces() throws Exception {
        String bytes = receipt("{\"pageWidth\":\"12345678901234567890\",\"title\":[\"合计\",\"12.5\"]}");
        String line = new String("合计            12.5".getBytes("GB18030"),
                StandardCharsets.ISO_8859_1);
        assertTrue(bytes.contains("\u001bV\u0000" + line + "\u001bd"));
    }

    @Test
    public void upcaSendsOneBarcodeCommand() {
        String bytes = receipt("{\"barcode\":\"01234567890\",\"type\":\"UPCA\",\"position\":\"BELOW\",\"height\":\"60\",\"width\":\"2\"}");
        assertTrue(bytes.contains("\u001dkA\u000b01234567890\u001bd"));
        assertEquals(bytes.indexOf("\u001dk"), bytes.lastIndexOf("\u001dk"));
    }

    @Test
    public void getbitmapDecodesDataUrlsAndRefusesOtherStrings() throws Exception {
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Bitmap decoded = ESCPrint.getbitmap("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        assertEquals(3, decoded.getWidth());
        assertEquals(2, decoded.getHeight());
        assertNull(ESCPrint.getbitmap("/data/none/missing.png"));
        File elsewhere = File.createTempFile("elsewhere", ".png");
        WifiJobsTest.writeBlackPng(elsewhere, 2, 2);
        assertNull(ESCPrint.getbitmap(elsewhere.getPath()));
        elsewhere.delete();
    }

    @Test
    public void customTextPrintsARasterWithDarkDots() {
        WXEnvironment.sApplication = (Application) RuntimeEnvironment.getApplication();
        String all = receipt("{\"customText\":\"字\",\"fontSize\":30}");
        byte[] bytes = all.getBytes(StandardCharsets.ISO_8859_1);
        int at = all.indexOf("\u001dv0\u0000");
        assertTrue(at > 0);
        int size = ((bytes[at + 4] & 0xff) | (bytes[at + 5] & 0xff) << 8) * ((bytes[at + 6] & 0xff) | (bytes[at + 7] & 0xff) << 8);
        int dark = 0;
        for (int i = at + 8; i < at + 8 + size; i++) {
            dark += Integer.bitCount(bytes[i] & 0xff);
        }
        assertTrue("dark dots: " + dark, dark > 20);
    }

    private static String receipt(String items) {
        return bytes(ESCPrint.sendReceiptWithResponse(JSONObject.parseObject("{\"ESC\":[" + items + "]}"), 0));
    }

    private static String text(JSONArray receipts, int i) {
        return bytes((Vector<Byte>) receipts.get(i));
    }

    private static String bytes(Vector<Byte> data) {
        return new String(PrinterTool.convertVectorByteToBytes(data), StandardCharsets.ISO_8859_1);
    }
}
