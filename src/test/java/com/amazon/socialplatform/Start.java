package com.amazon.socialplatform;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.android.providers.contacts.FacebookContactsProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app in Robolectric, its host here, with the stand-ins of stubs/
 * (the stand-in server included), and prints what it did. Its name keeps it out of the test run;
 * `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class Start {

    @Test
    public void start() throws Exception {
        // Robolectric has created the application from the manifest, as Android does.
        final Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        TestSupport.registeredDeviceAndServer(app);

        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        FacebookContactsProvider.addFriend(app.getContentResolver(), "100", "Ann Baker", "Ann", "Baker", "", null);
        final List<BaseFacebookUser> friends = new ArrayList<BaseFacebookUser>();
        FriendManager.getInstance(app).populateFbFriends(friends::addAll);
        TestSupport.idleUntil(() -> !friends.isEmpty());
        System.out.println("Facebook friends from the contacts provider: " + friends.get(0).getName());

        // Another app shares a text with a link; the system offers the screens that take it.
        final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Reading this now https://example.com/books/1");
        String facebook = null;
        for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(send, 0)) {
            System.out.println("Offered for ACTION_SEND text/plain: " + screen.activityInfo.name);
            if (screen.activityInfo.name.endsWith(".FacebookShareActivity")) {
                facebook = screen.activityInfo.name;
            }
        }
        // The user picks Facebook.
        send.setClassName(app, facebook);
        final Activity share = Robolectric.buildActivity(Class.forName(facebook).asSubclass(Activity.class), send)
                .setup().get();
        TestSupport.idleUntilLinked(share);
        System.out.println("Share screen: " + text(share, R.id.share_header_text) + ", message \""
                + text(share, R.id.shareFacebookText) + "\", link " + text(share, R.id.shareFacebookLink));

        final File file = new File("target/start/facebook_share.png");
        TestSupport.screenshot(share, file);
        System.out.println("Screenshot: " + file.getAbsolutePath());

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("com.amazon")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
