package com.quanovex.gprintnew;

import android.app.Application;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gprinter.utils.PrinterTool;
import com.taobao.weex.WXEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** TSCPrint's label bytes from JSON items and from raw TSC text, without a printer. */
@RunWith(RobolectricTestRunner.class)
public class TSCPrintTest {

    @Test
    public void theFirstItemsGapGivesHeaderAndPageElsePrintOnce() {
        JSONArray labels = TSCPrint.setPrinter(JSONObject.parseObject("{\"TSC\":["
                + "[{\"gap\":1,\"width\":30,\"height\":20,\"page\":3,\"density\":3}],null,[{\"text\":\"T\"}]]}"));
        assertEquals(2, labels.size());
        String first = bytes((Vector<Byte>) labels.get(0));
        assertTrue(first.startsWith("SIZE 30 mm,20 mm\r\nGAP 1 mm,0 mm\r\nDENSITY 3\r\n"));
        assertTrue(first.contains("CLS\r\nPRINT 3,1\r\n"));
        assertTrue(bytes((Vector<Byte>) labels.get(1)).startsWith("TEXT 0,0,\"TSS24.BF2\",0,1,1,\"T\"\r\nPRINT 1,1\r\n"));
    }

    @Test
    public void rotationAndScaleMapOnlyKnownValues() {
        JSONArray items = new JSONArray();
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i <= 11; i++) {
            int rotation = i * 45;
            items.add(JSONObject.parseObject("{\"text\":\"" + i + "\",\"rotation\":" + rotation
                    + ",\"xscal\":" + i + ",\"yscal\":" + (11 - i) + "}"));
            expected.append("TEXT 0,0,\"TSS24.BF2\",").append(rotation == 90 || rotation == 180 || rotation == 270 ? rotation : 0)
                    .append(',').append(i >= 2 && i <= 10 ? i : 1).append(',').append(11 - i >= 2 && 11 - i <= 10 ? 11 - i : 1)
                    .append(",\"").append(i).append("\"\r\n");
        }
        JSONObject label = new JSONObject();
        label.put("TSC", items);
        assertTrue(bytes(TSCPrint.sendLabel(label)).startsWith(expected + "PRINT 1,1\r\n"));
    }

    @Test
    public void barcodeDigitsShowUnlessReadableIsFalseAndTheTypeDefaultsToCode128() {
        String bytes = bytes(TSCPrint.sendLabel(JSONObject.parseObject("{\"TSC\":["
                + "{\"barcode\":\"12\",\"type\":\"EAN8\",\"height\":50},"
                + "{\"barcode\":\"34\",\"type\":\"EAN8\",\"height\":50,\"readable\":false},"
                + "{\"barcode\":\"56\",\"height\":50}]}")));
        assertTrue(bytes.startsWith("BARCODE 0,0,\"EAN8\",50,1,0,2,2,\"12\"\r\nBARCODE 0,0,\"EAN8\",50,0,0,2,2,\"34\"\r\n"
                + "BARCODE 0,0,\"128\",50,1,0,2,2,\"56\"\r\n"));
    }

    @Test
    public void writeTscDrawsABitmapLineAndPassesTheOthers() throws Exception {
        File image = new File("data/tsc-print.jpg");
        image.getParentFile().mkdirs();
        WifiJobsTest.writeBlackPng(image, 16, 2);
        try {
            assertEquals("SIZE 10 mm \r\nBITMAP 1,2,1,1,0,\u000f\r\nPRINT 1 \r\n",
                    bytes(TSCPrint.writeTSC("SIZE 10 mm\nBITMAP 1, 2, 8, data/tsc-print.jpg\nBITMAP 3,4,8\nPRINT 1")));
            assertThrows(NumberFormatException.class, () -> TSCPrint.writeTSC("BITMAP x,2,8,data/tsc-print.jpg"));
        } finally {
            image.delete();
        }
    }

    @Test
    public void customTextDrawsABitmapWithDarkDots() {
        WXEnvironment.sApplication = (Application) RuntimeEnvironment.getApplication();
        String label = bytes(TSCPrint.sendLabel(JSONObject.parseObject(
                "{\"TSC\":[{\"customText\":\"字\",\"fontSize\":30,\"x\":5,\"y\":6}]}")));
        assertTrue(label.startsWith("BITMAP 5,6,"));
        int start = label.indexOf(",0,") + 3;
        String[] header = label.substring(0, start).split(",");
        int size = Integer.parseInt(header[2]) * Integer.parseInt(header[3]);
        assertTrue(label.startsWith("\r\nPRINT 1,1\r\n", start + size));
        assertFalse("no dark dot", label.substring(start, start + size).matches("\u00ff*"));
    }

    @Test
    public void customTextKeepsEveryStyleItIsGiven() {
        WXEnvironment.sApplication = (Application) RuntimeEnvironment.getApplication();
        String bold = "{\"TSC\":[{\"customText\":\"Ab\",\"fontSize\":30,\"bole\":true";
        assertNotEquals(bytes(TSCPrint.sendLabel(JSONObject.parseObject(bold + "}]}"))),
                bytes(TSCPrint.sendLabel(JSONObject.parseObject(bold + ",\"ubderline\":true}]}"))));
    }

    private static String bytes(Vector<Byte> data) {
        return new String(PrinterTool.convertVectorByteToBytes(data), StandardCharsets.ISO_8859_1);
    }
}
