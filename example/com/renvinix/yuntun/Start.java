/*
 * Runs GPrintPug outside a Weex app under Robolectric. run reads the calls file, builds an
 * Activity, and gives its application and a WXSDKInstance to the module. For each entry, call uses
 * reflection to find the @JSMethod with that name, fills its parameters from the entry's args and
 * invokes it. Every JSCallback it passes prints its answers tagged with the method name and stamps
 * lastAnswer. waitForAnswers reads that stamp while pumping the main looper, so each call gets its
 * answers before the next one starts. onActivityDestroy runs once, after the last call.
 */
package com.renvinix.yuntun;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quanovex.gprintnew.GPrintPug;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for GPrintPug: loads the module on an Activity and calls the methods that a
 * calls file names, in order, printing every callback answer.
 * Run: mvn test -Dtest=Start -Dcalls=FILE, FILE being a JSON array of {"method": NAME, "args": ARGS}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Written by callback threads through answer and read by the waiting test thread; volatile
     * makes each new stamp visible to the wait loop without a lock.
     */
    private volatile long lastAnswer;

    @Test
    public void run() throws Exception {
        JSONArray calls = JSONArray.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set from the same Activity the instance is built on, so both refer to one application.
        WXEnvironment.sApplication = (Application) activity.getApplicationContext();
        GPrintPug module = new GPrintPug();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String name = call.getString("method");
            System.out.println("> " + name + " " + call.get("args"));
            call(module, name, call.get("args"));
            waitForAnswers();
        }
        module.onActivityDestroy();
        System.out.println("> onActivityDestroy");
    }

    private void call(GPrintPug module, String name, Object args) throws Exception {
        for (Method method : GPrintPug.class.getMethods()) {
            // Public methods without @JSMethod are passed over, and only the first match is
            // invoked, so a name with no annotated method falls through to the "no such method"
            // line.
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSCallback.class) {
                    values[i] = callback(name);
                } else if (types[i] == boolean.class) {
                    // A boolean parameter is true only when args is the JSON value true; missing
                    // args or any other value gives false.
                    values[i] = Boolean.TRUE.equals(args);
                } else {
                    // Every other parameter gets args as it stands, or an empty JSONObject when
                    // the entry has no args, so such a parameter never receives null.
                    values[i] = args == null ? new JSONObject() : args;
                }
            }
            method.invoke(module, values);
            return;
        }
        System.out.println("< " + name + ": no such method");
    }

    private JSCallback callback(String name) {
        return new JSCallback() {
            @Override
            public void invoke(Object data) {
                // Both kinds of invoke print the same way; a kept-alive callback may answer many
                // times, and each answer restarts the quiet period.
                answer(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                answer(name, data);
            }
        };
    }

    /**
     * Synchronized so that the stamp and its printed line are handled for one answer at a time.
     */
    private synchronized void answer(String name, Object data) {
        lastAnswer = System.currentTimeMillis();
        System.out.println("< " + name + " " + data);
    }

    /** Waits until no answer has come for 1.5 s, at most 20 s. */
    private void waitForAnswers() throws InterruptedException {
        // Resetting lastAnswer to now gives each call at least 1.5 s to answer. For example,
        // answers at 0.4 s and 1.2 s end the wait near 2.7 s, while a stream that never pauses is
        // cut off at 20 s.
        long start = lastAnswer = System.currentTimeMillis();
        while (System.currentTimeMillis() - lastAnswer < 1500 && System.currentTimeMillis() - start < 20000) {
            // Idling the main looper runs posted work such as broadcasts and main-thread
            // callbacks; without it, answers that depend on that work would never arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
