package com.amazon.socialplatform;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.socialplatform.activities.BaseShareActivity;
import com.amazon.socialplatform.service.ShareIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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

    /** A share as another app sends it. */
    public static Intent send(final String type) {
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    /** Opens the screen with the intent, as Android does, and runs the main looper. */
    public static <T extends Activity> T open(final Class<T> screen, final Intent intent) {
        final T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Opens a share screen with the intent, as Android does, and waits for its link check. */
    public static <T extends Activity> T openShare(final Class<T> screen, final Intent intent) {
        final T activity = open(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen));
        idleUntilLinked(activity);
        return activity;
    }

    /** Draws the screen as it shows into the PNG file. */
    public static void screenshot(final Activity screen, final File file) throws IOException {
        final View decor = screen.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Taps Post, which ends the screen, and runs the share it handed to the service. */
    public static void post(final Activity screen) {
        screen.findViewById(R.id.positive_button).performClick();
        if (!screen.isFinishing() || !runStartedShare()) {
            throw new AssertionError("Post handed nothing to the share service");
        }
    }

    /** The request of the newest post the server took. */
    public static JSONObject lastPublished() throws JSONException {
        final List<Map<String, Object>> posts = StandInServer.received("publishSocialNetworkData");
        return new JSONObject((String) posts.get(posts.size() - 1).get("body")).getJSONObject("snRequest");
    }

    /** A reader app's share parameters, with the highlight when there is one. */
    public static HashMap<String, String> readerShareParams(final String highlight) {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("goodreads_id", "https://www.goodreads.com/user/show/42");
        if (highlight != null) {
            params.put("highlight_text", highlight);
        }
        return params;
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

    /**
     * Starts the share service with the intent, as Android does for a screen's startService. Its
     * worker thread is held, so the share waits until finishShareService.
     */
    public static ServiceController<ShareIntentService> startShareService(final Intent intent) {
        final ServiceController<ShareIntentService> service =
                Robolectric.buildService(ShareIntentService.class, intent).create();
        shadowOf(workerLooper(service)).pause();
        return service.startCommand(0, 1);
    }

    /** Runs the share service's worker thread until it has handled every intent it was given. */
    public static void finishShareService(final ServiceController<ShareIntentService> service) {
        shadowOf(workerLooper(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper workerLooper(final ServiceController<ShareIntentService> service) {
        try {
            final Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the share that a screen handed to the service, to its end; false if none was handed. */
    public static boolean runStartedShare() {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        finishShareService(startShareService(intent));
        return true;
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
