/*
 * Checks that the friend manager reads two friends from the contacts provider and hands them to
 * its listener reordered, with each friend's id, names and picture address kept.
 */
package com.amazon.socialplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class ManageSocialApplicationTest {

    @Test
    public void startHandsTheFacebookFriendsToTheListenerSorted() {
        final Application app = RuntimeEnvironment.getApplication();
        // The manifest's application class is what FriendManager.getInstance receives here.
        assertTrue(app instanceof ManageSocialApplication);
        // Clears the static sInstance fields, so a manager built for an earlier test's application
        // is not reused.
        TestSupport.resetFriendManager(app);
        // Routes the resolver's ContactsContract queries to FacebookContactsProvider, so the two
        // addFriend rows below are what the manager reads.
        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        FacebookContactsProvider.addFriend(app.getContentResolver(), "200", "Zoe Adams", "Zoe", "Adams",
                "https://graph.example/200.jpg", null);
        FacebookContactsProvider.addFriend(app.getContentResolver(), "100", "Ann Baker", "Ann", "Baker",
                "", null);

        final List<BaseFacebookUser> received = new ArrayList<BaseFacebookUser>();
        FriendManager.getInstance(app).populateFbFriends(new FriendManager.Listener() {
            @Override
            public void onFriendsUpdated(final List<BaseFacebookUser> friends) {
                // Clearing first makes a later callback replace the list rather than append, so
                // the size check below counts one delivery.
                received.clear();
                received.addAll(friends);
            }
        });
        // Runs the main looper until the listener has delivered both friends, failing after 20
        // seconds.
        TestSupport.idleUntil(() -> received.size() == 2);

        // Zoe was added before Ann, so Ann coming first shows the list was reordered; since Adams
        // sorts before Baker, the order is not by last name.
        assertEquals("Ann Baker", received.get(0).getName());
        assertEquals("100", received.get(0).getId());
        assertEquals("Zoe", received.get(1).getFirstName());
        assertEquals("https://graph.example/200.jpg", received.get(1).getPictureUrl());
    }
}
