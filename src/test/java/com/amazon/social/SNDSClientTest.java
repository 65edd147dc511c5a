/*
 * Robolectric tests that drive SNDSClient, and a few other clients and operations, against a test
 * server that setUp registers along with a device. Each test checks both the returned value and
 * what the server recorded. JSON requests are read through TestSupport.lastPublished, streamed
 * uploads through the server's "stream" records and share forms through its "social_post" records.
 * Server state such as the link status is changed inside a test before the calls it should affect.
 */
package com.amazon.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.location.Location;
import android.net.Uri;
import android.util.Base64;

import com.amazon.identity.auth.device.api.AuthenticationMethodFactory;
import com.amazon.identity.auth.device.api.AuthenticationType;
import com.amazon.social.exceptions.SNDSException;
import com.amazon.social.exceptions.SocialNetworkException;
import com.amazon.social.kcw.client.KCWClient;
import com.amazon.social.kcw.operations.GetGoodreadsProfileOperation;
import com.amazon.social.operations.fb.FetchFriendsOperation;
import com.amazon.social.operations.fb.FetchPostsOperation;
import com.amazon.social.snds.client.SNDSClient;
import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.Album;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookPlace;
import com.amazon.socialplatform.TestMediaProvider;
import com.amazon.socialplatform.TestSupport;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SNDSClientTest {
    private Application mApp;
    private SNDSClient mClient;

    /**
     * Runs before each test, so every test starts with a registered device and a fresh client.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.registeredDeviceAndServer(mApp);
        mClient = new SNDSClient(mApp);
    }

    /**
     * Returns the newest streamed upload; with none recorded the index is -1 and the get throws.
     */
    private static Map<String, Object> lastUpload() {
        final List<Map<String, Object>> uploads = StandInServer.received("stream");
        return uploads.get(uploads.size() - 1);
    }

    /**
     * One tagged friend with id "100" must reach the server as the JSON array ["100"], and the
     * audience must arrive as a privacy object that wraps its value.
     */
    @Test
    public void facebookTextPostCarriesLinkAudiencePlaceAndTaggedFriends() throws Exception {
        final BaseFacebookUser friend = new BaseFacebookUser();
        friend.setId("100");
        final URL url = mClient.makeSNDSFacebookTextPost("Reading now", "https://example.com/book", "SELF",
                "110001", Arrays.asList(friend));

        assertTrue(url.toString().startsWith("http://www.facebook.com/100001_"));
        final JSONObject parameters = TestSupport.lastPublished().getJSONObject("parameters");
        assertEquals("Reading now", parameters.getString("message"));
        assertEquals("https://example.com/book", parameters.getString("link"));
        assertEquals("{'value':'SELF'}", parameters.getString("privacy"));
        assertEquals("110001", parameters.getString("place"));
        assertEquals("[\"100\"]", parameters.getString("tags"));
    }

    /**
     * The seven photo bytes must arrive unchanged, so fileSize is "7"; the album id sets the path
     * and the description arrives as the caption.
     */
    @Test
    public void facebookPhotoIsStreamedToTheFacebookUpload() throws Exception {
        final byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        final Uri uri = TestMediaProvider.put(mApp, "cover.png", photo);

        // Place and friends are null here while an album is given, the reverse of the text-post
        // test.
        mClient.makeSNDSFacebookPhotoPost(mApp.getContentResolver(), "My shelf", "cover", uri, "ALL_FRIENDS",
                null, "900002", null);

        final Map<String, Object> upload = lastUpload();
        assertEquals("facebook", upload.get("network"));
        assertArrayEquals(photo, (byte[]) upload.get("bytes"));
        @SuppressWarnings("unchecked")
        final Map<String, String> query = (Map<String, String>) upload.get("query");
        assertEquals("900002/photos", query.get("path"));
        assertEquals("My shelf", query.get("caption"));
        assertEquals(String.valueOf(photo.length), query.get("fileSize"));
    }

    /**
     * Both Twitter calls share one client; the photo check runs after the second call, and its
     * resource assertion confirms that lastPublished read the photo request rather than the text
     * one.
     */
    @Test
    public void twitterTextAndPhotoPostsReachTwitter() throws Exception {
        final URL url = mClient.makeSNDSTwitterTextPost("Great book");
        assertTrue(url.toString().startsWith("http://www.twitter.com/ann_reads/status/"));
        assertEquals("Great book", TestSupport.lastPublished().getJSONObject("parameters").getString("status"));

        final byte[] photo = {1, 2, 3, 4};
        mClient.makeSNDSTwitterPhotoPost("With a photo", "cover.png", photo);
        final JSONObject request = TestSupport.lastPublished();
        assertEquals("statuses/update_with_media.json", request.getString("resource"));
        // The photo travels Base64-encoded inside the JSON request, so it is decoded before the
        // bytes are compared.
        assertArrayEquals(photo, Base64.decode(request.getJSONObject("mediaParameters")
                .getJSONObject("media[]").getString("data"), Base64.DEFAULT));
    }

    @Test
    public void sinaWeiboTextPostReachesWeibo() throws Exception {
        // A status of Chinese characters must reach the server unchanged, and the URL must carry
        // the author's user id.
        final URL url = mClient.makeSNDSSinaWeiboTextPost("好书");

        assertTrue(url.toString().startsWith("http://weibo.com/5512340001/"));
        assertEquals("好书", TestSupport.lastPublished().getJSONObject("parameters").getString("status"));
    }

    @Test
    public void linkStatusFollowsTheServer() throws Exception {
        // Only Twitter is unlinked, so Facebook must still report linked in the same test.
        StandInServer.setLinked("twitter", false);

        assertTrue(mClient.isFacebookLinked());
        assertFalse(mClient.isTwitterLinked());
    }

    @Test
    public void placesNearbyAndByName() throws Exception {
        final Location pikePlace = new Location("network");
        pikePlace.setLatitude(47.6097);
        pikePlace.setLongitude(-122.3422);

        // Two nearby places are expected, in the server's order.
        final List<FacebookPlace> nearby = mClient.getPlacesNearLocation(pikePlace);
        assertEquals(2, nearby.size());
        assertEquals("Pike Place Market", nearby.get(0).getName());
        assertEquals("Seattle Central Library", nearby.get(1).getName());

        // The query narrows the same location to one place, checked by id.
        final List<FacebookPlace> found = mClient.getPlacesByName(pikePlace, "needle");
        assertEquals(1, found.size());
        assertEquals("110004", found.get(0).getId());
    }

    @Test
    public void albumsOfTheUser() throws Exception {
        // Checks the second album's name and that the third is not writable, so parsing must keep
        // both fields for each album.
        final List<Album> albums = mClient.getAlbums();

        assertEquals(3, albums.size());
        assertEquals("Book Club", albums.get(1).getName());
        assertFalse(albums.get(2).getWritable());
    }

    @Test
    public void readerShareAndGoodreadsProfile() throws Exception {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("note_text", "Loved it");
        params.put("target_networks", "goodreads,facebook");
        params.put("unknown_key", "dropped");
        // Keys the share form does not know, such as unknown_key here, must be dropped before
        // sending, while the known ones pass as given.
        assertTrue(new KCWClient(mApp).makeKCWSharePost(params));
        final Map<?, ?> form = (Map<?, ?>) StandInServer.received("social_post").get(0).get("form");
        assertEquals("Loved it", form.get("note_text"));
        assertEquals("goodreads,facebook", form.get("target_networks"));
        assertFalse(form.containsKey("unknown_key"));

        // The Goodreads profile is read with a device authentication method built for the test
        // account.
        final JSONObject profile = new GetGoodreadsProfileOperation(
                new AuthenticationMethodFactory(mApp, "amzn1.account.ANN")
                        .newAuthenticationMethod(AuthenticationType.DeviceAuthenticator),
                "https://www.goodreads.com/user/show/42").get();
        assertEquals("facebook", profile.getJSONArray("social_networks").getString(0));
    }

    @Test
    public void refusedPostsRaiseTheServersErrors() throws Exception {
        // The first post succeeds so that the identical second one is refused as a duplicate.
        mClient.makeSNDSFacebookTextPost("Once only", null, null, null, null);
        try {
            mClient.makeSNDSFacebookTextPost("Once only", null, null, null, null);
            fail("A duplicate post went through");
        } catch (SocialNetworkException e) {
            // Only the social network's own code is checked here, not the SNDS one.
            assertEquals("506", e.getSocialNetworkErrorCode());
        }

        StandInServer.setLinked("facebook", false);
        try {
            mClient.makeSNDSFacebookTextPost("Not linked", null, null, null, null);
            fail("A post to an unlinked network went through");
        } catch (SNDSException e) {
            // The SNDS error type is cut after its last '#', leaving the bare class name as the
            // error code.
            assertEquals("NotConnectedException", e.getAmazonErrorCode());
        }
    }

    /** An SNDS reply that holds no data object, as an error reply. */
    private static final String REPLY_WITHOUT_DATA = "{\"message\":\"Internal failure\"}";

    /**
     * Each operation's request method is overridden to return a reply with no data object, so only
     * the JSON reading is tested and no request is sent.
     */
    @Test
    public void friendAndPostFetchesFailWithAJsonErrorOnAReplyWithoutData() throws Exception {
        final FetchFriendsOperation friends = new FetchFriendsOperation(mApp) {
            @Override
            protected String makeSNDSFacebookGraphAPIGetRequest(final String uri, final JSONObject parameters) {
                return REPLY_WITHOUT_DATA;
            }
        };
        final FetchPostsOperation posts = new FetchPostsOperation(mApp) {
            @Override
            protected String makeSNDSFacebookGraphAPIGetRequest(final String uri, final JSONObject parameters) {
                return REPLY_WITHOUT_DATA;
            }
        };
        try {
            friends.fetchFacebookFriends(0, 25);
            fail("A reply without data gave friends");
        } catch (JSONException expected) {
        }
        try {
            posts.fetchFacebookUserPosts("100", 0, 25);
            fail("A reply without data gave posts");
        } catch (JSONException expected) {
        }
        try {
            posts.fetchFacebookNewsfeedPosts(0, 25);
            fail("A reply without data gave a news feed");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void theSndsEndpointIsLookedUpAndCached() throws Exception {
        // A link check is enough to make the client look up the SNDS endpoint.
        mClient.isFacebookLinked();

        // The endpoint may be stored in shared preferences only after the call returns, so the
        // test waits until the key appears before reading it.
        TestSupport.idleUntil(() -> SNDSUtils.getSharedPreferences(mApp).contains("SNDS_ENDPOINT_URL"));
        assertEquals("https://identity-snds.amazon.com/snds/",
                SNDSUtils.getSharedPreferences(mApp).getString("SNDS_ENDPOINT_URL", null));
    }
}
