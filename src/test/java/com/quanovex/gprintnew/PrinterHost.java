/*
 * Base class for Robolectric tests that build an Activity, give it a GPrintPug on a WXSDKInstance,
 * and tear both down after each test. A loopback ServerSocket stands in for a Wi-Fi printer: its
 * accept thread hands each connection to drain, which appends the bytes to one shared buffer that
 * printed() polls. Answers queues every callback payload in arrival order, so tests check answer
 * codes one by one. awaitTasks relies on ThreadPool running its latch task after the tasks queued
 * before it.
 */
package com.quanovex.gprintnew;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Loads GPrintPug on an Activity as the host does, with a loopback Wi-Fi printer. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterHost {
    protected Activity activity;
    protected GPrintPug module;
    protected final Answers answers = new Answers();
    private ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void loadModule() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set in every test, so the static holds the current test's Robolectric application rather
        // than one left by an earlier test.
        WXEnvironment.sApplication = (Application) RuntimeEnvironment.getApplication();
        module = newModule();
    }

    /**
     * Subclasses call this again for a second module on the same activity; each call makes a fresh
     * GPrintPug with its own WXSDKInstance.
     */
    protected GPrintPug newModule() {
        GPrintPug pug = new GPrintPug();
        pug.mWXSDKInstance = new WXSDKInstance(activity);
        return pug;
    }

    @After
    public void unloadModule() throws Exception {
        // Lets a connect or job still on the task thread finish before the link is dropped.
        awaitTasks();
        // Both arguments are null because no answer is checked during teardown.
        module.disconnect(null, null);
        if (server != null) {
            server.close();
        }
    }

    /** Opens the loopback printer and returns its port. */
    protected int startPrinter() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog is 1; startPrinter returns the
        // chosen port.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                // The loop ends only when accept throws, which happens once unloadModule closes
                // the server; that exception is swallowed.
                while (true) {
                    // Each connection is drained on its own thread, so accept can take a second
                    // connection, such as a reconnect, while the first is still open.
                    drain(server.accept().getInputStream());
                }
            } catch (Exception ignored) {
            }
        }).start();
        return server.getLocalPort();
    }

    /** Copies what a port's stream carries into what the printer received, on a thread of its own. */
    protected void drain(InputStream in) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Several drain threads can append at once, and printed() reads from the test
                    // thread, so each chunk is written whole under this lock.
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // A daemon thread does not keep the JVM alive when a stream never reaches its end.
        thread.setDaemon(true);
        thread.start();
    }

    /** Connects by ip and port and waits for the connected answer. */
    protected void connectWifi() throws Exception {
        JSONObject opt = new JSONObject();
        opt.put("ip", "127.0.0.1");
        // The port goes into the options as text, for example "40123", not as a number.
        opt.put("port", String.valueOf(startPrinter()));
        module.connectIP(opt, answers);
        // The connect answers code 2 and then code 3; code 3 is also what state() answers while
        // the link is up, in WifiJobsTest.
        answers.expect(2);
        answers.expect(3);
        // Lets the rest of the connect finish on the task thread before the test sends a job.
        awaitTasks();
    }

    /** Waits until the module's task thread has run what was queued, such as the rest of a connect. */
    protected static void awaitTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        ThreadPool.getInstantiation().addTask(done::countDown);
        // After 15 seconds without the latch task running, the test fails with "tasks still
        // running".
        assertTrue("tasks still running", done.await(15, TimeUnit.SECONDS));
    }

    /** Waits until the printer has received the text, and returns all it received (ISO-8859-1). */
    protected String printed(String expected) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for about 5 seconds. It returns everything received,
        // not just the match, so callers can check what comes before the expected text.
        for (int i = 0; i < 100; i++) {
            String all = printed();
            if (all.contains(expected)) {
                return all;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("printer did not receive " + expected + " in " + printed());
    }

    protected String printed() {
        synchronized (received) {
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    protected static void idleMain() {
        // Runs what is queued on the main looper, such as broadcast receivers and dialog clicks,
        // so their answers reach the queue.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    /** The JS callback: keeps every answer in order. */
    protected static class Answers implements JSCallback {
        /**
         * Callbacks can arrive on the module's task thread while the test thread polls, so the
         * queue is a blocking one.
         */
        private final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            // A payload that is not a JSONObject throws ClassCastException on the thread that
            // invoked the callback.
            queue.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive answers go into the same queue as one-off answers, so expect cannot tell
            // them apart.
            queue.add((JSONObject) data);
        }

        /** The next answer, which must carry the code. */
        public JSONObject expect(int code) throws InterruptedException {
            // Removes the answer it returns, so each expect takes exactly one answer from the
            // queue.
            JSONObject answer = queue.poll(15, TimeUnit.SECONDS);
            assertNotNull("no answer, expected code " + code, answer);
            // The message is the whole answer as JSON. getIntValue gives 0 when "code" is absent,
            // so an answer without a code passes expect(0).
            assertEquals(answer.toJSONString(), code, answer.getIntValue("code"));
            return answer;
        }

        public void expectNone() throws InterruptedException {
            // This only shows that no answer arrived within 300 ms, not that none comes later.
            JSONObject answer = queue.poll(300, TimeUnit.MILLISECONDS);
            assertTrue("unexpected " + answer, answer == null);
        }
    }
}
