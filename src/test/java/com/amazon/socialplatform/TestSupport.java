package com.amazon.socialplatform;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.socialplatform.activities.BaseShareActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * What the tests share: the stand-in server and a registered device, running the main looper
 * until background work has reported back, and clearing the app's singletons, which outlive one
 * test's application in Robolectric.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** A registered device with every network linked, and a server that has seen nothing yet. */
    public static void registeredDeviceAndServer(final Context context) throws Exception {
        StandInServer.start();
        StandInServer.reset();
        AccountManager.get(context).addAccountExplicitly(
                new Account("amzn1.account.ANN", MAPAccountManager.ACCOUNT_TYPE), null, null);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void idleUntil(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for the app");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the share screen's check of the network's link has succeeded. */
    public static void idleUntilLinked(final Activity shareScreen) {
        idleUntil(() -> {
            try {
                final Field linked = BaseShareActivity.class.getDeclaredField("mIsLinked");
                linked.setAccessible(true);
                return linked.getBoolean(shareScreen);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Drops the FriendManager and FriendPhotoManager of an earlier test's application. */
    public static void resetFriendManager(final Context context) {
        try {
            for (Class<?> singleton : new Class<?>[] {FriendManager.class, FriendPhotoManager.class}) {
                final Field instance = singleton.getDeclaredField("sInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
