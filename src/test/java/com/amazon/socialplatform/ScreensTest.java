/*
 * Opens each share and picker screen the way its caller would, with a send intent or the extras
 * that screen reads, on a registered device. Each test checks that the header, text fields,
 * buttons and lists are laid out with a nonzero size, then draws the window to a PNG. Share
 * screens go through TestSupport.openShare, which waits until the screen's link check has passed.
 * Picker and Goodreads screens go through TestSupport.open and then wait on a view condition of
 * their own. The shared assert helpers compare header text against string resources and compare
 * list row counts against both the adapter and the laid-out children.
 */
package com.amazon.socialplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.social.snds.util.SNDSUtils;
import com.amazon.social.types.fb.BaseFacebookUser;
import com.amazon.social.types.fb.FacebookPlace;
import com.amazon.socialplatform.activities.FacebookAlbumSelectorActivity;
import com.amazon.socialplatform.activities.FacebookAudienceSelectorActivity;
import com.amazon.socialplatform.activities.FacebookLocationSelectorActivity;
import com.amazon.socialplatform.activities.FacebookPeoplePickerActivity;
import com.amazon.socialplatform.activities.FacebookShareActivity;
import com.amazon.socialplatform.activities.GoodreadsShareActivity;
import com.amazon.socialplatform.activities.SinaWeiboShareActivity;
import com.amazon.socialplatform.activities.TwitterShareActivity;
import com.amazon.socialplatform.helpers.LocationHelper;
import com.android.providers.contacts.FacebookContactsProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen opens from the intent its caller sends, shows its views, and is drawn to
 * target/screens/NAME.png, on a registered device whose networks are linked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h1024dp")
public class ScreensTest {
    /**
     * Set before each test, so helpers can read string resources and the content resolver.
     */
    private Application mApp;

    /**
     * Runs before every test: starts and resets the local server and adds a device account, so
     * each screen opens on a registered device.
     */
    @Before
    public void registerDevice() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        TestSupport.registeredDeviceAndServer(mApp);
    }

    @Test
    public void facebookShareOpensForText() throws IOException {
        // openShare sets the intent's class to the screen and runs the looper until the screen's
        // mIsLinked field is true.
        final Activity screen = TestSupport.openShare(FacebookShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Lovely park https://example.com/park"));
        assertShareScreen(screen, R.string.facebook, R.id.shareFacebookText);
        // The link field holds only the address found inside the shared text, without the words
        // around it.
        assertEquals("https://example.com/park",
                ((TextView) screen.findViewById(R.id.shareFacebookLink)).getText().toString());
        assertShown(screen, R.id.shareFacebookPickPeopleButton);
        assertShown(screen, R.id.shareFacebookPickLocationButton);
        assertShown(screen, R.id.shareFacebookPickAudienceButton);
        screenshot(screen, "facebook_text");
    }

    @Test
    public void facebookShareOpensForAPhoto() throws IOException {
        final Uri photo = Uri.parse("content://com.example.photos/park.png");
        final byte[] png = pngBytes();
        // The supplier builds a new stream on each call, so every open of the URI reads the PNG
        // from its first byte.
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(photo,
                () -> new ByteArrayInputStream(png));
        final Activity screen = TestSupport.openShare(FacebookShareActivity.class, TestSupport.send("image/png")
                .putExtra(Intent.EXTRA_STREAM, photo).putExtra(Intent.EXTRA_TEXT, "At the park"));
        assertShareScreen(screen, R.string.facebook, R.id.shareFacebookText);
        final ImageView preview = (ImageView) screen.findViewById(R.id.shareFacebookImage);
        assertShown(screen, R.id.shareFacebookImage);
        // Reading the drawable's height needs the image to have been decoded from the registered
        // bytes by the time the screen opens.
        assertEquals(240, preview.getDrawable().getIntrinsicHeight());
        screenshot(screen, "facebook_photo");
    }

    @Test
    public void facebookShareOpensForAVideo() throws IOException {
        final Uri video = Uri.parse("content://com.example.videos/clip.mp4");
        // Registers a 5000 ms duration with no preparation delay for this URI; Robolectric's media
        // player cannot prepare a data source it has no info for.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, video),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        final Activity screen = TestSupport.openShare(FacebookShareActivity.class,
                TestSupport.send("video/mp4").putExtra(Intent.EXTRA_STREAM, video));
        assertShareScreen(screen, R.string.facebook, R.id.shareFacebookText);
        assertShown(screen, R.id.shareFacebookVideo);
        assertShown(screen, R.id.amazonMediaController);
        screenshot(screen, "facebook_video");
    }

    @Test
    public void twitterShareOpens() throws IOException {
        final Activity screen = TestSupport.openShare(TwitterShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Reading in the sun"));
        assertShareScreen(screen, R.string.twitter, R.id.shareTwitterText);
        assertEquals("122", ((TextView) screen.findViewById(R.id.message_length_label)).getText());
        screenshot(screen, "twitter");
    }

    @Test
    public void sinaWeiboShareOpens() throws IOException {
        // Written before the screen opens, so the endpoint setting is already in place when the
        // screen starts.
        Settings.Secure.putString(mApp.getContentResolver(), "com.amazon.kindle.otter.snds.endpoint",
                ActivityConstants.SNDS_ENDPOINT_CN);
        final Activity screen = TestSupport.openShare(SinaWeiboShareActivity.class,
                TestSupport.send("text/plain").putExtra(Intent.EXTRA_TEXT, "Reading in the sun"));
        assertShareScreen(screen, R.string.sinaweibo, R.id.shareSinaWeiboText);
        assertShown(screen, R.id.message_length_label);
        screenshot(screen, "sinaweibo");
    }

    @Test
    public void goodreadsShareOpens() throws IOException {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("goodreads_id", "1234");
        params.put("asin", "B000000001");
        params.put("highlight_text", "It was the best of times, it was the worst of times.");
        // Opened with open rather than openShare, so there is no wait on the link check; the
        // checkbox wait below takes its place.
        final Activity screen = TestSupport.open(GoodreadsShareActivity.class,
                new Intent(mApp, GoodreadsShareActivity.class).putExtra("ReaderShareParams", params));
        final CheckBox facebook = (CheckBox) screen.findViewById(R.id.fb_share_checkbox);
        final CheckBox twitter = (CheckBox) screen.findViewById(R.id.tw_share_checkbox);
        // The checkboxes become enabled only after work on the main looper runs, so the layout
        // checks wait for that.
        TestSupport.idleUntil(() -> facebook.isEnabled() && twitter.isEnabled());
        assertShareScreen(screen, R.string.goodreads, R.id.readerShareText);
        assertShown(screen, R.id.readerShareQuote);
        assertShown(screen, R.id.fb_share_checkbox);
        assertShown(screen, R.id.tw_share_checkbox);
        screenshot(screen, "goodreads");
    }

    @Test
    public void audiencePickerOpens() throws IOException {
        // The extra names the audience that is already selected when the picker opens.
        final Activity screen = TestSupport.open(FacebookAudienceSelectorActivity.class,
                new Intent(mApp, FacebookAudienceSelectorActivity.class)
                        .putExtra("SelectedAudience", "ALL_FRIENDS"));
        assertPicker(screen, R.string.facebook_audience_selector_label);
        // Three rows means the adapter holds three entries and all three are laid out.
        assertListRows(screen, R.id.list, 3);
        screenshot(screen, "audience_picker");
    }

    @Test
    public void locationPickerOpens() throws IOException {
        final FacebookPlace recent = new FacebookPlace();
        recent.setId("110");
        recent.setName("Central Library");
        // Puts one place into the shared preferences cache before the picker opens, so the recent
        // section has a row.
        LocationHelper.storeFBLocationInCache(SNDSUtils.getSharedPreferences(mApp), recent);
        final Activity screen = TestSupport.open(FacebookLocationSelectorActivity.class,
                new Intent(mApp, FacebookLocationSelectorActivity.class)
                        .putExtra("locationId", "120").putExtra("locationName", "City Park"));
        assertPicker(screen, R.string.facebook_location_selector_label);
        assertShown(screen, R.id.search_bar);
        assertShown(screen, R.id.selectedLocationText);
        assertShown(screen, R.id.removeSelectedLocation);
        // Recent places with one place, nearby places with its progress row.
        assertListRows(screen, R.id.locationsList, 4);
        screenshot(screen, "location_picker");
    }

    @Test
    public void peoplePickerOpens() throws IOException {
        // Clears the singletons because the picker loads friends through FriendManager, whose
        // static instance would otherwise belong to an earlier test's application.
        TestSupport.resetFriendManager(mApp);
        Robolectric.setupContentProvider(FacebookContactsProvider.class, ContactsContract.AUTHORITY);
        FacebookContactsProvider.addFriend(mApp.getContentResolver(), "100", "Ann Baker", "Ann",
                "Baker", "", null);
        FacebookContactsProvider.addFriend(mApp.getContentResolver(), "200", "Zoe Adams", "Zoe",
                "Adams", "", null);
        final BaseFacebookUser tagged = new BaseFacebookUser();
        tagged.setId("100");
        tagged.setName("Ann Baker");
        final ArrayList<BaseFacebookUser> friends = new ArrayList<BaseFacebookUser>();
        friends.add(tagged);
        final Activity screen = TestSupport.open(FacebookPeoplePickerActivity.class,
                FacebookPeoplePickerActivity.buildIntentWithFriends(mApp, friends, null));
        final ViewGroup gallery = (ViewGroup) screen.findViewById(R.id.recent_tags_container);
        // getChildAt(0) returns null if the container has no child yet, and the cast-then-call
        // then throws out of idleUntil rather than waiting.
        TestSupport.idleUntil(() -> ((ViewGroup) gallery.getChildAt(0)).getChildCount() == 2);
        assertPicker(screen, R.string.facebook_people_picker_label);
        assertShown(screen, R.id.positive_button);
        assertShown(screen, R.id.facebook_people_container);
        assertShown(screen, R.id.recent_tags_container);
        screenshot(screen, "people_picker");
    }

    @Test
    public void albumPickerOpens() throws IOException {
        final Activity screen = TestSupport.open(FacebookAlbumSelectorActivity.class,
                new Intent(mApp, FacebookAlbumSelectorActivity.class));
        final ListView albums = (ListView) screen.findViewById(R.id.list);
        // Waits until three album rows are laid out, since the rows appear only after the looper
        // runs.
        TestSupport.idleUntil(() -> albums.getChildCount() == 3);
        // This screen's title is read from the platform title view instead of share_header_text,
        // so assertPicker is not used here.
        assertEquals(mApp.getString(R.string.facebook_album_selector_label),
                ((TextView) screen.findViewById(android.R.id.title)).getText().toString());
        assertShown(screen, R.id.share_title_icon);
        assertShown(screen, R.id.cancel_button);
        assertListRows(screen, R.id.list, 3);
        screenshot(screen, "album_picker");
    }

    /**
     * The checks every share screen must pass: the network header, the screen's text field, and
     * both buttons.
     */
    private void assertShareScreen(final Activity screen, final int network, final int textField) {
        assertHeader(screen, network);
        assertShown(screen, textField);
        assertShown(screen, R.id.negative_button);
        assertShown(screen, R.id.positive_button);
    }

    /**
     * Pickers show a header and a cancel-side button only; their positive button is checked by the
     * test when one exists.
     */
    private void assertPicker(final Activity screen, final int label) {
        assertHeader(screen, label);
        assertShown(screen, R.id.negative_button);
    }

    private void assertHeader(final Activity screen, final int text) {
        // Compares against the resolved string, so a change to the resource text changes both
        // sides equally.
        assertEquals(mApp.getString(text),
                ((TextView) screen.findViewById(R.id.share_header_text)).getText().toString());
        assertShown(screen, R.id.share_header_text);
        assertShown(screen, R.id.share_header_icon);
        // A shown icon view with no drawable would still pass assertShown, so the image is checked
        // separately.
        assertNotNull(((ImageView) screen.findViewById(R.id.share_header_icon)).getDrawable());
    }

    private void assertListRows(final Activity screen, final int list, final int rows) {
        assertShown(screen, list);
        final ListView listView = (ListView) screen.findViewById(list);
        // Matching the adapter count and the child count means every row is laid out with none
        // scrolled off; this depends on the w600dp-h1024dp screen size set in the class config.
        assertEquals(rows, listView.getAdapter().getCount());
        assertEquals(rows, listView.getChildCount());
    }

    private void assertShown(final Activity screen, final int id) {
        final View view = screen.findViewById(id);
        assertNotNull(view);
        // isShown is false if this view or any ancestor is not visible, or if the view is not
        // attached to a window.
        assertTrue(view.isShown());
        // A zero width or height means the view was never given room in the layout, even if it is
        // visible.
        assertFalse(view.getWidth() == 0 || view.getHeight() == 0);
    }

    private static byte[] pngBytes() {
        // A 640 by 480 image: the whole bitmap is filled with the first color, then only rows 300
        // to 479 are clipped and filled with the second, so the picture has two bands.
        final Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0x81, 0xC7, 0x84));
        canvas.clipRect(0, 300, 640, 480);
        canvas.drawColor(Color.rgb(0x5D, 0x40, 0x37));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static void screenshot(final Activity screen, final String name) throws IOException {
        // Names map straight to files, so two tests using the same name overwrite each other's
        // image.
        TestSupport.screenshot(screen, new File("target/screens/" + name + ".png"));
    }
}
