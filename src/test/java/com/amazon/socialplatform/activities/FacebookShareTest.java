/*
 * Drives the Facebook share screen and its pickers under Robolectric, opening each one the way
 * another app or Android would and checking what reaches StandInServer. Most tests open the screen
 * through open or checksEndIn, act on its views, call TestSupport.post, then read the recorded
 * request back through TestSupport.lastPublished, query or StandInServer.received. Pickers follow
 * a fixed order: a button click on the share screen queues a for-result intent, picker builds that
 * activity from it, and returnResult hands the picker's result back and consumes the request. mApp
 * is set in setUp before each test and serves as the context for providers, system services and
 * strings.
 */
package com.amazon.socialplatform.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import amazon.dialog.AmazonNoAccountDialog;
import amazon.dialog.AmazonNoWifiDialog;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.socialplatform.FriendPhotoManager;
import com.amazon.socialplatform.R;
import com.amazon.socialplatform.TestMediaProvider;
import com.amazon.socialplatform.TestSupport;
import com.amazon.socialplatform.adapter.FacebookFriendListAdapter;
import com.amazon.socialplatform.adapter.FacebookFriendSuggestionListAdapter;
import com.amazon.socialplatform.adapter.FacebookLocationListItem;
import com.amazon.socialplatform.adapter.FriendListAdapter;
import com.amazon.socialplatform.widget.SocialChipContainer;
import com.amazon.socialplatform.widget.SocialEditText;
import com.android.providers.contacts.FacebookContactsProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.StandInServer;

/**
 * The Facebook share screen as another app opens it and a user posts from it: the post reaches the
 * stand-in server through the share service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class FacebookShareTest {
    /**
     * The Robolectric application for the current test; every helper that reads strings, providers
     * or system services goes through it.
     */
    private Application mApp;

    /**
     * Every test starts from the device and server state TestSupport sets up here;
     * shareChecksEndInTheirDialogs then takes parts of that state away one at a time.
     */
    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.registeredDeviceAndServer(mApp);
    }

    private static FacebookShareActivity open(final Intent intent) {
        return TestSupport.openShare(FacebookShareActivity.class, intent);
    }

    /**
     * Returns the query map of the request at index upload among those StandInServer recorded
     * under "stream", counted in order of arrival; an index past the end throws.
     */
    private static Map<?, ?> query(final int upload) {
        return (Map<?, ?>) StandInServer.received("stream").get(upload).get("query");
    }

    /**
     * The link is pulled out of the shared text into its own view, yet the message keeps the whole
     * text with the typed suffix, and the link is also sent as its own parameter.
     */
    @Test
    public void textWithALinkAndTypedTextPosts() throws Exception {
        final Activity share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Look https://example.com/b/1"));
        assertEquals("https://example.com/b/1", ((TextView) share.findViewById(R.id.shareFacebookLink)).getText().toString());
        ((EditText) share.findViewById(R.id.shareFacebookText)).append(" - so good");

        TestSupport.post(share);

        final JSONObject parameters = TestSupport.lastPublished().getJSONObject("parameters");
        assertEquals("Look https://example.com/b/1 - so good", parameters.getString("message"));
        assertEquals("https://example.com/b/1", parameters.getString("link"));
    }

    /**
     * Each post is counted in the "stream" list: one single photo, then two from the multiple
     * send, making 3, so the video that follows is at index 3.
     */
    @Test
    public void photosAndVideoUpload() throws Exception {
        final Uri photo = TestMediaProvider.putPng(mApp, "one.png");
        TestSupport.post(open(TestSupport.send("image/png").putExtra(Intent.EXTRA_STREAM, photo)
                .putExtra("android.intent.extra.SHARE_CAPTION", "My shelf")));
        assertEquals("me/photos", query(0).get("path"));
        assertEquals("My shelf", query(0).get("caption"));

        final ArrayList<Uri> photos = new ArrayList<Uri>(Arrays.asList(photo, TestMediaProvider.putPng(mApp, "b.png")));
        TestSupport.post(open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos)));
        assertEquals(3, StandInServer.received("stream").size());

        final Uri video = TestMediaProvider.put(mApp, "clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Gives the media player shadow a 5000 ms duration for this video, so the screen can read
        // the clip's details.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, video), new ShadowMediaPlayer.MediaInfo(5000, 0));
        TestSupport.post(open(TestSupport.send("video/mp4").putExtra(Intent.EXTRA_STREAM, video)));
        assertEquals("me/videos", query(3).get("path"));
    }

    /**
     * An image and a video in one multiple send end in the mixed-media dialog; confirming it
     * finishes the screen and no share service is started.
     */
    @Test
    public void mixedMediaShowsItsDialogAndPostsNothing() throws Exception {
        final Uri video = TestMediaProvider.put(mApp, "clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        final ArrayList<Uri> mixed = new ArrayList<Uri>(Arrays.asList(TestMediaProvider.putPng(mApp, "a.png"), video));
        final Activity share = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, mixed));

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.mixed_media_not_supported_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    /**
     * For an Open Graph share the custom action goes into objectType, the shared text is sent
     * under the parameter named by OBJECT_TYPE ("book"), and each photo URL becomes an indexed
     * image parameter.
     */
    @Test
    public void openGraphSharePostsTheObjectWithItsAction() throws Exception {
        final Activity share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/b/1")
                .putExtra("android.intent.extra.og.IS_OPENGRAPH", true)
                .putExtra("android.intent.extra.og.CUSTOM_ACTION", "books.reads")
                .putExtra("android.intent.extra.og.OBJECT_TYPE", "book")
                .putStringArrayListExtra("android.intent.extra.og.PHOTO_URL_STRINGS",
                        new ArrayList<String>(Arrays.asList("https://example.com/cover.jpg"))));
        ((EditText) share.findViewById(R.id.shareFacebookText)).append("Reading it");

        TestSupport.post(share);

        final JSONObject request = TestSupport.lastPublished();
        assertEquals("books.reads", request.getString("objectType"));
        assertEquals("https://example.com/b/1", request.getJSONObject("parameters").getString("book"));
        assertEquals("Reading it", request.getJSONObject("parameters").getString("message"));
        assertEquals("https://example.com/cover.jpg", request.getJSONObject("parameters").getString("image[0][url]"));
    }

    /**
     * The intent has no action; the reader-share flag and the params from
     * TestSupport.readerShareParams decide the screen's mode, and a null highlight yields params
     * without one.
     */
    private Activity openReaderShare(final String highlight) {
        return open(new Intent().putExtra("android.intent.extra.rs.IS_READERSHARE", true)
                .putExtra("ReaderShareParams", TestSupport.readerShareParams(highlight)));
    }

    /**
     * Three posts in turn: with a highlight, without one, and with an empty note, which must stop
     * at a dialog with the screen left open and no service started.
     */
    @Test
    public void readerSharePostsTheNoteWithOrWithoutAHighlight() throws Exception {
        Activity share = openReaderShare("It was the best of times");
        ((EditText) share.findViewById(R.id.readerShareText)).append("So true");
        TestSupport.post(share);
        // Reader shares go to "social_post" as a form rather than to "publishSocialNetworkData",
        // with the network named in target_networks.
        Map<?, ?> form = (Map<?, ?>) StandInServer.received("social_post").get(0).get("form");
        assertEquals("facebook", form.get("target_networks"));
        assertEquals("It was the best of times", form.get("highlight_text"));
        assertEquals("So true", form.get("note_text"));

        share = openReaderShare(null);
        ((EditText) share.findViewById(R.id.readerShareText)).append("Only a note");
        TestSupport.post(share);
        form = (Map<?, ?>) StandInServer.received("social_post").get(1).get("form");
        assertEquals("Only a note", form.get("note_text"));
        assertFalse(form.containsKey("highlight_text"));

        share = openReaderShare(null);
        share.findViewById(R.id.positive_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.reader_share_note_empty_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(share.isFinishing());
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    /** Opens the picker the screen asked for, as Android would. */
    private static Activity picker(final Activity share) throws Exception {
        // Peeks rather than takes the pending for-result intent, so returnResult can still take it
        // afterwards; the activity class is loaded from the intent's component.
        final Intent intent = shadowOf(share).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Hands the finished picker's result back to the screen that asked for it. */
    private static void returnResult(final Activity picker, final Activity share) {
        // The picker must already have finished, or there would be no result to hand back.
        assertTrue(picker.isFinishing());
        // Taking the request here clears it, so the next picker call sees only a request made
        // after this one.
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Row 2 of the audience list is the only-me option; picking it makes the post carry the SELF
     * privacy value.
     */
    @Test
    public void audiencePickedIsThePostsPrivacy() throws Exception {
        final Activity share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Just for me"));
        share.findViewById(R.id.shareFacebookPickAudienceButton).performClick();
        final Activity audiences = picker(share);
        final ListView list = (ListView) audiences.findViewById(R.id.list);
        assertEquals(mApp.getString(R.string.facebook_privacy_self),
                ((TextView) list.getChildAt(2).findViewById(R.id.audience_name)).getText().toString());
        list.performItemClick(list.getChildAt(2), 2, 2);
        returnResult(audiences, share);

        TestSupport.post(share);

        assertEquals("{'value':'SELF'}", TestSupport.lastPublished().getJSONObject("parameters").getString("privacy"));
    }

    /**
     * Scans the list for a location item whose text equals place exactly, skipping items of other
     * types; returns -1 when none matches.
     */
    private static int row(final ListView list, final String place) {
        for (int position = 0; position < list.getCount(); position++) {
            final Object item = list.getItemAtPosition(position);
            if (item instanceof FacebookLocationListItem && place.equals(((FacebookLocationListItem) item).mText)) {
                return position;
            }
        }
        return -1;
    }

    private static void pick(final Activity picker, final String place) {
        final ListView places = (ListView) picker.findViewById(R.id.locationsList);
        // Results arrive asynchronously, so this waits for the row before clicking; the row is
        // looked up again after the wait because positions may shift as results load.
        TestSupport.idleUntil(() -> row(places, place) >= 0);
        places.performItemClick(null, row(places, place), 0);
    }

    /**
     * The last known network location gives the picker a fix for its nearby list; a name search
     * then finds a place that list lacks, and a second share checks that removing a picked place
     * drops it from both text and post.
     */
    @Test
    public void locationPickedNearbyOrByNameGoesIntoThePostAndIsRemembered() throws Exception {
        final LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final Location pikePlace = new Location(LocationManager.NETWORK_PROVIDER);
        pikePlace.setLatitude(47.6097);
        pikePlace.setLongitude(-122.3422);
        pikePlace.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, pikePlace);

        Activity share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Lunch"));
        share.findViewById(R.id.shareFacebookPickLocationButton).performClick();
        Activity places = picker(share);
        final ListView nearby = (ListView) places.findViewById(R.id.locationsList);
        TestSupport.idleUntil(() -> row(nearby, "Seattle Central Library") >= 0);
        assertTrue(row(nearby, "Pike Place Market") >= 0);
        // Space Needle is absent from the nearby results, so finding it below proves the typed
        // search added it.
        assertEquals(-1, row(nearby, "Space Needle"));
        ((EditText) places.findViewById(R.id.search_bar)).setText("needle");
        pick(places, "Space Needle");
        returnResult(places, share);
        // Picking a place appends its name to the message field, which is why this checks the end
        // of the text.
        assertTrue(((EditText) share.findViewById(R.id.shareFacebookText)).getText().toString().endsWith("Space Needle"));
        TestSupport.post(share);
        // The picked place is sent in the place parameter with the value asserted here.
        assertEquals("110004", TestSupport.lastPublished().getJSONObject("parameters").getString("place"));

        share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Dinner"));
        share.findViewById(R.id.shareFacebookPickLocationButton).performClick();
        places = picker(share);
        pick(places, "Space Needle");
        returnResult(places, share);
        share.findViewById(R.id.shareFacebookPickLocationButton).performClick();
        places = picker(share);
        // Removing the place must also remove the name appended to the text, since the message
        // below is only "Dinner".
        places.findViewById(R.id.removeSelectedLocation).performClick();
        returnResult(places, share);
        TestSupport.post(share);
        assertEquals("Dinner", TestSupport.lastPublished().getJSONObject("parameters").getString("message"));
        assertFalse(TestSupport.lastPublished().getJSONObject("parameters").has("place"));
    }

    /**
     * Setup registers a location listener while the picker waits for a fix; tearing the activity
     * down through pause, stop and destroy must leave no listener behind.
     */
    @Test
    public void leavingThePlacePickerBeforeALocationFixStopsListening() {
        final LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final ActivityController<FacebookLocationSelectorActivity> places =
                Robolectric.buildActivity(FacebookLocationSelectorActivity.class,
                        new Intent(mApp, FacebookLocationSelectorActivity.class)).setup();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        places.pause().stop().destroy();

        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void albumPickerListsTheServersAlbumsAndReturnsTheChosenOne() {
        final Activity albums = Robolectric.buildActivity(FacebookAlbumSelectorActivity.class,
                new Intent(mApp, FacebookAlbumSelectorActivity.class)).setup().get();
        final ListView list = (ListView) albums.findViewById(R.id.list);
        // Waits for three albums in the adapter and three laid-out rows, since getChildAt needs
        // the rows to exist.
        TestSupport.idleUntil(() -> list.getCount() == 3 && list.getChildCount() == 3);
        assertEquals("Book Club", ((TextView) list.getChildAt(1).findViewById(R.id.album_name)).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, 1);

        assertTrue(albums.isFinishing());
        // The chosen album's id and name come back as extras of the result intent, keyed by the
        // picker's own constants.
        assertEquals("900002", shadowOf(albums).getResultIntent().getStringExtra(FacebookAlbumSelectorActivity.SELECTED_ALBUM_ID));
        assertEquals("Book Club", shadowOf(albums).getResultIntent().getStringExtra(FacebookAlbumSelectorActivity.SELECTED_ALBUM_NAME));
    }

    /**
     * Two friends in the contacts provider; typing "zo" narrows the suggestions to Zoe, picking
     * her adds one chip, and the post tags her by id while her name shows in the text but stays
     * out of the message.
     */
    @Test
    public void friendsPickedFromTheSuggestionsAreTaggedInThePost() throws Exception {
        TestSupport.resetFriendManager(mApp);
        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        FacebookContactsProvider.addFriend(mApp.getContentResolver(), "100", "Ann Baker", "Ann", "Baker", "", null);
        FacebookContactsProvider.addFriend(mApp.getContentResolver(), "200", "Zoe Adams", "Zoe", "Adams", "", null);
        final Activity share = open(TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Book club"));
        share.findViewById(R.id.shareFacebookPickPeopleButton).performClick();
        final Activity people = picker(share);
        final ViewGroup recentTags = (ViewGroup) people.findViewById(R.id.recent_tags_container);
        // The first child of the recent tags container holding two entries means both friends have
        // loaded.
        TestSupport.idleUntil(() -> ((ViewGroup) recentTags.getChildAt(0)).getChildCount() == 2);

        final SocialChipContainer chips = (SocialChipContainer) people.findViewById(R.id.facebook_people_container);
        chips.getEditText().setText("zo");
        shadowOf(Looper.getMainLooper()).idle();
        // The suggestions show in a list popup, which the shadow application tracks as its latest.
        final ListView suggestions = shadowOf(mApp).getLatestListPopupWindow().getListView();
        assertEquals(1, suggestions.getAdapter().getCount());
        final View zoe = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Zoe Adams", ((TextView) zoe.findViewById(R.id.suggestion_name)).getText().toString());
        zoe.performClick();
        assertEquals(1, chips.getNumberSocialChips());
        people.findViewById(R.id.positive_button).performClick();
        returnResult(people, share);
        assertTrue(((EditText) share.findViewById(R.id.shareFacebookText)).getText().toString().contains("Zoe Adams"));

        TestSupport.post(share);

        final JSONObject parameters = TestSupport.lastPublished().getJSONObject("parameters");
        assertEquals("Book club", parameters.getString("message"));
        assertEquals("[\"200\"]", parameters.getString("tags"));
    }

    private static BaseFacebookUser named(final String id, final String name) {
        final BaseFacebookUser friend = new BaseFacebookUser();
        friend.setId(id);
        friend.setName(name);
        return friend;
    }

    /**
     * With an empty friend list passed in, the picker must end in the no-friends dialog and leave
     * no progress dialog showing.
     */
    @Test
    public void peoplePickerWithNoFriendsTellsSoAndStopsWaiting() {
        TestSupport.resetFriendManager(mApp);
        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildActivity(FacebookPeoplePickerActivity.class, FacebookPeoplePickerActivity.buildIntentWithFriends(
                mApp, new ArrayList<BaseFacebookUser>())).setup();

        final String noFriends = mApp.getString(R.string.no_fb_friend_from_snds);
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && noFriends.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    /**
     * Amy and Ann share the A section, so position 1 is in section 0, Bob at position 2 opens
     * section 1, and Cal at 3 opens section 2; all three adapters must agree.
     */
    @Test
    public void friendListSectionsHoldTheirFriends() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<BaseFacebookUser> friends = Arrays.asList(named("1", "Amy"), named("2", "Ann"), named("3", "Bob"),
                named("4", "Cal"));
        final FacebookFriendListAdapter list = new FacebookFriendListAdapter(activity);
        list.setFriends(friends);
        final FacebookFriendSuggestionListAdapter suggestions = new FacebookFriendSuggestionListAdapter(activity);
        suggestions.setFriends(friends);
        final FriendListAdapter plain = new FriendListAdapter(activity);
        plain.setFriends(friends);

        for (SectionIndexer sections : new SectionIndexer[] {list, suggestions, plain}) {
            assertEquals(0, sections.getSectionForPosition(1));
            assertEquals(1, sections.getSectionForPosition(2));
            assertEquals(2, sections.getSectionForPosition(3));
        }
    }

    /**
     * Setting the same list twice must neither duplicate chips nor change the caller's list; null
     * followed by a clear leaves no chips.
     */
    @Test
    public void taggedFriendsSurviveBeingSetAgainAndTypingOverTheWholeText() {
        final ArrayList<BaseFacebookUser> friends = new ArrayList<BaseFacebookUser>(Arrays.asList(named("200", "Zoe Adams")));
        final SocialChipContainer chips = new SocialChipContainer(mApp);
        chips.setTaggedFriends(friends);
        chips.setTaggedFriends(friends);
        assertEquals(1, friends.size());
        assertEquals(1, chips.getNumberSocialChips());
        chips.setTaggedFriends(null);
        chips.clearTaggedFriends();
        assertEquals(0, chips.getNumberSocialChips());

        final SocialEditText text = (SocialEditText) open(TestSupport.send("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Book club")).findViewById(R.id.shareFacebookText);
        text.setHereWithFriends(friends);
        text.setHereWithFriends(null);
        text.setHereWithFriends(friends);
        assertEquals(1, friends.size());
        // Replacing the whole selection changes the message text but not the tagged friend, whose
        // name stays in the field outside getMessageText.
        text.selectAll();
        text.getText().replace(text.getSelectionStart(), text.getSelectionEnd(), "Movie night");
        assertEquals("Movie night", text.getMessageText().toString());
        assertTrue(text.getText().toString().contains("Zoe Adams"));
    }

    /** A friend in the contacts provider whose photo is all of one colour. */
    private BaseFacebookUser friendWithPhoto(final String id, final int color) {
        // A 4 by 4 bitmap filled with one colour, compressed to PNG, so the loaded photo can be
        // told apart by any one pixel.
        final Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        final BaseFacebookUser friend = new BaseFacebookUser();
        friend.setId(id);
        friend.setPictureUrl("https://graph.facebook.com/" + id + "/picture");
        // The raw contact id is parsed from the URI the provider returns for the inserted friend.
        friend.setRawContactId(ContentUris.parseId(FacebookContactsProvider.addFriend(mApp.getContentResolver(),
                id, "Friend " + id, "Friend", id, friend.getPictureUrl(), png.toByteArray())));
        return friend;
    }

    @Test
    public void aRecycledFriendViewKeepsTheLastFriendsPhoto() throws Exception {
        TestSupport.resetFriendManager(mApp);
        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        final BaseFacebookUser ann = friendWithPhoto("100", Color.RED);
        final BaseFacebookUser zoe = friendWithPhoto("200", Color.BLUE);
        final FriendPhotoManager photos = FriendPhotoManager.getInstance(mApp);
        final ImageView view = new ImageView(mApp);
        photos.loadPhoto(zoe, view);
        TestSupport.idleUntil(() -> view.getDrawable() != null);

        photos.loadPhoto(ann, view);
        photos.loadPhoto(zoe, view);
        final CountDownLatch annLoaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order queued, so this latch counts down
        // only after every task queued there before it.
        AsyncTask.SERIAL_EXECUTOR.execute(annLoaded::countDown);
        assertTrue(annLoaded.await(20, TimeUnit.SECONDS));
        // Delivers to the view whatever results the background tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.BLUE, ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /** Opens the share screen and waits for the dialog its checks end in. */
    private AlertDialog checksEndIn(final Intent intent) {
        // Clears the recorded dialogs so an earlier test step's dialog cannot be mistaken for this
        // one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(FacebookShareActivity.class, intent.setClass(mApp, FacebookShareActivity.class)).setup();
        TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each step keeps the earlier conditions, so the order of dialogs shows the order of checks:
     * no account wins over not linked, no network wins over no account, and the blocked endpoint
     * wins over no network.
     */
    @Test
    public void shareChecksEndInTheirDialogs() throws Exception {
        StandInServer.setLinked("facebook", false);
        AlertDialog dialog = checksEndIn(TestSupport.send("text/plain"));
        final String facebook = mApp.getString(R.string.facebook);
        // The string takes the network name for both of its placeholders.
        assertEquals(mApp.getString(R.string.sn_sharing_social_account_not_connected, facebook, facebook),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent link = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.amazon.kindle.otter.settings.LinkSocialNetwork", link.getAction());
        assertEquals("FACEBOOK_ACCOUNT", link.getStringExtra("SOCIAL_NW_PROVIDER"));

        shadowOf(AccountManager.get(mApp)).removeAllAccounts();
        assertTrue(checksEndIn(TestSupport.send("text/plain")) instanceof AmazonNoAccountDialog);

        final ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(checksEndIn(TestSupport.send("text/plain")) instanceof AmazonNoWifiDialog);

        Settings.Secure.putString(mApp.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint",
                "identity-snds-cn.amazon.com");
        dialog = checksEndIn(TestSupport.send("text/plain"));
        assertEquals(mApp.getString(R.string.sn_blocked_in_location), shadowOf(dialog).getMessage().toString());
    }
}
