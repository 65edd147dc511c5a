package com.amazon.socialplatform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.widget.TextView;

import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.TestMediaProvider;
import com.amazon.socialplatform.TestSupport;
import com.amazon.socialplatform.activities.BaseShareActivity;
import com.amazon.socialplatform.activities.FacebookShareActivity;
import com.amazon.socialplatform.tasks.FacebookTextShareTask;
import com.amazon.socialplatform.tasks.ShareResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The share service, started with the intents its create methods build, as the screens do. Native
 * graphics, so that photos are really decoded and encoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareIntentServiceTest {
    private Application mApp;
    private NotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.registeredDeviceAndServer(mApp);
        mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Shares, and sees the network's pending notification while the share waits and not after. */
    private void share(final Intent intent, final int networkId) throws Exception {
        final ServiceController<ShareIntentService> service = TestSupport.startShareService(intent);
        // While the service is started but not finished, the network's pending notification is
        // posted under PENDING_TAG with the network id as its id and a number of 1.
        assertEquals(1, shadowOf(mNotifications).getNotification(ShareIntentService.PENDING_TAG, networkId).number);
        // Finishing the service runs the share, and the pending notification must then be
        // cancelled.
        TestSupport.finishShareService(service);
        assertNull(shadowOf(mNotifications).getNotification(ShareIntentService.PENDING_TAG, networkId));
    }

    private static Map<?, ?> query(final Map<String, Object> upload) {
        // A recorded upload keeps its request parameters as a map under "query".
        return (Map<?, ?>) upload.get("query");
    }

    private static HashMap<String, String> readerShare() {
        // The same reader-share parameters serve the Facebook, Twitter and Goodreads reader
        // shares; the added note_text is what the Goodreads case checks in the posted form.
        final HashMap<String, String> params = TestSupport.readerShareParams("It was the best of times");
        params.put("note_text", "So true");
        return params;
    }

    @Test
    public void facebookSharesOfEveryKindReachTheServer() throws Exception {
        final BaseFacebookUser friend = new BaseFacebookUser();
        friend.setId("100");
        // The arguments run as message, link, photo, photos, video, place, tagged friends and
        // privacy, as the later calls show by moving the media Uri along those slots.
        share(ShareIntentService.createFacebookShareIntent(mApp, "Hello", "https://example.com/a", null, null,
                null, "110001", new ArrayList<BaseFacebookUser>(Arrays.asList(friend)), "EVERYONE"),
                ShareIntentService.FB_ID);
        JSONObject parameters = TestSupport.lastPublished().getJSONObject("parameters");
        assertEquals("Hello", parameters.getString("message"));
        assertEquals("https://example.com/a", parameters.getString("link"));
        assertEquals("110001", parameters.getString("place"));
        // The privacy value "EVERYONE" is sent wrapped as the string {'value':'EVERYONE'}.
        assertEquals("{'value':'EVERYONE'}", parameters.getString("privacy"));
        // The single friend with id "100" is sent as the JSON array string ["100"].
        assertEquals("[\"100\"]", parameters.getString("tags"));

        final Uri photo = TestMediaProvider.putPng(mApp, "one.png");
        share(ShareIntentService.createFacebookShareIntent(mApp, "A photo", "", photo, null, null, null, null,
                "SELF"), ShareIntentService.FB_ID);
        // A single photo is uploaded rather than published, so it is the first "stream" entry,
        // posted to me/photos with the message as its caption.
        final Map<String, Object> upload = StandInServer.received("stream").get(0);
        assertEquals("me/photos", query(upload).get("path"));
        assertEquals("A photo", query(upload).get("caption"));

        final ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(photo, TestMediaProvider.putPng(mApp, "b.png")));
        share(ShareIntentService.createFacebookShareIntent(mApp, "Two", "", null, photos, null, null, null, "SELF"),
                ShareIntentService.FB_ID);
        // Two photos add one upload each: 1 earlier plus 2 gives 3 stream entries.
        assertEquals(3, StandInServer.received("stream").size());

        share(ShareIntentService.createFacebookShareIntent(mApp, "A video", "", null, null,
                TestMediaProvider.put(mApp, "clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}), null, null,
                "SELF"), ShareIntentService.FB_ID);
        // The video upload comes after the three photo uploads, so it is at index 3; it goes to
        // me/videos and carries the message as its description, not as a caption.
        final Map<String, Object> video = StandInServer.received("stream").get(3);
        assertEquals("me/videos", query(video).get("path"));
        assertEquals("A video", query(video).get("description"));

        share(ShareIntentService.createFacebookOGShareIntent(mApp, "https://example.com/book/1", "books.reads",
                "book", "Reading it", null, null, "ALL_FRIENDS", BaseShareActivity.SocialShareMimeType.TEXT, null,
                new ArrayList<String>(Arrays.asList("https://example.com/cover.jpg")), null),
                ShareIntentService.FB_ID);
        final JSONObject openGraph = TestSupport.lastPublished();
        assertEquals("books.reads", openGraph.getString("objectType"));
        // The object type's last segment ("book") names the parameter that holds the object URL.
        assertEquals("https://example.com/book/1", openGraph.getJSONObject("parameters").getString("book"));
        // Each image URL in the list is sent as an indexed parameter, here image[0][url].
        assertEquals("https://example.com/cover.jpg",
                openGraph.getJSONObject("parameters").getString("image[0][url]"));

        share(ShareIntentService.createFacebookReaderShareIntent(mApp, readerShare()), ShareIntentService.FB_ID);
        // A reader share posts a form to "social_post" instead of publishing, and names the
        // network in target_networks.
        final Map<?, ?> form = (Map<?, ?>) StandInServer.received("social_post").get(0).get("form");
        assertEquals("facebook", form.get("target_networks"));
        assertEquals("It was the best of times", form.get("highlight_text"));
        assertEquals("en-US", form.get("language"));
    }

    @Test
    public void twitterAndSinaWeiboSharesReachTheServer() throws Exception {
        share(ShareIntentService.createTwitterShareIntent(mApp, "A tweet", null), ShareIntentService.TW_ID);
        assertEquals("A tweet", TestSupport.lastPublished().getJSONObject("parameters").getString("status"));

        share(ShareIntentService.createTwitterShareIntent(mApp, "A tweet with a photo", TestMediaProvider.putPng(mApp, "t.png")),
                ShareIntentService.TW_ID);
        // A Twitter photo travels inside the published request as base64 data under
        // mediaParameters, not as a separate upload.
        final byte[] jpeg = Base64.decode(TestSupport.lastPublished().getJSONObject("mediaParameters")
                .getJSONObject("media[]").getString("data"), Base64.DEFAULT);
        // The stored PNG is re-encoded, so the payload must start with the JPEG start-of-image
        // marker 0xFF 0xD8; native graphics mode is what makes this real encoding possible.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        share(ShareIntentService.createTwitterReaderShareIntent(mApp, readerShare()), ShareIntentService.TW_ID);
        assertEquals("twitter", ((Map<?, ?>) StandInServer.received("social_post").get(0).get("form"))
                .get("target_networks"));

        share(ShareIntentService.createSinaWeiboShareIntent(mApp, "微博", null), ShareIntentService.SW_ID);
        assertEquals("微博", TestSupport.lastPublished().getJSONObject("parameters").getString("status"));

        // Unlike Twitter, a Weibo photo is sent as a "stream" upload tagged "weibo", with the text
        // as its status; index 0 is used because this test has made no other upload.
        share(ShareIntentService.createSinaWeiboShareIntent(mApp, "有图", TestMediaProvider.putPng(mApp, "w.png")),
                ShareIntentService.SW_ID);
        final Map<String, Object> upload = StandInServer.received("stream").get(0);
        assertEquals("weibo", upload.get("network"));
        assertEquals("有图", query(upload).get("status"));
    }

    @Test
    public void goodreadsShareTargetsTheCheckedNetworks() throws Exception {
        // Both booleans are true, so Facebook and Twitter are added after Goodreads, giving
        // "goodreads,facebook,twitter".
        share(ShareIntentService.createGoodreadsShareIntent(mApp, readerShare(), true, true),
                ShareIntentService.GR_ID);

        final Map<?, ?> form = (Map<?, ?>) StandInServer.received("social_post").get(0).get("form");
        assertEquals("goodreads,facebook,twitter", form.get("target_networks"));
        assertEquals("So true", form.get("note_text"));
    }

    @Test
    public void unlinkedNetworkGivesTheAccountErrorNotificationWithTheLinkPage() throws Exception {
        // With Twitter marked unlinked, the share still posts and clears its pending notification,
        // and then leaves an error notification under ERROR_TAG.
        StandInServer.setLinked("twitter", false);

        share(ShareIntentService.createTwitterShareIntent(mApp, "Not linked", null), ShareIntentService.TW_ID);

        final Notification error = shadowOf(mNotifications).getNotification(ShareIntentService.ERROR_TAG,
                ShareIntentService.TW_ID);
        assertEquals(mApp.getString(R.string.sn_tw_account_error_title), shadowOf(error).getContentTitle());
        // The first intent saved in the error's content intent opens the system's link-network
        // screen for the Twitter account.
        final Intent link = shadowOf(error.contentIntent).getSavedIntents()[0];
        assertEquals("com.amazon.kindle.otter.settings.LinkSocialNetwork", link.getAction());
        assertEquals("TWITTER_ACCOUNT", link.getStringExtra("SOCIAL_NW_PROVIDER"));
    }

    @Test
    public void duplicatePostGivesARetryThatReopensTheShareScreen() throws Exception {
        final Intent post = ShareIntentService.createFacebookShareIntent(mApp, "Twice", "https://example.com/t",
                null, null, null, null, null, "SELF");
        share(post, ShareIntentService.FB_ID);
        // The same intent is sent twice, and the second post is refused as a duplicate.
        share(post, ShareIntentService.FB_ID);

        final Notification error = shadowOf(mNotifications).getNotification(ShareIntentService.ERROR_TAG,
                ShareIntentService.FB_ID);
        assertEquals(mApp.getString(R.string.duplicate_post_message), shadowOf(error).getContentText());
        final Intent[] retry = shadowOf(error.contentIntent).getSavedIntents();
        // Of the intents saved in the retry, the last one is the one that reopens the Facebook
        // share screen.
        final Intent restore = retry[retry.length - 1];
        assertEquals(FacebookShareActivity.class.getName(), restore.getComponent().getClassName());
        // Opening that intent must refill the text and link fields from the refused share.
        final Activity reopened = TestSupport.openShare(FacebookShareActivity.class, restore);
        assertEquals("Twice", ((TextView) reopened.findViewById(R.id.shareFacebookText)).getText().toString());
        assertEquals("https://example.com/t",
                ((TextView) reopened.findViewById(R.id.shareFacebookLink)).getText().toString());
    }

    /** A Facebook text share whose every try the network refuses with the code. */
    private ShareResult refusedWith(final String facebookErrorCode) {
        // Overriding performShareTask makes every attempt throw with the given code, so execute()
        // returns the result the task derives from that error.
        return new FacebookTextShareTask(mApp, "Refused", null, null, null, null) {
            @Override
            protected ShareResult performShareTask() throws SocialNetworkException {
                throw new SocialNetworkException("SocialNetworkErrorException", facebookErrorCode, "Refused");
            }
        }.execute();
    }

    @Test
    public void facebookPermissionErrorsAreTheCodesFrom200To299() throws Exception {
        // "250" lies in 200 to 299 and maps to a missing-permission error; "21" lies outside that
        // range and maps to a plain network error.
        assertEquals(ShareResult.ShareStatus.MISSING_PERMISSION_ERROR, refusedWith("250").getShareStatus());
        assertEquals(ShareResult.ShareStatus.NETWORK_ERROR, refusedWith("21").getShareStatus());
    }

    @Test
    public void demoModePostsNothing() throws Exception {
        // With the global demo-mode setting at 1, the service is started and finished directly
        // rather than through share(), because no pending notification is expected.
        Settings.Global.putInt(mApp.getContentResolver(), "device_demo_mode", 1);
        TestSupport.finishShareService(TestSupport.startShareService(
                ShareIntentService.createTwitterShareIntent(mApp, "Demo", null)));

        // Nothing reaches publishSocialNetworkData, and no pending notification is left for
        // Twitter.
        assertTrue(StandInServer.received("publishSocialNetworkData").isEmpty());
        assertNull(shadowOf(mNotifications).getNotification(ShareIntentService.PENDING_TAG, ShareIntentService.TW_ID));
    }
}
