package com.quanovex.gprintnew;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Wi-Fi connect and every print job, through GPrintPug to a loopback printer. */
public class WifiJobsTest extends PrinterHost {

    @Test
    public void connectIpSavesTheRecordAndReportsConnected() throws Exception {
        connectWifi();
        String record = SharedPreferencesUtil.getInstantiation(activity).getString("", "savaConnect");
        assertEquals("WIFI", json(record).getString("type"));
        module.state(new JSONObject(), answers);
        answers.expect(3);
    }

    @Test
    public void connectIpWithoutPortTakesTheAddressFromTheDialog() throws Exception {
        int port = startPrinter();
        module.connectIP(json("{\"ip\":\"127.0.0.1\"}"), answers);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.wifi_ip)).setText("127.0.0.1");
        dialog.findViewById(R.id.wifi_connect).performClick();
        idleMain();
        assertTrue("an empty port is refused", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.wifi_port)).setText(String.valueOf(port));
        dialog.findViewById(R.id.wifi_connect).performClick();
        idleMain();
        answers.expect(2);
        answers.expect(3);
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void autoConnectReconnectsFromANewModuleWithTheSavedRecord() throws Exception {
        connectWifi();
        module.disconnect(null, answers);
        answers.expect(1);
        module = newModule();
        module.AutoConnect(answers);
        answers.expect(2);
        answers.expect(3);
        module.printer(json("{\"ESC\":[{\"text\":\"again\"}]}"), answers);
        printed("again");
    }

    @Test
    public void printerSendsTheReceipt() throws Exception {
        connectWifi();
        module.printer(json("{\"ESC\":[{\"font\":\"bold\",\"text\":\"Tea\"},"
                + "{\"barcode\":\"12345678\",\"type\":\"CODE128\",\"position\":\"BELOW\",\"height\":\"60\",\"width\":\"2\"},"
                + "{\"qrcode\":\"QR\",\"size\":\"6\",\"errorlevel\":\"M\",\"cut\":\"1\"}]}"), answers);
        answers.expect(4);
        answers.expect(2);
        String bytes = printed("\u001dV\u0042\n");
        assertTrue(bytes.startsWith("\u001b@"));
        assertTrue(bytes.contains("\u001b!\u0008Tea"));
        assertTrue(bytes.contains("\u001dH\u0002\u001dh\u003c\u001dw\u0002\u001dkI\n{B12345678"));
        assertTrue(bytes.contains("\u001d(k\u0003\u00001E1\u001d(k\u0003\u00001C\u0006\u001d(k\u0005\u00001P0QR\u001d(k\u0003\u00001Q0"));
        assertTrue(bytes.contains("\u001bd\u0000\u001dVB\u0001"));
    }

    @Test
    public void printerSendsTheLabel() throws Exception {
        connectWifi();
        module.printer(json("{\"TSC\":[{\"gap\":2,\"width\":40,\"height\":30,\"page\":2,\"density\":8},"
                + "{\"text\":\"T\",\"x\":20,\"y\":30,\"xscal\":2},{\"addBox\":{\"x\":1,\"y\":2,\"xend\":3,\"yend\":4,\"thickness\":5}},"
                + "{\"barcode\":\"123\",\"type\":\"CODE39\",\"x\":20,\"y\":80,\"height\":60},"
                + "{\"qrcode\":\"Q\",\"eec\":\"h\",\"x\":5,\"y\":6,\"width\":4}]}"), answers);
        answers.expect(4);
        answers.expect(2);
        String bytes = printed("CASHDRAWER 1,255,255\r\n");
        assertTrue(bytes.startsWith("SIZE 40 mm,30 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 8\r\nDIRECTION 0,0\r\n"));
        assertTrue(bytes.contains("CLS\r\nTEXT 20,30,\"TSS24.BF2\",0,2,1,\"T\"\r\nBOX 1,2,3,4,5\r\n"));
        assertTrue(bytes.contains("BARCODE 20,80,\"39\",60,1,0,2,2,\"123\"\r\nQRCODE 5,6,H,4,A,0,\"Q\"\r\nPRINT 2,1\r\n"));
    }

    @Test
    public void writeTscSendsTheLinesAndTheBitmap() throws Exception {
        connectWifi();
        File image = new File("data/tsc.png");
        image.getParentFile().mkdirs();
        writeBlackPng(image, 16, 2);
        module.writeTSC(json("{\"tsc\":\"CLS\\nBITMAP 10, 20, 8, data/tsc.png\\nPRINT 1\"}"), answers);
        answers.expect(3);
        answers.expect(0);
        assertEquals("CLS \r\nBITMAP 10,20,1,1,0,\u000f\r\nPRINT 1 \r\n", printed("PRINT 1 \r\n"));
        image.delete();
    }

    @Test
    public void writeCpclSendsEachLineWithCrLf() throws Exception {
        connectWifi();
        module.writeCPCL(json("{\"cpcl\":\"! 0 200 200 210 1\\nTEXT 4 0 30 40 打印\\nPRINT\"}"), answers);
        answers.expect(3);
        answers.expect(0);
        String expected = new String("! 0 200 200 210 1\r\nTEXT 4 0 30 40 打印\r\nPRINT\r\n".getBytes("GB18030"), "ISO-8859-1");
        assertEquals(expected, printed("PRINT\r\n"));
    }

    @Test
    public void writePdfToEscPrintsEachPageAsRaster() throws Exception {
        connectWifi();
        module.writePDFToEsc(json("{\"filePath\":\"file://" + pdf() + "\",\"width\":80}"), answers);
        answers.expect(3);
        answers.expect(0);
        assertTrue(printed("\u001dv0\u0000\n\u0000(\u0000").startsWith("\u001b@\u001dv0"));
    }

    @Test
    public void writePdfToTscPrintsEachPageAsLabel() throws Exception {
        connectWifi();
        module.writePDFToTsc(json("{\"filePath\":\"" + pdf() + "\",\"width\":80}"), answers);
        answers.expect(3);
        answers.expect(0);
        assertTrue(printed("PRINT 1\r\n").startsWith("SIZE 10 mm,5 mm\r\nGAP 0 mm,0 mm\r\nCLS\r\nDIRECTION 0,0\r\nBITMAP 0,0,10,40,0,"));
    }

    /** A one-page PDF of 100 x 50 points. */
    static File pdf() throws Exception {
        File pdf = File.createTempFile("page", ".pdf");
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage(new PDRectangle(100, 50)));
            document.save(pdf);
        }
        return pdf;
    }

    @Test
    public void getHexStringGivesTheDotsOfTheImage() throws Exception {
        File image = File.createTempFile("hex", ".png");
        writeBlackPng(image, 16, 2);
        module.getHexString(json("{\"imagePath\":\"" + image + "\",\"width\":16}"), answers);
        JSONObject answer = answers.expect(0);
        assertEquals("FF00FF00", answer.getString("data"));
        assertEquals("2", answer.getString("width"));
        assertEquals("2", answer.getString("height"));
    }

    @Test
    public void disconnectAndIpConnectDropTheLink() throws Exception {
        connectWifi();
        module.disconnect(null, answers);
        answers.expect(1);
        module.state(new JSONObject(), answers);
        answers.expect(1);
        connectWifi();
        activity.sendBroadcast(new Intent("IPConnect"));
        idleMain();
        answers.expect(1);
        module.state(new JSONObject(), answers);
        answers.expect(1);
    }

    @Test
    public void nvuePagesKeepTheLinkWhenThePageGoes() throws Exception {
        connectWifi();
        module.isNvue(true);
        module.onActivityDestroy();
        module.state(new JSONObject(), answers);
        answers.expect(3);
        newModule().onActivityDestroy();
        module.state(new JSONObject(), answers);
        answers.expect(1);
    }

    /** A PNG whose left half is black and right half white, width x height. */
    static void writeBlackPng(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < width / 2; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
