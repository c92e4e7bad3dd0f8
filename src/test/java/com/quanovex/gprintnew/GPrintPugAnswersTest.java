/*
 * Checks GPrintPug's answers for calls that are refused or cut short, using PrinterHost's module,
 * answers and connectWifi. With no printer, each print job and state answers 1, and AutoConnect
 * with an empty saved record answers 5. With a WiFi printer connected, a task parked on the shared
 * ThreadPool holds its single worker so that a job stays pending, which exposes the busy answers.
 * Other tests cover a missing PDF, connect calls made while already connected, and getHexString's
 * file errors.
 */
package com.quanovex.gprintnew;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** GPrintPug's answers when a call cannot or need not do its work. */
public class GPrintPugAnswersTest extends PrinterHost {
    /**
     * A PDF path that does not exist, so both PDF jobs can be sent without a real file.
     */
    private static final String PDF = "{\"filePath\":\"/none/missing.pdf\",\"width\":8}";

    @Test
    public void withoutAPrinterJobsAnswerDisconnectedAndAutoConnectNoRecord() throws Exception {
        module.printer(json("{\"ESC\":[{\"text\":\"a\"}]}"), answers);
        module.state(new JSONObject(), answers);
        module.writeTSC(json("{\"tsc\":\"CLS\"}"), answers);
        module.writeCPCL(json("{\"cpcl\":\"PRINT\"}"), answers);
        module.writePDFToEsc(json(PDF), answers);
        module.writePDFToTsc(json(PDF), answers);
        // One answer 1 for each of the six calls above.
        for (int i = 0; i < 6; i++) {
            answers.expect(1);
        }
        // Stores the empty string under "savaConnect"; putString takes the value first and the key
        // second.
        SharedPreferencesUtil.getInstantiation(activity).putString("", "savaConnect");
        module.AutoConnect(answers);
        answers.expect(5);
        answers.expectNone();
    }

    @Test
    public void aSecondJobWhileTheFirstIsPendingAnswersBusy() throws Exception {
        connectWifi();
        CountDownLatch hold = new CountDownLatch(1);
        // ThreadPool runs one task at a time in order, so this latch task blocks every job queued
        // behind it until countDown.
        ThreadPool.getInstantiation().addTask(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        module.printer(json("{\"ESC\":[{\"text\":\"one\"}]}"), answers);
        // The first job answers 4; while it is pending, a second ESC job answers 5, TSC answers 3,
        // and CPCL and both PDF jobs answer 2.
        answers.expect(4);
        module.printer(json("{\"ESC\":[{\"text\":\"two\"}]}"), answers);
        answers.expect(5);
        module.writeTSC(json("{\"tsc\":\"CLS\"}"), answers);
        answers.expect(3);
        module.writeCPCL(json("{\"cpcl\":\"PRINT\"}"), answers);
        answers.expect(2);
        module.writePDFToEsc(json(PDF), answers);
        answers.expect(2);
        module.writePDFToTsc(json(PDF), answers);
        answers.expect(2);
        // Releasing the latch lets the queued job run and answer 2, then 0; the printed data must
        // not contain the refused job's "two".
        hold.countDown();
        answers.expect(2);
        answers.expect(0);
        assertFalse(printed("CLS \r\n").contains("two"));
        printed("one");
    }

    @Test
    public void writePdfToTscAnswersAMissingFile() throws Exception {
        connectWifi();
        module.writePDFToTsc(json(PDF), answers);
        // With a printer connected, a missing PDF answers 3, then 4.
        answers.expect(3);
        answers.expect(4);
    }

    @Test
    public void connectCallsWhileConnectedAnswerWithoutANewAttempt() throws Exception {
        connectWifi();
        // While connected, AutoConnect answers 0, connectIP and connectUSB answer 3, and
        // connectDevices answers -1 without an address and 0 with one; none of them starts an
        // Activity.
        module.AutoConnect(answers);
        answers.expect(0);
        module.connectIP(json("{\"ip\":\"127.0.0.1\",\"port\":\"9\"}"), answers);
        answers.expect(3);
        module.connectUSB(new JSONObject(), answers);
        answers.expect(3);
        module.connectDevices(new JSONObject(), answers);
        answers.expect(-1);
        module.connectDevices(json("{\"address\":\"00:11:22:33:44:55\"}"), answers);
        answers.expect(0);
        answers.expectNone();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getHexStringAnswersMissingAndUnreadableFiles() throws Exception {
        // A missing file answers -1; a file that exists but is not an image answers -2.
        module.getHexString(json("{\"imagePath\":\"/none/missing.png\",\"width\":8}"), answers);
        answers.expect(-1);
        File text = File.createTempFile("hex", ".txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not an image".getBytes());
        }
        module.getHexString(json("{\"imagePath\":\"" + text + "\",\"width\":8}"), answers);
        answers.expect(-2);
        text.delete();
    }
}
