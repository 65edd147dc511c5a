package com.amazon.socialplatform;

import android.app.Application;
import android.provider.ContactsContract;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.android.providers.contacts.FacebookContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: runs the app in Robolectric, its host here, with the stand-ins of stubs/,
 * and prints what it did. Its name keeps it out of the test run; `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // Robolectric has created the application from the manifest, as Android does.
        final Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());

        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        FacebookContactsProvider.addFriend(app.getContentResolver(), "100", "Ann Baker", "Ann", "Baker", "", null);
        final List<BaseFacebookUser> friends = new ArrayList<BaseFacebookUser>();
        FriendManager.getInstance(app).populateFbFriends(friends::addAll);
        TestSupport.idleUntil(() -> !friends.isEmpty());
        System.out.println("Facebook friends from the contacts provider: " + friends.get(0).getName());

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("com.amazon")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
    }
}
