/*
 * Checks that WXPayEntryActivity, started with no extras, finishes at once with RESULT_CANCELED as
 * its result.
 */
package com.renvinix.yuntun.wxapi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The WeChat Pay result screen the host declares. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @Test
    public void startingItFinishesUnpaid() {
        // setup() runs create, start and resume, so a finish called from any of them is visible
        // here.
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
