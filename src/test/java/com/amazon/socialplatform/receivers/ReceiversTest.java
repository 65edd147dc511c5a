/*
 * Checks, under Robolectric, what the link-status and device-deregistration broadcasts do to the
 * receivers' static unlink flag and to the stored last selected audience. setUp puts both into a
 * known state first: the flag is false and the audience is "SELF". broadcast() then delivers each
 * intent before the assertions read either value.
 */
package com.amazon.socialplatform.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.socialplatform.helpers.SharedPreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The broadcasts the manifest registers the receivers for. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The flag is static, so it keeps its value from earlier tests in the same run; without
        // this reset, a previous unlink would make the first assertFalse fail.
        SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected = false;
        SharedPreferenceUtil.saveLastSelectedAudience(mApp, "SELF");
    }

    private void broadcast(final Intent intent) {
        mApp.sendBroadcast(intent);
        // sendBroadcast only queues the delivery; idling the main looper runs the receivers before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unlinkFlagsOpenScreensAndClearsThePreferences() {
        // A status of linked must leave both the flag and the stored "SELF" untouched.
        broadcast(new Intent("com.amazon.dcp.snds.action.SNDS.link_status.changed").putExtra("SNDS.is.linked", true));
        assertFalse(SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected);
        assertEquals("SELF", SharedPreferenceUtil.getLastSelectedAudience(mApp));

        // An unlinked status sets the flag, and the audience then reads back "ALL_FRIENDS" instead
        // of "SELF".
        broadcast(new Intent("com.amazon.dcp.snds.action.SNDS.link_status.changed").putExtra("SNDS.is.linked", false));
        assertTrue(SNDSLinkStatusChangedReceiver.SNDSUnlinkDetected);
        assertEquals("ALL_FRIENDS", SharedPreferenceUtil.getLastSelectedAudience(mApp));
    }

    @Test
    public void deregistrationClearsThePreferences() {
        broadcast(new Intent("com.amazon.identity.auth.device.action.DEVICE_DEREGISTERED"));

        assertEquals("ALL_FRIENDS", SharedPreferenceUtil.getLastSelectedAudience(mApp));
    }
}
